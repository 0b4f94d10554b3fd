/*
 * Submits a registration in the background and passes the Response to the handler on the main
 * thread under TASK_CODE_REGISTRATION.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class RegistrationTask extends AsyncTask<String, Void, Response> {

    private ITaskHandler _handler;

    public RegistrationTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Response doInBackground(String... params) {
        // Needs four execute arguments. The fourth is parsed with Boolean.valueOf, so only a
        // case-insensitive "true" yields true; for example, "yes" gives false.
        return HttpRequests.registration(params[0], params[1], params[2], Boolean.valueOf(params[3]));
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_REGISTRATION, response);
    }
}
