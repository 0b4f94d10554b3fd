/*
 * Fetches settings over HTTP on a background thread and passes the Response to the handler on the
 * UI thread with code 8.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.holders.Response;

public class GetSettingsTask extends AsyncTask<Void, Void, Response> {

    private ITaskHandler _handler;

    public GetSettingsTask (ITaskHandler handler) {
        
        _handler = handler;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected Response doInBackground(Void... arg0) {
        
        // Whatever HttpRequests.getSettings returns, including null, is forwarded unchanged to the
        // handler.
        return HttpRequests.getSettings();
    }

    @Override
    protected void onPostExecute(Response result)
    {
        _handler.taskHandler(8, result);
    }

}
