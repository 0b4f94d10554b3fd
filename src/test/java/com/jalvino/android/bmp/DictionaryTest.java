/*
 * Exercises the dictionary screen, UniqueActivity, opened the way a user opens it: through the
 * main screen's dictionary button and the intent that button starts. openDictionary keeps one
 * ProductsListActivity controller in _main across calls within a test, pausing it while the
 * dictionary is in front and resuming it before the next tap. Helpers find rows by reading the
 * name column of the IndexableListView's cursor adapter, and read a list's products straight from
 * SQLite, so ticks can be checked against what was written. Tests reopen the screen to check that
 * the sort order and ticks were kept.
 */
package com.jalvino.android.bmp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.activities.UniqueActivity;
import com.jalvino.android.bmp.holders.UniqueProductHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.IndexableListView;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DictionaryTest extends AppTestCase {

	/**
	 * Null until the first openDictionary call; JUnit makes a new instance for each test, so each
	 * test builds its own main screen.
	 */
	private ActivityController<ProductsListActivity> _main;

	/** The main screen's dictionary button, as the user taps it; the dictionary opens with the intent it starts. */
	private UniqueActivity openDictionary() {
		if (_main == null) {
			_main = Robolectric.buildActivity(ProductsListActivity.class).setup();
			idleFor(3000);
		} else {
			// Later calls resume the paused main screen instead of building another, so the button
			// click runs on a resumed activity.
			_main.pause().resume();
		}
		ProductsListActivity main = _main.get();
		while (shadowOf(main).getNextStartedActivity() != null) ; // the first day's help
		main.findViewById(R.id.list_btn_unique_list).performClick();
		idleFor(100);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UniqueActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing the main screen mirrors it going to the background while the dictionary is in
		// front.
		_main.pause();
		UniqueActivity dictionary = Robolectric.buildActivity(UniqueActivity.class, intent).setup().get();
		idleFor(500);
		return dictionary;
	}

	private static IndexableListView list(Activity dictionary) {
		return (IndexableListView) dictionary.findViewById(R.id.unique_lv);
	}

	/** The row showing the product, after scrolling it into view. */
	private static View row(IndexableListView lv, String name) {
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are cursors already moved to the row at that position.
			Cursor c = (Cursor) adapter.getItem(i);
			if (name.equals(c.getString(c.getColumnIndex("name")))) {
				lv.setSelection(i);
				idleFor(50);
				// Child views exist only for visible positions, so the index is taken relative to
				// the first visible one: row 30 with row 25 first on screen is child 5.
				return lv.getChildAt(i - lv.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void tap(IndexableListView lv, View row) {
		int position = lv.getPositionForView(row);
		// Passes the row's own position and id, so the list's click listener sees the same
		// arguments a real tap would give.
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
	}

	private static List<String> names(IndexableListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) lv.getAdapter().getItem(i);
			// Each entry as name:group, for example Milk:3, so one list checks both the order and
			// each product's colour group.
			names.add(c.getString(c.getColumnIndex("name")) + ":" + c.getInt(c.getColumnIndex("group_id")));
		}
		return names;
	}

	private static List<String> listProducts(long listId) {
		Cursor c = AppManager.instance.getDBHelper().getReadableDatabase().rawQuery(
				"select u.name from listItems l join uniqueItems u on u._id = l.uniqueItemId"
						+ " where l.list_id = ? and l.deleted = 'false' order by u.name", new String[]{String.valueOf(listId)});
		List<String> names = new ArrayList<>();
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		return names;
	}

	private static void pressLowOnIndexBar(IndexableListView lv) {
		// Draws the list onto an off-screen bitmap first, so the index bar has been drawn before
		// it is pressed.
		lv.draw(new Canvas(Bitmap.createBitmap(lv.getWidth(), lv.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// 15 dp above the bottom edge in pixels, 5 px in from the right where the index bar is; at
		// density 2 on an 800 px tall list, y is 800 - 30 = 770.
		float y = lv.getHeight() - 15 * lv.getResources().getDisplayMetrics().density;
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lv.getWidth() - 5, y, 0));
		idleFor(50);
	}

	/** An entry with no name sorts first and has no section: the index bar passes over it. */
	@Test
	public void indexBarPassesOverAnEntryWithNoName() {
		// Opens and closes the dictionary once so the app and its database are set up before the
		// raw insert; the next open reads the new row.
		openDictionary().finish();
		AppManager.instance.getDBHelper().getWritableDatabase().execSQL(
				"insert into uniqueItems (name, like_name, group_id, deleted, permanent) values ('', '', 0, 'false', 'false')");
		IndexableListView lv = list(openDictionary());
		// The empty name sorts ahead of Apples, so the first entry reads ":0".
		assertTrue(names(lv).get(0).startsWith(":"));
		pressLowOnIndexBar(lv);
		assertTrue(lv.getFirstVisiblePosition() > 0);
	}

	@Test
	public void dictionarySortsTicksWritesOnDoneAndBackEditsAndDeletes() {
		UniqueActivity dictionary = openDictionary();
		IndexableListView lv = list(dictionary);
		// -1 if the intent carries no list id, which would then match no rows below.
		long listId = dictionary.getIntent().getLongExtra("list_id", -1);

		// by name, with the first letters in the index bar; a press low on the bar scrolls down
		assertTrue(names(lv).get(0).startsWith("Apples:"));
		assertEquals("A", ((SectionIndexer) lv.getAdapter()).getSections()[0]);
		pressLowOnIndexBar(lv);
		assertTrue(lv.getFirstVisiblePosition() > 0);

		tap(lv, row(lv, "Milk"));
		tap(lv, row(lv, "Bread"));
		tap(lv, row(lv, "Bread")); // a second tap cancels the first
		tap(lv, row(lv, "Tea"));
		dictionary.findViewById(R.id.unq_btn_color).performClick();
		idleFor(200);
		// The colour button reorders by group: group 7 comes first and becomes the first section
		// instead of a letter.
		assertTrue(names(lv).get(0).endsWith(":7"));
		assertEquals("7", ((SectionIndexer) lv.getAdapter()).getSections()[0]);
		dictionary.findViewById(R.id.unq_btn_done).performClick();
		waitUntil("ticks written", dictionary::isFinishing);
		// Done finishes the dictionary with result code 50; Bread, ticked twice, is not written.
		assertEquals(50, shadowOf(dictionary).getResultCode());
		assertEquals(List.of("Milk", "Tea"), listProducts(listId));

		// the colour order is remembered; by popularity only the used products; Back writes too
		dictionary = openDictionary();
		lv = list(dictionary);
		assertTrue(((CheckButton) dictionary.findViewById(R.id.unq_btn_color)).getChecked());
		assertTrue(names(lv).get(0).endsWith(":7"));
		dictionary.findViewById(R.id.unq_btn_pop).performClick();
		idleFor(200);
		// By popularity only Milk and Tea appear, the two products used so far.
		assertEquals(List.of("Milk:3", "Tea:5"), names(lv));
		// Milk is already in the list, so its marker starts checked; the tap below unchecks it,
		// which is why Back leaves Eggs and Tea.
		assertTrue(((UniqueProductHolder) row(lv, "Milk").getTag()).need_adding_marker.getChecked());
		tap(lv, row(lv, "Milk"));
		dictionary.findViewById(R.id.unq_btn_abc).performClick();
		idleFor(200);
		tap(lv, row(lv, "Eggs"));
		dictionary.onBackPressed();
		waitUntil("ticks written", dictionary::isFinishing);
		assertEquals(50, shadowOf(dictionary).getResultCode());
		assertEquals(List.of("Eggs", "Tea"), listProducts(listId));

		// long-press: edit changes the colour at once, delete removes the product
		dictionary = openDictionary();
		lv = list(dictionary);
		View tea = row(lv, "Tea");
		// Calls the long-click listener directly with the row and its position, which shows the
		// row's edit and delete buttons.
		lv.getOnItemLongClickListener().onItemLongClick(lv, tea, lv.getPositionForView(tea), 0);
		tea.findViewById(R.id.unq_item_btn_edit).performClick();
		View panel = dictionary.findViewById(R.id.input_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Picking group 2 closes the panel and regroups Tea at once, with no Done.
		panel.findViewById(R.id.btn_group_panel_2).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(names(lv).contains("Tea:2"));
		View rice = row(lv, "Rice");
		lv.getOnItemLongClickListener().onItemLongClick(lv, rice, lv.getPositionForView(rice), 0);
		rice.findViewById(R.id.unq_item_btn_delete).performClick();
		idleFor(1000);
		assertFalse(names(lv).contains("Rice:0"));
		// Pasta, also group 0, is still there, so only the long-pressed row was removed.
		assertTrue(names(lv).contains("Pasta:0"));
	}
}
