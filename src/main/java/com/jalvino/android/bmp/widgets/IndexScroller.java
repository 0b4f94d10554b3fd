package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.bmap.pro.R;

/**
 * This class represents the shortcut bar for quick seeking in Lists with big
 * data.
 * 
 * The shortcut bar shows the initial letters of all the returned values. By
 * touching it, the list moves to the corresponding row.
 * 
 */
public class IndexScroller {
	private float _scaledDensity;
	private float _alphaRate;
	private int _state = STATE_HIDDEN;
	private int _order;
	private RectF _indexbarRect;
	private int _listViewWidth;
	private int _listViewHeight;
	private int _currentSection = -1;
	private boolean _isIndexing = false;
	private float _density;
	private ListView _listView;
	private float _indexbarWidth;
	private float _indexbarMargin;
	private float _previewPadding;
	private float _fontSize;
	private boolean _isAlwaysShow = false;
	private SectionIndexer _indexer;
	private String[] _sections;

	// Number of sections to set of letters.
	private final static int NUM_SECTION_FAULT = 5;
	// The divisor for counting valid letters.
	private final static int BASE_DIVISOR = 2;

	// Finite-state machine
	private static final int STATE_HIDDEN = 0;
	private static final int STATE_SHOWING = 1;
	private static final int STATE_SHOWN = 2;
	private static final int STATE_HIDING = 3;

