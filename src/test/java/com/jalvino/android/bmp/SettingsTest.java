/*
 * Opens the settings screen from the main menu, changes entries as a user would, and checks the
 * values where the app reads them: SharedDataManager, the dictionary table and the window flags.
 * The main screen is paused while the settings screen is on top and resumed after it finishes, so
 * the keep-screen-on flag is shown to reach the main screen when it comes back.
 */
package com.jalvino.android.bmp;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.ListView;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.activities.UserSettingsActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

	/** Taps the settings screen's entry with the key, as the user taps it in the list. */
	private static void tap(UserSettingsActivity settings, String key) {
		ListView list = settings.getListView();
		// Positions are adapter positions, while getChildAt counts only laid-out rows, so the
		// first visible position is subtracted; an entry that is not found fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				idleFor(100);
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	private static List<String> dictionary() {
		// Reads every name in the dictionary table, in cursor order.
		Cursor c = DataProxy.getInstance().getUniqueListCursor(0);
		List<String> names = new ArrayList<>();
		while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
		c.close();
		return names;
	}

	@Test
	public void settingsFromMenuStoreWhatTheAppReads() throws Exception {
		ActivityController<ProductsListActivity> controller = Robolectric.buildActivity(ProductsListActivity.class).setup();
		ProductsListActivity main = controller.get();
		idleFor(3000);
		while (shadowOf(main).getNextStartedActivity() != null) ; // the first day's help
		int flags = main.getWindow().getAttributes().flags;
		// Keep-screen-on starts off.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(dictionary().contains("Milk"));

		main.findViewById(R.id.list_btn_settings_menu).performClick();
		main.findViewById(R.id.sm_settings).performClick();
		idleFor(1000);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing the main screen here mirrors the settings screen covering it; resume at the end
		// runs its onResume again.
		controller.pause();
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
		idleFor(100);

		// another dictionary language rebuilds the dictionary in it
		tap(settings, "prefDictionaryLanguage");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 1 stores "de", and the dictionary is rebuilt in German: "Milch" appears and
		// "Milk" is gone.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		idleFor(100);
		assertEquals("de", AppManager.instance.getPreference().getDictLanguage());
		assertTrue(dictionary().contains("Milch"));
		assertFalse(dictionary().contains("Milk"));

		// the switches are stored where the app reads them
		assertFalse(AppManager.instance.getPreference().getUseNotificationsSound());
		tap(settings, "prefNotifSound");
		assertTrue(AppManager.instance.getPreference().getUseNotificationsSound());
		tap(settings, "prefFreezeDisplay");
		assertTrue(AppManager.instance.getPreference().getFreezeStatusDisplay());
		// The settings screen's own window gets keep-screen-on as soon as the switch is set.
		assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// version, promo code disabled in the paid build, licence link
		assertEquals(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName,
				settings.findPreference("prefAppVersion").getSummary());
		// In this build the promo code entry is shown disabled.
		assertFalse(settings.findPreference("prefPromoCode").isEnabled());
		tap(settings, "prefAppLicense");
		Intent licence = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, licence.getAction());
		assertEquals(Uri.parse(settings.getString(R.string.settings_license_link)), licence.getData());

		// back on the main screen the screen stays on
		settings.finish();
		controller.resume();
		flags = main.getWindow().getAttributes().flags;
		// Resuming the main screen applies the stored freeze setting to its window.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
