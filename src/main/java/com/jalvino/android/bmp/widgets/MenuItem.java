/*
 * Builds a menu row by inflating the menu_item layout, which holds a label and an icon. The row's
 * look follows two switches. The pro flag hides the icon and sets the label colour. The enabled
 * state sets the colour again and changes clickability only when the pro flag is set.
 */
package com.jalvino.android.bmp.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvino.bmap.pro.R;

public class MenuItem extends RelativeLayout {

	/* ------------------------ Private fields ------------------------ */

	Context _context;
	private CustomTextView _label;
	private ImageView _icon;
	private boolean _isProVersion = true;

	/* ------------------------ Public API ------------------------ */

	/**
	 * MenuItem constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;

		// The context is cast to Activity to reach its inflater, so building this view with any
		// other kind of Context throws.
		LayoutInflater inflate = ((Activity) _context).getLayoutInflater();
		inflate.inflate(R.layout.menu_item, this, true);

		// These lookups work only because the inflate call above attached the layout's children to
		// this view.
		_label = (CustomTextView) findViewById(R.id.menu_item_label);
		_icon = (ImageView) findViewById(R.id.menu_item_icon);

		// This must run after _label is looked up, because it writes the label text from the label
		// attribute.
		setAttribute(attrs);
		// Every item starts in pro mode, with the icon hidden and the enabled text colour.
		setIsProVersion(true);
	}

	/**
	 * MenuItem constructor
	 * 
	 * @param context
	 */
	public MenuItem(Context context) {
		this(context, null);
	}

	private void setAttribute(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = _context.obtainStyledAttributes(attrs,
					R.styleable.MenuItem, 0, 0);
			if (a != null) {
				// The label text comes from the label attribute and is not applied in the layout editor.
				if (!isInEditMode()) {
					_label.setText(a.getText(R.styleable.MenuItem_label));
				}

				a.recycle();
			}
		}
	}

	public void setIsProVersion(boolean value) {
		_isProVersion = value;
		// The icon is shown only when the flag is false.
		_icon.setVisibility(value ? GONE : VISIBLE);

		int color = getResources()
				.getColor(
						value ? R.color.menu_product_text_color_enable
								: R.color.menu_product_text_color_disable);

		_label.setTextColor(color);
	}

	/**
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		int color = getResources()
				.getColor(
						enabled ? R.color.menu_product_text_color_enable
								: R.color.menu_product_text_color_disable);

		_label.setTextColor(color);
		// When the pro flag is false, only the text colour changes and clickability is left as it
		// was.
		if (_isProVersion) {
			setClickable(enabled);
		}
	}

	/**
	 * getText
	 * 
	 * @return
	 */
	public CharSequence getText() {
		return _label.getText();
	}
}
