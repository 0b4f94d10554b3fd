/*
 * Sends Google Analytics events and custom dimensions for app actions through one lazily built
 * Tracker kept as static state. Each public tracking method maps a user action to a fixed
 * category, action and optional label from the constants below, and funnels into sendEvent.
 * Install date, store, user state and language go through sendCustomDimension as app-view hits
 * instead. Both senders build the tracker on first use from the Context given to setContext, so
 * setContext has to run before any tracking call. calculateUseCounts reads and updates the
 * open-day counters in the preference store, then reports the usage streak and the dimensions.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.os.Build;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.utils.DaysUtils;
import com.jalvino.bmap.pro.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Every member is static, so the tracker and its init flag are shared across the whole process.
 */
@SuppressWarnings("UnusedDeclaration")
public class GA {
    //region Constants
    private static final String CATEGORY_PRO_VERSION_BANNER = "pro_version_banner";
    /**
     * Event categories, the first field of every hit this class sends.
     */
    private static final String CATEGORY_ACCOUNT = "account";
    private static final String CATEGORY_DYCTIONARY = "dictionary";
    private static final String CATEGORY_FEEDBACK = "feedback";
    private static final String CATEGORY_HELP = "help";
    private static final String CATEGORY_INSTALLED = "installed";
    private static final String CATEGORY_ITEMS = "items";
    private static final String CATEGORY_LISTS = "lists";
    private static final String CATEGORY_OPEN = "open";
    private static final String CATEGORY_PLATFORM = "platform";
    private static final String CATEGORY_REGISTERED = "registered";
    private static final String CATEGORY_SCREEN = "screen";
    private static final String CATEGORY_SETTINGS = "settings";
    private static final String CATEGORY_SUBSCRIBED = "subscribed";
    private static final String CATEGORY_UPGRATE_APP = "upgrate_app";
    private static final String CATEGORY_BOTH_INSTALLED = "both_apps_installed";
    private static final String CATEGORY_SOCIAL = "social";
    private static final String CATEGORY_MEASUREMENTS = "measurements";
    private static final String CATEGORY_GROCERIES = "groceries_added";

    /**
     * Labels, the third field of an event hit. LABEL_ERROR is a prefix that the account error
     * methods join with the numeric error code, so code 5 gives "error_5".
     */
    private static final String LABEL_ERROR = "error_";
    private static final String LABEL_SUCCESS_LOGIN = "login_success";
    private static final String LABEL_SUCCESS_REGISTRATION = "registration_success";
    /**
     * Declared among the labels but used as an action by listsShare.
     */
    private static final String ACTION_SHARE = "share";
    private static final String LABEL_ALPHABET = "alphabet";
    private static final String LABEL_COLOR = "color";
    private static final String LABEL_FAVORITE = "favorite";
    private static final String LABEL_COLOR_CHANGE = "color_change";
    private static final String LABEL_MANUALLY = "manually";
    private static final String LABEL_AUTOCOMPLETE = "autocomplete";
    private static final String LABEL_DICTIONARY = "dictionary";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_DELETE_BUTTON = "delete_button";
    private static final String LABEL_PUSCHASED = "purchased";
    private static final String LABEL_ACTIVE = "active";
    private static final String LABEL_CLEAR_LIST = "clear_purchased_option";
    private static final String LABEL_DONE = "done";
    private static final String LABEL_UNDONE = "undone";

    private static final String LABEL_ACCOUNT = "account";
    private static final String LABEL_DUPLICATE = "duplicate";
    private static final String LABEL_SHARE = "share";
    private static final String LABEL_NEW_LIST = "new_list";

