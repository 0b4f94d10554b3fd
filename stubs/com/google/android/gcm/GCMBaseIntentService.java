/*
 * Stand-in for the GCM client library's base intent service. It dispatches what it is handed:
 * a registration result (from GCMRegistrar, or a test) to onRegistered / onUnregistered (after
 * forgetting the stored id) / onError (onRecoverableError for a retryable one), a received
 * message to onMessage and a deleted-messages notice to onDeletedMessages with its count.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    /** The error a later try may get past. */
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String TAG = "GCMBaseIntentService";
    private final String[] _senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
        _senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns true to try the registration again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        Log.d(TAG, "onHandleIntent " + action + " " + intent.getExtras());
        if (ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (unregistered != null) {
                GCMRegistrar.clearRegistrationId(context);
                onUnregistered(context, unregistered);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error))
                    GCMRegistrar.register(context, _senderIds);
            } else {
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
