/*
 * Stand-in for the Google Mobile Ads banner view (an ad service, not rebuilt here): a plain view
 * that shows a grey placeholder box with the word "Ad" and logs what it is handed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    private static final String TAG = "AdView";
    private String _adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.LTGRAY);
        box.setStroke(2, Color.GRAY);
        setBackground(box);
    }

    public void setAdSize(AdSize size) {
        Log.d(TAG, "setAdSize(" + size + ")");
        float density = getResources().getDisplayMetrics().density;
        int width = size.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(size.width * density);
        setLayoutParams(new ViewGroup.LayoutParams(width, Math.round(size.height * density)));
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd for ad unit " + _adUnitId);
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
