/*
 * Holds the app's shared constants and a set of static helpers. The constants cover package ids,
 * task and result codes, preference keys, broadcast actions, sync timings, validation patterns and
 * per-group drawable and color tables. The helpers read the device, the locale, installed packages
 * and stored preferences through AppManager.instance, so that instance must already hold a context
 * and a preference store before any helper is called. No instance state exists; every member is
 * static.
 */
package com.jalvino.android.bmp.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

import java.util.Locale;
import java.util.regex.Pattern;

public class Config {

    /**
     * Returned by APP_IS_PRO, which getAppId consults when deciding whether to add a suffix to the
     * package name.
     */
    private static final boolean APP_HAS_PAID_MODE = true;

    /**
     * Pro/lite version
     */
    public static final String LITE_APP_PATH = "com.jalvino.bmap";
    /**
     * Used both to probe for an installed pro package in hasPROVersion and to build
     * STORE_LINK_PRO.
     */
    public static final String PRO_APP_PATH = "com.jalvino.bmap.pro";

    public static final String FLURRY_PRO_ID = "FLURRY_PRO_ID_PLACEHOLDER";
    public static final String FLURRY_LITE_ID = "FLURRY_LITE_ID_PLACEHOLDER";


    /**
     * General
     */
    public static final String NOKIA_SENDER_ID = "NOKIA_SENDER_ID_PLACEHOLDER";
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

    public static final String BUNDLE_CODE = "BUNDLE_CODE";
    public static final String BUNDLE_RESPONSE_TEXT = "BUNDLE_RESPONSE_TEXT";

    public static final String EXTRA_MESSAGE = "message";

    public static final String ACCOUNT_STATUS = "account_status";
    public static final int ACCOUNT_STATUS_LOGIN = 0;
    public static final int ACCOUNT_STATUS_REGISTRATION = 1;
    public static final int ACCOUNT_STATUS_LOGOUT = 2;

    public static final int ACT_RES_CODE_LIST_EDITOR_CLOSE = 50;


    /**
     * Internet
     */
    public final static int CONNECTION_TIMEOUT = 15000; //15 seconds
    public final static int LOGIN_TIMEOUT = 180000; // 3 minutes

    public final static int BUTTON_START_ANIMATION_DURATION = 0;
    public final static int BUTTON_REVERSE_ANIMATION_DURATION = 100;


    /**
     * Lists and products
     */
    public final static int MAX_LISTS_COUNT = 20;
    public final static int SHARING_LIST_USER_LIMIT=21;

    public final static int HINTS_MAX_COUNT = 20;

    public final static int DEFAULT_GROUP = 0;


    /**
     * Result codes
     */
    public final static int CODE_OK = 200;
    /**
     * These server result codes reuse the HTTP status numbers, such as 401 for unauthorized and
     * 423 for locked.
     */
    public final static int CODE_CREATED = 201;
    public final static int CODE_NO_CONTENT = 204;
    public final static int CODE_UNAUTHORIZED = 401;
    public final static int CODE_LOCKED = 423;
    public final static int CODE_UNPROCESSABLE_ENTITY = 422;
    /**
     * The negative codes lie outside the HTTP status range, so they cannot clash with a real
     * server response.
     */
    public final static int CODE_INTERNET_IS_ABSENT = -1;
    public final static int CODE_SYNC_NOT_DATA = -100;

    /**
     * Actions Codes
     */
    public static final int TASK_CODE_LOGOUT = 2;
    public static final int TASK_CODE_REGISTRATION = 3;
    public static final int TASK_CODE_SUBSCRIBE_NEWS = 4;
    public static final int TASK_CODE_SUBSCRIBE_NEWS_STATUS = 7;
    public static final int TASK_CODE_SEND_TOKEN = 9;
    public static final int TASK_CODE_LOGIN_EXIST = 12;
    public static final int TASK_CODE_GET_EVENTS = 13;
    public static final int TASK_CODE_GET_BANNER_BODY = 14;
    public static final int TASK_CODE_GET_ADV_STATUS = 15;
    public static final int TASK_CODE_GET_PROMO_STATUS = 16;

