/*
 * Stand-in for the Crashlytics crash reporter (a crash-report service, not rebuilt here): it logs
 * that it was started.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.d("Crashlytics", "start " + context.getPackageName());
    }
}
