/*
 * Fetches event configuration from the server after Config.DELAY_GETTING_EVENT, stores it in the
 * shared DataBanners and picks a banner to announce. Building the object starts this flow;
 * GetEventTask and GetBannerBodyTask report back through taskHandler. A banner with no body has it
 * loaded first, then a broadcast tells the UI to show an event button. showBanner opens the banner
 * activity and updates that banner's stored config.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalvino.android.bmp.activities.UniversalBannerActivity;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataBanners;
import com.jalvino.android.bmp.holders.Banner;
import com.jalvino.android.bmp.holders.Response;
import com.jalvino.android.bmp.tasks.GetBannerBodyTask;
import com.jalvino.android.bmp.tasks.GetEventTask;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.android.bmp.utils.NetworkUtil;

public class BannerManager implements ITaskHandler
{
	private Context _context;
	private static DataBanners _data = DataBanners.getInstance();

	public BannerManager(Context context)
	{
		_context = context;
		getEventsConfigFromServer();
	}

	private void getEventsConfigFromServer()
	{
		// Offline, a banner is chosen from stored data at once, but the event task is still
		// scheduled.
		if (!NetworkUtil.isOnline(_context))
			chooseToDisplayBanner();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				GetEventTask task = new GetEventTask(BannerManager.this);
				task.execute();
			}
		}, Config.DELAY_GETTING_EVENT);
	}

	@Override
	public void taskHandler(int taskID, Object result)
	{
		// Every result is cast to Response, so both tasks must deliver one.
		Response res = (Response) result;
		Logger.d("BannerManager.taskHandler() taskId =", taskID, " code =", res.code);

		switch (taskID)
		{
			case Config.TASK_CODE_GET_EVENTS:
				// OK stores the new config and then chooses a banner; NO_CONTENT clears all
				// banners and skips choosing; any other code chooses from the existing data.
				if (res.code == Config.CODE_OK)
					_data.updateEventsConfig(res.text);
				else if (res.code == Config.CODE_NO_CONTENT)
				{
					_data.removeAllBanners();
					break;
				}

				chooseToDisplayBanner();
				break;

			case Config.TASK_CODE_GET_BANNER_BODY:
				if (res.code == Config.CODE_OK)
					parseBanner(res.text);
				break;
		}
	}

	private void chooseToDisplayBanner()
	{
		Banner bnr = _data.getBannerForShowing();
		Logger.d("BannerManager.chooseToDisplayBanner id =", bnr.id, " empty body =", isEmptyBanner(bnr));

		// A null id means nothing to show; a null or empty body is loaded first, and the banner is
		// announced later from parseBanner.
		if (bnr.id != null)
			if (isEmptyBanner(bnr))
				loadBannerBody(bnr.id);
			else
				showNotification(bnr);
	}

	private boolean isEmptyBanner(Banner bnr)
	{
		return (bnr.body == null) || ("".equals(bnr.body));
	}

	private void loadBannerBody(String bannerId)
	{
		GetBannerBodyTask task = new GetBannerBodyTask(this);
		task.execute(bannerId);
	}

	private void parseBanner(String textForBanner)
	{
		// The fetched text is stored through updateBannerBody, which returns the banner; if its
		// body is still empty, no broadcast is sent.
		Banner bnr = _data.updateBannerBody(textForBanner);
		Logger.d("BannerManager.parseBanner id =", bnr.id, " empty body =", isEmptyBanner(bnr));

		if (!isEmptyBanner(bnr))
			showNotification(bnr);
	}

	private void showNotification(Banner bnr)
	{
		Intent intent = new Intent();
		intent.setAction(Config.INTENT_ACTION_SHOW_EVENT_BUTTON);
		intent.putExtra(Config.INTENT_EXTRA_KEY_BANNER, bnr);
		_context.sendBroadcast(intent);
	}

	public static void showBanner(Context context, Banner bnr)
	{
		Intent intent = new Intent(context, UniversalBannerActivity.class);
		intent.putExtra(Config.INTENT_EXTRA_KEY_BANNER, bnr);
		context.startActivity(intent);

		// The stored config for this banner id changes after the activity start is requested.
		_data.changeBannerConfigAfterShow(bnr.id);
	}
}
