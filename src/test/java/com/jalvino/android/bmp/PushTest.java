/*
 * Covers push registration on GCM and Nokia push, sending the token to the stub SyncServer, and
 * handling incoming push intents. givePushApp installs the push provider's package so the app
 * finds it. The app's start-up, run by idleFor, registers and sends the token. serverToken reads
 * the result from the server by reflection, and waitUntil polls for it because the send completes
 * on other threads. deliver feeds intents to GCMIntentService the way the system would. pauseTasks
 * and runTasks hold AsyncTasks until the test runs them, so retry counts can be checked exactly.
 */
package com.jalvino.android.bmp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.jalvino.bmap.pro.GCMIntentService;
import com.jalvino.bmap.pro.R;
import com.nokia.push.PushRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and the token on the server, push messages, deleted-messages notices. */
public class PushTest extends AppTestCase {

	private Application app;
	private SharedDataManager pref;
	private NotificationManager notifications;

	@Before
	public void findTheApp() {
		app = RuntimeEnvironment.getApplication();
		pref = AppManager.instance.getPreference();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Both are static overrides that would otherwise carry over into later tests.
	 */
	@After
	public void resetTasksAndLog() {
		ShadowPausedAsyncTask.reset();
		Logger.setIsDebugMode(false);
	}

	/** The first day's start registers with GCM and the id reaches the server's /device. */
	@Test
	public void firstDayRegistersWithGcmAndSendsTheIdToTheServer() {
		// With the services framework package installed, GCM counts as available.
		givePushApp(GCMRegistrar.GSF_PACKAGE);
		idleFor(3000);
		// Both the device and the server must hold the same non-empty id, since the server's copy
		// arrives after an asynchronous send.
		waitUntil("GCM id on the server", () -> !GCMRegistrar.getRegistrationId(app).isEmpty()
				&& GCMRegistrar.getRegistrationId(app).equals(serverToken()));
		assertTrue(PushRegistrar.getRegistrationId(app).isEmpty());

		// Registration started GCMIntentService; delivering that intent runs its handling, which
		// sets the registered-on-server flag.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		deliver(GCMIntentService.class, registration);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// GCM drops the registration: the flag is cleared and GCM is not asked again
		deliver(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, GCMRegistrar.getRegistrationId(app)));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		// Dropping the registration starts no new service, so GCM is not asked to register again.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void nokiaPushIsPreferredWhenTheDeviceHasIt() {
		givePushApp(GCMRegistrar.GSF_PACKAGE);
		givePushApp(PushRegistrar.PUSH_PACKAGE);
		idleFor(3000);
		waitUntil("Nokia id on the server", () -> !PushRegistrar.getRegistrationId(app).isEmpty()
				&& PushRegistrar.getRegistrationId(app).equals(serverToken()));
		// With both providers installed, only the Nokia id is set and the Nokia flag is stored.
		assertTrue(pref.getIsNokia());
		assertTrue(GCMRegistrar.getRegistrationId(app).isEmpty());
	}

