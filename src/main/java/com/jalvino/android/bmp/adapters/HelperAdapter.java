/*
 * Serves the pages of a help pager, one per entry in HELPS_IDS, inflating each page when the pager
 * asks for it and removing it when the pager destroys it. In non-pro builds, pages 3 and 4 show an
 * extra overlay. The last page closes the hosting activity when tapped. The first page swaps the
 * first "|" in its help text for a product icon.
 */
package com.jalvino.android.bmp.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.bmap.pro.R;

public class HelperAdapter extends PagerAdapter {

    /**
     * The array order is the page order, and its length is the page count returned by getCount.
     */
    private final int[] HELPS_IDS = {R.layout.help1, R.layout.help2, R.layout.help3, R.layout.help4};
    private Context _context;

    public HelperAdapter(Context context) {
        this._context = context;
    }

    @Override
    public int getCount() {
        return HELPS_IDS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without a parent so that it is attached only by the addView call
        // below.
        View help = LayoutInflater.from(_context).inflate(HELPS_IDS[position], null);
        if(!Config.APP_IS_PRO()) {
            if(position == 2) {
                help.findViewById(R.id.help_3_overlay).setVisibility(View.VISIBLE);
            }else if(position == 3) {
                help.findViewById(R.id.help_4_overlay).setVisibility(View.VISIBLE);
            }
        }
        if (position == this.getCount() - 1) {
            // Tapping the last page casts the context to Activity, so this adapter must be built
            // with an Activity context.
            help.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((Activity) _context).finish();
                }
            });
        }
        else if (position == 0) {
            ImageSpan image = new ImageSpan(_context, R.drawable.icon_unique_products);
            TextView help_use_icon = (TextView) help.findViewById(R.id.help_use_icon);
            String sComment = _context.getResources().getString(R.string.help_use_icon);
            // If the string has no "|", ind is -1 and setSpan throws; the catch then leaves the
            // text that the layout already holds.
            int ind = sComment.indexOf("|");
            SpannableString sText;
            try {
                sText = new SpannableString(sComment);
                sText.setSpan(image, ind, ind + 1, 0);
                help_use_icon.setText(sText);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The returned view is also the pager's key object, which is why isViewFromObject compares
        // by identity and destroyItem casts it back to View.
        container.addView(help, 0);
        return help;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }
}
