/*
 * Persists the app's settings, counters and sync bookkeeping as key-value pairs in the default
 * SharedPreferences. Each getter reads one key with a fallback, and each setter writes it through
 * one shared editor and commits at once. The constructor seeds a device id, a first-run time, an
 * entity counter and an install day, and getNewEntityId builds ids from that device id. The
 * used-day count drives the subscribe, rate and about-pro thresholds: incrementUsedDay relies on
 * setLastOpenedDay having stored the current day, and the update*Day methods add a Config offset
 * to the current count.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.utils.DaysUtils;

import java.util.Random;

import org.joda.time.DateTime;

public class SharedDataManager {

	/**
	 * Most of these are preference key names, and renaming one leaves values already stored under
	 * the old string unreachable. EMPTY_JSON_OBJECT and EMPTY_STRING are fallback values, and
	 * DEVICE_ID_PREFIX is the start of generated device ids.
	 */
	private static final String 
	ORDER_UNIQUE_LIST = "order_unique_list",
	DEVICE_IS_NOKIA = "DEVICE_IS_NOKIA",
	ENTITY_COUNTER_KEY = "entity_counter",
	LAST_SYNC_STATUS_CODE = "last_sync_status_code",
	EMPTY_JSON_OBJECT = "{}",
	IS_REGISTERED_KEY = "is_registered",
	DEVICE_ID_PREFIX = "andr",
	DEFAULT_LIST_ID_KEY = "default_list_id",
	WIDGET_LIST_ID = "widget_list_id",
	CURRENT_VERSION_KEY = "current_version",
	TIME_DELTA_KEY = "timeDelta",
	IS_SYNC_FREEZE= "is_sync_freeze",
	DONT_SHOWING_RATE_DIALOG = "dont_showing_rate_dialog",
	FOCUSED_PAGE_KEY = "focused_page",
	LOGGER_ROW_COUNTER_KEY = "logger_row_counter",
	EMPTY_STRING = "",
	SHOULD_PERFORM_LOGOUT_KEY = "shouldPerformLogout",
	ACCOUNT_EMAIL = "account_email",
	REVISION_KEY = "revision1.1",
	IS_UPDATE = "is_update",
	TIME_OF_SYNC_KEY = "timeOfSync",
	FIRST_RUN_APP_TIME = "first_run_app_time",
	DEVICE_KEY = "deviceId",
	FIRST_INSTALLED_DAY = "first_installed_day",
	DAYS_USED = "days_used",
	VISITS_SINCE_INSTALL = "visits_since_install",
	LAST_OPENED_DAY = "last_opened_day",
	LOGIN_KEY = "login",
	PIN_KEY_NAME = "pin",
	KEY_PREF_DICT_LANG = "prefDictionaryLanguage",
	LANGUAGE_KEY = "language",
	IS_KINDLE_FIRE_KEY = "is_kindle_fire",
	APP_VERSION = "app_version",
	SYNC_ERRORS  = "sync_errors",
	USED_DAY = "used_day",
	LAST_CHANGED_USED_DAY = "last_changed_used_day",
	DAY_UNTIL_SUBSCRIBE = "day_until_subscribe",
	DAY_UNTIL_RATE = "day_until_rate",
	DAY_UNTIL_ABOUT_PRO = "day_until_about_pro",
	WAS_SPECIAL_EVENT = "was_special_event",
	SHOWED_SUBSCRIBE_NEWS = "showed_subscribe_news",
	SUBSCRIBED_NEWS = "subscribed_news",
	PRO_BANNER_ID = "pro_banner_id",
	PRO_INSTALLED = "pro_installed"
	;

	/**
	 * Fallbacks returned by the private getters when a key is absent; getLong widens EMPTY_INT to
	 * 0L.
	 */
	private static final boolean EMPTY_BOOLEAN = false;
	private static final int EMPTY_INT = 0;

	private SharedPreferences _preference;
	private Random _random;
	/**
	 * One editor is kept for the object's whole life and every setter puts and commits through it,
	 * so any value still pending on it is written by the next commit.
	 */
	private SharedPreferences.Editor _editor;

	public SharedDataManager(Context context) {
		super();
		_preference = PreferenceManager.getDefaultSharedPreferences(context);
		_random = new Random();
		_editor = _preference.edit();
		
		// This runs on every construction while the stored used-day count reads 0, which includes
		// a fresh install. Each run writes a new random device id and resets the entity counter to
		// 0.
		if (this.getUsedDay() == 0)
			this.createPreference();
	}

	
	/**
	 * All four seed values go out in a single commit.
	 */
	private void createPreference(){
		_editor.putString(DEVICE_KEY, this.generateDeviceId());
		_editor.putLong(FIRST_RUN_APP_TIME, System.currentTimeMillis());
		_editor.putInt(ENTITY_COUNTER_KEY, 0);
		_editor.putInt(FIRST_INSTALLED_DAY, DaysUtils.getDaysSinceEpoch(new DateTime()));
		_editor.commit();
	}

	public long getFirstRunDate(){
		return getLong(FIRST_RUN_APP_TIME);
	}
	
	public String getDeviceId() {
		return _preference.getString(DEVICE_KEY, EMPTY_STRING);
	}

	/**
	 * Produces "andr" followed by a random int from 0 to Integer.MAX_VALUE - 1, for example
	 * "andr1234567".
	 */
	private String generateDeviceId() {
		return DEVICE_ID_PREFIX + _random.nextInt(Integer.MAX_VALUE);
	}

	private int getInt(String key){
		return _preference.getInt(key, EMPTY_INT);
	}

	private long getLong(String key){
		return _preference.getLong(key, EMPTY_INT);
	}

	private String getString(String key){
		return _preference.getString(key, EMPTY_STRING);
	}

	private boolean getBoolean(String key){
		return _preference.getBoolean(key, EMPTY_BOOLEAN);
	}

	/**
	 * The counter is raised and committed before the id is built, so each call returns a new
	 * number. For example, device id "andr42" with a stored counter of 6 stores 7 and returns
	 * "andr427".
	 */
	public String getNewEntityId(){
		int number = this.getInt(ENTITY_COUNTER_KEY);
		_editor.putInt(ENTITY_COUNTER_KEY, ++number);
		_editor.commit();

		return this.getString(DEVICE_KEY) + String.valueOf(number);
	}

	/**
	 * Returns a boxed value that is false when the flag was never set.
	 */
	public Boolean getIsRegistered() {
		return this.getBoolean(IS_REGISTERED_KEY);
	}

	public void setIsRegistered(boolean value) {
		_editor.putBoolean(IS_REGISTERED_KEY, value);
		_editor.commit();
	}

	public void saveLoginAndPin(String login, String pin){
		_editor.putString(LOGIN_KEY, login);
		_editor.putString(PIN_KEY_NAME, pin);
		_editor.commit();
	}

	public String getLogin() {
		return this.getString(LOGIN_KEY);
	}

	public String getPin() {
		return this.getString(PIN_KEY_NAME);
	}

	public int getLoggerRowCounter(){
		return this.getInt(LOGGER_ROW_COUNTER_KEY);
	}

	public void setLoggerRowCounter(int value) {

		_editor.putInt(LOGGER_ROW_COUNTER_KEY, value);
		_editor.commit();

	}

	public String getLanguage() {
		return this.getString(LANGUAGE_KEY);
	}

	public void setLanguage(String value){
		_editor.putString(LANGUAGE_KEY, value);
		_editor.commit();
	}

	public String getDictLanguage() {
		return this.getString(KEY_PREF_DICT_LANG);
	}

	public String getCurrentAppVersion() {
		return this.getString(CURRENT_VERSION_KEY);
	}

	public void setCurrentAppVersion(String value) {
		_editor.putString(CURRENT_VERSION_KEY, value);
		_editor.commit();
	}

	public long getTimeDelta(){
		return this.getLong(TIME_DELTA_KEY);
	}

	/**
	 * Stores the current time as the sync time (its own commit), then stores the local clock minus
	 * the given server time. For example, now = 10_500 and serverTime = 10_000 store 500, and a
	 * positive delta means the device clock is ahead.
	 */
	public void setTimeDelta(long serverTime){
		long now = System.currentTimeMillis();
		this.setTimeOfSync(now);
		long value = now - serverTime;
		_editor.putLong(TIME_DELTA_KEY, value);
		_editor.commit();
	}

	public long getTimeOfSync(){
		return this.getLong(TIME_OF_SYNC_KEY);
	}

	public void setTimeOfSync(long value) {
		_editor.putLong(TIME_OF_SYNC_KEY, value);
		_editor.commit();
	}

	/**
	 * Falls back to "{}" rather than the empty string, so an unset revision still reads as a JSON
	 * object.
	 */
	public String getRevision() {
		return _preference.getString(REVISION_KEY, EMPTY_JSON_OBJECT);
	}

	public void setRevision(String value){
		_editor.putString(REVISION_KEY, value);
		_editor.commit();
	}

	public int getOrderUniqueList() {
		return this.getInt(ORDER_UNIQUE_LIST);
	}

	public void setOrderUniqueList(int value){
		_editor.putInt(ORDER_UNIQUE_LIST, value);
		_editor.commit();
	}

	public boolean isKindle() {
		return this.getBoolean(IS_KINDLE_FIRE_KEY);
	}

	public void setIsKindle(boolean value){
		_editor.putBoolean(IS_KINDLE_FIRE_KEY, value);
		_editor.commit();
	}
	public int getFocusedPage() {
		return this.getInt(FOCUSED_PAGE_KEY);
	}

	public void setFocusedPage(int value) {
		_editor.putInt(FOCUSED_PAGE_KEY, value);
		_editor.commit();
	}

	public boolean getShouldPerformLogout(){
		return this.getBoolean(SHOULD_PERFORM_LOGOUT_KEY);
	}

	public void setShouldPerformLogout(boolean value){
		_editor.putBoolean(SHOULD_PERFORM_LOGOUT_KEY, value);
		_editor.commit();
	}

	public boolean getDontShowRateDialog(){
		return this.getBoolean(DONT_SHOWING_RATE_DIALOG);
	}

	public void setDontShowRateDialog(boolean value){
		_editor.putBoolean(DONT_SHOWING_RATE_DIALOG,value);
		_editor.commit();
	}

	public int getFirstInstalledDay(){
		return this.getInt(FIRST_INSTALLED_DAY);
	}

	public int getDaysUsedInRow(){
		return this.getInt(DAYS_USED);
	}

	public void setDaysUsedInRow(int value){
		_editor.putInt(DAYS_USED, value);
		_editor.commit();
	}

	public int getLastOpenedDay(){
		return this.getInt(LAST_OPENED_DAY);
	}

	public void setLastOpenedDay(int value){
		_editor.putInt(LAST_OPENED_DAY, value);
		_editor.commit();

	}

	public int getVisitsSinceInstall(){
		return this.getInt(VISITS_SINCE_INSTALL);
	}

	public void setVisitsSinceInstall(int value){
		_editor.putInt(VISITS_SINCE_INSTALL, value);
		_editor.commit();
	}

	/**
	 * Falls back to -1 instead of 0, so "no list chosen" is told apart from a real id.
	 */
	public long getCurrentListId() {
		return _preference.getLong(DEFAULT_LIST_ID_KEY, -1);
	}

	public void setCurrentListId(long value){
		_editor.putLong(DEFAULT_LIST_ID_KEY, value);
		_editor.commit();
	}

	public String getErrors() {
		return this.getString(SYNC_ERRORS);
	}

	public void setErrors(String value){
		_editor.putString(SYNC_ERRORS, value);
		_editor.commit();
	}

	public boolean isSubscribedNews(){
		return this.getBoolean(SUBSCRIBED_NEWS);
	}

	public void setSubscribedNews(boolean value){
		_editor.putBoolean(SUBSCRIBED_NEWS, value);
		_editor.commit();
	}

	public boolean isShowedSubscribeNews(){
		return this.getBoolean(SHOWED_SUBSCRIBE_NEWS);
	}

	public void setShowedSubscribeNews(boolean value){
		_editor.putBoolean(SHOWED_SUBSCRIBE_NEWS, value);
		_editor.commit();
	}

	public int getUsedDay() {
		return this.getInt(USED_DAY);
	}

	/**
	 * Counts a used day at most once per distinct last-opened day. If LAST_OPENED_DAY holds 19000
	 * and LAST_CHANGED_USED_DAY holds 18999, it records 19000 and raises USED_DAY by one; a second
	 * call with the same opened day changes nothing. Both keys default to 0, so nothing is counted
	 * until setLastOpenedDay stores a non-zero day.
	 */
	public void incrementUsedDay(){
		int lastChangedDay =  getInt(LAST_CHANGED_USED_DAY);
		if (lastChangedDay != this.getLastOpenedDay() ){
			_editor.putInt(LAST_CHANGED_USED_DAY, this.getLastOpenedDay());
			int usedDay = this.getUsedDay();
			_editor.putInt(USED_DAY, usedDay +1);
			_editor.commit();
		}
	}

	/**
	 * Until updateSubscribeDay first runs, the threshold is the Config offset itself, counted from
	 * used day 0.
	 */
	public int getSubscribeDay(){
		return _preference.getInt(DAY_UNTIL_SUBSCRIBE, Config.DAYS_UNTIL_SUBSCRIBE);
	}

	/**
	 * Moves the threshold forward from the current count: used day 12 plus the Config offset, so
	 * 17 if that offset were 5.
	 */
	public void updateSubscribeDay(){
		_editor.putInt(DAY_UNTIL_SUBSCRIBE, getUsedDay() + Config.DAYS_UNTIL_SUBSCRIBE);
		_editor.commit();
	}

	public int getRateDay(){
		return _preference.getInt(DAY_UNTIL_RATE, Config.DAYS_UNTIL_RATE);
	}

	/**
	 * Follows the same scheme as updateSubscribeDay, with its own Config offset; updateAboutProDay
	 * below does the same.
	 */
	public void updateRateDay(){
		_editor.putInt(DAY_UNTIL_RATE, getUsedDay() + Config.DAYS_UNTIL_RATE);
		_editor.commit();
	}

	public int getAboutProDay(){
		return _preference.getInt(DAY_UNTIL_ABOUT_PRO, Config.DAYS_UNTIL_ABOUT_PRO);
	}

	public void updateAboutProDay(){
		_editor.putInt(DAY_UNTIL_ABOUT_PRO, getUsedDay() + Config.DAYS_UNTIL_ABOUT_PRO);
		_editor.commit();

	}

	public boolean wasSpecialEvent(){
		return this.getBoolean(WAS_SPECIAL_EVENT);
	}

	public void setSpecialEvent(boolean value){
		_editor.putBoolean(WAS_SPECIAL_EVENT, value);
		_editor.commit();
	}


	/**
	 * Falls back to Config.CODE_OK, so before any sync has reported, the last status reads as
	 * success.
	 */
	public int getLastSyncStatusCode() {
		return _preference.getInt(LAST_SYNC_STATUS_CODE, Config.CODE_OK);
	}


	public void setLastSyncStatusCode(int syncStatusCode) {
		_editor.putInt(LAST_SYNC_STATUS_CODE, syncStatusCode);
		_editor.commit();		
	}

	public String getAppVersion() {
		return getString(APP_VERSION);
	}


	public void setAppVersion(String value) {
		_editor.putString(APP_VERSION, value);
		_editor.commit();		
	}

	/**
	 * Like getCurrentListId, this uses -1 to mean that no list is set.
	 */
	public long getWidgetListId() {
		return _preference.getLong(WIDGET_LIST_ID, -1);
	}

	public void setWidgetListId(long value) {
		_editor.putLong(WIDGET_LIST_ID, value);
		_editor.commit();
	}

	/**
	 * The key comes from Config rather than from the constants above; getFreezeStatusDisplay reads
	 * its key the same way.
	 */
	public boolean getUseNotificationsSound() {
		return this.getBoolean(Config.KEY_PREF_NOTIF_SOUND);
	}

	public String getAccountEmail() {
		return this.getString(ACCOUNT_EMAIL);
	}
	
	public void saveAccountEmail(String value) {
		_editor.putString(ACCOUNT_EMAIL, value);
		_editor.commit();
	}
	
	/**
	 * Reads any string key with an empty-string fallback, including keys not named in this class.
	 */
	public String getPreference(String key) {
		return this.getString(key);
	}
	
	public boolean getFreezeStatusDisplay(){
		return this.getBoolean(Config.KEY_PREF_FREEZE_DISPLAY);
	}
	/*****************************************
	 * ProVersion
	 ********************************************/
	public boolean getProInstalled(){
		return this.getBoolean(PRO_INSTALLED);
	}
	
	/**
	 * Only ever stores true; no method in this class clears the flag.
	 */
	public void setProInstalled(){
		_editor.putBoolean(PRO_INSTALLED, true).commit();
	}

	public boolean getIsUpdate() {
		return this.getBoolean(IS_UPDATE);
	}
	
	public void setIsUpdate(boolean value){	
		_editor.putBoolean(IS_UPDATE, value).commit();
	}
	
	public boolean getIsSyncFreeze(){
		return this.getBoolean(IS_SYNC_FREEZE);
	}
	
	public void setSyncFreeze(boolean value){
		_editor.putBoolean(IS_SYNC_FREEZE, value).commit();
	}	
	
	public void setIsNokia(boolean value){
		_editor.putBoolean(DEVICE_IS_NOKIA, value).commit();
	}
	
	public boolean getIsNokia(){
		return this.getBoolean(DEVICE_IS_NOKIA);
	}
	
	/**
	 * The key is a literal rather than one of the constants, so it must be kept identical here and
	 * in clearPromoCode.
	 */
	public String getPromoCode() {
		return this.getString("prefPromoCode");
	}
	
	/**
	 * Writing the empty string makes getPromoCode return the same value as when the key was never
	 * set.
	 */
	public void clearPromoCode(){
		_editor.putString("prefPromoCode", EMPTY_STRING);
		_editor.commit();
	}


}
