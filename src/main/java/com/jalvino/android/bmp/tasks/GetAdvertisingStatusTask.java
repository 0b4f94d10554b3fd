/*
 * Fetches ad settings with HttpRequests.getAdSettings off the main thread, then passes the
 * Response to the handler on the main thread under TASK_CODE_GET_ADV_STATUS; execute arguments are
 * ignored.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class GetAdvertisingStatusTask extends AsyncTask<String, Void, Response> {

    private ITaskHandler _handler;

    public GetAdvertisingStatusTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected Response doInBackground(String... params) {
        return HttpRequests.getAdSettings();
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_GET_ADV_STATUS, response);
    }
}
