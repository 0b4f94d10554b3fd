/*
 * Sends the first execute argument with HttpRequests.sendToken in the background, then passes the
 * Integer status to the handler on the main thread under TASK_CODE_SEND_TOKEN.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;

public class SendTokenTask extends AsyncTask<String, Void, Integer> {

    private ITaskHandler _handler;

    public SendTokenTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Integer doInBackground(String... params) {
        return HttpRequests.sendToken(params[0]);
    }

    @Override
    protected void onPostExecute(Integer status) {
        _handler.taskHandler(Config.TASK_CODE_SEND_TOKEN, status);
    }
}
