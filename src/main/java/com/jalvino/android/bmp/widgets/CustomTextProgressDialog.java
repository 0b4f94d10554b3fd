/*
 * A themed progress dialog that cannot be cancelled and whose text label can be changed after it
 * is built.
 */
package com.jalvino.android.bmp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvino.bmap.pro.R;

public class CustomTextProgressDialog extends Dialog {

    private TextView label;

    public CustomTextProgressDialog(Context context) {
        super(context, R.style.Theme_ProgressDialog);

        // The layout is inflated here rather than passed by resource id, so the label can be found
        // and kept before setContentView.
        ViewGroup mainLayout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.text_progress_dialog, null);
        label = (TextView) mainLayout.findViewById(R.id.label);

        setContentView(mainLayout);
        setCancelable(false);
    }

    public void setMessage(int messageResId) {
        label.setText(getContext().getString(messageResId));
    }
}
