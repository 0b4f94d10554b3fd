/*
 * Shows help pages in a bounce-back view pager with a centred circle page indicator. A broadcast
 * with the start-pro-event action replaces the pager's adapter with a fresh HelperAdapter so the
 * pages are rebuilt; the receiver is registered in onCreate and removed in onDestroy.
 */
package com.jalvino.android.bmp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;

import com.jalvino.android.bmp.adapters.HelperAdapter;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.helpers.CirclePageIndicator;
import com.jalvino.android.bmp.widgets.BounceBackViewPager;
import com.jalvino.bmap.pro.R;

public class HelpsActivity extends BmpActivity {

    private BounceBackViewPager _viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window and views are
        // built.
        setTheme(R.style.Theme_BmpActivity);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helps);

        _viewPager = (BounceBackViewPager)findViewById(R.id.helps_view_pager);
        _viewPager.setAdapter(new HelperAdapter(this));
        // Converts a 20 dp gap between pages to pixels, e.g. 40 px at density 2.
        _viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(_viewPager);
        final float density = getResources().getDisplayMetrics().density;
        // Converts a 5 dp dot radius to pixels, e.g. 7.5 px at density 1.5; the stroke colour has
        // zero alpha, so no outline is drawn.
        indicator.setRadius(5 * density);
        indicator.setPageColor(0xFF525252);
        indicator.setFillColor(0xFFFFFFFF);
        indicator.setStrokeColor(0x00000000);
        indicator.setCentered(true);

        registerReceiver(startProEvent, new IntentFilter(Config.INTENT_ACTION_START_PRO_EVENT));
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(startProEvent);
        super.onDestroy();
    }

    private final BroadcastReceiver startProEvent = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            _viewPager.setAdapter(new HelperAdapter(HelpsActivity.this));
        }
    };
}
