/*
 * Broadcast receiver whose onReceive ignores every intent it gets, so delivering a broadcast to it
 * has no effect.
 */
package com.jalvino.android.bmp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmptyReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {}
}