    /**
     * Task codes are distinct integers; a new one must avoid 1 to 4, 7, 9, 10 and 12 to 16.
     */
    public static final int TASK_CODE_LOGIN = 1;
    public static final int TASK_CODE_GCM_REGISTRATION = 10;


    /**
     * Preferences keys
     */
    public static final String KEY_PREF_APP_LICENCE = "prefAppLicense";
    public static final String KEY_PREF_DICT_LANG = "prefDictionaryLanguage";
    public static final String KEY_PREF_APP_VERSION = "prefAppVersion";
    public static final String KEY_PREF_FREEZE_DISPLAY = "prefFreezeDisplay";
    public static final String KEY_PREF_NOTIF_SOUND = "prefNotifSound";

    public static final String KEY_PREF_PROMO_CODE = "prefPromoCode";


    public static final String HOST = "https://api.example";

    public static final int PUSH_NOTIFICATION_ID = 42;

    /**
     * Broadcast Actions
     */
    public static final String INTENT_ACTION_PRODUCT_CHANGED="com.jalvino.android.bmp.intent.action.UPDATE_CURRENT_ADAPTER";
    public static final String INTENT_ACTION_SYNC_FINISHED="com.jalvino.android.bmp.intent.action.ENTITIES_UPDATE";
    public static final String INTENT_ACTION_UPDATE_TITLE="com.jalvino.android.bmp.UPDATE_TITLE";
    public static final String INTENT_ACTION_WIDGET_UPDATE="com.jalvino.android.bmp.intent.action.WIDGET_UPDATE";
    public static final String INTENT_ACTION_WIDGET_RESET="com.jalvino.android.bmp.intent.action.WIDGET_RESET";

    public static final String INTENT_ACTION_SYNC_RESPONSE = "com.jalvino.android.bmp.SYNC_RESPONSE";
    public static final String INTENT_ACTION_SHOW_EVENT_BUTTON = "com.jalvino.android.bmp.SHOW_EVENT_BUTTON";
    public static final String INTENT_ACTION_DISPLAY_MESSAGE_ACTION =  "com.jalvino.android.bmp.DISPLAY_MESSAGE";
    public static final String INTENT_ACTION_ACCOUNT_STATUS_CHANGED = "com.jalvino.android.bmp.ACCOUNT_STATUS_CHANGED";

    public static final String INTENT_ACTION_START_PRO_EVENT =  "com.jalvino.bmap.intent.action.START_PRO_EVENT";


    /**
     * Building Extras keys
     */
    public static final String INTENT_EXTRA_KEY_BANNER = "banner";
    public static final String INTENT_EXTRA_KEY_LIST_ID = "list_id";


    /**
     * Sorting Mode
     */
    public static final int SORT_BY_NONE = -1;
    /**
     * SORT_BY_NONE is -1, below the real modes, which run from 0 to 2.
     */
    public static final int SORT_BY_ABC = 0;
    public static final int SORT_BY_GROUP = 1;
    public static final int SORT_BY_POP = 2;


    /**
     * Sync Modes and Status
     */
    public static final int SYNC_MODE_NORMAL = 0;
    public static final int SYNC_MODE_FORCED = 1;
    public static final int SYNC_MODE_WITH_EXIT = 2;
    public static final int SYNC_MODE_DELAYED = 3;
    public static final int SYNC_MODE_UPDATE = 4;

    public static final int SYNC_METHOD_GET = 1;
    public static final int SYNC_METHOD_PUT = 2;

    public static final int SYNC_DELAY_PUT = 7000;
    public static final int SYNC_DELAY_RESET = 180000;
    public static final int SYNC_DELAY_LOCKED = 7000;
    /**
     * A forced sync uses a delay of 0, so it runs without waiting.
     */
    public static final int SYNC_DELAY_FORCED = 0;
    public static final int SYNC_DELAY_WAIT = 20000;
    public static final int SYNC_DELAY_UPDATE = 3000;

