/*
 * A LinearLayout that infers whether the soft keyboard is showing from its measured height and
 * tells a listener when that changes. Each measure pass compares the offered height with the
 * tallest laid-out height seen so far.
 */
package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout{
    private SoftInputListener _listener;
    private int _largestHeight;
    private boolean _isKeyboardClosed = true;

    private InputMethodManager _imm;

    public CustomLinearLayout(Context context) {
        super(context);
        _imm = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _imm = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is the last laid-out height and is 0 before the first layout, so
        // _largestHeight can only grow.
        _largestHeight = Math.max(_largestHeight, getHeight());

        // Any offered height below the largest counts as keyboard shown: with a largest of 1200,
        // an offered 700 means shown, and 1200 again means hidden.
        boolean isKeyboardShown = _largestHeight > proposedheight;

        // _isKeyboardClosed makes each callback fire once per change rather than on every measure.
        if(isKeyboardShown && _isKeyboardClosed) {
            _isKeyboardClosed = false;
            if(_listener != null) {
                _listener.onSoftInputShown();
            }
        } else if (!isKeyboardShown && !_isKeyboardClosed) {
            _isKeyboardClosed = true;
            if(_listener != null) {
                _listener.onSoftInputHide();
            }
        }
    }

    public void setOnSoftInputListener(SoftInputListener listener) {
        _listener = listener;
    }

    public interface SoftInputListener {
        public void onSoftInputHide();
        public void onSoftInputShown();
    }
}