    /**
     * Actions, the second field of an event hit.
     */
    private static final String ACTION_ADD = "add";
    private static final String ACTION_EDIT = "edit";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_DELETE_PURCHASED = "delete_purchased";
    private static final String ACTION_PURCHASE = "purchase";
    private static final String ACTION_REGISTRATION = "registration";
    private static final String ACTION_RENAME = "rename";
    private static final String ACTION_NEW = "new";
    private static final String ACTION_QUANTITY = "quantity";
    private static final String ACTION_DUPLICATE = "duplicate";
    private static final String ACTION_SORT = "sort";
    private static final String ACTION_OPEN = "open";
    private static final String ACTION_ITEM_EDIT = "item_edit";
    private static final String ACTION_ITEM_DELETE = "item_delete";
    private static final String ACTION_DICTIONARY_LANGUAGE = "dictionary_language";
    private static final String ACTION_NOTIFICATION_SOUNDS = "notification_sounds";
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_UPGRADE = "upgrade";
    private static final String ACTION_DAYS_SINCE_LAST_OPENED = "days_since_last_opened";
    private static final String ACTION_DAYS_USED = "days_used";
    public static final String ACTION_MAIN_LIST_MENU = "list_menu";
    public static final String ACTION_ACCOUNT_MENU = "account_menu";
    private static final String ACTION_REGISTER = "register";

    private static final String EMPTY_VALUE = "";


    /**
     * Prefix for the platform label; platform appends Build.VERSION.RELEASE to it.
     */
    private static final String LABEL_OS_VERSION = "Android_";
    private static final String LABEL_OFF = "off";
    private static final String LABEL_ON = "on";
    private static final String LABEL_ABOUT = "about";

    /**
     * Custom dimension indexes passed to sendCustomDimension; each value is reported in the slot
     * with that number.
     */
    private static final int INDEX_INSTALLED_DATE = 1;
    private static final int INDEX_USER = 2;
    private static final int INDEX_LANGUAGE = 3;
    private static final int INDEX_STORE = 4;
    //endregion

    //region Properties
    private static Context _context;
    /**
     * Built by init. While it is null, every send is skipped after logging.
     */
    private static Tracker _gaTracker;
    /**
     * Cleared only at the end of a successful init, so a failed init is tried again on the next
     * hit.
     */
    private static boolean _isNeedInitialize = true;

    //endregion

    //region Accessories
    public static void setContext (Context value) {
        // Read by init on the first hit. Calling this after the tracker is built does not change
        // the tracker.
        _context = value;
    }
    //endregion

