/*
 * Runs a sync over HTTP in the background and passes its int result to the handler with code 5.
 * The first parameter selects what happens after the sync; in exit mode the app exit is triggered
 * before the handler is called.
 */
package com.jalvino.android.bmp.tasks;

import android.os.AsyncTask;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;

public class SynchronizationTask extends AsyncTask<Integer, Void, Integer> {

    private ITaskHandler _handler;

    public SynchronizationTask (ITaskHandler handler) {
        
        _handler = handler;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected Integer doInBackground(Integer... param) {
        // The value from HttpRequests.sync is cast to int before boxing.
        Integer ref = (int)HttpRequests.sync(false);
        
        //method to call after synchronization action
        switch(param[0]) {
            case Config.SYNC_MODE_WITH_EXIT:
                AppManager.instance.appExit();
                break;
        }
        
        return ref;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Code 5 identifies this task's result to the shared handler.
        _handler.taskHandler( 5, result );
    }
}
