/*
 * Keeps references to a user row's views, plus the userInList flag for that row's sharing state.
 */
package com.jalvino.android.bmp.holders;

import android.widget.ImageView;
import android.widget.TextView;

import com.jalvino.android.bmp.widgets.ImageToggleButton;

public class UserHolder {
    public TextView name;
    public TextView email;
    public ImageToggleButton isShared;
    public boolean userInList;
    public ImageView avatar;
}
