/*
 * Acts as a process-wide hub: the first constructor call sets the static instance and builds the
 * preferences, the database helper and a handler, while the token, sync, user and banner managers
 * start two seconds later on the constructing thread's looper. Other classes reach shared state
 * through instance and its getters; getMCUsers returns null until that delay passes. It also
 * launches intents for feedback mail, list sharing, widget updates and store pages, shows toasts,
 * and starts newsletter tasks whose results come back through taskHandler. Process exit is
 * postponed while a sync is running.
 */
package com.jalvino.android.bmp.managers;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DBHelper;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.database.MCUsers;
import com.jalvino.android.bmp.tasks.GetSubscribeStatusTask;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.android.bmp.tasks.LogoutTask;
import com.jalvino.android.bmp.tasks.SubscribeNewsTask;
import com.jalvino.android.bmp.utils.NetworkUtil;
import com.jalvino.android.bmp.utils.Validator;
import com.jalvino.bmap.pro.R;

public class AppManager implements ITaskHandler
{
	/**
	 * Set only by the first constructor call; later AppManager objects keep a null context and
	 * null managers.
	 */
	public static AppManager instance = null;

	private Context _context;
	private DBHelper _dbHelper;
	private SharedDataManager _preference;
	private MCUsers _mcUsers;
	private TokenManager _tokenManager;
	private SyncManager _syncManager;
	private Handler handler;
	/**
	 * Tracks foreground state; a change to visible cancels the push notification.
	 */
	private boolean _activityVisible = false;

	public boolean userLoggedOut = false;

	/**
	 * Created with the object, so it posts to the looper of the thread that builds AppManager; it
	 * is used only for the delayed exit retry.
	 */
	private Handler _waitingExitHandler = new Handler();
	private Runnable _waitingExitRunner = new Runnable()
	{
		@Override
		public void run()
		{
			appExit();
		}
	};

	/**
	 * Only the first call initializes anything, so callers should go through instance rather than
	 * a newly built object.
	 */
	public AppManager(Context c)
	{
		if (instance == null)
		{
			instance = this;
			_context = c;
			init();
		}
	}

