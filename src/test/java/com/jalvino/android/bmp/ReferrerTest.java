/*
 * Sends the store's install-referrer broadcast to the application and checks that the receiver
 * declared in the manifest passes the referrer string to the analytics campaign receiver.
 */
package com.jalvino.android.bmp;

import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The store's install referrer reaches analytics through the manifest's receiver. */
public class ReferrerTest extends AppTestCase {

	@Test
	public void installReferrerBroadcastIsHandedToAnalytics() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=h9");

		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		// idleFor(0) runs the broadcast that is queued on the main looper.
		idleFor(0);

		assertEquals("utm_source=h9", CampaignTrackingReceiver.lastReferrer);
	}
}
