/*
 * Handles the same callbacks as the GCM service, for PushBaseIntentService. Messages go to
 * PushUtils.onMessage, deleted-message notices go to PushUtils.generateNotification, and errors
 * are logged. Registration and unregistration call PushRegistrar.register and
 * PushRegistrar.unregister instead of toggling a server flag.
 */
package com.jalvino.android.bmp.services;

import android.content.Context;
import android.content.Intent;

import com.jalvino.android.bmp.managers.Logger;
import com.nokia.push.PushBaseIntentService;
import com.nokia.push.PushRegistrar;

public class NokiaIntentServiceBase extends com.nokia.push.PushBaseIntentService  {

    public NokiaIntentServiceBase() {
        super("YOUR_NOKIA_SENDER_ID");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        PushUtils.onMessage(context, intent);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.d("NokiaIntentServiceBase received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.d("NokiaIntentServiceBase received recoverable error: " + errorId);
        // Logs the error, then leaves the retry decision to the superclass by returning its
        // result.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String regId)
    {
        Logger.d("NokiaIntentServiceBase device registered: regId = " + regId);
        // The received regId is passed straight to PushRegistrar.register.
        PushRegistrar.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId)
    {
        Logger.d("NokiaIntentServiceBase device unregistered");
        // unregister runs only when isRegisteredOnServer reports a registration, so a device that
        // never reached the server skips it.
        if (PushRegistrar.isRegisteredOnServer(context))
            PushRegistrar.unregister(context);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Logger.d("GCMIntentServiceBase deceived deleted messages notification");
        PushUtils.generateNotification(context, total);
    }
}
