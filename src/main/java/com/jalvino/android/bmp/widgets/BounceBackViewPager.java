package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

/**
 * ViewPager that follows the finger a little past its first and last page and springs back to its
 * place when the finger lets go.
 */
public class BounceBackViewPager extends ViewPager {
	// The pager moves half as far as the finger, and at most a quarter of its width.
	private static final float OVERSCROLL_RATE = 0.5f;
	private static final float MAX_OVERSCROLL_PART = 0.25f;
	private static final long BOUNCE_DURATION = 250;

	private float _lastX;
	private float _overscroll;

	public BounceBackViewPager(Context context) {
		super(context);
	}

	public BounceBackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The move that starts a drag is seen here only, so the finger is followed from here.
		_lastX = ev.getRawX();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		// Raw coordinates, because the pager itself moves under the finger.
		float x = ev.getRawX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			_lastX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = x - _lastX;
			_lastX = x;
			if (_overscroll > 0 || (_overscroll == 0 && dx > 0 && isAtFirstPage())) {
				overscrollBy(dx, 0, getWidth() * MAX_OVERSCROLL_PART);
			} else if (_overscroll < 0 || (_overscroll == 0 && dx < 0 && isAtLastPage())) {
				overscrollBy(dx, -getWidth() * MAX_OVERSCROLL_PART, 0);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bounceBack();
			break;
		}
		return result;
	}

	private void overscrollBy(float dx, float min, float max) {
		_overscroll = Math.max(min, Math.min(max, _overscroll + dx * OVERSCROLL_RATE));
		setTranslationX(_overscroll);
	}

	private void bounceBack() {
		if (_overscroll != 0) {
			_overscroll = 0;
			animate().translationX(0).setDuration(BOUNCE_DURATION)
					.setInterpolator(new DecelerateInterpolator());
		}
	}

	private boolean isAtFirstPage() {
		PagerAdapter adapter = getAdapter();
		return adapter != null && adapter.getCount() > 0 && getScrollX() <= 0;
	}

	private boolean isAtLastPage() {
		PagerAdapter adapter = getAdapter();
		// Pages sit one width plus the page margin apart.
		return adapter != null && adapter.getCount() > 0
				&& getScrollX() >= (adapter.getCount() - 1) * (getWidth() + getPageMargin());
	}
}
