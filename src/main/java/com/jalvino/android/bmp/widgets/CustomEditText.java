package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports Back while it has focus, before the keyboard takes it.
 */
public class CustomEditText extends EditText {
	private IOnBackButtonListener _listener;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnBackButtonListener(IOnBackButtonListener listener) {
		_listener = listener;
	}

	/**
	 * The listener's result tells whether Back was consumed; without a listener the keyboard
	 * handles it as usual.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (_listener != null && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return _listener.OnEditTextBackButton();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public interface IOnBackButtonListener {
		public boolean OnEditTextBackButton();
	}
}
