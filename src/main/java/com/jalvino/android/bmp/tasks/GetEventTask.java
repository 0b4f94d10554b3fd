/*
 * Loads the events configuration through HttpRequests.getEventsConfig in the background, then
 * reports the Response to the handler on the main thread under TASK_CODE_GET_EVENTS.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class GetEventTask extends AsyncTask<Void, Void, Response> {

    private ITaskHandler _handler;

    public GetEventTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected Response doInBackground(Void... voids) {
        return HttpRequests.getEventsConfig();
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_GET_EVENTS, response);
    }
}
