/*
 * Runs the settings screen built from R.xml.settings and reacts to preference changes while the
 * screen is visible, because the change listener is registered in onResume and removed in onPause.
 * A language change updates the summary and calls AppManager.changeUniqueList(true), and the
 * freeze-display switch sets or clears keep-screen-on for this window. Several of these changes
 * also send an analytics event. A new promo code goes out through GetPromoStatusTask, and its
 * result arrives in taskHandler, which handles it on the main thread through the handler field.
 */
package com.jalvino.android.bmp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.Response;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.tasks.GetPromoStatusTask;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.bmap.pro.R;
import com.eclipsesource.json.JsonObject;

import java.util.Locale;

public class UserSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ITaskHandler {
	private ListPreference _langPref;
	/**
	 * Created together with the activity on the main thread, so runnables posted from taskHandler
	 * run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

        _langPref = (ListPreference) findPreference(Config.KEY_PREF_DICT_LANG);
        String defaultLanguage = Locale.getDefault().getLanguage();
        // Shows the stored language, or the device locale's language code when none has been
        // saved.
        _langPref.setValue(getPreferenceScreen().getSharedPreferences().getString(Config.KEY_PREF_DICT_LANG, defaultLanguage));

        Preference version = findPreference(Config.KEY_PREF_APP_VERSION);
        version.setSummary(Config.getAppVersion());

        Preference code = findPreference("prefPromoCode");
        // The promo code field is editable only in the non-pro build.
        code.setEnabled(!Config.APP_IS_PRO());

        Preference license = findPreference(Config.KEY_PREF_APP_LICENCE);
        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the license link from the string resources in whichever app handles
                // ACTION_VIEW.
                intent.setData(Uri.parse(getString(R.string.settings_license_link)));
                startActivity(intent);
                return true;
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as visible for AppManager. onPause reverses this and also removes the
		// listener registered here.
		AppManager.instance.setActivityVisible(true);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        AppManager.instance.setActivityVisible(false);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
    @Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		// Only these four keys are handled; any other key is ignored.
		if (key.equals(Config.KEY_PREF_DICT_LANG)) {
            _langPref.setSummary(sharedPreferences.getString(key, ""));
            AppManager.instance.changeUniqueList(true);
            GA.settingsDictLanguage(_langPref.getValue());
        } else if (key.equals(Config.KEY_PREF_NOTIF_SOUND)) {
            GA.settingsNotificationsSound(sharedPreferences.getBoolean(Config.KEY_PREF_NOTIF_SOUND, true));
        } else if (key.equals("prefPromoCode")) {
            queryAppMode();
        } else if (key.equals(Config.KEY_PREF_FREEZE_DISPLAY)) {
            // Reads the new value back through AppManager's preference wrapper and then sets or
            // clears keep-screen-on for this window only.
            final boolean needKeepScreen = AppManager.instance.getPreference().getFreezeStatusDisplay();
            if(needKeepScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
            GA.settingsNotificationsSound(sharedPreferences.getBoolean(Config.KEY_PREF_FREEZE_DISPLAY, false));
        }
	}

    /*******************************************************************
     *  Sends the entered promo code to the server
     *  to check whether it switches on the special event
     *******************************************************************/
    private void queryAppMode() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The code is trimmed, so a blank or whitespace-only entry sends no request.
        final String code = preferences.getString("prefPromoCode", "").trim();

        if (!"".equals(code)) {
            // This activity is passed to the task as its ITaskHandler.
            GetPromoStatusTask promoTask = new GetPromoStatusTask(this);
            promoTask.execute(code);
        }
    }


    @Override
    public void taskHandler(int taskId, Object result) {
        // The try covers only the cast, the logging and the posting; the posted runnable runs
        // later on the main thread, outside this catch.
        try {
            final Response response = (Response)result;

            Logger.d("UserSettingsActivity.taskHandler response =", result);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any HTTP status other than 200 shows the failure notice and leaves the
                    // stored code unchanged.
                    if(response.code != 200) {
                        AppManager.instance.showDisplayNotify(R.string.pref_promo_code_fail);
                    } else {

                        // Expects a JSON body with a boolean "enabled" field. When it is true, the
                        // special event flag is stored and the START_PRO_EVENT action is
                        // broadcast.
                        JsonObject object = JsonObject.readFrom(response.text);
                        boolean eventIsSwitchOn = object.get("enabled").asBoolean();

                        if (eventIsSwitchOn) {
                            AppManager.instance.getPreference().setSpecialEvent(true);
                            Intent intent = new Intent();
                            intent.setAction("com.jalvino.bmap.intent.action.START_PRO_EVENT");
                            UserSettingsActivity.this.sendBroadcast(intent);

                            //success notification
                            AppManager.instance.showDisplayNotify(R.string.pref_promo_code_success);
                        } else {
                            //failed notification
                            AppManager.instance.showDisplayNotify(R.string.pref_promo_code_fail);
                        }

                        //no matter what the response has been, the promo code is erased
                        AppManager.instance.getPreference().clearPromoCode();
                        // Applies the pro check to the promo field again once a 200 reply has been
                        // handled.
                        Preference promo = findPreference("prefPromoCode");
                        promo.setEnabled(!Config.APP_IS_PRO());
                    }
                }
            });
        } catch(Exception exc) {
            Logger.d("UserSettingsActivity.taskHandler exception =", exc.toString());
            Logger.d("UserSettingsActivity.taskHandler stackTrace =", exc.getStackTrace());
        }
    }
}
