/*
 * Stand-in for the Flurry analytics agent (an analytics service, not rebuilt here): it logs the
 * sessions it is told of.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "onStartSession " + context.getPackageName() + " key=" + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "onEndSession " + context.getPackageName());
    }
}
