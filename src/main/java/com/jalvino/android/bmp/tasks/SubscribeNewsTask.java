/*
 * Submits the first execute argument to HttpRequests.sendSubscribeNewsEmail in the background and
 * reports the Boolean outcome to the handler under TASK_CODE_SUBSCRIBE_NEWS.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;

public class SubscribeNewsTask extends AsyncTask<String, Void, Boolean> {

    private ITaskHandler _handler;

    public SubscribeNewsTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(String... params) {
        return HttpRequests.sendSubscribeNewsEmail(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean status) {
        _handler.taskHandler(Config.TASK_CODE_SUBSCRIBE_NEWS, status);
    }
}
