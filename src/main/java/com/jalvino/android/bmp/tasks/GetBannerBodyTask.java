/*
 * Fetches a banner body off the main thread and delivers the Response to the handler on the main
 * thread under TASK_CODE_GET_BANNER_BODY.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class GetBannerBodyTask extends AsyncTask<String, Void, Response> {

    private ITaskHandler _handler;

    public GetBannerBodyTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected Response doInBackground(String... params) {
        // Only the first execute argument is read, and it must be present, or indexing params
        // throws in the background.
        return HttpRequests.getBannerBody(params[0]);
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_GET_BANNER_BODY, response);
    }
}
