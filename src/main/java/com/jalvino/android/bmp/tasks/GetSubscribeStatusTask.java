/*
 * Asks HttpRequests.getSubscribeNewsStatus for the news subscription state in the background and
 * reports the Boolean to the handler under TASK_CODE_SUBSCRIBE_NEWS_STATUS; execute takes no
 * arguments.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;

public class GetSubscribeStatusTask extends AsyncTask<Void, Void, Boolean> {

    private ITaskHandler _handler;

    public GetSubscribeStatusTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return HttpRequests.getSubscribeNewsStatus();
    }

    @Override
    protected void onPostExecute(Boolean status) {
        _handler.taskHandler(Config.TASK_CODE_SUBSCRIBE_NEWS_STATUS, status);
    }
}
