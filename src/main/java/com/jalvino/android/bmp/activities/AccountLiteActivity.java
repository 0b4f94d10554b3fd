/*
 * Shows a lite account screen that offers only an upgrade: the download button logs a GA upgrade
 * event and opens the market through AppManager, and the link text view gets LinkMovementMethod so
 * links in it respond to taps.
 */
package com.jalvino.android.bmp.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.bmap.pro.R;

public class AccountLiteActivity extends BmpActivity implements View.OnClickListener {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_lite);

        Button btn = (Button)findViewById(R.id.acc_lite_download);
        btn.setOnClickListener(this);


        TextView linked_text = (TextView)findViewById(R.id.acc_lite_link);
        linked_text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        GA.proUpgradeAccount();
        AppManager.instance.goToMarket(true);
    }
}
