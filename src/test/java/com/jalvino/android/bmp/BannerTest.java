/*
 * Drives the main screen under Robolectric against the server data that SERVER loads, and checks
 * what the app does with event banners and the advertising status. Each test starts
 * ProductsListActivity, lets it idle so its requests are answered, then acts on views and reads
 * DataBanners, a shared singleton, to see whether a banner is still due. Tests that load other
 * server data rely on the @After method to put the default file back, so later tests see the same
 * server state.
 */
package com.jalvino.android.bmp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.activities.UniversalBannerActivity;
import com.jalvino.android.bmp.database.DataBanners;
import com.jalvino.android.bmp.tasks.GetAdvertisingStatusTask;
import com.jalvino.bmap.pro.R;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event banners and the ad status, from the stand-in server's data file. */
public class BannerTest extends AppTestCase {

	/**
	 * Runs after every test, including one that fails part way, so a test that switched SERVER to
	 * no data does not carry that into the next test.
	 */
	@After
	public void restoreServerData() {
		SERVER.load("stubs/stubserver/server-data.json");
	}

	/**
	 * Both event tests need this state first: the main screen idled long enough for its banner
	 * request, the event button visible and the event text reading "Welcome".
	 */
	private static ProductsListActivity startWithEventButton() {
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);
		waitUntil("event button", () -> main.findViewById(R.id.show_button).getVisibility() == View.VISIBLE);
		assertEquals("Welcome", ((TextView) main.findViewById(R.id.event_text)).getText().toString());
		return main;
	}

	@Test
	public void eventButtonOpensBannerPageAndRecordsTheShow() {
		ProductsListActivity main = startWithEventButton();

		main.findViewById(R.id.show_button).performClick();

		assertEquals(View.GONE, main.findViewById(R.id.show_button).getVisibility());
		Intent page;
		// Drains started intents until the one for UniversalBannerActivity, passing over any other
		// activities the main screen started before it.
		do page = shadowOf(main).getNextStartedActivity();
		while (!page.getComponent().getClassName().equals(UniversalBannerActivity.class.getName()));
		UniversalBannerActivity banner = Robolectric.buildActivity(UniversalBannerActivity.class, page).setup().get();
		WebView html = banner.findViewById(R.id.html_viewer);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<h2>Welcome</h2>"));
		// getBannerForShowing still returns an object when nothing is due; a null id is how the
		// tests read "no banner due".
		assertNull("shown: not due again before its period", DataBanners.getInstance().getBannerForShowing().id);
	}

	@Test
	public void closeButtonHidesEventButtonAndRecordsTheShow() {
		ProductsListActivity main = startWithEventButton();

		main.findViewById(R.id.btn_close).performClick();

		assertEquals(View.GONE, main.findViewById(R.id.show_button).getVisibility());
		assertNull(DataBanners.getInstance().getBannerForShowing().id);
	}

	@Test
	public void noBannersOnServerRemovesStoredOnes() {
		// A banner named old, priority 1, is stored straight into DataBanners, so there is
		// something for an empty server answer to remove.
		DataBanners.getInstance().updateEventsConfig(
				"{\"old\": {\"priority\": 1, \"periods\": [1], \"show_once\": false, \"after_install\": 0}}");
		assertEquals("old", DataBanners.getInstance().getBannerForShowing().id);
		// With no server data loaded, the wait below is labelled as the handling of a 204 answer,
		// after which no stored banner may remain.
		SERVER.load(null);

		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);

		waitUntil("204 handled", () -> DataBanners.getInstance().getBannerForShowing().id == null);
		assertEquals(View.GONE, main.findViewById(R.id.show_button).getVisibility());
	}

	@Test
	public void adStatusShowsThenHidesAdView() {
		// Keeps the controller rather than the activity, so the same screen can be paused, stopped
		// and restarted later in the test.
		ActivityController<ProductsListActivity> controller = Robolectric.buildActivity(ProductsListActivity.class).setup();
		ViewGroup ad = controller.get().findViewById(R.id.ad_content);
		idleFor(1000);
		waitUntil("ad shown", () -> ad.getVisibility() == View.VISIBLE);
		// The AdView is expected as the ad container's last child.
		assertTrue(ad.getChildAt(ad.getChildCount() - 1) instanceof AdView);

		// started again, the screen keeps its one ad view; a later status request marks when the restart's was handled
		controller.pause().stop().restart().start().resume();
		idleFor(1000);
		boolean[] handled = {false};
		new GetAdvertisingStatusTask((taskId, response) -> handled[0] = true).execute();
		waitUntil("the restart's ad status handled", () -> handled[0]);
		int adViews = 0;
		// Counts every AdView child rather than checking the last one, so an extra AdView added on
		// restart would show up as 2.
		for (int i = 0; i < ad.getChildCount(); i++) if (ad.getChildAt(i) instanceof AdView) adViews++;
		assertEquals(1, adViews);

		// With the server emptied, the next restart's status request finds no data, and the ad
		// container must turn GONE.
		SERVER.load(null);
		controller.pause().stop().restart().start().resume();
		idleFor(1000);
		waitUntil("ad hidden", () -> ad.getVisibility() == View.GONE);
	}
}
