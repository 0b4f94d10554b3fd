/*
 * Calls syncPut(false) and then logout in the background. On the main thread it clears the
 * pending-logout preference when the status is CODE_OK or CODE_NO_CONTENT, and it notifies the
 * handler if one was given.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;

public class LogoutTask extends AsyncTask<String, Void, Integer> {


    private ITaskHandler _handler;

    public LogoutTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // syncPut(false) is called before logout and its result is dropped; only the logout status
        // reaches onPostExecute.
        HttpRequests.syncPut(false);
        return HttpRequests.logout();
    }

    @Override
    protected void onPostExecute(Integer response) {
        switch (response) {
            case Config.CODE_OK:
            case Config.CODE_NO_CONTENT:
                AppManager.instance.getPreference().setShouldPerformLogout(false);
                break;
            // Any other status leaves the shouldPerformLogout preference as it was.
            default:
                // do nothing
        }
        // A null handler is accepted here, unlike in the other tasks.
        if(_handler != null)
            _handler.taskHandler(Config.TASK_CODE_LOGOUT, response);
    }
}
