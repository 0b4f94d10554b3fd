/*
 * Tests adding, ticking, editing and deleting products on the main screen's list. The @Before
 * method opens a fresh ProductsListActivity for each test and keeps its product list and editor
 * field, which the helpers share. Helpers type or set text and send Done through onEditorAction,
 * then idle so the list can refresh. rows() turns the visible children into names, with "--" for
 * the separator, so each expected list reads top to bottom: products to buy, the separator, then
 * bought ones.
 */
package com.jalvino.android.bmp;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.ProductHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.Hinter;
import com.jalvino.bmap.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen: add products, mark them bought, edit and delete them. */
public class MainScreenTest extends AppTestCase {

	private ProductsListActivity main;
	private ListView list;
	private EditText edit;

	@Before
	public void openMainScreen() {
		main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);
		list = (ListView) main.findViewById(R.id.list);
		edit = (EditText) main.findViewById(R.id.editor_et);
	}

	@Test
	public void addProductsWithHintsGroupsAmountsAndCommas() {
		main.findViewById(R.id.list_btn_new_item).performClick();
		idleFor(100);
		View panel = main.findViewById(R.id.input_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());

		type("Bana");
		Hinter hinter = (Hinter) panel.findViewById(R.id.hinter);
		// The hinter's first child is the hint for what has been typed so far.
		View hint = hinter.getChildAt(0);
		assertEquals("Bananas", ((TextView) hint).getText().toString());
		assertTrue("the hint has a size", hint.getWidth() > 0 && hint.getHeight() > 0);
		hint.performClick();
		// Picking the hint fills in its name and " : ", ready for an amount.
		assertEquals("Bananas : ", edit.getText().toString());
		done();

		type("Kiwi");
		// The group is picked before Done, so Kiwi is saved with group 5.
		panel.findViewById(R.id.btn_group_panel_5).performClick();
		assertTrue(((CheckButton) panel.findViewById(R.id.btn_group_panel_5)).getChecked());
		done();
		type("milk : 2 l");
		done();
		type("bread, eggs");
		done();
		done();
		assertEquals(View.GONE, panel.getVisibility());

		// "bread, eggs" became two products, and milk's amount is stored apart from its name.
		assertEquals(Arrays.asList("Kiwi", "Bananas", "bread", "eggs", "milk", "--"), rows());
		assertEquals(5, DataProxy.getInstance().getProductGroupByName("Kiwi"));
		assertEquals("2 l", amountOf("milk"));
	}

	@Test
	public void tapMarksBoughtAndBack() {
		add("Bread, Milk");

		tap("Milk");
		assertEquals(Arrays.asList("Bread", "--", "Milk"), rows());
		tap("Milk");
		// Tapped again, Milk goes back above the separator, here to the top.
		assertEquals(Arrays.asList("Milk", "Bread", "--"), rows());
	}

	@Test
	public void longPressEditsAndDeletes() {
		// The comma in "1,5" is read as a decimal mark, not a split: the editor later shows 1.5.
		add("Bread, Milk 1,5 l");

		longPress("Milk").findViewById(R.id.list_item_btn_edit).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.input_panel).getVisibility());
		assertEquals("Milk : 1.5 l", edit.getText().toString());
		// Replacing the whole text renames the product and sets its new amount.
		edit.setText("Cream : 1");
		done();
		assertEquals(View.GONE, main.findViewById(R.id.input_panel).getVisibility());
		assertEquals("1", amountOf("Cream"));

		longPress("Bread").findViewById(R.id.list_item_btn_delete).performClick();
		idleFor(500);
		assertEquals(Arrays.asList("Cream", "--"), rows());
	}

	private void add(String products) {
		main.findViewById(R.id.list_btn_new_item).performClick();
		edit.setText(products);
		done();
		done();
	}

	private void type(String text) {
		// Appends one character at a time, as key presses would, so the hint logic sees each
		// change.
		for (char c : text.toCharArray()) {
			edit.append(String.valueOf(c));
		}
		idleFor(100);
	}

	private void done() {
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleFor(500);
	}

	private long currentListId() {
		return AppManager.instance.getPreference().getCurrentListId();
	}

	/** The names the list shows, "--" for the separator between to-buy and bought. */
	private List<String> rows() {
		idleFor(500);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's tag is its ProductHolder; the separator row has isSeparator set.
			ProductHolder holder = (ProductHolder) list.getChildAt(i).getTag();
			names.add(holder.isSeparator ? "--" : holder.name.getText().toString());
		}
		return names;
	}

	private int position(String name) {
		// Only visible rows count, so a product scrolled out of view fails the check below.
		int position = rows().indexOf(name);
		assertTrue(name + " is shown", position > -1);
		return position;
	}

	private void tap(String name) {
		int position = position(name);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idleFor(500);
	}

	private ViewGroup longPress(String name) {
		int position = position(name);
		ViewGroup row = (ViewGroup) list.getChildAt(position);
		// Calls the long-click listener directly, passing the position as the id too.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		return row;
	}

	private String amountOf(String name) {
		// Only products not yet bought; null if none has that name.
		Cursor cursor = DataProxy.getInstance().getProductsCursor(currentListId(), false);
		try {
			while (cursor.moveToNext()) {
				if (name.equals(cursor.getString(cursor.getColumnIndex("name")))) {
					return cursor.getString(cursor.getColumnIndex("amount"));
				}
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}
