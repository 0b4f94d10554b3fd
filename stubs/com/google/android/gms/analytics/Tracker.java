/*
 * Stand-in for a Google Analytics tracker (an analytics service, not rebuilt here): it logs the
 * hits it is handed.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(TAG, "enableAdvertisingIdCollection(" + enabled + ")");
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
    }
}
