package com.jalvino.android.bmp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The provider a home-screen widget queries (content://com.jalvino.bmap.pro.widget/...). */
public class WidgetProviderTest extends AppTestCase {

	/**
	 * The Robolectric application's resolver routes the widget authority to the app's provider.
	 */
	private final ContentResolver widget = RuntimeEnvironment.getApplication().getContentResolver();

	private Cursor ask(String command, String selection) {
		return widget.query(Uri.parse("content://com.jalvino.bmap.pro.widget/" + command), null, selection, null, null);
	}

	private List<String> names(String command) {
		List<String> names = new ArrayList<>();
		try (Cursor cursor = ask(command, null)) {
			while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		return names;
	}

	private long productId(String name) {
		try (Cursor cursor = ask("non_purchased_products", null)) {
			while (cursor.moveToNext()) {
				if (name.equals(cursor.getString(cursor.getColumnIndex("name")))) return cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		// -1 means the name is not among the non-purchased products.
		return -1;
	}

	private int colourPosition() {
		// The count that update returns is used as the current list's colour position.
		return widget.update(Uri.parse("content://com.jalvino.bmap.pro.widget/list_color"), null, null, null);
	}

	@Test
	public void widgetShowsListsAndProductsAndChangesThem() {
		Robolectric.buildActivity(ProductsListActivity.class).setup();
		idleFor(3000);
		long first = AppManager.instance.getPreference().getCurrentListId();
		DataProxy.getInstance().addProducts("Milk,Eggs", first, 0);
		DataProxy.getInstance().changeListName(first, "Weekly");
		DataProxy.getInstance().createNewList("Party");

		// current_list_init is queried before list_name is read.
		ask("current_list_init", null);
		assertEquals(List.of("Weekly"), names("list_name"));
		// Milk's id as the selection moves Milk to the purchased products.
		ask("change_product", String.valueOf(productId("Milk")));
		assertEquals(List.of("Eggs"), names("non_purchased_products"));
		assertEquals(List.of("Milk"), names("purchased_products"));
		assertEquals(0, colourPosition());

		// prev_list on the first list stays on Weekly, and next_list on the last list stays on
		// Party, which has no products.
		ask("prev_list", null);
		assertEquals(List.of("Weekly"), names("list_name"));
		ask("next_list", null);
		assertEquals(List.of("Party"), names("list_name"));
		assertEquals(1, colourPosition());
		ask("next_list", null);
		assertEquals(List.of("Party"), names("list_name"));
		assertEquals(List.of(), names("non_purchased_products"));
	}
}