	/** Once GCM drops the id, the next token send (at login) registers Nokia push and sends its id. */
	@Test
	public void droppedGcmIdIsReplacedAtTheNextTokenSend() {
		givePushApp(GCMRegistrar.GSF_PACKAGE);
		idleFor(3000);
		waitUntil("GCM id on the server", () -> !GCMRegistrar.getRegistrationId(app).isEmpty()
				&& GCMRegistrar.getRegistrationId(app).equals(serverToken()));

		givePushApp(PushRegistrar.PUSH_PACKAGE);
		// An unregistered extra carrying the current id clears it, and the Nokia package installed
		// just before becomes the only provider left.
		deliver(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, GCMRegistrar.getRegistrationId(app)));
		assertTrue(GCMRegistrar.getRegistrationId(app).isEmpty());
		String login = AccountTest.newLogin("drop");
		AccountTest.register(login);
		// The token send that login triggers is what picks up Nokia push.
		AccountTest.login(AccountTest.startApp(), login);
		waitUntil("Nokia id on the server", () -> !PushRegistrar.getRegistrationId(app).isEmpty()
				&& PushRegistrar.getRegistrationId(app).equals(serverToken()));
	}

	/** A later day sends the token only after an update, and remembers the new version. */
	@Test
	public void laterDaySendsTheTokenAfterAnUpdate() {
		givePushApp(GCMRegistrar.GSF_PACKAGE);
		// Last opened day 1, a higher used day and an older stored version "0.9" make this start
		// look like a later day after an update; afterwards the stored version reads "1.0".
		pref.setLastOpenedDay(1);
		pref.incrementUsedDay();
		pref.setCurrentAppVersion("0.9");
		idleFor(3000);
		waitUntil("GCM id on the server", () -> !GCMRegistrar.getRegistrationId(app).isEmpty()
				&& GCMRegistrar.getRegistrationId(app).equals(serverToken()));
		assertEquals("1.0", pref.getCurrentAppVersion());
	}

	/** Without a push app nothing is registered; registration is tried again every 10 s. */
	@Test
	public void withoutAPushAppNothingIsRegisteredUntilOneIsInstalled() {
		PausedExecutorService tasks = pauseTasks();
		idleFor(3000);
		// With no provider installed, even after the queued tasks run, neither id exists and the
		// server has no device token.
		runTasks(tasks);
		assertTrue(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertTrue(PushRegistrar.getRegistrationId(app).isEmpty());
		assertNull(serverToken());

		givePushApp(GCMRegistrar.GSF_PACKAGE);
		// 10 s reaches the next registration retry; runTasks runs twice so a task queued during
		// the first round also runs.
		idleFor(10000);
		runTasks(tasks);
		runTasks(tasks);
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app), serverToken());
	}

	/** A refused send is retried every 10 s: four sends at most, then it stops. */
	@Test
	public void refusedSendIsRetriedUpToTheLimit() {
		PausedExecutorService tasks = pauseTasks();
		// Debug mode makes Logger write to the "bmp" log tag, where each send attempt is counted.
		Logger.setIsDebugMode(true);
		givePushApp(GCMRegistrar.GSF_PACKAGE);
		// nanoTime makes the login unknown to the server, so the token send is refused while the
		// app still believes it is registered.
		pref.saveLoginAndPin("h8-nobody-" + System.nanoTime(), "1234");
		pref.setIsRegistered(true);
		idleFor(3000);
		// Seven rounds of 10 s leave room for more than four attempts, so a count of 4 shows the
		// limit stops them, not the test's length.
		for (int i = 0; i < 7; i++) {
			runTasks(tasks);
			runTasks(tasks);
			idleFor(10000);
		}
		assertEquals(4, ShadowLog.getLogsForTag("bmp").stream()
				.filter(log -> log.msg.startsWith("TokenManager.startTokenSending")).count());
		assertNull(serverToken());
	}

	/**
	 * A message starts a sync for a registered user and, with no screen visible, posts the
	 * notification (with the raw sound when the setting is on); with a screen visible, none.
	 */
	@Test
	public void messageStartsSyncAndNotifiesOnlyWithNoScreenVisible() throws Exception {
		idleFor(3000);
		String login = "h8-push-" + System.nanoTime();
		// Creates the account directly on the server, expecting 201, so the sync the message
		// starts can succeed.
		post("/user", "{\"login\":\"" + login + "\",\"pin\":\"1234\",\"email\":\"" + login + "@example.com\"}");
		pref.saveLoginAndPin(login, "1234");
		pref.setIsRegistered(true);

		deliver(GCMIntentService.class, message("Milk was added"));
		waitUntil("sync after the message", () -> pref.getLastSyncStatusCode() == 200);
		Notification notification = shadowOf(notifications).getNotification(42);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Milk was added", shadowOf(notification).getContentText());
		// Notifications use id 42; with the sound setting off, the notification has no sound.
		assertNull(notification.sound);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefNotifSound", true).commit();
		deliver(GCMIntentService.class, message("Bread too"));
		notification = shadowOf(notifications).getNotification(42);
		assertEquals("Bread too", shadowOf(notification).getContentText());
		assertEquals(Uri.parse("android.resource://com.jalvino.bmap.pro/" + 0x7f060001), notification.sound);
		// Ties the id used in the sound URI to the raw resource notification_sound.
		assertEquals("raw/notification_sound", app.getResources().getResourceName(0x7f060001).split(":")[1]);

		Robolectric.buildActivity(ProductsListActivity.class).setup();
		deliver(GCMIntentService.class, message("Eggs"));
		// With the main screen created no notification is posted, and the one posted before under
		// id 42 is gone too.
		assertNull(shadowOf(notifications).getNotification(42));
	}

	/** A deleted-messages notice posts gcm_deleted with the count; it opens the main screen. */
	@Test
	public void deletedMessagesNoticeOpensTheMainScreen() throws Exception {
		idleFor(3000);
		Intent notice = new Intent(GCMBaseIntentService.ACTION_RECEIVE)
				.putExtra(GCMBaseIntentService.EXTRA_MESSAGE_TYPE, GCMBaseIntentService.MESSAGE_TYPE_DELETED)
				.putExtra(GCMBaseIntentService.EXTRA_TOTAL_DELETED, "5");
		deliver(GCMIntentService.class, notice);

		Notification notification = shadowOf(notifications).getNotification(42);
		assertEquals(app.getString(R.string.gcm_deleted, 5), shadowOf(notification).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(R.drawable.gcm_icon, notification.icon);
		// Firing the notification's PendingIntent records the activity it starts on the
		// application shadow.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ProductsListActivity.class.getName(), opened.getComponent().getClassName());
	}

	// region Helpers

	private void givePushApp(String packageName) {
		// Only the package name is needed for the app's lookup to find the provider installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static Intent message(String text) {
		return new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", text);
	}

	/** Hands the intent to the service as the system would and runs its worker thread. */
	private static void deliver(Class<? extends Service> type, Intent intent) {
		// startCommand(0, 1) passes no flags and start id 1, as the system's first start would.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Idles every looper except the main one, which covers the service's worker thread,
			// and then the main looper for anything it posted back.
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AsyncTasks run only in runTasks, so what they do and what follows is known. */
	private static PausedExecutorService pauseTasks() {
		PausedExecutorService tasks = new PausedExecutorService();
		// Every AsyncTask started from here on queues on this executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	private static void runTasks(PausedExecutorService tasks) {
		tasks.runAll();
		// Idling the main looper after runAll delivers the tasks' results to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The push token the server keeps for this device (the server has no read route for it). */
	private static String serverToken() {
		try {
			// The private devices map is keyed by the app's device id; each value holds a token
			// field.
			Field devices = SyncServer.class.getDeclaredField("devices");
			devices.setAccessible(true);
			Object device;
			// Locks on the server object around each read, since the server's own threads also
			// work on the map and devices.
			synchronized (SERVER) {
				device = ((Map<?, ?>) devices.get(SERVER)).get(AppManager.instance.getPreference().getDeviceId());
			}
			// A null return means the server has no device entry yet, which tests assert with
			// assertNull.
			if (device == null) return null;
			Field token = device.getClass().getDeclaredField("token");
			token.setAccessible(true);
			synchronized (SERVER) {
				return (String) token.get(device);
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked errors, so a renamed field fails the test at
			// once.
			throw new IllegalStateException(e);
		}
	}

	private static void post(String path, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + SERVER.getPort() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request; anything other than 201 fails the test.
		assertEquals(201, connection.getResponseCode());
	}

	// endregion
}