	/**
	 * Handler
	 */
	private Handler _handler = new Handler() {
		@Override
		/**
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (_state) {
			case STATE_SHOWING:
				// Fade in effect
				_alphaRate += (1 - _alphaRate) * 0.2;
				if (_alphaRate > 0.9) {
					_alphaRate = 1;
					setState(STATE_SHOWN);
				}

				_listView.invalidate();
				// This still runs after switching to SHOWN. The message 10 ms later lands in the
				// SHOWN case, which then waits 3 s before fading.
				fade(10);
				break;

			case STATE_SHOWN:
				// If no action, hide automatically
				setState(STATE_HIDING);
				break;

			case STATE_HIDING:
				// Fade out effect
				_alphaRate -= _alphaRate * 0.2;
				if (_alphaRate < 0.1) {
					_alphaRate = 0;
					setState(STATE_HIDDEN);
				}

				_listView.invalidate();
				fade(10);
				break;
			}
		}
	};

	/**
	 * The constructor.
	 * 
	 * @param context
	 * @param lv
	 *            The associated ListView object.
	 */
	public IndexScroller(Context context, ListView lv) {
		_density = context.getResources().getDisplayMetrics().density;
		_scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		_listView = lv;
		setAdapter(_listView.getAdapter());
		// Sizes are given in dp and the font in sp, and these lines convert them to pixels.
		_indexbarWidth = 20 * _density;
		_indexbarMargin = 10 * _density;
		_previewPadding = 5 * _density;
		_fontSize = 12 * _scaledDensity;
	}

	/**
	 * This function is called when the ListView is being drawn on the screen.
	 * Draw the shortcut bar with this method.
	 */
	public void draw(Canvas canvas) {
		// If the shortcut bar is hidden, we just return immediately
		if (_state == STATE_HIDDEN) {
			return;
		}

		if (_indexer != null) {
			// Sections are read again on every draw, so adapter changes show up without calling
			// setAdapter.
			_sections = (String[]) (_indexer.getSections());
		}
		if (_sections == null || _sections.length <= 0) {
			return;
		}

		// An _order of 1 draws color blocks and 0 draws letters. Any other value draws nothing.
		if (_order == Config.SORT_BY_GROUP) {
			drawColors(canvas);
		} else if (_order == Config.SORT_BY_ABC) {
			drawLetters(canvas);
		}
	}

	/**
	 * drawColors
	 * 
	 * @param canvas
	 */
	private void drawColors(Canvas canvas) {
		float left = _indexbarRect.left + (3 * _density);
		float right = _indexbarRect.right - (11 * _density);
		int num = _sections.length;
		float h = _indexbarRect.height();
		float height = h / num;
		float offset = 4 * _density;

		for (int i = 0; i < num; i++) {
			// Each section must be a decimal integer that indexes GROUPS_COLORS. Group 0 is drawn
			// as an outline only.
			int item = Integer.valueOf(_sections[i]);
			Paint p = new Paint();
			int color = _listView.getContext().getResources()
					.getColor(Config.GROUPS_COLORS[item]);
			p.setColor(color);
			p.setAntiAlias(true);
			if (item == 0) {
				p.setStyle(Paint.Style.STROKE);
			}
			// Each slot is h/num tall and inset by offset at the top. For example, h 400 and num 4
			// give slots of 100, with slot 1 spanning 104 to 200.
			float top = offset + (i * height);
			float bottom = top + height - offset;
			RectF rect = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(rect, 0, 0, p);
		}
	}

	/**
	 * drawLetters
	 * 
	 * @param canvas
	 */
	private void drawLetters(Canvas canvas) {
		// Preview is shown when _currentSection is set
		if (_currentSection >= 0) {
			Paint previewPaint = new Paint();
			previewPaint.setColor(Color.BLACK);
			previewPaint.setAlpha(96);
			previewPaint.setAntiAlias(true);
			previewPaint.setShadowLayer(3, 0, 0,
					Color.argb(64, 0, 0, 0));

			Paint previewTextPaint = new Paint();
			previewTextPaint.setColor(Color.WHITE);
			previewTextPaint.setAntiAlias(true);
			previewTextPaint.setTextSize(50 * _scaledDensity);

			float previewTextWidth = previewTextPaint
					.measureText(_sections[_currentSection]);
			// The preview is a square sized to the text height plus padding, centered in the list.
			float previewSize = 2 * _previewPadding + previewTextPaint.descent()
					- previewTextPaint.ascent();
			RectF previewRect = new RectF((_listViewWidth - previewSize) / 2,
					(_listViewHeight - previewSize) / 2, (_listViewWidth - previewSize) / 2
							+ previewSize,
					(_listViewHeight - previewSize) / 2 + previewSize);

			canvas.drawRoundRect(previewRect, 5 * _density, 5 * _density,
					previewPaint);
			canvas.drawText(_sections[_currentSection], previewRect.left
					+ (previewSize - previewTextWidth) / 2 - 1, previewRect.top
					+ _previewPadding - previewTextPaint.ascent() + 1,
					previewTextPaint);
		}

		// Draw the index bar
		Paint indexbarPaint = new Paint();
		int color = _listView.getContext().getResources()
				.getColor(R.color.item_name_non_purchased_color);
		indexbarPaint.setColor(color);
		indexbarPaint.setAlpha((int) (255 * _alphaRate));
		indexbarPaint.setAntiAlias(true);
		indexbarPaint.setTextSize(_fontSize);

		// The reduced list may end with null slots, which are skipped below.
		String[] sections = getValidSections(_indexbarRect.height());
		int sectionLength = sections.length;

		float sectionHeight = (_indexbarRect.height() - 2 * _indexbarMargin)
				/ sectionLength;
		float paddingTop = (sectionHeight - (indexbarPaint.descent() - indexbarPaint
				.ascent())) / 2;
		for (int i = 0; i < sectionLength; i++) {
			if (sections[i] == null) {
				continue;
			}

			float paddingLeft = (_indexbarWidth - indexbarPaint.measureText(sections[i])) / 2;
			float x = _indexbarRect.left + paddingLeft;
			float y = _indexbarRect.top + _indexbarMargin + i * sectionHeight
					+ paddingTop - indexbarPaint.ascent();
			canvas.drawText(sections[i], x, y, indexbarPaint);
		}
	}

	/**
	 * Returns correct valid letters.
	 * 
	 * @param visibleHeight
	 *            This is actual visible index range
	 * @return correct index.
	 */
	private String[] getValidSections(float visibleHeight) {
		// Counts how many rows fit at fontSize+4 px each, plus 5 rows of slack. While the sections
		// don't fit, the divisor grows and the estimate becomes 2*length/divisor + 1. For example,
		// 26 sections and 20 rows give divisor 3, an estimate of 18.33 and a final count of 19.
		int countSection = (int) (visibleHeight / (_fontSize + 4));
		countSection += NUM_SECTION_FAULT;
		float minSectionCount = _sections.length;

		int divisor = BASE_DIVISOR;
		while (minSectionCount > countSection) {
			minSectionCount = _sections.length * 2;
			divisor += 1;
			minSectionCount = minSectionCount / divisor;
			minSectionCount++;
		}

		int correctCountSection = (int) Math.ceil(minSectionCount);
		// The count is forced odd because a letter, bullet, ..., letter sequence always has odd
		// length.
		if (correctCountSection % 2 == 0) {
			correctCountSection++;
		}

		return getValidSections(correctCountSection, divisor);
	}

	/**
	 * Returns valid sections for the divisor.
	 * 
	 * @param countSections
	 * @param divisor
	 * @return String[]
	 */
	private String[] getValidSections(int countSections, int divisor) {
		String[] result;
		// Divisor 2 means everything fits, so the full array is returned.
		if (divisor == BASE_DIVISOR) {
			result = _sections;
		} else {
			int length = _sections.length;
			result = new String[countSections];
			int diff = 0;

			for (int i = 1; i <= length; i++) {
				// Keeps positions 1, 1+divisor and so on, plus the last one, with a bullet after
				// each but the last. For 26 sections and divisor 3 that is 1, 4, ..., 25 and 26:
				// 10 letters and 9 bullets, which fills all 19 slots.
				if (i % divisor != 1 && i != length) {
					continue;
				}

				result[diff++] = _sections[i - 1];
				if (i < length && diff < countSections) {
					result[diff++] = "•";
				}
			}
		}

		return result;
	}

	/**
	 * Handles touches on the index bar.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// If the event happens beyond the bounds of the index bar, let it
			// pass
			if (_state == STATE_HIDDEN
					|| !contains(event.getX(), event.getY())) {
				break;
			}

			// Initialize the variables for dragging
			setState(STATE_SHOWN);
			_isIndexing = true;
			_currentSection = getSectionByPoint(event.getY());
			// Touch maps onto the full _sections array, not onto the reduced list that is drawn.
			_listView.setSelection(_indexer.getPositionForSection(_currentSection));
			return true;

		case MotionEvent.ACTION_MOVE:
			if (_isIndexing) {
				// If this event moves beyond the bounds of the index bar,
				// it is probably a side effect of another view, so return true
				// to prevent
				// the view from moving.
				if (contains(event.getX(), event.getY())) {
					_currentSection = getSectionByPoint(event.getY());
					_listView.setSelection(_indexer.getPositionForSection(_currentSection));
				}
				// While indexing, moves outside the bar are still consumed so the list doesn't
				// scroll.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (_isIndexing) {
				_isIndexing = false;
				_currentSection = -1;
			}

			if (_state == STATE_SHOWN) {
				setState(STATE_HIDING);
			}
			break;
		}

		return false;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		_listViewWidth = w;
		_listViewHeight = h;
		// draw and the touch methods read _indexbarRect, so this must run before either of them.
		// The bar sits on the right edge, inset by the margin.
		_indexbarRect = new RectF(w - _indexbarMargin - _indexbarWidth,
				_indexbarMargin, w - _indexbarMargin, h - _indexbarMargin);
	}

	/**
	 * Shows the shortcut bar.
	 */
	public void show() {
		if (_state == STATE_HIDDEN) {
			setState(STATE_SHOWING);
		} else if (_state == STATE_HIDING) {
			// Calling show while hiding sets alpha back to 1 and restarts the 3 s delay.
			setState(STATE_HIDING);
		}
	}

	/**
	 * Hides the shortcut bar.
	 */
	public void hide() {
		if (_state == STATE_SHOWN) {
			setState(STATE_HIDING);
		}
	}

	/**
	 * setAdapter
	 * 
	 * @param adapter
	 */
	public void setAdapter(Adapter adapter) {
		if (adapter instanceof SectionIndexer) {
			_indexer = (SectionIndexer) adapter;
			_sections = (String[]) (_indexer.getSections());
		}
	}

	/**
	 * Sets the state of the shortcut bar.
	 * 
	 * @param state
	 *            A number among STATE_HIDDEN, STATE_SHOWING, STATE_SHOWN and
	 *            STATE_HIDING
	 */
	private void setState(int state) {
		if (state < STATE_HIDDEN || state > STATE_HIDING) {
			return;
		} else if (state == STATE_HIDING && _isAlwaysShow) {
			return;
		}

		_state = state;

		switch (_state) {
		case STATE_HIDDEN:
			// Remove all the messages
			_handler.removeMessages(0);
			break;

		case STATE_SHOWING:
			// Start to fade in
			_alphaRate = 0;
			fade(0);
			break;

		case STATE_SHOWN:
			// Remove all the messages
			_handler.removeMessages(0);
			break;

		case STATE_HIDING:
			// Start to fade out after three seconds
			_alphaRate = 1;
			fade(3000);
			break;
		}
	}

	/**
	 * contains
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean contains(float x, float y) {
		// Determine if the point is in index bar region, which includes the
		// right margin of the bar
		return x >= _indexbarRect.left && y >= _indexbarRect.top
				&& y <= _indexbarRect.top + _indexbarRect.height();
	}

	/**
	 * getSectionByPoint
	 * 
	 * @param y
	 * @return
	 */
	private int getSectionByPoint(float y) {
		if (_sections == null || _sections.length == 0) {
			return 0;
		}
		if (y < _indexbarRect.top + _indexbarMargin) {
			return 0;
		}
		if (y >= _indexbarRect.top + _indexbarRect.height() - _indexbarMargin) {
			return _sections.length - 1;
		}

		// The usable height is split evenly across the sections. For example, top 10, margin 10
		// and height 400 give 380/26 ≈ 14.6 px each, so y 100 maps to section 5.
		return (int) ((y - _indexbarRect.top - _indexbarMargin) / ((_indexbarRect
				.height() - 2 * _indexbarMargin) / _sections.length));
	}

	/**
	 * fade
	 * 
	 * @param delay
	 */
	private void fade(long delay) {
		// At most one message (what 0) is ever pending.
		_handler.removeMessages(0);
		_handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * setAlwaysShow
	 * 
	 * @param isAlwaysShow
	 */
	public void setAlwaysShow(boolean isAlwaysShow) {
		if (_isAlwaysShow != isAlwaysShow) {
			_isAlwaysShow = isAlwaysShow;
		}

	}

	/**
	 * change
	 * 
	 * @param order
	 */
	public void change(int order) {
		this._order = order;
		_listView.invalidate();
	}
}
