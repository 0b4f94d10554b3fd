/*
 * Checks the first execute argument with HttpRequests.isLoginExist in the background and passes
 * the Integer result to the handler under TASK_CODE_LOGIN_EXIST.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;

public class IsLoginExistTask extends AsyncTask<String, Void, Integer> {

    private ITaskHandler _handler;

    public IsLoginExistTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return HttpRequests.isLoginExist(params[0]);
    }

    @Override
    protected void onPostExecute(Integer response) {
        _handler.taskHandler(Config.TASK_CODE_LOGIN_EXIST, response);
    }
}
