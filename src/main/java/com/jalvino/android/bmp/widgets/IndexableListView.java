package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with the IndexScroller bar at its side instead of the framework's fast scroller.
 */
public class IndexableListView extends ListView {
	private IndexScroller _scroller;
	// No initializer: ListView's constructor already calls setFastScrollEnabled.
	private boolean _isFastScrollEnabled;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Turns the index bar on or off. The bar is made on first use and keeps its settings.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		_isFastScrollEnabled = enabled;
		if (enabled) {
			if (_scroller == null) {
				_scroller = new IndexScroller(getContext(), this);
				// A list already laid out gets no further onSizeChanged, so the bar is placed now.
				if (getWidth() > 0) {
					_scroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
				}
			}
			_scroller.show();
		} else if (_scroller != null) {
			_scroller.hide();
		}
		invalidate();
	}

	public void setAlwaysShowScrollEnable(boolean alwaysShow) {
		if (_scroller != null) {
			_scroller.setAlwaysShow(alwaysShow);
		}
	}

	/**
	 * Switches the bar between letters (0) and colours (1) to follow the list's order.
	 */
	public void changeScroll(int order) {
		if (_scroller != null) {
			_scroller.change(order);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (_scroller != null) {
			_scroller.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press on the bar is taken from the rows, so the rest of the gesture comes to onTouchEvent.
		if (_isFastScrollEnabled && _scroller != null && _scroller.onTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_isFastScrollEnabled && _scroller != null && _scroller.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (_scroller != null) {
			_scroller.setAdapter(adapter);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (_scroller != null) {
			_scroller.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
