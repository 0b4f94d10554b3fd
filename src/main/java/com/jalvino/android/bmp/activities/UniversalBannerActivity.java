/*
 * Displays a Banner passed in through the intent by rendering its body as HTML in a WebView,
 * reading it again from the intent on every resume.
 */
package com.jalvino.android.bmp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Banner;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.bmap.pro.R;

public class UniversalBannerActivity extends BmpActivity {
    private WebView _htmlViewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("UniversalBannerActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_banner);
        _htmlViewer = (WebView)findViewById(R.id.html_viewer);
    }

    @Override
    public void onResume() {
        Logger.d("UniversalBannerActivity.onResume()");

        Banner banner = (Banner)getIntent().getSerializableExtra(Config.INTENT_EXTRA_KEY_BANNER);

        setText(banner.body);

        super.onResume();
    }

    public void setText(String text) {
        // Loads the string directly as UTF-8 HTML with a null base URL and no history URL.
        _htmlViewer.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
    }

}
