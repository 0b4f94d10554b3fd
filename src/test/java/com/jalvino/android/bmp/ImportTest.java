package com.jalvino.android.bmp;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.jalvino.android.bmp.activities.ImportActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A list imported from a link, and the free build's data on the first day. */
public class ImportTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads to the end and closes the cursor, so callers must not use it afterwards.
	 */
	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
		cursor.close();
		return values;
	}

	private static long listIdNamed(String name) {
		try (Cursor lists = DataProxy.getInstance().getListsCursor()) {
			while (lists.moveToNext()) {
				// Returns the first list with that name, or -1 if none matches.
				if (name.equals(lists.getString(lists.getColumnIndex("name")))) return lists.getLong(lists.getColumnIndex("_id"));
			}
		}
		return -1;
	}

	private static List<String> products(long listId, boolean purchased) {
		return column(DataProxy.getInstance().getProductsCursor(listId, purchased), "name");
	}

	/** The link is the app's first screen: the main screen adds its first list and still opens on the import. */
	@Test
	public void importLinkCreatesListAndOpensMainScreenOnIt() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shoppinglist://import/Name,milk,eggs"));
		// Resolving through the package manager checks that the manifest routes this link to
		// ImportActivity, not only that the activity can handle it.
		ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(ImportActivity.class.getName(), handler.activityInfo.name);

		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, link).setup().get();

		long listId = listIdNamed("Name");
		// The path's first part names the list and the rest become its products; sorted because
		// the stored order is not checked.
		assertEquals(List.of("eggs", "milk"), products(listId, false).stream().sorted().toList());
		Intent open = shadowOf(importer).getNextStartedActivity();
		assertEquals(ProductsListActivity.class.getName(), open.getComponent().getClassName());
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class, open).setup().get();
		// The pager opens on the page DataProxy's list maps to, not on the main screen's first
		// list.
		assertEquals(main.getListPosition(listId), ((ViewPager) main.findViewById(R.id.list_pager)).getCurrentItem());

		// a link with no comma holds only the list's name
		importer = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shoppinglist://import/Picnic"))).setup().get();
		assertEquals(List.of(), products(listIdNamed("Picnic"), false));
		assertEquals(ProductsListActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
	}

	/** The free build's providers: unique_items, lists and list_items (selection: the list's _id). */
	public static class FreeBuildProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Dispatches on authority; list_items, the third registered authority, falls to the
			// default branch.
			switch (uri.getAuthority()) {
				case "com.jalvino.bmap.unique_items":
					MatrixCursor uniques = new MatrixCursor(new String[]{"_id", "name", "group_id"});
					uniques.addRow(new Object[]{11, "Dragon fruit", 5});
					uniques.addRow(new Object[]{12, "Oat milk", 2});
					return uniques;
				case "com.jalvino.bmap.lists":
					MatrixCursor lists = new MatrixCursor(new String[]{"_id", "name"});
					lists.addRow(new Object[]{1, "Party"});
					return lists;
				default:
					MatrixCursor items = new MatrixCursor(new String[]{"uniqueItemId", "is_purchased", "amount"});
					// The selection string is the list's _id itself, so only "1", Party, has rows;
					// any other selection gets an empty cursor that still has the columns.
					if ("1".equals(selection)) {
						items.addRow(new Object[]{11, "false", "2"});
						// Purchased state arrives as the string "true" or "false", and amount may
						// be empty.
						items.addRow(new Object[]{12, "true", ""});
						items.addRow(new Object[]{13, "false", ""}); // a product of no dictionary entry
					}
					return items;
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void firstDayOfPaidBuildImportsFreeBuildData() {
		for (String name : new String[]{"unique_items", "lists", "list_items"}) {
			// One provider instance is registered for each of the three authorities.
			Robolectric.setupContentProvider(FreeBuildProvider.class, "com.jalvino.bmap." + name);
		}
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);

		// Two lists: the main screen's own first list plus the imported Party.
		waitUntil("imported", () -> DataProxy.getInstance().getNumLists() == 2);
		long party = listIdNamed("Party");
		assertEquals(List.of("Dragon fruit"), products(party, false));
		assertEquals(List.of("Oat milk"), products(party, true));
		// The imported dictionary entry keeps its group, 5, from the provider row.
		assertEquals(5, DataProxy.getInstance().getProductGroupByName("Dragon fruit"));
		// The imported list becomes the current one.
		assertEquals(party, AppManager.instance.getPreference().getCurrentListId());
		idleFor(100);
		// The pager shows one page per list, so it must have caught up with the import.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.list_pager)).getAdapter().getCount());
	}
}
