/*
 * Robolectric tests of the account screen against the local sync server: login with its first
 * sync, logout, a wrong PIN, registration with field errors and news subscription, and the
 * no-network dialog. Each test prepares the server as another client would over plain HTTP, starts
 * the main screen, opens the account screen through the settings menu and drives it by typing into
 * fields and clicking. Because the app works on the looper and on background threads, results are
 * polled with waitUntil or passTime. The server outlives single tests, so every account gets a
 * fresh login.
 */
package com.jalvino.android.bmp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.AccountActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.helpers.NoInternetDialog;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

	/**
	 * Every account in these tests uses this PIN, so the helpers take only a login.
	 */
	static final String PIN = "1234";

	@Test
	public void loginBringsTheAccountsListsAndLogoutResets() {
		String login = newLogin("acc");
		register(login);
		// Put by another device before the app logs in, so the list and its one product can only
		// arrive through the first sync.
		putList(login, "otherdev", login + "L", "Cottage", login + "I", "Cheese");

		ProductsListActivity main = startApp();
		AccountActivity account = login(main, login);
		// Comparing with a one-element list also checks that the app holds no other list after
		// login.
		assertEquals(Arrays.asList("Cottage"), listNames());
		assertEquals(login, text(account, R.id.acc_login_tv));
		assertEquals(email(login), text(account, R.id.acc_email_tv));
		assertTrue(SyncTest.row(main, "Cheese") != null);

		account.findViewById(R.id.acc_btn_logout).performClick();
		// Polled: the list disappearing shows that the local reset has run.
		waitUntil("logged out, data reset", () -> !listNames().contains("Cottage"));
		SharedDataManager pref = AppManager.instance.getPreference();
		assertFalse(pref.getIsRegistered());
		assertEquals("", pref.getAccountEmail());
		assertEquals(View.VISIBLE, account.findViewById(R.id.acc_login).getVisibility());
		// Searches every broadcast since the app started; the -1 default makes a missing extra
		// fail the match.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
				"com.jalvino.android.bmp.ACCOUNT_STATUS_CHANGED".equals(i.getAction()) && i.getIntExtra("account_status", -1) == 2));
	}

	@Test
	public void wrongPinShowsTheErrorAndAnUnknownLoginSwitchesToRegistration() {
		String login = newLogin("pin");
		register(login);
		AccountActivity account = openAccount(startApp());

		type(account, R.id.acc_login_input, login);
		// Any PIN other than PIN fails the server's check for this registered login.
		type(account, R.id.acc_pin_input, "9999");
		account.findViewById(R.id.acc_btn_login).performClick();
		waitUntil("wrong PIN notice", () -> account.getString(R.string.notify_error_logining).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, account.findViewById(R.id.acc_registration).getVisibility());

		// An unknown login, with the wrong PIN still typed, must open the registration panel
		// instead of logging in.
		type(account, R.id.acc_login_input, newLogin("nobody"));
		account.findViewById(R.id.acc_btn_login).performClick();
		waitUntil("registration panel", () -> account.findViewById(R.id.acc_registration).getVisibility() == View.VISIBLE);
		assertFalse(AppManager.instance.getPreference().getIsRegistered());
	}

	@Test
	public void registrationSubscribesToNewsAndShowsTheServersFieldErrors() {
		String taken = newLogin("taken");
		register(taken);
		AccountActivity account = openAccount(startApp());
		// A new login, but it is given the email of the taken account below, so the server answers
		// with field errors.
		type(account, R.id.acc_login_input, newLogin("dup"));
		type(account, R.id.acc_pin_input, PIN);
		account.findViewById(R.id.acc_btn_login).performClick();
		waitUntil("registration panel", () -> account.findViewById(R.id.acc_registration).getVisibility() == View.VISIBLE);
		type(account, R.id.acc_email_input, email(taken));
		account.findViewById(R.id.acc_btn_login).performClick();
		// String.valueOf keeps the check working while no toast has shown yet and the text is
		// null.
		waitUntil("422 errors shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("email : [\"has already been taken\"]"));
		assertFalse(AppManager.instance.getPreference().getIsRegistered());

		String login = newLogin("reg");
		type(account, R.id.acc_login_input, login);
		type(account, R.id.acc_email_input, email(login));
		// Ticked before the submit; the waits below expect the registration to carry the
		// subscription.
		account.findViewById(R.id.acc_signing_news_check).performClick();
		account.findViewById(R.id.acc_btn_login).performClick();
		waitUntil("registered", () -> AppManager.instance.getPreference().getIsRegistered());
		waitUntil("subscribed to news", () -> AppManager.instance.getPreference().isSubscribedNews());
		// Checked on the server directly: the login authenticates with PIN and its subscription
		// reads true.
		assertEquals(200, http("GET", "/bauth", login, PIN, null).code());
		assertEquals("true", http("GET", "/subscribtion", login, PIN, null).text());
		assertEquals(email(login), text(account, R.id.acc_email_tv));
	}

	@Test
	public void withNoNetworkTheNoInternetDialogShows() {
		AccountActivity account = openAccount(startApp());
		ConnectivityManager cm = (ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes NetworkUtil.isOnline false, so the click must show the dialog at
		// once, without any wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(account, R.id.acc_login_input, "someone");
		type(account, R.id.acc_pin_input, PIN);
		account.findViewById(R.id.acc_btn_login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NoInternetDialog && dialog.isShowing());
		assertTrue(account.findViewById(R.id.acc_btn_login).isEnabled());
	}

	// region Steps shared with SyncTest and SharingTest

	static String newLogin(String prefix) {
		// nanoTime keeps logins apart between tests run against the same server.
		return prefix + System.nanoTime();
	}

	static String email(String login) {
		return login + "@test.example";
	}

	static ProductsListActivity startApp() {
		// setup runs create, start and resume; the idle then plays 3 s of looper time.
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);
		return main;
	}

	/** Settings menu → Account, as the main screen opens it. */
	static AccountActivity openAccount(ProductsListActivity main) {
		main.findViewById(R.id.list_btn_settings_menu).performClick();
		main.findViewById(R.id.sm_account).performClick();
		idleFor(1000);
		// Robolectric only records started activities, so the account screen is built from the
		// recorded intent.
		return Robolectric.buildActivity(AccountActivity.class, nextStarted(main, AccountActivity.class)).setup().get();
	}

	static Intent nextStarted(Activity activity, Class<?> type) {
		Intent intent;
		// Drains the started-activity queue, skipping other screens; fail throws, so the return
		// after it is there only for the compiler.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
		}
		fail(type.getSimpleName() + " was not started");
		return null;
	}

	/** Logs the app in through the account screen and waits for the first sync (GET) to finish. */
	static AccountActivity login(ProductsListActivity main, String login) {
		AccountActivity account = openAccount(main);
		type(account, R.id.acc_login_input, login);
		type(account, R.id.acc_pin_input, PIN);
		// Counted before the click so only sync responses after this login are accepted.
		int mark = broadcasts();
		account.findViewById(R.id.acc_btn_login).performClick();
		waitForGet(mark);
		return account;
	}

	static int broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
	}

	/** Waits for a sync GET (answered 200 and parsed) that came after the given broadcast count. */
	static void waitForGet(int mark) {
		// Both are needed: status 200 alone may be left from an earlier sync, so a SYNC_RESPONSE
		// broadcast after the mark must also have been sent.
		passTime("a sync GET", () -> AppManager.instance.getPreference().getLastSyncStatusCode() == 200
				&& shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().skip(mark)
				.anyMatch(i -> "com.jalvino.android.bmp.SYNC_RESPONSE".equals(i.getAction())));
	}

	/**
	 * Lets the app's clock run (its sync timers wait 7 to 60 s) while its threads talk to the
	 * server, until the condition holds.
	 */
	static void passTime(String what, BooleanSupplier condition) {
		// Twenty real seconds at most; each round runs 500 ms of looper time, so 120 rounds, about
		// 2.4 s of sleep, already pass a 60 s timer.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
			idleFor(500);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> listNames() {
		List<String> names = new ArrayList<>();
		// Closed by try-with-resources; a fresh cursor starts before its first row, so moveToNext
		// reads every row.
		try (Cursor cursor = DataProxy.getInstance().getListsCursor()) {
			while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		return names;
	}

	// endregion

	// region Another client of the server, over plain HTTP

	record Reply(int code, String text) {
	}

	static void register(String login) {
		// Built by concatenation without escaping; logins from newLogin hold no quotes or
		// backslashes.
		String body = "{\"login\":\"" + login + "\",\"pin\":\"" + PIN + "\",\"email\":\"" + email(login) + "\",\"subscribed\":false}";
		assertEquals(201, http("POST", "/user", null, null, body).code());
	}

	/** A field as the app sends it: value, changed_at (seconds) and the clock of one device. */
	static String field(String value, String device, int sequence) {
		// value goes in raw, so callers pass ready JSON such as a quoted string or false;
		// changed_at is seconds with a fraction, 12345 ms giving 12.345.
		return "{\"value\":" + value + ",\"changed_at\":" + System.currentTimeMillis() / 1000.0 + ",\"clocks\":{\"" + device + "\":" + sequence + "}}";
	}

	/** Another device of the account puts a new list holding one product. */
	static void putList(String login, String device, String listIdx, String name, String itemIdx, String title) {
		// Revision 1 of a list keyed by listIdx, shared with the account's email and not deleted,
		// holding one unpurchased item with an empty amount; every field carries clock 1 of the
		// device.
		String body = "{\"unique_items\":{\"revision\":1,\"entities\":{}},\"client_id\":\"" + device + "\",\"lists\":{\"" + listIdx + "\":{\"revision\":1,"
				+ "\"fields\":{\"name\":" + field("\"" + name + "\"", device, 1) + ",\"emails\":" + field("[\"" + email(login) + "\"]", device, 1)
				+ ",\"deleted\":" + field("false", device, 1) + "},\"items\":{\"" + itemIdx + "\":{\"fields\":{\"title\":" + field("\"" + title + "\"", device, 1)
				+ ",\"amount\":" + field("\"\"", device, 1) + ",\"is_purchased\":" + field("false", device, 1) + ",\"deleted\":" + field("false", device, 1) + "}}}}}}";
		assertEquals(201, http("PUT", "/sync/v2.0", login, PIN, body).code());
	}

	static Reply http(String method, String path, String login, String pin, String body) {
		try {
			// Goes straight to the server's port on the loopback address, not through the app.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + SERVER.getPort() + path).openConnection();
			connection.setRequestMethod(method);
			// Basic authorization is sent only when a login is given; registration goes without
			// it.
			if (login != null) connection.setRequestProperty("Authorization", "Basic " + basic(login, pin));
			if (body != null) {
				connection.setDoOutput(true);
				// setDoOutput must precede getOutputStream; writing the body is what sends it.
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// From 400 up getInputStream throws, so the error stream is read; it is null when
			// there is no body, which gives empty text.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new Reply(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String basic(String login, String pin) {
		// The Basic scheme's credentials: login:pin in UTF-8, Base64 encoded.
		return Base64.getEncoder().encodeToString((login + ":" + pin).getBytes(StandardCharsets.UTF_8));
	}

	// endregion
}
