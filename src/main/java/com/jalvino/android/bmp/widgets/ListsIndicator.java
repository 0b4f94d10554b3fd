/*
 * Paints a horizontal strip split into equal-width coloured blocks, one per section, and is
 * repainted whenever the section count changes. The count starts at one, and each block's colour
 * comes from Config.getListTitleColor for its index.
 */
package com.jalvino.android.bmp.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.utils.MathUtil;

public class ListsIndicator extends View {
	public ListsIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListsIndicator(Context context) {
		this(context, null);
	}

	public ListsIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	/* ------------------------ Private fields ------------------------ */

	private int _sectionsCount = MIN_SECTION_COUNT;

	private static final int MIN_SECTION_COUNT = 1;

	/* ------------------------ Overrode methods ------------------------ */

	/**
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		Resources res = getContext().getResources();

		int left = 0;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Integer division can leave a remainder, so one block is widened by the leftover pixels
		// and the strip still fills the full width.
		int sectionSize = viewWidth / _sectionsCount;

		// Example: width 100 and 3 sections gives sectionSize 33 and dif 34, so the blocks span
		// 0–33, 33–67 and 67–100.
		int dif = viewWidth - ((_sectionsCount - 1) * sectionSize);
		// The widened block is the one at index count minus 2. With a single section this is -1,
		// so no block matches, but then sectionSize already equals the full width.
		int specialCount = _sectionsCount - 2;

		for (int i = 0; i < _sectionsCount; i++) {
			int selectedColor = Config.getListTitleColor(i);
			int actualColor = res.getColor(selectedColor);

			Paint p = new Paint();
			p.setColor(actualColor);
			p.setAntiAlias(true);

			int top = 0;
			int right = left + (specialCount == i ? dif : sectionSize);

			RectF labelRect = new RectF(left, top, right, viewHeight);
			// Each block starts where the previous one ended, so there are no gaps or overlaps.
			left = right;

			canvas.drawRect(labelRect, p);
		}

	}

	private int positionToGroup(int position) {
		// Counts from the end of GROUPS_UNQ_BACKGROUNDS, so with 5 entries position 0 maps to
		// group 4.
		return Config.GROUPS_UNQ_BACKGROUNDS.length - position - 1;
	}

	/**
	 * setSectionsCount
	 * 
	 * @param count
	 */
	public void setSectionsCount(int count) {
		_sectionsCount = MathUtil.getMinMaxInt(MIN_SECTION_COUNT, count, count);
		invalidate();
	}
}
