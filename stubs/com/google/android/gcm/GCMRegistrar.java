/*
 * Stand-in for the GCM client library's registrar (Google Cloud Messaging cannot be had here).
 * The device's push service is played by this class: it checks for the push service's app,
 * makes a registration id for this app and sender, keeps it in its own SharedPreferences and hands
 * the registration result to the app's <package>.GCMIntentService (see GCMBaseIntentService).
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    /** The app a device needs for GCM. */
    public static final String GSF_PACKAGE = "com.google.android.gsf";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device lacks GCM's app. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the app does not declare its <package>.GCMIntentService. */
    public static void checkManifest(Context context) {
        ComponentName service = serviceOf(context);
        try {
            context.getPackageManager().getServiceInfo(service, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not declare service " + service.getClassName());
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes an id for this app and its senders, stores it and hands it to the app's service. An
     * app that already holds an id keeps it and gets no second result.
     */
    public static void register(Context context, String... senderIds) {
        String senders = String.join(",", senderIds);
        if (!getRegistrationId(context).isEmpty()) {
            Log.d(TAG, "register(" + senders + "): already registered");
            return;
        }
        String regId = UUID.nameUUIDFromBytes(
                (context.getPackageName() + "/" + senders + "/" + UUID.randomUUID()).getBytes()).toString();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        Log.d(TAG, "register(" + senders + "): " + regId);
        Intent result = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        result.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        deliver(context, result);
    }

    /** Drops the stored id and the server flag, and tells the app's service. */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            Log.d(TAG, "unregister: not registered");
            return;
        }
        prefs(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).apply();
        Log.d(TAG, "unregister: " + regId);
        Intent result = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        result.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId);
        deliver(context, result);
    }

    /** Forgets the stored id, as when GCM has dropped this app. */
    static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(PROPERTY_REG_ID).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    private static void deliver(Context context, Intent result) {
        result.setComponent(serviceOf(context));
        context.startService(result);
    }

    private static ComponentName serviceOf(Context context) {
        String pkg = context.getPackageName();
        return new ComponentName(pkg, pkg + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
