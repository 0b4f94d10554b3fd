/*
 * Checks the prompts that open from the main screen's delayed start-up, and the screens and
 * actions they lead to. A day of use is set through the used_day preference. startOnUsedDay then
 * opens the main screen, while launchOnUsedDay only calls TimeNotificator.appLaunched. The results
 * are read from SharedDataManager, from the latest dialog or toast, and from the activities the
 * application shadow recorded. startedActivities drains that record, so each check sees only the
 * intents fired since the last drain.
 */
package com.jalvino.android.bmp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jalvino.android.bmp.activities.AboutPaidActivity;
import com.jalvino.android.bmp.activities.AccountLiteActivity;
import com.jalvino.android.bmp.activities.EmailCollectingActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.jalvino.android.bmp.managers.TimeNotificator;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate dialog, subscribe-news, about-pro and account-lite screens, feedback. */
public class PromptsTest extends AppTestCase {

	/**
	 * Fields are set once per test instance, which JUnit creates anew for each test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedDataManager prefs = AppManager.instance.getPreference();

	/** The app after some days of use: starts the main screen and runs the delayed start-up. */
	private ProductsListActivity startOnUsedDay(int usedDay) {
		// commit() writes synchronously, so the main screen's start-up reads the new day.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("used_day", usedDay).commit();
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		// Runs 3 s of queued main-looper work, which is when the start-up prompts appear.
		idleFor(3000);
		return main;
	}

