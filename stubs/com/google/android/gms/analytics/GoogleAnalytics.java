/*
 * Stand-in for Google Analytics' entry point (an analytics service, not rebuilt here): it hands
 * out Trackers that log the hits they are given.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker for the configuration in the given xml resource. */
    public Tracker newTracker(int configResId) {
        Log.d("GoogleAnalytics", "newTracker(0x" + Integer.toHexString(configResId) + ")");
        return new Tracker();
    }
}
