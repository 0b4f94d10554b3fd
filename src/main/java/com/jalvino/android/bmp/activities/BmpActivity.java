package com.jalvino.android.bmp.activities;

import android.app.Activity;

import com.jalvino.android.bmp.managers.AppManager;

/**
 * Base of the app's plain screens. While one of them is in front the app counts as visible, so a
 * push message does not become a notification.
 */
public class BmpActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.instance.setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppManager.instance.setActivityVisible(false);
    }
}
