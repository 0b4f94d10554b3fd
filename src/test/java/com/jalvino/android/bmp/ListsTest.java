/*
 * Covers the main screen's lists: creating, swiping, renaming, the list menu, the twenty-list
 * limit and purging old deleted lists. The @Before method opens one ProductsListActivity for each
 * test and stores it and its list pager in fields the helpers share. page() finds the shown list
 * page from the pager's scroll position; most helpers act on it and then idle so the screen
 * settles before the next check. Results are read through DataProxy, the preference's current list
 * id and raw SQL.
 */
package com.jalvino.android.bmp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.widgets.ListsIndicator;
import com.jalvino.bmap.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New list, swiping between lists, renaming, and the list menu. */
public class ListsTest extends AppTestCase {

	private ProductsListActivity main;
	private ViewGroup pager;

	@Before
	public void openMainScreen() {
		main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);
		shadowOf(main).getNextStartedActivity(); // the help pages of the first day
		pager = (ViewGroup) main.findViewById(R.id.list_pager);
	}

	@Test
	public void newListFromSettingsMenuThenSwipeBetweenLists() {
		long first = currentListId();
		menuKey();
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings_menu).getVisibility());
		click(R.id.sm_new_list);

		assertEquals(2, DataProxy.getInstance().getNumLists());
		long second = currentListId();
		assertNotEquals(first, second);
		assertEquals(DataProxy.getInstance().getListName(second), listName());
		List<Integer> strips = indicatorColors();
		assertEquals(2, strips.size());
		// The second strip uses the title colour for list index 1, the new list.
		assertEquals(main.getResources().getColor(Config.getListTitleColor(1)), (int) strips.get(1));

		// Dragging right, x 50 to 300, goes back to the first list; the reverse drag returns to
		// the second.
		swipe(50, 300);
		assertEquals(first, currentListId());
		swipe(300, 50);
		assertEquals(second, currentListId());
	}

	@Test
	public void noMoreThanTwentyLists() {
		while (DataProxy.getInstance().getNumLists() < 20) DataProxy.getInstance().createNewList(true);
		menuKey();
		View newList = main.findViewById(R.id.sm_new_list);
		assertFalse(newList.isClickable());
		// The click is still made, to show that it adds no list.
		click(R.id.sm_new_list);
		assertEquals(20, DataProxy.getInstance().getNumLists());
	}

	@Test
	public void longPressOnTitleRenamesAndEmptyKeepsTheName() {
		long list = currentListId();
		rename(page().findViewById(R.id.list_header_switcher)::performLongClick, "Weekend");
		assertEquals("Weekend", listName());
		assertEquals("Weekend", DataProxy.getInstance().getListName(list));

		// An empty name is rejected and the list keeps its old name, both on screen and in the
		// database.
		rename(page().findViewById(R.id.list_header_switcher)::performLongClick, "");
		assertEquals("Weekend", listName());
		assertEquals("Weekend", DataProxy.getInstance().getListName(list));
	}

	@Test
	public void listMenuRenamesDuplicatesClearsSendsAndDeletes() {
		long first = currentListId();
		addProducts("Bread, Milk 2 l, Eggs");
		ListView list = (ListView) page().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0); // the first row, Eggs, is bought
		idleFor(500);

		openListMenu();
		click(R.id.lm_rename);
		// The menu's rename already shows the edit field, so there is nothing to open.
		rename(() -> { }, "Party");
		assertEquals("Party", DataProxy.getInstance().getListName(first));

		openListMenu();
		click(R.id.lm_send);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only unbought products are sent, an amount after ": ", entries joined by a comma and a
		// newline.
		assertEquals("Milk: 2 l,\nBread", send.getStringExtra(Intent.EXTRA_TEXT));

		openListMenu();
		click(R.id.lm_clear_purchased_products);
		// One adapter row is not a product, so 2 means Eggs was cleared while Bread and Milk stay.
		assertEquals(2, list.getAdapter().getCount() - 1);

		openListMenu();
		click(R.id.lm_duplicate);
		// The copy is shown some time after the click, so the current list id is polled.
		waitUntil("the copy is shown", () -> currentListId() != first);
		long copy = currentListId();
		assertEquals("Party", listName());
		assertEquals("Milk: 2 l,\nBread", DataProxy.getInstance().getFormattedList(copy));

		openListMenu();
		click(R.id.lm_delete);
		assertEquals(1, DataProxy.getInstance().getNumLists());
		// Deleting the copy goes back to the first list.
		assertEquals(first, currentListId());
		assertEquals("Party", listName());

		// a later day's start purges only what was deleted more than 90 days ago
		DataProxy.getInstance().annihilateOldEntities();
		// The list just deleted is still kept, since its deletion is recent.
		assertEquals(1, deletedLists());
		// Back-dates the change time of every "deleted" field to 91 days ago, one day past the
		// limit: 91 × 86,400,000 ms = 7,862,400,000 ms.
		AppManager.instance.getDBHelper().getWritableDatabase().execSQL("update fields set changed_at = ? where name = 'deleted'",
				new Object[]{System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000});
		DataProxy.getInstance().annihilateOldEntities();
		assertEquals(0, deletedLists());
	}

	private static int deletedLists() {
		try (Cursor c = AppManager.instance.getDBHelper().getReadableDatabase().rawQuery("select _id from lists where deleted = 'true'", null)) {
			return c.getCount();
		}
	}

	private long currentListId() {
		return AppManager.instance.getPreference().getCurrentListId();
	}

	/** The page the pager shows. */
	private View page() {
		idleFor(100);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		throw new AssertionError("no page shown");
	}

	private String listName() {
		return ((TextView) page().findViewById(R.id.list_name_tv)).getText().toString();
	}

	private void menuKey() {
		View decor = main.getWindow().getDecorView();
		// A down and an up, as a hardware menu key sends them.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idleFor(100);
	}

	private void openListMenu() {
		page().findViewById(R.id.list_header_switcher).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_menu).getVisibility());
	}

	private void click(int menuItem) {
		main.findViewById(menuItem).performClick();
		idleFor(1000);
	}

	private void rename(Runnable open, String name) {
		open.run();
		EditText edit = (EditText) page().findViewById(R.id.list_name_et);
		assertTrue(edit.isShown());
		edit.setText(name);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleFor(100);
	}

	private void addProducts(String products) {
		page().findViewById(R.id.list_btn_new_item).performClick();
		EditText edit = (EditText) main.findViewById(R.id.editor_et);
		edit.setText(products);
		// The first Done adds the products; the second, on the now empty field, closes the panel.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleFor(500);
	}

	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves, 10 ms apart; from 50 to 300 the first move is at 50 + 250 ×
			// 1/10 = 75, the last at 300, then the up at 110 ms.
			float x = fromX + (toX - fromX) * i / 10;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		idleFor(1000);
	}

	/** The colour of each strip the lists indicator draws. */
	private List<Integer> indicatorColors() {
		final List<Integer> colors = new ArrayList<>();
		ListsIndicator indicator = (ListsIndicator) main.findViewById(R.id.lists_indicator);
		// A Canvas subclass records the paint colour of each drawRect taking a RectF instead of
		// drawing; other draw calls are not captured.
		indicator.draw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				colors.add(paint.getColor());
			}
		});
		return colors;
	}
}