    public static final int SYNC_DELAY_PERIODIC = 60000;


    public static final int SET_ENTITY_UNCHANGED_DELAY = 3000;
    public static final long OLD_DATA_TIME = -813934592;


    public static final int DELAY_GETTING_EVENT = 1000;



    public static final String STORE_NAME = "Google";

    public static final String STORE_LINK_LITE = "market://details?id=" + LITE_APP_PATH;
    public static final String STORE_LINK_PRO = "market://details?id=" + PRO_APP_PATH;

    public static final int DAYS_UNTIL_RATE = 7;
    public static final int DAYS_UNTIL_SUBSCRIBE = 9;

    public static final int DAYS_UNTIL_ABOUT_PRO = 3;



    public static final int FORCED_SEND_TOKEN_DELAY = 0;
    public static final int WAIT_SEND_TOKEN_DELAY = 10000;


    /**
     * Anchored at both ends, so "1234" matches but "12345" and "12a4" do not.
     */
    public static final Pattern PIN_PATTERN = Pattern.compile("^\\d{4}$");
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$");


    /**
     * Each group table below holds eight entries in group order 0 to 7, so the same group index
     * selects matching entries across all of them.
     */
    public static final int[] GROUPS_LIST_BACKGROUNDS = {
            R.drawable.bg_list_group_0,
            R.drawable.bg_list_group_1,
            R.drawable.bg_list_group_2,
            R.drawable.bg_list_group_3,
            R.drawable.bg_list_group_4,
            R.drawable.bg_list_group_5,
            R.drawable.bg_list_group_6,
            R.drawable.bg_list_group_7,
    };

    public static final int[] GROUPS_HINTS_BACKGROUNDS = {
            R.drawable.bg_hint_group_0,
            R.drawable.bg_hint_group_1,
            R.drawable.bg_hint_group_2,
            R.drawable.bg_hint_group_3,
            R.drawable.bg_hint_group_4,
            R.drawable.bg_hint_group_5,
            R.drawable.bg_hint_group_6,
            R.drawable.bg_hint_group_7,
    };

    public static final int[] GROUPS_UNQ_BACKGROUNDS = {
            R.drawable.bg_unq_group_0,
            R.drawable.bg_unq_group_1,
            R.drawable.bg_unq_group_2,
            R.drawable.bg_unq_group_3,
            R.drawable.bg_unq_group_4,
            R.drawable.bg_unq_group_5,
            R.drawable.bg_unq_group_6,
            R.drawable.bg_unq_group_7,
    };

    public static final int[] GROUPS_UNQ_CK_BACKGROUNDS = {
            R.drawable.bg_unq_ck_group_0,
            R.drawable.bg_unq_ck_group_1,
            R.drawable.bg_unq_ck_group_2,
            R.drawable.bg_unq_ck_group_3,
            R.drawable.bg_unq_ck_group_4,
            R.drawable.bg_unq_ck_group_5,
            R.drawable.bg_unq_ck_group_6,
            R.drawable.bg_unq_ck_group_7,
    };

    public static final int[] GROUPS_COLORS = {
            R.color.group_color_0,
            R.color.group_color_1,
            R.color.group_color_2,
            R.color.group_color_3,
            R.color.group_color_4,
            R.color.group_color_5,
            R.color.group_color_6,
            R.color.group_color_7,
    };

    /**
     * Same colors as GROUPS_COLORS but in reverse group order, with the final slot using
     * title_color_0 instead of group_color_0.
     */
    private static final int[] LIST_TITLE_COLORS = {
            R.color.group_color_7,
            R.color.group_color_6,
            R.color.group_color_5,
            R.color.group_color_4,
            R.color.group_color_3,
            R.color.group_color_2,
            R.color.group_color_1,
            R.color.title_color_0,
    };

