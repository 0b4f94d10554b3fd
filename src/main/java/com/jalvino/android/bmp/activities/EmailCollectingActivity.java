/*
 * Asks the user for an email address for news: subscribe passes the raw field text to
 * AppManager.subscribeNews and closes only when that returns true, while the close button always
 * closes.
 */
package com.jalvino.android.bmp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

public class EmailCollectingActivity extends BmpActivity implements View.OnClickListener {

    private EditText _inputEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_collecting);

        View view = findViewById(R.id.btn_subscribe);
        view.setOnClickListener(this);

        view = findViewById(R.id.btn_close);
        view.setOnClickListener(this);

        _inputEmail = (EditText)findViewById(R.id.input_email);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_close: close(); break;
            case R.id.btn_subscribe: {
                boolean hasntError = AppManager.instance.subscribeNews(_inputEmail.getText().toString());
                if(hasntError) close();
                break;
            }
        }
    }

    /**
     * Closing by either button records in preferences that the subscribe prompt was shown, then
     * finishes the activity.
     */
    private void close(){
        AppManager.instance.getPreference().setShowedSubscribeNews(true);
        finish();
    }
}
