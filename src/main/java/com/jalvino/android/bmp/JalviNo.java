/*
 * Application subclass that, at process start, starts crash reporting, builds the AppManager
 * singleton, records device and version preferences, then schedules startup work to run two
 * seconds later. The deferred runnable sends install tracking and starts an analytics session. On
 * a background thread it either imports free-version data (first day of the pro app) or deletes
 * old entities, then updates use counts and the stored version. The start-pro receiver is
 * registered on every registration pass, and the push and account-status receivers only when
 * Config reports pro; a start-pro broadcast reruns registration so the pro receivers can be added
 * later. A static helper finds the current activity by reflection.
 */
package com.jalvino.android.bmp;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.RevisionManager;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.jalvino.android.bmp.managers.TimeNotificator;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

public class JalviNo extends Application
{
	/**
	 * Cached from AppManager in init; the receivers and the deferred runnable read it, so it must
	 * be set before they run.
	 */
	private SharedDataManager _preference;
	private AppManager _appManager;
	/**
	 * Set before registering so the pro receivers are added at most once per process.
	 */
	private boolean _proReceiversRegistered;

	@Override
	public void onCreate() {
		// Started before super.onCreate and init so reporting is already running while they
		// execute.
		Crashlytics.start(getApplicationContext());
		super.onCreate();
		init();
	}

	public void init() {
		Logger.d("JalviNo.init() start");

		GA.setContext(getApplicationContext());

		// The result is discarded; the next line reads AppManager.instance, expecting this
		// constructor to have set it.
		new AppManager(getApplicationContext());
		_appManager = AppManager.instance;
		_preference = _appManager.getPreference();

		// Case-sensitive substring match on model or device; a MODEL of "Kindle Fire" gives true,
		// while "kindle fire" gives false.
		boolean isKindle = Build.MODEL.contains("Amazon") || Build.MODEL.contains("Kindle") || Build.DEVICE.contains("Amazon") || Build.DEVICE.contains("Kindle");
		_preference.setIsKindle(isKindle);

		Logger.d("JalviNo.onCreate() model/device =", Build.MODEL,"/", Build.DEVICE);

		if(!_preference.getAppVersion().equals(Config.getAppVersion()))
			_preference.setAppVersion(Config.getAppVersion());

		// Posted through a Handler on the calling thread's looper, so this work runs 2000 ms after
		// init returns rather than during startup.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
				AppsFlyerLib.sendTracking(getApplicationContext());
				_appManager.changeUniqueList(false);
				//start flurry session
				FlurryAgent.onStartSession(getApplicationContext(), Config.APP_IS_PRO()?"YOUR_FLURRY_PRO_API_KEY":"YOUR_FLURRY_API_KEY");
				TimeNotificator.appLaunched(getApplicationContext());
				// read before GA.calculateUseCounts below records today as the last opened day
				final boolean isFirstDay = _preference.getLastOpenedDay() == 0;
				// Database work runs off the calling thread; isFirstDay is captured as a final
				// local.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Import happens only on the pro app's first day; every other launch, free
						// or pro, cleans old entities instead.
						if (isFirstDay && Config.APP_IS_PRO())
							DataProxy.getInstance().importDataFromFreeVersion();
						else
							DataProxy.getInstance().annihilateOldEntities();
						return null;
					}
				}.execute();

				GA.calculateUseCounts();
				checkIfAppVersionChanged();

				_preference.incrementUsedDay();
			}
		}, 2000);
		// Registered immediately, not in the delayed runnable, so broadcasts are heard from the
		// start.
		registerReceivers();

		Logger.d("JalviNo.init() finish");
	}

	private void registerReceivers() {
		// The pro receivers are registered once, so a later start-pro event adds no second copy.
		if (Config.APP_IS_PRO() && !_proReceiversRegistered){
			_proReceiversRegistered = true;
			registerReceiver(onPushNotification,
					new IntentFilter(Config.INTENT_ACTION_DISPLAY_MESSAGE_ACTION));
			registerReceiver(onAccountStatusChanged,
					new IntentFilter(Config.INTENT_ACTION_ACCOUNT_STATUS_CHANGED));
		}

		registerReceiver(startProEvent,
				new IntentFilter(Config.INTENT_ACTION_START_PRO_EVENT));

	}

	private final BroadcastReceiver startProEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first keeps this receiver to a single registration, since the next
			// call registers it again and, if Config now reports pro, adds the pro receivers.
			unregisterReceiver(this);
			registerReceivers();
		}
	};

	private final BroadcastReceiver onPushNotification = new BroadcastReceiver() {@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(Config.EXTRA_MESSAGE);
			Logger.d("JalviNo.onPushNotification message =", newMessage + "\n");
			// The message is only logged; every push triggers a forced GET sync regardless of its
			// content.
			_appManager.startSync(Config.SYNC_MODE_FORCED, Config.SYNC_METHOD_GET);
		}
	};

	private final BroadcastReceiver onAccountStatusChanged = new BroadcastReceiver() {@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra defaults to logout, so such an intent sets the logout flag
			// and clears revisions.
			int status = intent.getIntExtra(Config.ACCOUNT_STATUS, Config.ACCOUNT_STATUS_LOGOUT);
			Logger.d("JalviNo.onAccountStatusChanged status =", status);
			_appManager.sendToken();
			_preference.setShouldPerformLogout(status == Config.ACCOUNT_STATUS_LOGOUT);
			// Login and registration both start a forced PUT sync, logout clears revisions, and
			// any other value does neither but still refreshes the widget below.
			switch (status) {
				case Config.ACCOUNT_STATUS_LOGIN:
				case Config.ACCOUNT_STATUS_REGISTRATION:
					_appManager.startSync(Config.SYNC_MODE_FORCED, Config.SYNC_METHOD_PUT);
					break;
				case Config.ACCOUNT_STATUS_LOGOUT:
					RevisionManager.removeAll();
					break;
			}
			_appManager.updateWidget(true);
		}
	};

	private void checkIfAppVersionChanged(){
		// Stores the installed versionName and sends the token only when it differs from the
		// stored one; an exception is printed and swallowed.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String new_version = pInfo.versionName;
			String old_version = _preference.getCurrentAppVersion();

			Logger.d("BMP.checkIfAppVersionChanged old app version and new =", old_version, new_version);
			if (!new_version.equals(old_version)) {
				_preference.setCurrentAppVersion(new_version);
				_appManager.sendToken();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getApplicationInfo throws when the pro package is absent, skipping the analytics event and
	 * the flag, so later calls check again until it is found; once the flag is set, the lookup is
	 * skipped.
	 */
	public void proVersionInstalled(){
		SharedDataManager preferences = AppManager.instance.getPreference();
		if (!preferences.getProInstalled()){
			try {
				getPackageManager().getApplicationInfo("com.jalvino.bmap.pro", 0);
				GA.proVersionInstalled();
				preferences.setProInstalled();
			} catch (Exception ignored) { }
		}
	}

	// Finds the first non-paused activity through ActivityThread internals via reflection
	public static Activity getCurrentActivity(){
		// Returns the activity of the first record whose paused field is false, in the map's
		// iteration order; gives null if none is unpaused or any reflective step throws.
		try{
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			// A static method, so it is invoked with a null receiver.
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			Iterator iter = activities.values().iterator();
			while (iter.hasNext()){
				Object activityRecord = iter.next();
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if(!pausedField.getBoolean(activityRecord)){
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