    public static int getListTitleColor(int index) {
        // The modulo wraps indexes past the end: index 9 gives 9 % 8 = 1, which is group_color_6.
        // The index must be non-negative, since Java's % keeps the sign and a negative remainder
        // is out of bounds.
        return LIST_TITLE_COLORS[index % LIST_TITLE_COLORS.length];
    }


    public static String[] BASE_UNIQUE_PRODUCT_LIST() {
        final String lang;
        final Context context = AppManager.instance.getContext();
        // An empty preference means no dictionary language was chosen, and the context's own
        // locale is used instead.
        lang = AppManager.instance.getPreference().getPreference(KEY_PREF_DICT_LANG);
        String[] array;

        if(lang.length() > 0 ) { // another localized unique list
            // The configuration is copied so that setting the dictionary locale on it does not
            // change the context's live configuration object.
            final Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.locale = new Locale(lang);
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // A separate Resources over the same assets and metrics resolves R.string.unique_items
            // in the chosen language rather than the device language.
            Resources resources = new Resources(context.getAssets(), metrics, conf);
            String items =  resources.getString(R.string.unique_items);
            conf.locale = Locale.getDefault();
            // Constructing that Resources object over the shared AssetManager applies its locale
            // to the manager as well. The context's resources are therefore updated back with the
            // default locale so the rest of the app keeps its normal strings.
            context.getResources().updateConfiguration(conf, metrics);
            // The regex "[|]" splits on a literal pipe, so "a|b|c" yields three items. Trailing
            // empty strings are dropped by String.split.
            array = items.split("[|]");
        } else {
            array = AppManager.instance.getContext().getString(R.string.unique_items).split("[|]");
        }
        return array;
    }


    public static boolean hasPROVersion() {
        boolean hasProVersion;
        try {
            // getApplicationInfo throws when no package with that id is installed. Any exception
            // is treated as the pro version being absent.
            AppManager.instance.getContext().getPackageManager().getApplicationInfo(PRO_APP_PATH, 0 );
            hasProVersion = true;
        } catch ( Exception e) {
            hasProVersion = false;
        }
        return  hasProVersion;
    }

    public static boolean APP_IS_PRO() {
        return APP_HAS_PAID_MODE;
    }

    /**
     * Language and country code, e.g. en_US
     */
    public static String getRegion() {
        // Only the country is taken from the current locale.
        Locale locale = AppManager.instance.getContext().getResources().getConfiguration().locale;
        final String language = AppManager.instance.getPreference().getLanguage();
        // The language comes from the stored preference, so a preference of "de" on a device set
        // to en_US gives "de_US".
        return language + "_" + locale.getCountry();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        // The fallback is returned when the package lookup throws. versionName itself may be null
        // if the package declares none.
        String retVal = "unknown";

        Context context = AppManager.instance.getContext();

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retVal = info.versionName;
        } catch (Exception e) {

        }
        return retVal;
    }
    // Device Name, example: Samsung Epic 4g
    public static String getDeviceName(){
        // Joins manufacturer and model with one space, for example "samsung" and "SM-G900F" give
        // "samsung SM-G900F".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppId() {
        String appId = getPackageName();
        // The ".prolite" suffix is added only when getPackageName returns LITE_APP_PATH and
        // APP_IS_PRO is true. Since getPackageName returns PRO_APP_PATH, the result is that value
        // unchanged.
        if (appId.equals(LITE_APP_PATH) && APP_IS_PRO()) appId +=".prolite";
        return appId;

    }

    public static String getOsName() {
        return "Android Google";
    }

    public static String getPackageName() {
        // Returns the constant pro id rather than asking the context for its package name.
        return PRO_APP_PATH;
    }

    public static int getInstallDate() {
        // Dividing the stored first-run value by 1000 turns milliseconds into whole seconds,
        // truncating any remainder, before the cast to int.
        return (int) (AppManager.instance.getPreference().getFirstRunDate() / 1000);
    }



    public static String getAccountEmail() {
        // Delegates directly to the preference store, so the result is whatever email was last
        // saved there.
        return AppManager.instance.getPreference().getAccountEmail();
    }

}
