/*
 * Registers the device for push in the background. It tries PushRegistrar first and falls back to
 * GCMRegistrar when the first attempt throws UnsupportedOperationException. In either branch,
 * registration starts only when no registration id is stored yet, and the resulting id arrives
 * later through the matching intent service's onRegistered. Afterwards the handler receives a null
 * result under TASK_CODE_GCM_REGISTRATION.
 */
package com.jalvino.android.bmp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;

public class PushRegistrationTask extends AsyncTask<Void, Void, Void> {

    private ITaskHandler _handler;
    private Context _context;

    public PushRegistrationTask(ITaskHandler handler, Context context) {
        _handler = handler;
        _context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            Logger.d("PushRegistrationTask package =", _context.getApplicationContext().getPackageName());
            PushRegistrar.checkDevice(_context);
            PushRegistrar.checkManifest(_context);
            // The Nokia flag is set only after checkDevice and checkManifest both pass, so a
            // device that fails either check reaches the GCM branch without it.
            AppManager.instance.getPreference().setIsNokia(true);
            String regId = PushRegistrar.getRegistrationId(_context);
            // An empty id means the device is not registered yet, so register is called; an id
            // that is already stored is kept.
            if (regId.isEmpty()) {
                PushRegistrar.register(_context, "YOUR_NOKIA_SENDER_ID");
            }
        }
        catch (UnsupportedOperationException e) {

            try
            {
                Logger.d("PushRegistrationTask package =", _context.getApplicationContext().getPackageName());
                GCMRegistrar.checkDevice(_context);
                GCMRegistrar.checkManifest(_context);
                String regId = GCMRegistrar.getRegistrationId(_context);
                if (regId.isEmpty()) {
                    GCMRegistrar.register(_context, "YOUR_GCM_SENDER_ID");
                }
            } catch (UnsupportedOperationException e2) {
                Logger.d("PushRegistrationTask exception =" , e2.toString());
                Logger.d("PushRegistrationTask stackTrace =" , e2.getStackTrace());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        _handler.taskHandler(Config.TASK_CODE_GCM_REGISTRATION, v);
    }
}
