/*
 * Recycles CustomTextView instances: getItem hands out a pooled view or makes a new one, and
 * returnItem stores a view for later reuse.
 */
package com.jalvino.android.bmp.utils;

import android.content.Context;

import com.jalvino.android.bmp.widgets.CustomTextView;

import java.util.ArrayList;

public class CustomButtonPool {

    private ArrayList<CustomTextView> _pool;
    private Context _context;

    public CustomButtonPool(Context context) {
        _context = context;
        _pool = new ArrayList<CustomTextView>();
    }

    public CustomTextView getItem() {
        // The oldest returned view goes out first; an empty pool builds a new view.
        return _pool.isEmpty() ? new CustomTextView(_context) :  _pool.remove(0);
    }

    public void returnItem(CustomTextView item) {
        _pool.add(item);
    }
}