    //region Tracking
    private static void init () {
        // Builds the tracker from the R.xml.global_tracker configuration and turns on advertising
        // id collection. Any exception is printed and swallowed, and _isNeedInitialize stays true,
        // so the next send tries again.
        try {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(_context);
            _gaTracker = ga.newTracker(R.xml.global_tracker);
            _gaTracker.enableAdvertisingIdCollection(true);
            _isNeedInitialize = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendEvent (String category, String action) {
        // The two-argument form sends a null label.
        sendEvent(category, action, null);
    }

    private static void sendEvent (String category, String action, String label) {
        // Lazy setup on the first hit. sendCustomDimension runs the same check, so whichever
        // sender runs first builds the tracker.
        if (_isNeedInitialize) {
            init();
        }
        // The log line records whether a tracker exists, so skipped hits still show up in debug
        // output.
        Logger.d("GA.sendEvent: ", (_gaTracker != null), category, action, label);
        if (_gaTracker != null) {
            HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder(category, action).setLabel(label);
            _gaTracker.send(eb.build());
        }
    }

    /**
     * Runs once per app open. It compares today with the stored last-opened day to update the
     * consecutive-days streak. It sends the four custom dimensions and two open events, then saves
     * today and bumps the visit counter.
     */
    public static void calculateUseCounts () {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();
        int daysCurrent = DaysUtils.getCurrentDaySinceEpoch();
        int daysLastOpened = dm.getLastOpenedDay();
        Integer daysUsedInRow = dm.getDaysUsedInRow();
        // The gap in whole days, e.g. today 19005 and last opened 19001 gives 4.
        Integer daysSinceLastOpened = daysCurrent - daysLastOpened;
        // A stored last-opened day of 0 is taken as the first run. The gap is forced to 0 so the
        // streak is left alone, and the installed and platform events are sent.
        if (daysLastOpened == 0) {
            daysSinceLastOpened = 0;
            installed();
            platform(am.getDeviceName());
        }
        // Only a new day changes the streak: a gap of exactly 1 extends it and a longer gap
        // restarts it at 1. With last opened 19000 and a streak of 3, opening on 19001 gives 4, on
        // 19004 gives 1, and on 19000 again leaves 3.
        if (daysSinceLastOpened > 0) {
            if (daysSinceLastOpened == 1) {
                daysUsedInRow += 1;
            } else {
                daysUsedInRow = 1;
            }
            dm.setDaysUsedInRow(daysUsedInRow);
        }
        // Turns the stored first-install day count into a date by adding that many days to the
        // epoch in the default time zone. The date is then formatted as two-digit year, month and
        // day.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(0l);
        cal.add(Calendar.DATE, dm.getFirstInstalledDay());
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
        String dateString = sdf.format(cal.getTime());


        // The dimensions are sent before the open events, each dimension as its own app-view hit.
        sendCustomDimension(INDEX_INSTALLED_DATE, dateString);
        sendCustomDimension(INDEX_STORE, Config.STORE_NAME);
        sendUserStateDimension();
        sendUserLanguage();
        openDaysSinceLastOpened(daysSinceLastOpened.toString());
        openDaysUsed(daysUsedInRow.toString());

        // Saved last so that the gap above is measured against the previous open. upgradeApp later
        // reports this visit count.
        dm.setLastOpenedDay(daysCurrent);
        dm.setVisitsSinceInstall(dm.getVisitsSinceInstall() + 1);
    }

    /**
     * Sends one app-view hit carrying a single custom dimension at the given index. It uses the
     * same lazy init and null-tracker skip as sendEvent.
     */
    private static void sendCustomDimension (int index, String value) {
        if (_isNeedInitialize) {
            init();
        }
        Logger.d("GA.sendCustomDimension: ", (_gaTracker != null), index, value);
        if (_gaTracker != null) {
            _gaTracker.send(new HitBuilders.AppViewBuilder()
                    .setCustomDimension(index, value)
                    .build());
        }
    }

    /**
     * Reports the account state in dimension INDEX_USER as "logged" when the stored registered
     * flag is set. Otherwise it reports "registered" when AppManager's userLoggedOut is set, and
     * "new" in every other case. The registered flag is checked first, so it wins when both flags
     * are set.
     */
    public static void sendUserStateDimension () {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();
        String userState;
        //region 0. User account state
        if (dm.getIsRegistered()) {
            // 0. user has account and logged in
            userState = "logged";
        } else if (am.userLoggedOut) {
            // 1. user has account but logged out
            userState = "registered";
        } else {
            // 2. user does not have an account
            userState = "new";
        }
        sendCustomDimension(INDEX_USER, userState);
        //endregion
    }

    public static void sendUserLanguage () {
        AppManager am = AppManager.instance;
        // Sends the stored language preference as is in dimension INDEX_LANGUAGE.
        sendCustomDimension(INDEX_LANGUAGE, am.getPreference().getLanguage());
    }
    //endregion

    //region Account

    //region register
    public static void accountRegisterWithSuccess () {
        // After the success event, registered sends a second hit with the days since install.
        sendEvent(CATEGORY_ACCOUNT, ACTION_REGISTER, LABEL_SUCCESS_REGISTRATION);
        registered();
    }

    public static void accountRegisterWithError (Integer errorCode) {
        // errorCode must not be null, since toString is called on it.
        sendEvent(CATEGORY_ACCOUNT, ACTION_REGISTER, LABEL_ERROR + errorCode.toString());
    }
    //endregion

    //region login
    public static void accountLoginWithSuccess () {
        sendEvent(CATEGORY_ACCOUNT, ACTION_LOGIN, LABEL_SUCCESS_LOGIN);
    }

    public static void accountLoginWithError (Integer errorCode) {
        // Same "error_" label scheme as registration errors, under the login action.
        sendEvent(CATEGORY_ACCOUNT, ACTION_LOGIN, LABEL_ERROR + errorCode.toString());
    }
    //endregion

    //endregion

    //region Dictionary
    public static void dictionarySortAlphabet () {
        // The dictionary sort events differ only in the label that names the chosen order.
        sendEvent(CATEGORY_DYCTIONARY, ACTION_SORT, LABEL_ALPHABET);
    }

    public static void dictionarySortColor () {
        sendEvent(CATEGORY_DYCTIONARY, ACTION_SORT, LABEL_COLOR);
    }

    public static void dictionarySortFavorite () {
        sendEvent(CATEGORY_DYCTIONARY, ACTION_SORT, LABEL_FAVORITE);
    }

    public static void dictionaryItemEditColor () {
        sendEvent(CATEGORY_DYCTIONARY, ACTION_ITEM_EDIT, LABEL_COLOR_CHANGE);
    }

    public static void dictionaryItemDelete () {
        // Sent without a label.
        sendEvent(CATEGORY_DYCTIONARY, ACTION_ITEM_DELETE);
    }
    //endregion

    //region Feedback
    public static void feedback (String label) {
        // The caller's text becomes the action, and no label is sent.
        sendEvent(CATEGORY_FEEDBACK, label);
    }
    //endregion

    public static void groceriesAdded (String name) {
        // The grocery name is the action under the groceries category, with no label.
        sendEvent(CATEGORY_GROCERIES, name);
    }

    //region Help
    public static void help (String label) {
        // As with feedback, the passed text is the action.
        sendEvent(CATEGORY_HELP, label);
    }
    //endregion

    //region Installed
    private static void installed () {
        // Called only from calculateUseCounts on the first run.
        sendEvent(CATEGORY_INSTALLED, EMPTY_VALUE);
    }
    //endregion

    //region Items
    public static void itemsAddManually () {
        // The add events share one action; the label tells how the item was entered.
        sendEvent(CATEGORY_ITEMS, ACTION_ADD, LABEL_MANUALLY);
    }

    public static void itemsAddAutocomplete () {
        sendEvent(CATEGORY_ITEMS, ACTION_ADD, LABEL_AUTOCOMPLETE);
    }

    public static void itemsAddDictionary (String groceryName) {
        // Sends two hits, the generic add event and then the grocery name through groceriesAdded,
        // so each dictionary add counts under both categories.
        sendEvent(CATEGORY_ITEMS, ACTION_ADD, LABEL_DICTIONARY);
        groceriesAdded(groceryName);
    }

    public static void itemsEditName () {
        sendEvent(CATEGORY_ITEMS, ACTION_EDIT, LABEL_NAME);
    }

    public static void itemsEditColor () {
        sendEvent(CATEGORY_ITEMS, ACTION_EDIT, LABEL_COLOR);
    }

    public static void itemsDeletePurchased () {
        // Sends two hits: a delete with the purchased label, and a delete_purchased event with the
        // delete button label. itemsDeletePurchasedClearButton sends only the second kind, with
        // the clear option label.
        sendEvent(CATEGORY_ITEMS, ACTION_DELETE, LABEL_PUSCHASED);
        sendEvent(CATEGORY_ITEMS, ACTION_DELETE_PURCHASED, LABEL_DELETE_BUTTON);
    }

    public static void itemsDeleteActive () {
        sendEvent(CATEGORY_ITEMS, ACTION_DELETE, LABEL_ACTIVE);
    }

    public static void itemsDeletePurchasedClearButton () {
        sendEvent(CATEGORY_ITEMS, ACTION_DELETE_PURCHASED, LABEL_CLEAR_LIST);
    }

    public static void itemsPurchase (boolean isPurchased) {
        // true sends "done", false sends "undone".
        sendEvent(CATEGORY_ITEMS, ACTION_PURCHASE, isPurchased ? LABEL_DONE : LABEL_UNDONE);
    }
    //endregion

    //region Lists
    public static void listsRename () {
        sendEvent(CATEGORY_LISTS, ACTION_RENAME);
    }

    public static void listsDelete () {
        sendEvent(CATEGORY_LISTS, ACTION_DELETE);
    }

    public static void listsNew () {
        sendEvent(CATEGORY_LISTS, ACTION_NEW);
    }

    public static void listsQuantity (String value) {
        // The quantity text is the label under the quantity action.
        sendEvent(CATEGORY_LISTS, ACTION_QUANTITY, value);
    }

    public static void listsDuplicate () {
        sendEvent(CATEGORY_LISTS, ACTION_DUPLICATE);
    }

    public static void listsShare () {
        sendEvent(CATEGORY_LISTS, ACTION_SHARE);
    }
    //endregion

    //region Measurements
    public static void measurements (String name) {
        // Empty names send nothing. name must not be null, since length() is called on it.
        if (name.length() > 0) {
            sendEvent(CATEGORY_MEASUREMENTS, name);
        }
    }
    //endregion

    //region Open
    public static void openDaysSinceLastOpened (String value) {
        // The value is a day count as text, supplied by calculateUseCounts.
        sendEvent(CATEGORY_OPEN, ACTION_DAYS_SINCE_LAST_OPENED, value);
    }

    public static void openDaysUsed (String value) {
        sendEvent(CATEGORY_OPEN, ACTION_DAYS_USED, value);
    }
    //endregion

    //region Platform
    private static void platform (String deviceName) {
        // The label joins the prefix with the OS release, e.g. release 4.4.2 gives
        // "Android_4.4.2". The device name becomes the action.
        String label = LABEL_OS_VERSION + Build.VERSION.RELEASE;
        sendEvent(CATEGORY_PLATFORM, deviceName, label);
    }
    //endregion

    //region Pro version banner
    public static void proOpenAbout () {
        // Banner hits share one category. The action is open or upgrade, and the label tells the
        // banners apart: about, duplicate, share, new list or account.
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_OPEN, LABEL_ABOUT);
    }

    public static void proOpenDuplicate () {
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_OPEN, LABEL_DUPLICATE);
    }

