/*
 * Handles callbacks from the GCM base intent service. Registration sets the GCMRegistrar server
 * flag and unregistration clears it. Incoming messages go to PushUtils.onMessage, and a
 * deleted-messages notice becomes a notification through PushUtils.generateNotification. Errors
 * are only logged, and recoverable errors still leave the retry decision to the superclass.
 */
package com.jalvino.android.bmp.services;

import android.content.Context;
import android.content.Intent;

import com.jalvino.android.bmp.managers.Logger;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentServiceBase extends GCMBaseIntentService
{
    public GCMIntentServiceBase()
    {
        // This is the same sender id string that PushRegistrationTask passes to
        // GCMRegistrar.register.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId)
    {
        Logger.d("GCMIntentServiceBase device registered: regId = " + regId);
        // Sets the server flag that onUnregistered checks before clearing it.
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    @Override
    protected void onUnregistered(Context context, String regId)
    {
        Logger.d("GCMIntentServiceBase device unregistered");
        // The device is no longer registered: the server flag set in onRegistered is cleared.
        if (GCMRegistrar.isRegisteredOnServer(context))
            GCMRegistrar.setRegisteredOnServer(context, false);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        PushUtils.onMessage(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Logger.d("GCMIntentServiceBase deceived deleted messages notification");
        // total is the number of messages the server dropped, and it is formatted into the
        // notification text.
        PushUtils.generateNotification(context, total);
    }

    @Override
    public void onError(Context context, String errorId)
    {
        Logger.d("GCMIntentServiceBase received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.d("GCMIntentServiceBase received recoverable error: " + errorId);
        // Returning the superclass result keeps its decision on whether to retry; logging is the
        // only thing added.
        return super.onRecoverableError(context, errorId);
    }
}
