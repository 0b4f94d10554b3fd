/*
 * Draws the page dots for a BounceBackViewPager and keeps the filled dot in step with it.
 * setViewPager makes this view the pager's page-change listener, and every callback is passed on
 * to the optional listener given to setOnPageChangeListener. onPageScrolled stores the page and
 * the fraction scrolled, which onDraw turns into the filled dot's x. setCurrentItem calls the
 * pager directly, so setViewPager must come first.
 */
package com.jalvino.android.bmp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.jalvino.android.bmp.widgets.BounceBackViewPager;

/**
 * Draws one circle per page in a row; the filled circle follows the current page as the pager
 * scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	/**
	 * Every dot is filled with _pagePaint (transparent by default, so only the outline shows),
	 * then outlined with _strokePaint; _fillPaint draws the current-page dot over them.
	 */
	private final Paint _pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _radius;
	private boolean _isCentered = true;

	private BounceBackViewPager _viewPager;
	private ViewPager.OnPageChangeListener _listener;
	private int _currentPage;
	private float _pageOffset;
	private int _scrollState = ViewPager.SCROLL_STATE_IDLE;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Three dp in pixels: on a density of 2 the radius is 6 px, and the stroke set below is 2
		// px.
		_radius = 3 * density;
		_pagePaint.setStyle(Paint.Style.FILL);
		_pagePaint.setColor(Color.TRANSPARENT);
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setStrokeWidth(density);
		_strokePaint.setColor(0xFFDDDDDD);
		_fillPaint.setStyle(Paint.Style.FILL);
		_fillPaint.setColor(Color.WHITE);
	}

	public void setRadius(float radius) {
		_radius = radius;
		requestLayout();
		invalidate();
	}

	public void setPageColor(int color) {
		_pagePaint.setColor(color);
		invalidate();
	}

	public void setFillColor(int color) {
		_fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		_strokePaint.setColor(color);
		invalidate();
	}

	public void setCentered(boolean centered) {
		_isCentered = centered;
		invalidate();
	}

	@Override
	public void setViewPager(BounceBackViewPager view) {
		_viewPager = view;
		// Takes the pager's single listener slot; other code that needs page events must register
		// through setOnPageChangeListener here.
		_viewPager.setOnPageChangeListener(this);
		_currentPage = _viewPager.getCurrentItem();
		_pageOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(BounceBackViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		_viewPager.setCurrentItem(item);
		// Read back from the pager rather than taken from item, so the dot shows the page the
		// pager settled on.
		_currentPage = _viewPager.getCurrentItem();
		_pageOffset = 0;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		_currentPage = position;
		_pageOffset = positionOffset;
		invalidate();
		if (_listener != null) {
			_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A jump without scrolling brings no onPageScrolled, so the circle is moved here.
		if (_scrollState == ViewPager.SCROLL_STATE_IDLE) {
			_currentPage = position;
			_pageOffset = 0;
			invalidate();
		}
		if (_listener != null) {
			_listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		_scrollState = state;
		if (_listener != null) {
			_listener.onPageScrollStateChanged(state);
		}
	}

	private int getPageCount() {
		PagerAdapter adapter = _viewPager == null ? null : _viewPager.getAdapter();
		// No pager or no adapter counts as zero pages: the view then measures to its padding and
		// draws nothing.
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Circles are one diameter apart, so centres are three radii apart.
	 */
	private float getRowWidth(int count) {
		// With 4 dots, radius 6 and stroke 2: 3 gaps of 18 give 54, plus a 12 diameter and 2 for
		// the stroke, half on each end, 68 px.
		return count <= 0 ? 0 : (count - 1) * 3 * _radius + 2 * _radius + _strokePaint.getStrokeWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + getRowWidth(getPageCount()));
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * _radius
				+ _strokePaint.getStrokeWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}

		float step = 3 * _radius;
		float left = getPaddingLeft() + _radius + _strokePaint.getStrokeWidth() / 2;
		if (_isCentered) {
			// Adds half the free width; when the row is wider than the space this is negative and
			// the row spills out on both sides.
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - getRowWidth(count)) / 2;
		}
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			canvas.drawCircle(cx, cy, _radius, _pagePaint);
			canvas.drawCircle(cx, cy, _radius, _strokePaint);
		}
		// Drawn last, over the outlines: page 2 with offset 0.25 and a step of 18 puts its centre
		// 40.5 px right of the first dot.
		canvas.drawCircle(left + (_currentPage + _pageOffset) * step, cy, _radius, _fillPaint);
	}
}
