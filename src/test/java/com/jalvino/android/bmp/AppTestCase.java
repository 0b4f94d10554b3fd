package com.jalvino.android.bmp;

import android.os.Looper;

import com.jalvino.android.bmp.database.DataBanners;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.BannerManager;
import com.jalvino.android.bmp.managers.TimeNotificator;
import com.jalvino.android.bmp.tasks.HttpRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.SyncServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric creates JalviNo from the manifest before each test; the
 * sync server stand-in runs on this machine and the app is pointed at it through bmap.api.url.
 * The app's static singletons outlive one test, so they are reset after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final SyncServer SERVER = SyncServer.start(0, "stubs/stubserver/server-data.json");

	static {
		System.setProperty("bmap.api.url", "http://127.0.0.1:" + SERVER.getPort());
	}

	@Before
	public void pointStaticsAtThisApp() throws Exception {
		setStatic(HttpRequests.class, "_preference", AppManager.instance.getPreference());
		setStatic(BannerManager.class, "_data", DataBanners.getInstance());
	}

	@After
	public void resetSingletons() throws Exception {
		setStatic(AppManager.class, "instance", null);
		setStatic(DataProxy.class, "_instance", null);
		setStatic(DataBanners.class, "_instance", null);
		setStatic(TimeNotificator.class, "_dialog", null);
	}

	/** Runs the main looper's queue for the given time (the app's 2 s delayed start, timers). */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the condition holds, giving background threads real time. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