	private void init()
	{
		Logger.d("AppManager.init()");

		_preference = new SharedDataManager(_context);
		_preference.setIsKindle(getDeviceName().contains("Amazon"));
		_dbHelper = new DBHelper(_context);
		handler = new Handler();

		// Deferred by 2000 ms; until it runs, _tokenManager, _syncManager and _mcUsers are null
		// and startSync does nothing.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				_tokenManager = new TokenManager(_context);
				_syncManager = new SyncManager(_context);
				_mcUsers = new MCUsers(_context);
				new BannerManager(_context);

				// The token can only be sent here, after _tokenManager exists, because sendToken
				// calls it directly.
				if (_preference.getUsedDay() == 0) sendToken();
				if (_preference.getShouldPerformLogout())
				{
					// Logout runs as a task with this AppManager as its result handler.
					LogoutTask task = new LogoutTask(instance);
					task.execute();
				}
			}
		}, 2000);
	}

	/**
	 * When a dictionary language is set, the basic unique list is rebuilt only if show_dialog is
	 * true. Otherwise it is rebuilt whenever the stored language differs from the system locale,
	 * ignoring case, and the new language is saved and reported. Example: stored "en", system
	 * "de", no dictionary language gives a rebuild and saves "de".
	 */
	public void changeUniqueList(boolean show_dialog)
	{
		String old_lang = _preference.getLanguage();
		String dict_lang = _preference.getDictLanguage();
		String system_lang = _context.getResources().getConfiguration().locale.getLanguage();

		Logger.d("old language: " + old_lang);
		Logger.d("dictionary language: " + dict_lang);
		Logger.d("system language: " + system_lang);

		if (!dict_lang.isEmpty())
		{
			if (show_dialog) DataProxy.getInstance().createBasicUniqueList();
		}
		else
		{
			if (!old_lang.equalsIgnoreCase(system_lang))
			{
				DataProxy.getInstance().createBasicUniqueList();
				_preference.setLanguage(system_lang);
				GA.sendUserLanguage();
			}
		}
	}

	public Context getContext()
	{
		return _context;
	}

	public DBHelper getDBHelper()
	{
		return _dbHelper;
	}

	public SharedDataManager getPreference()
	{
		return _preference;
	}

	public MCUsers getMCUsers()
	{
		return _mcUsers;
	}

	/**
	 * Current time shifted by the stored delta; a delta of -5000 gives a time 5 s behind
	 * System.currentTimeMillis().
	 */
	public long getTime()
	{
		return System.currentTimeMillis() + _preference.getTimeDelta();
	}

	public void showDisplayNotify(int resID)
	{
		Toast toast = Toast.makeText(_context, resID, Toast.LENGTH_LONG);
		toast.show();
	}

	public void showDisplayNotify(String text)
	{
		Toast toast = Toast.makeText(_context, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Builds a mailto URI whose subject carries the app name, a lite marker, the store and the
	 * version, and whose body lists OS, device and login. It opens the URI with ACTION_VIEW and
	 * shows an error toast when no app can handle it.
	 */
	public void sendFeedback(Context context)
	{
		Uri uri;
		{
			Resources res = context.getResources();

			StringBuilder trDiag = new StringBuilder();
			trDiag
				.append("mailto:").append(res.getString(R.string.feedback_email))
				.append("?subject=").append(res.getString(R.string.feedback_subject)).append(" (").append(res.getString(R.string.app_name)).append(Config.APP_IS_PRO() ? "" : " (lite)").append(" ").append(Config.STORE_NAME).append(" ver. ").append(Config.getAppVersion()).append(" Android)")
				.append("&body=os version: ").append(Config.getOSVersion())
				.append("\ndevice name: ").append(Config.getDeviceName())
				.append("\nlogin: ").append(_preference.getLogin())
				.append("\n\n");
			uri = Uri.parse(trDiag.toString());
		}

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(uri);
		try
		{
			context.startActivity(sendIntent);
		}
		catch (ActivityNotFoundException e)
		{
			AppManager.instance.showDisplayNotify(R.string.notify_error_feedback);
		}
	}

	/**
	 * Avoids repeating the maker: manufacturer "acme" with model "X1" gives "Acme X1", while model
	 * "acme X1" gives "Acme X1" through capitalize(model).
	 */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		return model.startsWith(manufacturer) ? capitalize(model) : (capitalize(manufacturer) + " " + model);
	}

	/**
	 * Uppercases only the first character; null or empty input yields an empty string.
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * Does nothing in non-pro builds or before the deferred init has created the SyncManager.
	 */
	public void startSync(int mode, int method)
	{
		if (Config.APP_IS_PRO() && _syncManager != null)
		{
			_syncManager.sync(mode, method);
		}
	}

	public void stopSync()
	{
		_syncManager.stop();
	}

	/**
	 * Becoming visible always cancels a pending delayed exit, even when already visible; only a
	 * real change to visible removes the notification with Config.PUSH_NOTIFICATION_ID.
	 */
	public void setActivityVisible(boolean newValue)
	{
		if (newValue) _waitingExitHandler.removeCallbacks(_waitingExitRunner);
		if (_activityVisible != newValue)
		{
			_activityVisible = newValue;
			if (_activityVisible)
			{
				NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(Config.PUSH_NOTIFICATION_ID);
			}
		}
	}

	public boolean getActivityVisible()
	{
		return _activityVisible;
	}

	/**
	 * Shares only non-empty formatted text; the chooser starts from the caller's context while
	 * strings come from the stored context.
	 */
	public void runSharingList(Context context, long listID)
	{
		String proper = DataProxy.getInstance().getFormattedList(listID);

		if (proper.length() != 0)
		{
			String subject = _context.getString(R.string.share_subject, DataProxy.getInstance().getListName(listID));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, proper);
			context.startActivity(Intent.createChooser(sendIntent, _context.getString(R.string.share_list)));
		}
	}

	public void sendToken()
	{
		_tokenManager.send();
	}

	/**
	 * Ends the process with System.exit(0); before the deferred init creates the SyncManager, it
	 * exits at once.
	 */
	public void appExit()
	{
		if (_syncManager != null)
		{
			Logger.d("AppManager.appExit() has sync =", _syncManager.isSyncing());
			// While isSyncing() is true, exit is retried every 7 s. removeCallbacks keeps at most
			// one retry pending.
			if (_syncManager.isSyncing())
			{
				_waitingExitHandler.removeCallbacks(_waitingExitRunner);
				_waitingExitHandler.postDelayed(_waitingExitRunner, 7000);
				return;
			}
		}

		Logger.d("AppManager.appExit() finish");
		System.exit(0);
	}

	/**
	 * The returned boolean says only whether SubscribeNewsTask was started (online and accepted by
	 * Validator); the real outcome arrives later in taskHandler.
	 */
	public boolean subscribeNews(String email)
	{
		email = email.trim();

		boolean canSubscribe = NetworkUtil.isOnline(_context) && Validator.emailIsCorrect(email, true);
		if (canSubscribe)
		{
			SubscribeNewsTask task = new SubscribeNewsTask(this);
			task.execute(email);
		}

		return canSubscribe;
	}

	public void requestSubscribeNewsServerStatus()
	{
		if (NetworkUtil.isOnline(_context))
		{
			new GetSubscribeStatusTask(this).execute();
		}
	}

	/**
	 * Both task codes cast result to boolean, so those tasks must deliver a Boolean. A failed
	 * subscription updates the subscribe day and shows a connection error; a true server status
	 * marks the user subscribed and shows the subscribe dialog.
	 */
	@Override
	public void taskHandler(int taskID, Object result)
	{
		switch (taskID)
		{
			case Config.TASK_CODE_SUBSCRIBE_NEWS:
			{
				boolean success = (boolean) result;
				if (success)
				{
					_preference.setSubscribedNews(true);
					_preference.setShowedSubscribeNews(true);
				}
				else
				{
					_preference.updateSubscribeDay();
					showDisplayNotify(R.string.notify_error_connection);
				}
				break;
			}

			case Config.TASK_CODE_SUBSCRIBE_NEWS_STATUS:
			{
				boolean status = (boolean) result;
				if (status)
				{
					_preference.setSubscribedNews(true);
					TimeNotificator.showSubscribeDialog();
				}

				break;
			}
		}
	}

	/**
	 * Only force_upload triggers a sync, using normal mode and the PUT method.
	 */
	public void onUpdateData(boolean force_upload)
	{
		if (force_upload) startSync(Config.SYNC_MODE_NORMAL, Config.SYNC_METHOD_PUT);
	}

	/**
	 * Broadcasts either the reset or the update widget action; receivers decide what follows.
	 */
	public void updateWidget(boolean needReset)
	{
        Intent _intent = new Intent();
        _intent.setAction(needReset ? Config.INTENT_ACTION_WIDGET_RESET
                : Config.INTENT_ACTION_WIDGET_UPDATE);
        _context.sendBroadcast(_intent);
	}

	/**
	 * force_pro or a pro build opens the pro package's store page, otherwise the lite one;
	 * FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-activity context.
	 */
	public void goToMarket(boolean force_pro)
	{
		String url = "market://details?id=";
		if (!force_pro && !Config.APP_IS_PRO())
		{
			url += "com.jalvino.bmap";
		}
		else
		{
			url += "com.jalvino.bmap.pro";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
	}
}
