/*
 * Stand-in for Google Analytics' install-campaign receiver (an analytics service, not rebuilt
 * here): it logs the referrer of the broadcast it is handed and keeps the last one.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /** The referrer of the last broadcast handed to a receiver. */
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
        Log.d("CampaignTrackingReceiver", intent.getAction() + " referrer=" + lastReferrer);
    }
}
