/*
 * Drives the product editor screen through a real list product and checks what ends up in the
 * database. The test starts the main screen so a list exists, adds a product, and reads back its
 * ids. It then opens the editor several times with different extras via open, acting as the user
 * would, and reads the saved row through product or stored. Each open depends on the row the
 * previous step left behind, so the steps must run in this order.
 */
package com.jalvino.android.bmp;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.ProductEditorActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProductEditorTest extends AppTestCase {

	/** The editor as a screen of the manifest, started with the extras it reads. */
	private static ProductEditorActivity open(long id, int group, boolean unique, String name) {
		// The CharSequence cast picks the putExtra(String, CharSequence) overload, so the name
		// travels as a CharSequence extra instead of a String one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductEditorActivity.class)
				.putExtra("productId", id).putExtra("group", group).putExtra("isUnique", unique)
				.putExtra("productName", (CharSequence) name);
		// setup() takes the activity through create, start and resume, so its views exist and
		// respond to clicks when this returns.
		return Robolectric.buildActivity(ProductEditorActivity.class, intent).setup().get();
	}

	/** name:group:amount of a list product, or name:group of a dictionary product. */
	private static String stored(String sql, long id) {
		// Returns the first column of the first row, using id as the only bound parameter; the
		// callers' queries select a single concatenated string.
		Cursor c = AppManager.instance.getDBHelper().getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
		c.moveToFirst();
		String result = c.getString(0);
		c.close();
		return result;
	}

	private static String product(long id) {
		// In SQLite, || with a NULL operand gives NULL, so an expected value such as "Cake:2:"
		// also shows the amount is stored as an empty string, not NULL.
		return stored("select u.name || ':' || u.group_id || ':' || l.amount from listItems l"
				+ " join uniqueItems u on u._id = l.uniqueItemId where l._id = ?", id);
	}

	@Test
	public void editorSavesNameAndGroupOrOnlyGroupAndBackDiscards() {
		// Starting the main screen and letting 3 s of its delayed start-up run leaves a list for
		// getListsCursor to return first.
		Robolectric.buildActivity(ProductsListActivity.class).setup();
		idleFor(3000);
		Cursor lists = DataProxy.getInstance().getListsCursor();
		lists.moveToFirst();
		long listId = lists.getLong(lists.getColumnIndex("_id"));
		DataProxy.getInstance().addProducts("Bread", listId, 2);
		Cursor products = DataProxy.getInstance().getProductsCursor(listId);
		products.moveToFirst();
		long id = products.getLong(products.getColumnIndex("_id"));
		// uniqueItemId is the dictionary row behind the list row; unique mode below is opened with
		// it instead of the list row's id.
		long breadId = products.getLong(products.getColumnIndex("uniqueItemId"));

		// normal mode: name and group, saved on the keyboard's Done
		ProductEditorActivity editor = open(id, 2, false, "Bread");
		EditText text = (EditText) editor.findViewById(R.id.editor_et);
		assertEquals("Bread", text.getText().toString());
		text.setText("Rolls");
		// The amount button followed by appending "2" gives the amount; the stored value
		// "Rolls:5:2" shows the name and the amount end up in separate columns.
		editor.findViewById(R.id.editor_btn_add_amount).performClick();
		text.append("2");
		editor.findViewById(R.id.btn_group_panel_5).performClick();
		// Tapping a group colour in normal mode only selects it; the editor stays open until Done.
		assertFalse(editor.isFinishing());
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(editor.isFinishing());
		assertEquals("Rolls:5:2", product(id));

		// a tap outside saves too; a name from the dictionary brings its group
		editor = open(id, 5, false, "Rolls : 2");
		((EditText) editor.findViewById(R.id.editor_et)).setText("Cake");
		editor.findViewById(R.id.editor_top_fog).performClick();
		assertTrue(editor.isFinishing());
		// The editor was opened with group 5 but stores group 2, so the group comes from the
		// dictionary entry for "Cake" and replaces the chosen one.
		assertEquals("Cake:2:", product(id));

		// Back from the keyboard closes without saving
		editor = open(id, 2, false, "Cake");
		text = (EditText) editor.findViewById(R.id.editor_et);
		text.setText("Flour");
		editor.findViewById(R.id.btn_group_panel_7).performClick();
		// Back is sent as a pre-IME key, the path taken while the keyboard is up; the row keeps
		// "Cake:2:", so neither the name "Flour" nor group 7 is saved.
		text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		assertEquals("Cake:2:", product(id));

		// unique mode: only the group, saved on the colour tap
		editor = open(breadId, 2, true, "Bread");
		assertEquals("Bread", ((TextView) editor.findViewById(R.id.editor_label)).getText().toString());
		editor.findViewById(R.id.btn_group_panel_6).performClick();
		assertTrue(editor.isFinishing());
		// Unlike normal mode, a single colour tap finishes the editor and writes the group
		// straight to the dictionary row.
		assertEquals("Bread:6", stored("select name || ':' || group_id from uniqueItems where _id = ?", breadId));
	}
}
