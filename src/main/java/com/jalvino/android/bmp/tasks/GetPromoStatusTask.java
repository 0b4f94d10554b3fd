/*
 * Queries the promo status in the background and hands the Response to the handler on the main
 * thread under TASK_CODE_GET_PROMO_STATUS; onPreExecute only calls the superclass.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;

public class GetPromoStatusTask extends AsyncTask<String, Void, Response> {

    private ITaskHandler _handler;

    public GetPromoStatusTask(ITaskHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(String... params) {
        // params[0] is the only argument read, so execute needs at least one.
        return HttpRequests.getPromoStatus(params[0]);
    }

    @Override
    protected void onPostExecute(Response response) {
        _handler.taskHandler(Config.TASK_CODE_GET_PROMO_STATUS, response);
    }
}
