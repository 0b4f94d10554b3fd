/*
 * Opens help from the main screen's settings menu and checks the HelpsActivity pager: four pages,
 * an image inside the first page's text, an indicator whose filled circle moves right as the page
 * advances, and a tap that closes help only on the last page. The helpers read the shown page from
 * the pager's scroll position and the indicator from the circles it draws onto a Robolectric
 * shadow canvas, since neither exposes that state directly.
 */
package com.jalvino.android.bmp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.jalvino.android.bmp.activities.HelpsActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.widgets.BounceBackViewPager;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTestCase {

	/** The x of the indicator's white (current page) circle, as drawn. */
	private static float filledCircleX(View indicator) {
		// Draws into an off-screen bitmap and scans the circles the shadow canvas recorded; the
		// first opaque white one marks the current page, and -1 means none was drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			if (drawn.getDrawnCircle(i).paint.getColor() == 0xFFFFFFFF) return drawn.getDrawnCircle(i).centerX;
		}
		return -1;
	}

	/** The page view the pager shows at the position (pages hold no position of their own). */
	private static View page(BounceBackViewPager pager, int position) {
		// Jumps without animation so the scroll position is final after a short idle.
		pager.setCurrentItem(position, false);
		idleFor(100);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// The shown page is the child whose left edge equals the scroll offset: with 480 px
			// pages, position 2 has scrollX 960 and the child at left 960 matches.
			if (child.getLeft() - pager.getScrollX() == 0) return child;
		}
		throw new AssertionError("no page " + position);
	}

	@Test
	public void helpFromMenuShowsFourPagesWithIndicatorAndLastTapCloses() {
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);
		while (shadowOf(main).getNextStartedActivity() != null) ; // the first day's help
		main.findViewById(R.id.list_btn_settings_menu).performClick();
		main.findViewById(R.id.sm_help).performClick();
		idleFor(1000);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpsActivity.class.getName(), intent.getComponent().getClassName());
		HelpsActivity help = Robolectric.buildActivity(HelpsActivity.class, intent).setup().get();
		idleFor(100);

		BounceBackViewPager pager = (BounceBackViewPager) help.findViewById(R.id.helps_view_pager);
		View indicator = help.findViewById(R.id.indicator);
		assertEquals(4, pager.getAdapter().getCount());

		// the first page shows the dictionary icon in its text
		CharSequence text = ((TextView) page(pager, 0).findViewById(R.id.help_use_icon)).getText();
		assertTrue(text instanceof Spanned);
		// Exactly one ImageSpan: the icon is embedded once in the text.
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
		float first = filledCircleX(indicator);
		assertTrue(first >= 0);

		// the indicator follows the page; a tap on pages before the last keeps help open
		page(pager, 2).performClick();
		assertFalse(help.isFinishing());
		float third = filledCircleX(indicator);
		// Each later page moves the white circle further right, so comparing x values checks order
		// without knowing the spacing.
		assertTrue(third > first);
		View last = page(pager, 3);
		assertTrue(filledCircleX(indicator) > third);
		last.performClick();
		assertTrue(help.isFinishing());
	}
}
