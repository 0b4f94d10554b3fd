/*
 * Registers the device for Google Cloud Messaging in the background and then notifies the handler
 * with code 9 and a null result. If the device check throws, the task logs the exception and
 * stops. Otherwise it validates the manifest and requests registration only when no registration
 * id is stored yet.
 */
package com.jalvino.android.bmp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvino.android.bmp.managers.Logger;
import com.google.android.gcm.GCMRegistrar;

public class GCMRegistrationTask extends AsyncTask<Void, Void, Void> {

    private ITaskHandler _handler;
    private Context _context;

    public GCMRegistrationTask(
            ITaskHandler handler, 
            Context context ) {
        
        _handler = handler;
        _context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... param) {
        
        try {
            
            // GCMRegistrar.checkDevice throws when the device cannot use GCM, which ends the task
            // early.
            GCMRegistrar.checkDevice(_context);
        } catch (Exception e) {
            Logger.d("GCMRegistrationTask exception =", e.toString());
            Logger.d("GCMRegistrationTask stackTrace =", e.getStackTrace());
            return null;
        }
        Logger.d("GCMRegistrationTask package =", _context.getApplicationContext().getPackageName());
        GCMRegistrar.checkManifest(_context);
        // An empty stored id means the device is not registered; the new id is delivered later
        // through the GCM broadcast flow, not returned here.
        if (GCMRegistrar.getRegistrationId(_context).equals("")) {
            GCMRegistrar.register(_context, "YOUR_GCM_SENDER_ID");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // result is always null; code 9 tells the shared handler which task finished.
        _handler.taskHandler(9, result);
    }
}
