/*
 * Builds a no-network dialog entirely in code: a message, an OK button and a Cancel button stacked
 * vertically. OK opens the system Settings screen and then dismisses; Cancel only dismisses. The
 * context must be an Activity, because it is cast and used to start the settings screen.
 */
package com.jalvino.android.bmp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvino.bmap.pro.R;

public class NoInternetDialog extends Dialog {

	public NoInternetDialog(final Context context) {
		super(context);
		// A non-Activity context makes this cast throw ClassCastException.
		final Activity activity = (Activity) context;
		
		setTitle(" " + activity.getResources().getString(R.string.error_network_title));

		// Padding values are raw pixels, since setPadding takes pixels, so the spacing varies with
		// screen density.
		int pad = 20;
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad, 0, pad, pad);
		final TextView t = new TextView(context);
		t.setText(activity.getResources().getString(R.string.error_network_message));
		t.setPadding(0, 0, 0, pad);
		t.setTextSize(16);
		ll.addView(t);
		Button btnSettings = new Button(context);
		btnSettings.setText(activity.getResources().getString(android.R.string.ok));
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
				// Dismissing after starting Settings keeps the dialog from still showing when the
				// user returns.
				NoInternetDialog.this.dismiss();
			}
		});
		ll.addView(btnSettings);
		Button btnClose = new Button(context);
		btnClose.setText(activity.getResources().getString(android.R.string.cancel));
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoInternetDialog.this.dismiss();
			}
		});
		// Cancel sits in its own layout so its 10px top padding separates it from OK.
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setPadding(0, 10, 0, 0);
		ll2.addView(btnClose);
		ll.addView(ll2);
		setContentView(ll);
	}

}
