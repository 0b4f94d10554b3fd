/*
 * End-to-end sync checks against the local sync server: each test registers a fresh account,
 * starts the app and logs in through AccountTest's helpers, then changes products through the list
 * UI or DataProxy. The server's view is read by serverItem, a GET as the client "dev2". Changes
 * from other devices come in either as a PUT through http or as a crafted GET reply fed straight
 * to SyncParser.parseForGet. passTime and waitUntil are given a description and a condition that
 * the test waits on.
 */
package com.jalvino.android.bmp;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.database.SyncParser;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.holders.ProductHolder;
import com.jalvino.bmap.pro.R;

import org.junit.Test;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import static com.jalvino.android.bmp.AccountTest.PIN;
import static com.jalvino.android.bmp.AccountTest.http;
import static com.jalvino.android.bmp.AccountTest.login;
import static com.jalvino.android.bmp.AccountTest.newLogin;
import static com.jalvino.android.bmp.AccountTest.passTime;
import static com.jalvino.android.bmp.AccountTest.register;
import static com.jalvino.android.bmp.AccountTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestCase {

	@Test
	public void changesOnOneDeviceReachAnotherAndComeBackMergedByClocks() {
		String login = newLogin("sync");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);

		// A comma-separated text adds one product per part, here three rows.
		addProducts(main, "Milk, Bread, Jam");
		// Tapping a row marks it purchased, which the server should then show as is_purchased
		// true.
		tap(row(main, "Milk"));
		DataProxy.getInstance().changeProduct(holder(main, "Jam").id, "Honey", 0);
		DataProxy.getInstance().markForDeletionProduct(holder(main, "Bread").id);

		// value gives JSON text, so a boolean compares as true without quotes.
		passTime("the changes on the server", () -> "true".equals(value(serverItem(login, "Milk"), "is_purchased"))
				&& serverItem(login, "Honey") != null && "true".equals(value(serverItem(login, "Bread"), "deleted")));

		// another device of the account renames Milk: its clock has seen the app's change
		JsonObject milk = serverItem(login, "Milk");
		assertNotNull(milk);
		JsonObject clocks = milk.get("fields").asObject().get("title").asObject().get("clocks").asObject();
		// A dev2 PUT carrying only Milk's title. changed_at is in seconds with a fraction, e.g.
		// 5250 ms gives 5.25, and the clocks are the app's own clocks plus dev2 at 1.
		String body = "{\"client_id\":\"dev2\",\"unique_items\":{\"revision\":1,\"entities\":{}},\"lists\":{\"" + milk.getString("list", "")
				+ "\":{\"revision\":1,\"fields\":{},\"items\":{\"" + milk.getString("idx", "") + "\":{\"fields\":{\"title\":{\"value\":\"Oat milk\",\"changed_at\":"
				+ System.currentTimeMillis() / 1000.0 + ",\"clocks\":" + clocks.add("dev2", 1) + "}}}}}}}";
		// 201 is the server's answer to an accepted PUT.
		assertEquals(201, http("PUT", "/sync/v2.0", login, PIN, body).code());

		passTime("the open list shows the other device's rename", () -> row(main, "Oat milk") != null);
	}

	@Test
	public void aFailedSyncShowsTheErrorIconOnTheList() {
		String login = newLogin("fail");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);
		ImageView icon = main.findViewById(R.id.header_status_icon);
		// Before any failed sync the status icon is hidden.
		assertEquals(View.GONE, icon.getVisibility());

		// the PIN was changed on another device: the next sync is refused
		AppManager.instance.getPreference().saveLoginAndPin(login, "4321");
		// The shadow gives the resource the drawable came from, so a visible icon other than the
		// sync-error one does not pass.
		passTime("the sync error icon", () -> icon.getVisibility() == View.VISIBLE
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_sync_error);
		// The last sync's HTTP status is kept in the preferences; the wrong PIN gives 401.
		assertEquals(401, AppManager.instance.getPreference().getLastSyncStatusCode());
	}

	@Test
	public void concurrentEditsOfAFieldKeepTheLaterOneAndAreSentBackWithBothClocks() {
		String login = newLogin("clock");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);
		// The part after " : " is the amount, as the amount checks below show.
		addProducts(main, "Tea : 1, Coffee : 1");
		passTime("uploaded", () -> serverItem(login, "Tea") != null && serverItem(login, "Coffee") != null);
		DataProxy.getInstance().changeProduct(holder(main, "Tea").id, "Tea : 2", 0);
		DataProxy.getInstance().changeProduct(holder(main, "Coffee").id, "Coffee : 2", 0);

		// meanwhile another device changed both amounts: later than this device for Tea, earlier for Coffee
		JsonObject get = Json.parse(http("GET", "/sync/v2.0?client_id=dev2", login, PIN, null).text()).asObject();
		double now = System.currentTimeMillis() / 1000.0;
		String me = AppManager.instance.getPreference().getDeviceId();
		// Every item of Tea's list gets an amount from dev2 with clocks {me:1, dev2:1}. Tea gets
		// "5", changed 60 s after now; Coffee gets "7", changed 600 s before.
		for (JsonObject.Member item : get.get("lists").asObject().get(serverItem(login, "Tea").getString("list", "")).asObject().get("items").asObject()) {
			// value returns the title as JSON text, quotes included.
			boolean tea = "\"Tea\"".equals(value(item.getValue().asObject(), "title"));
			item.getValue().asObject().get("fields").asObject().set("amount", Json.object().add("value", tea ? "5" : "7")
					.add("changed_at", tea ? now + 60 : now - 600).add("clocks", Json.object().add(me, 1).add("dev2", 1)));
		}
		// The crafted reply is applied as a downloaded sync; true means it was accepted.
		assertTrue(SyncParser.parseForGet(get.toString()));
		waitUntil("the merge shown", () -> "5".equals(holder(main, "Tea").amount.getText().toString()));
		// Coffee keeps the local "2" because the app's edit is later than dev2's.
		assertEquals("2", holder(main, "Coffee").amount.getText().toString());

		passTime("both sent back", () -> "\"5\"".equals(value(serverItem(login, "Tea"), "amount"))
				&& "\"2\"".equals(value(serverItem(login, "Coffee"), "amount")));
		// The sent-back clock holds this device at 2, after its second change, and dev2 at 1.
		assertEquals(Json.object().add(me, 2).add("dev2", 1), serverItem(login, "Tea").get("fields").asObject().get("amount").asObject().get("clocks"));
	}

	@Test
	public void aDeviceAtZeroOnBothSidesKeepsOneClockRow() {
		String login = newLogin("zero");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);
		addProducts(main, "Oil");
		passTime("uploaded", () -> serverItem(login, "Oil") != null);

		// a device that changed nothing yet is sent at sequence 0, in two syncs
		JsonObject get = Json.parse(http("GET", "/sync/v2.0?client_id=dev2", login, PIN, null).text()).asObject();
		// Every field of every item gets a dev3 entry at sequence 0.
		for (JsonObject.Member list : get.get("lists").asObject())
			for (JsonObject.Member item : list.getValue().asObject().get("items").asObject())
				for (JsonObject.Member field : item.getValue().asObject().get("fields").asObject())
					field.getValue().asObject().get("clocks").asObject().add("dev3", 0);
		// The same reply is applied twice, so a repeated zero entry would show up as a second row.
		assertTrue(SyncParser.parseForGet(get.toString()));
		assertTrue(SyncParser.parseForGet(get.toString()));
		try (Cursor clocks = AppManager.instance.getDBHelper().getReadableDatabase().rawQuery(
				"select count(*), count(distinct fieldId) from clocks where deviceId = 'dev3'", null)) {
			clocks.moveToFirst();
			// At least one field must have a dev3 row. Each field must have only one: with 3
			// fields, count(*) must be 3, not 6.
			assertTrue(clocks.getInt(1) > 0);
			assertEquals(clocks.getInt(1), clocks.getInt(0));
		}
	}

	@Test
	public void anUploadRefusedAtItsEmailRequestIsTriedAgain() {
		String login = newLogin("again");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);

		// the PIN was changed on another device: the upload and the next download are refused
		AppManager.instance.getPreference().saveLoginAndPin(login, "4321");
		addProducts(main, "Rice");
		// Wait for the refused sync: 401 from the wrong PIN.
		passTime("a refused sync", () -> AppManager.instance.getPreference().getLastSyncStatusCode() == 401);
		AppManager.instance.getPreference().saveLoginAndPin(login, PIN);
		// Rice still reaches the server once the PIN is restored, so the refused upload was kept
		// and sent again.
		passTime("uploaded once the PIN is right", () -> serverItem(login, "Rice") != null);
	}

	@Test
	public void anItemTheServerDoesNotKnowIsSentAgainWithAllItsFieldsAfter422() {
		String login = newLogin("resend");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);
		addProducts(main, "Salt");
		// uploaded, and the last sync was a GET: the next one is 60 s away
		passTime("uploaded", () -> serverItem(login, "Salt") != null && AppManager.instance.getPreference().getLastSyncStatusCode() == 200);
		// The server's idx for Salt plus the suffix the update below appends.
		String lost = serverItem(login, "Salt").getString("idx", "") + "lost";
		// SQL || appends "lost" to the idx of every listItem wrapper, so the app's next upload
		// names an item the server has never seen.
		AppManager.instance.getDBHelper().getWritableDatabase().execSQL("update syncWrappers set idx=idx||'lost' where entityType='listItem'");

		tap(row(main, "Salt"));
		// Passing idx finds Salt only under its new idx, and 201 means the PUT that resent it was
		// accepted.
		passTime("the item resent whole", () -> serverItem(login, "Salt", lost) != null
				&& AppManager.instance.getPreference().getLastSyncStatusCode() == 201);
		// The resent item carries the tap's change as well.
		assertEquals("true", value(serverItem(login, "Salt", lost), "is_purchased"));
	}

	@Test
	public void whileAnotherSyncOfTheAccountRunsTheUploadWaitsWithoutAnError() throws Exception {
		String login = newLogin("busy");
		register(login);
		ProductsListActivity main = startApp();
		login(main, login);
		// The held socket keeps the account's other sync open until it is closed at the end of the
		// try block.
		try (Socket other = startOtherSync(login)) {
			// The server answers 423 while the held PUT is under way.
			passTime("the other sync under way", () -> http("GET", "/sync/v2.0?client_id=dev2", login, PIN, null).code() == 423);

			addProducts(main, "Rice");
			long start = SystemClock.uptimeMillis();
			passTime("30 s of retries", () -> SystemClock.uptimeMillis() > start + 30000);
			// After 30 s of retries nothing has been uploaded, and the icon stays hidden, so the
			// wait is not shown as an error.
			assertEquals(null, serverItem(login, "Rice"));
			ImageView icon = main.findViewById(R.id.header_status_icon);
			assertEquals(View.GONE, icon.getVisibility());
			// The missing byte completes the body "{}" that Content-Length 2 promised, ending the
			// other sync.
			other.getOutputStream().write('}');
			other.getOutputStream().flush();
			passTime("uploaded once the other sync ended", () -> serverItem(login, "Rice") != null);
			assertEquals(View.GONE, icon.getVisibility());
		}
	}

	// region Steps

	/**
	 * Sends a PUT of the account's sync all but its body's last byte, so it stays under way. A reply
	 * means one of the app's own syncs still held the account: the PUT is sent again.
	 */
	static Socket startOtherSync(String login) throws Exception {
		while (true) {
			Socket other = new Socket("127.0.0.1", SERVER.getPort());
			// Content-Length is 2 but only "{" is sent, so the server waits for one more byte.
			other.getOutputStream().write(("PUT /sync/v2.0 HTTP/1.1\r\nHost: here\r\nAuthorization: Basic " + AccountTest.basic(login, PIN) + "\r\nContent-Length: 2\r\n\r\n{").getBytes(StandardCharsets.UTF_8));
			other.getOutputStream().flush();
			// After 2 s with no reply the read times out, meaning the server is holding this
			// request; the socket is then returned still open.
			other.setSoTimeout(2000);
			try {
				// Any reply byte, or end of stream, means the request was answered at once; the
				// socket is closed and the PUT is sent again.
				other.getInputStream().read();
				other.close();
			} catch (SocketTimeoutException e) {
				return other;
			}
		}
	}

	static ProductHolder holder(ProductsListActivity main, String name) {
		// The row's tag is its ProductHolder; a name with no row throws NullPointerException here.
		return (ProductHolder) row(main, name).getTag();
	}

	static void addProducts(ProductsListActivity main, String text) {
		// The new-item button opens the editor, and IME_ACTION_DONE submits its text as when the
		// keyboard's done key is pressed.
		main.findViewById(R.id.list_btn_new_item).performClick();
		TextView editor = main.findViewById(R.id.editor_et);
		editor.setText(text);
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleFor(500);
	}

	static void tap(View row) {
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// Clicks with the row's own position and id, as a user's tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idleFor(500);
	}

	/** The row of the open list showing that product, or null. */
	static View row(ProductsListActivity main, String name) {
		ListView list = main.findViewById(R.id.list);
		// Measuring and laying out at 320 by 2000 px makes the ListView create child views for the
		// rows that fit. Only those children are searched, so a product further down gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// Separator rows are skipped, and so is any row whose name text differs.
			if (tag instanceof ProductHolder && !((ProductHolder) tag).isSeparator && name.equals(((ProductHolder) tag).name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The item of that title as another device of the account gets it from the server (GET with
	 * no revisions: everything), with its list's and its own idx added as "list" and "idx".
	 */
	static JsonObject serverItem(String login, String title) {
		return serverItem(login, title, null);
	}

	static JsonObject serverItem(String login, String title, String idx) {
		AccountTest.Reply reply = http("GET", "/sync/v2.0?client_id=dev2", login, PIN, null);
		// Any status but 200, such as 401 or 423, gives null, so a caller that waits just tries
		// again.
		if (reply.code() != 200) return null;
		JsonObject lists = Json.parse(reply.text()).asObject().get("lists").asObject();
		for (JsonObject.Member list : lists) {
			for (JsonObject.Member item : list.getValue().asObject().get("items").asObject()) {
				JsonObject fields = item.getValue().asObject().get("fields").asObject();
				// Items with no title field are skipped, and idx, when given, limits the search to
				// that item key; the first match is returned.
				if ((idx == null || idx.equals(item.getName())) && fields.get("title") != null && title.equals(fields.get("title").asObject().get("value").asString())) {
					return item.getValue().asObject().add("list", list.getName()).add("idx", item.getName());
				}
			}
		}
		return null;
	}

	static String value(JsonObject item, String field) {
		if (item == null || item.get("fields").asObject().get(field) == null) return null;
		// Returns the value as JSON text: a string keeps its quotes ("\"Tea\""), while a boolean
		// is bare (true).
		return item.get("fields").asObject().get(field).asObject().get("value").toString();
	}

	// endregion
}
