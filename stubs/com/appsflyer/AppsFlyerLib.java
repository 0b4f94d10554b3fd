/*
 * Stand-in for the AppsFlyer install-tracking library (an analytics service, not rebuilt here): it
 * logs the key and the tracking calls it is handed.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private static String appsFlyerKey;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
        Log.d("AppsFlyerLib", "sendTracking " + context.getPackageName() + " key=" + appsFlyerKey);
    }
}
