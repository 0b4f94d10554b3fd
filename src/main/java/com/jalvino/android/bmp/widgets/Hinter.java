package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvino.android.bmp.utils.CustomButtonPool;
import com.jalvino.android.bmp.utils.Record;
import com.jalvino.bmap.pro.R;

import java.util.ArrayList;

/**
 * Lays the hint buttons out left to right in rows and wraps when a row is full. A click reports
 * the button's text and group to the listener.
 */
public class Hinter extends FrameLayout implements View.OnClickListener {

	/**
	 * Listener
	 */
	public interface OnSelectedHintListener {
		public void onSelectedHint(CharSequence name, int groupID);
	}

	// Private variables
	private final Context _context;
	private ArrayList<CustomTextView> _buttons;
	private ArrayList<Integer> _groups;
	private CustomButtonPool _pool;
	private float _vGap;
	private float _hGap;
	private int _maxLine;
	private float _textSize;
	private ColorStateList _textColor;
	private OnSelectedHintListener _listener;
	private Record<String> _data;
	private int[] _bg;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public Hinter(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public Hinter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Hinter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		_pool = new CustomButtonPool(_context);
		_buttons = new ArrayList<CustomTextView>();
		_groups = new ArrayList<Integer>();
		setAttribute(attrs);
	}

	private void setAttribute(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = _context.obtainStyledAttributes(attrs,
					R.styleable.Hinter, 0, 0);
			if (a != null) {
				// The gaps default to 10 px, and _maxLine defaults to -1, which means no row limit.
				_vGap = a.getDimension(R.styleable.Hinter_verticalGap, 10);
				_hGap = a.getDimension(R.styleable.Hinter_horizontalGap, 10);
				_maxLine = a.getInt(R.styleable.Hinter_maxLines, -1);
				// The size is read in pixels, which is why buttonSetStyle applies it with
				// COMPLEX_UNIT_PX.
				_textSize = a.getDimensionPixelSize(R.styleable.Hinter_hintTextSize, 11);
				_textColor = a.getColorStateList(R.styleable.Hinter_hintTextColor);
				a.recycle();
			}
		}
	}

	public void setButtonsBG(int[] bg) {
		_bg = bg;

	}

	/**
	 * setData
	 * 
	 * @param data
	 */
	public void setData(Record<String> data) {
		_data = data;
		updateButtons();
		requestLayout();
		invalidate();
	}

	/**
	 * Existing buttons are reused by index, missing ones come from the pool, and surplus ones go
	 * back to it. _buttons and _groups are parallel lists and always hold the same group for the
	 * same index.
	 */
	private void updateButtons() {
		int numButtons = _buttons.size();
		int needButtons = _data.size();
		int length = Math.max(numButtons, needButtons);
		ArrayList<Integer> removeIndex = new ArrayList<Integer>();

		for (int i = 0; i < length; i++) {
			boolean hasButton = i < numButtons;
			CustomTextView btn = hasButton ? _buttons.get(i) : _pool.getItem();

			if (i < needButtons) {
				btn.setText(_data.valueAt(i));
				int group = 0;

				// If keyAt throws NumberFormatException, the group stays 0.
				try {
					group = _data.keyAt(i);
				} catch (NumberFormatException e) {
				}

				buttonSetStyle(btn, group);
				if (hasButton) {
					_groups.set(i, group);
				} else {
					_buttons.add(btn);
					_groups.add(group);
					btn.setOnClickListener(this);
					addView(btn);
					btn.requestLayout();
				}
			} else {
				// Surplus indexes are collected in ascending order.
				removeIndex.add(i);
			}
		}

		removeButtons(removeIndex);
		setLayoutForButton();
	}

	private void removeButtons(ArrayList<Integer> indexes) {
		// Removal goes from the highest index down, so each removal leaves the lower pending
		// indexes valid.
		for (int i = indexes.size() - 1; i >= 0; i--) {
			int index = indexes.get(i);
			CustomTextView btn = _buttons.remove(index);
			_groups.remove(index);
			removeView(btn);
			btn.setOnClickListener(null);
			_pool.returnItem(btn);
		}

	}

	private void buttonSetStyle(CustomTextView btn, int group) {
		// With no _bg, or a group outside its range, the background is transparent.
		if (_bg != null && group > -1 && group < _bg.length) {
			btn.setBackgroundResource(_bg[group]);
		} else {
			btn.setBackgroundResource(android.R.color.transparent);
		}
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
		btn.setTextColor(_textColor);
		btn.setSingleLine(true);
		btn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	}

	/**
	 * setLayoutForButton
	 */
	protected void setLayoutForButton() {
		// Get the padding and actual height and width of the ViewGroup
		int widthSize = getWidth() - getPaddingLeft() - getPaddingRight();
		int heightSize = getHeight() - getPaddingTop() - getPaddingBottom();

		// Here we will store the x,y where we will place the next
		// button
		int x = 0;
		int y = 0;
		int line = 1;
		int lastHeight = 0;

		// This is where the magic happens(Actually a super-simple "magic").
		FrameLayout.LayoutParams params;
		for (int i = 0, count = getChildCount(); i < count; i++) {
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			View child = getChildAt(i);
			// Visibility is reset on every pass, so buttons hidden by an earlier row limit can
			// reappear.
			child.setVisibility(View.VISIBLE);
			child.setLayoutParams(params);

			// The the view be measured(Size of button text) one by one
			measureChild(child, widthSize, heightSize);

			// The width is capped at the available width, so a long hint is ellipsized in the
			// middle instead of overflowing.
			int actualWidth = Math.min(widthSize, child.getMeasuredWidth());
			int actualHeight = child.getMeasuredHeight();

			// Check that the next button will fit in the same line,
			// otherwise go to a
			// new one
			if (x + actualWidth > widthSize && x > 0) {
				x = 0;
				y += lastHeight;
				line++;
			}

			// Buttons past the row limit stay as children and are only set to GONE.
			if (_maxLine > 0 && line > _maxLine) {
				child.setVisibility(View.GONE);
			} else {
				// Now we say to the button to be at row formed by x..y
				// And calculate the x,y to the next button
				params = new FrameLayout.LayoutParams(actualWidth,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(x, y, 0, 0);
				child.setLayoutParams(params);
				// The row height comes from the first placed button only, and every later row
				// advances by that same amount.
				if (lastHeight == 0) {
					lastHeight = (int) (actualHeight + _vGap);
				}
				// The float gap is truncated into the int x. For example, x 0, width 57 and gap
				// 10.5 give x 67.
				x += actualWidth + _hGap;
			}
		}
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if (_listener != null) {
			CustomTextView btn = (CustomTextView) v;
			// The group is found by the button's index in the parallel _groups list.
			int group = _groups.get(_buttons.indexOf(btn));
			_listener.onSelectedHint(btn.getText(), group);
		}
	}

	/**
	 * setOnSelectedHintListener
	 * 
	 * @param listener
	 */
	public void setOnSelectedHintListener(OnSelectedHintListener listener) {
		_listener = listener;
	}

}
