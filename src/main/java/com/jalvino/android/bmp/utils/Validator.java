/*
 * Checks email, login and PIN strings and, on failure, shows an error notice through the shared
 * AppManager.
 */
package com.jalvino.android.bmp.utils;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

import java.util.regex.Matcher;

public class Validator {

    public static boolean emailIsCorrect(String email, boolean needShowNotify) {
        AppManager _appManager = AppManager.instance;
        boolean result = false;

        // An empty email gets its own message; any other text must fully match
        // Config.EMAIL_PATTERN, and notices appear only when needShowNotify is true.
        if(email.equals("")) {
            if(needShowNotify) {
                _appManager.showDisplayNotify(R.string.notify_error_email_field_is_empty);
            }
            result = false;
        } else {
            Matcher matcher = Config.EMAIL_PATTERN.matcher(email);
            result = matcher.matches();
            if(!result && needShowNotify) {
                _appManager.showDisplayNotify(R.string.notify_error_email_field);
            }
        }
        return result;
    }

    public static boolean loginIsCorrect(String login) {
        // Any non-empty login passes, and a failure always shows the error notice.
        boolean result = login.length() > 0;
        if(!result) {
            AppManager.instance.showDisplayNotify(R.string.notify_error_login_field);
        }
        return result;
    }

    public static boolean pinIsCorrect(String pin) {
        // matches() needs the whole PIN to fit Config.PIN_PATTERN, not just part of it.
        Matcher matcher = Config.PIN_PATTERN.matcher(pin);
        boolean result = matcher.matches();
        if(!result) {
            AppManager.instance.showDisplayNotify(R.string.notify_error_pin_field);
        }
        return result;
    }
}
