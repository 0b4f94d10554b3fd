/*
 * Forwards each received broadcast to a new Google Analytics CampaignTrackingReceiver, so install
 * campaign data reaches analytics through this app-defined receiver.
 */
package com.jalvino.android.bmp.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CustomBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
}