	private List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<>();
		// getNextStartedActivity removes each intent it returns, so calling this empties the
		// record; callers rely on that to discard earlier launches.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
		return started;
	}

	private static void assertOpensStore(List<Intent> started) {
		// Only the last started intent is checked, so screens that launch something else first
		// still pass as long as the store link comes last.
		assertEquals(Uri.parse("market://details?id=com.jalvino.bmap.pro"), started.get(started.size() - 1).getData());
	}

	private EmailCollectingActivity openSubscribeScreen() {
		startOnUsedDay(9);
		List<Intent> started = startedActivities();
		// On day 9 the only thing started is the subscribe screen; the recorded intent is then
		// used to build that screen as the system would.
		assertEquals(1, started.size());
		assertEquals(EmailCollectingActivity.class.getName(), started.get(0).getComponent().getClassName());
		return Robolectric.buildActivity(EmailCollectingActivity.class, started.get(0)).setup().get();
	}

	@Test
	public void rateDialogOnRateDayOpensStore() {
		startOnUsedDay(7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// The asserts across these tests show the roles of the dialog's views with ids 1, 2 and 3:
		// 1 sets don't-show and opens the store, 2 postpones by a week, and 3 stops further asks.
		dialog.findViewById(1).performClick();

		assertFalse(dialog.isShowing());
		assertTrue(prefs.getDontShowRateDialog());
		assertOpensStore(startedActivities());
	}

	@Test
	public void rateDialogLaterAsksAgainWeekLaterAndNoStopsIt() {
		startOnUsedDay(7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(2).performClick();
		assertFalse(dialog.isShowing());
		// For example, a stored used day of 7 gives a rate day of 14. The later launches then fall
		// on 13 (no ask), 14 (ask) and 21.
		int rateDay = prefs.getUsedDay() + 7;
		assertEquals(rateDay, prefs.getRateDay());

		launchOnUsedDay(rateDay - 1);
		// The first dialog is already dismissed, so this check alone would pass either way; the
		// day-before launch matters because it must not show a new dialog that the next
		// getLatestDialog would pick up.
		assertFalse(dialog.isShowing());
		// asked again, the dialog is built on the screen open then, not kept from the first ask
		launchOnUsedDay(rateDay);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertNotSame(dialog, again);
		again.findViewById(3).performClick();

		launchOnUsedDay(rateDay + 7);
		// After the id-3 button, even the next rate day a week on shows no dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A later launch of the app: the prompts JalviNo runs after its delay. */
	private void launchOnUsedDay(int usedDay) {
		// Unlike startOnUsedDay, no screen is created; only the launch hook runs, against the
		// screen that is already open.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("used_day", usedDay).commit();
		TimeNotificator.appLaunched(app);
	}

	@Test
	public void subscribeNewsScreenSubscribesThroughServerAndCloses() {
		EmailCollectingActivity screen = openSubscribeScreen();

		((EditText) screen.findViewById(R.id.input_email)).setText(" h9-news@example.com ");
		screen.findViewById(R.id.btn_subscribe).performClick();

		assertTrue(screen.isFinishing());
		// The screen finishes at once, but the subscribed flag is set only after the server
		// replies, hence the polling.
		waitUntil("subscribed", prefs::isSubscribedNews);
		assertTrue(prefs.isShowedSubscribeNews());
	}

	@Test
	public void subscribeNewsScreenRejectsEmptyAndBadEmailAndCloseButtonCloses() {
		EmailCollectingActivity screen = openSubscribeScreen();
		EditText email = screen.findViewById(R.id.input_email);

		screen.findViewById(R.id.btn_subscribe).performClick();
		assertEquals(app.getString(R.string.notify_error_email_field_is_empty), ShadowToast.getTextOfLatestToast());
		// An address with no dot after the @ fails with a different message than an empty field.
		email.setText("h9-news@example");
		screen.findViewById(R.id.btn_subscribe).performClick();
		assertEquals(app.getString(R.string.notify_error_email_field), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.btn_close).performClick();
		assertTrue(screen.isFinishing());
		// Closing still marks the prompt as shown, which keeps it from coming back, but does not
		// subscribe.
		assertTrue(prefs.isShowedSubscribeNews());
		assertFalse(prefs.isSubscribedNews());
	}

	@Test
	public void freeBuildScreensOpenStore() {
		Activity about = Robolectric.buildActivity(AboutPaidActivity.class).setup().get();
		about.findViewById(R.id.about_pro_btn_download).performClick();
		// The about screen finishes after sending the user to the store; the lite account screen
		// is only checked for the store link.
		assertTrue(about.isFinishing());
		assertOpensStore(startedActivities());

		Activity lite = Robolectric.buildActivity(AccountLiteActivity.class).setup().get();
		lite.findViewById(R.id.acc_lite_download).performClick();
		assertOpensStore(startedActivities());
	}

	private void tapFeedback(ProductsListActivity main) {
		main.findViewById(R.id.list_btn_settings_menu).performClick();
		main.findViewById(R.id.sm_feedback).performClick();
		// Gives the menu's feedback action time to build and fire its intent.
		idleFor(1000);
	}

	@Test
	public void feedbackOpensMailAppWithDeviceDetails() {
		ProductsListActivity main = startOnUsedDay(1);
		// Registers a mail app that answers ACTION_VIEW with mailto data. With
		// checkActivities(true), startActivity fails for intents no activity resolves, which is
		// what separates this test from the next one.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		shadowOf(app).checkActivities(true);
		// Drains the start-up launches so that get(0) below is the feedback intent.
		startedActivities();

		tapFeedback(main);

		Intent sent = startedActivities().get(0);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		String uri = sent.getDataString();
		assertTrue(uri, uri.startsWith("mailto:feedback@example.com?subject=Feedback ("));
		// The device details travel in the body query parameter, one "key: value" per line.
		assertTrue(uri, uri.contains("&body=os version: ") && uri.contains("\ndevice name: "));
	}

	@Test
	public void feedbackWithoutMailAppShowsNotice() {
		ProductsListActivity main = startOnUsedDay(1);
		// With no mailto handler registered and activity checks on, the feedback intent cannot
		// start, and the app shows a toast instead.
		shadowOf(app).checkActivities(true);

		tapFeedback(main);

		assertEquals(app.getString(R.string.notify_error_feedback), ShadowToast.getTextOfLatestToast());
	}
}
