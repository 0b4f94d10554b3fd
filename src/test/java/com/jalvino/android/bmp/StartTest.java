/*
 * Checks a first start: the application is JalviNo and AppManager.instance is set before any
 * activity. After ProductsListActivity is set up and 3 s of idling, there must be one list, more
 * than ten rows in the unique-list cursor, and HelpsActivity as the activity started.
 */
package com.jalvino.android.bmp;

import android.content.Intent;

import com.jalvino.android.bmp.activities.HelpsActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartBuildsDictionaryAndFirstListAndOpensHelp() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof JalviNo);
		assertNotNull(AppManager.instance);

		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);

		assertEquals(1, DataProxy.getInstance().getNumLists());
		assertTrue(DataProxy.getInstance().getUniqueListCursor(0).getCount() > 10);
		// getNextStartedActivity takes the earliest started intent not yet read, so Help must be
		// the first activity launched.
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpsActivity.class.getName(), help.getComponent().getClassName());
	}
}