    public static void proOpenShare () {
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_OPEN, LABEL_SHARE);
    }

    public static void proOpenNewList () {
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_OPEN, LABEL_NEW_LIST);
    }

    public static void proUpgradeAbout () {
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_UPGRADE, LABEL_ABOUT);
    }
    public static void proUpgradeAccount () {
        sendEvent(CATEGORY_PRO_VERSION_BANNER, ACTION_UPGRADE, LABEL_ACCOUNT);
    }
    //endregion

    //region Registered
    private static void registered () {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();
        int daysCurrent = DaysUtils.getCurrentDaySinceEpoch();
        // The whole days from the first-install day to today become the action, with no label.
        // Installed on 19000 and registering on 19010 gives "10".
        int dayDifference = daysCurrent - dm.getFirstInstalledDay();

        sendEvent(CATEGORY_REGISTERED, Integer.valueOf(dayDifference).toString());
    }
    //endregion

    //region Screen
    public static void screenInfo (String w, String h) {
        // Width goes in as the action and height as the label.
        sendEvent (CATEGORY_SCREEN, w, h);
    }
    //endregion

    //region Settings
    public static void settingsOpen () {
        sendEvent(CATEGORY_SETTINGS, ACTION_OPEN);
    }

    public static void settingsDictLanguage (String language) {
        // The chosen dictionary language is the label.
        sendEvent(CATEGORY_SETTINGS, ACTION_DICTIONARY_LANGUAGE, language);
    }

    public static void settingsNotificationsSound (boolean state) {
        // true sends "on", false sends "off".
        sendEvent(CATEGORY_SETTINGS, ACTION_NOTIFICATION_SOUNDS, state ? LABEL_ON : LABEL_OFF);
    }
    //endregion

    //region Subscribed

    public static void subscribedRegistration () {
        // Subscribed category with the registration action and no label.
        sendEvent(CATEGORY_SUBSCRIBED, ACTION_REGISTRATION);
    }


    //endregion

    //region Upgrade Pro
    public static void upgradeApp () {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();
        int daysCurrent = DaysUtils.getCurrentDaySinceEpoch();
        // The action is the days since first install and the label is the visit count kept by
        // calculateUseCounts. Installed on 19000 and upgrading on 19030 after 12 visits gives
        // action "30" and label "12".
        int dayDifference = daysCurrent - dm.getFirstInstalledDay();
        Integer timesUsedApp = dm.getVisitsSinceInstall();

        sendEvent(CATEGORY_UPGRATE_APP, Integer.valueOf(dayDifference).toString(), timesUsedApp.toString());
    }
    //endregion

    //region Both apps installed
    public static void proVersionInstalled () {
        // Category only, with no label.
        sendEvent(CATEGORY_BOTH_INSTALLED, EMPTY_VALUE);
    }
    //endregion


}
