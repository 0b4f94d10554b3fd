package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button with a checked state that a click toggles. The state reaches the drawables as
 * android:state_checked, so a selector can show checked and unchecked apart; disabled is faded.
 */
public class ImageToggleButton extends ImageButton {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private static final float DISABLED_ALPHA = 0.4f;

	private boolean _isChecked;
	private OnCheckedChangeListener _listener;

	public ImageToggleButton(Context context) {
		super(context);
	}

	public ImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isChecked() {
		return _isChecked;
	}

	/**
	 * The listener hears of the change only when notify is true and the state really changes.
	 */
	public void setChecked(boolean checked, boolean notify) {
		if (checked != _isChecked) {
			_isChecked = checked;
			refreshDrawableState();
			if (notify && _listener != null) {
				_listener.onCheckedChanged(this, checked);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		_listener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!_isChecked, true);
		return super.performClick();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : DISABLED_ALPHA);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (_isChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(ImageToggleButton view, boolean isChecked);
	}
}
