/*
 * Shows the pro about screen; its download button logs an upgrade event, opens the market and
 * closes the screen.
 */
package com.jalvino.android.bmp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.bmap.pro.R;

public class AboutPaidActivity extends BmpActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_pro);
		Button btn = (Button)findViewById(R.id.about_pro_btn_download);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the download button is wired to this listener; clicks from any other id fall
		// through unhandled.
		switch (v.getId()){
			case R.id.about_pro_btn_download:
				GA.proUpgradeAbout();
				AppManager.instance.goToMarket(true);
				finish();
				break;
		}
	}
}
