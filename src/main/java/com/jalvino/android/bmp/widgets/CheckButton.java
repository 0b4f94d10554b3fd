/*
 * An image button with a checked state that swaps between two image resources. The checked image,
 * the unchecked image and the starting state come from XML attributes or from setIconSources.
 * Every change to the state or to the images goes through updateView, which shows the image for
 * the current state.
 */
package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.jalvino.bmap.pro.R;

public class CheckButton extends ImageButton {

    protected int _uncheckedBG;
    protected int _checkedBG;
    protected boolean _isChecked;

    public CheckButton(Context context) {
        this(context, null);
    }

    public CheckButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CheckButton(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(attrs);
    }

    private void setAttribute(AttributeSet attrs) {
        // With no attributes, as in the one-argument constructor, no image is set here; the view
        // stays blank until setIconSources is called or the state actually changes.
        if (null != attrs) {


            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.CheckButton, 0, 0);
            if (null != a) {

                // A missing image attribute gives resource id 0.
                _checkedBG = a.getResourceId(R.styleable.CheckButton_checkedImage, 0);
                _uncheckedBG = a.getResourceId(R.styleable.CheckButton_uncheckedImage, 0);
                _isChecked = a.getBoolean(R.styleable.CheckButton_checked, false);

                a.recycle();

                updateView();
            }
        }
    }

    public void setIconSources(int checkedResId, int unCheckedResId) {
        _checkedBG = checkedResId;
        _uncheckedBG = unCheckedResId;
        updateView();
    }

    private void updateView() {
        this.setImageResource(_isChecked ? _checkedBG : _uncheckedBG);
    }

    public void setChecked(boolean checked) {
        // Setting the same state again does nothing, so the image is not refreshed.
        if(checked != _isChecked) {
            _isChecked = checked;
            updateView();
        }
    }

    public boolean getChecked() {
        return _isChecked;
    }

    public void toggle() {
        setChecked(!_isChecked);
    }
}
