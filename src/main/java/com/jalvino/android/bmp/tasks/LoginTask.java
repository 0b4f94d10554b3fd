/*
 * Sends a login request in the background and delivers the Response to the handler on the main
 * thread under TASK_CODE_LOGIN.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class LoginTask extends AsyncTask<String, Void, Response> {

    private ITaskHandler _handler;

    public LoginTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(String... params) {
        // Needs at least two execute arguments, which are passed in order to HttpRequests.login.
        return HttpRequests.login(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_LOGIN, response);
    }
}
