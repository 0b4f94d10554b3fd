/*
 * A progress dialog with its own theme and layout that the user cannot dismiss with the back key.
 */
package com.jalvino.android.bmp.widgets;

import android.app.Dialog;
import android.content.Context;

import com.jalvino.bmap.pro.R;

public class CustomProgressDialog extends Dialog {
    public CustomProgressDialog(Context context) {
        super(context, R.style.Theme_ProgressDialog);
        setContentView(R.layout.progress_dialog);
        setCancelable(false);
    }
}
