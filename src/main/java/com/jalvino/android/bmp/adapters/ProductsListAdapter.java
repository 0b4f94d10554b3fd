/*
 * Merges two ProductsAdapter instances into a single list: non-purchased items at the top, one
 * separator row, then purchased items crossed out. Each position maps to a sub-adapter or to the
 * separator by comparing it with the top count. The three separator-type views are built once in
 * the constructor and handed out every time. Their tags are ProductHolders with isSeparator set,
 * so recycling code can tell them apart from product rows. update(listId) reloads both cursors and
 * refreshes the list.
 */
package com.jalvino.android.bmp.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.ProductHolder;
import com.jalvino.bmap.pro.R;

public class ProductsListAdapter extends BaseAdapter {

    private Context _context;
    /**
     * The top adapter is built with the purchased flag false, and the bottom one with it true.
     */
    private ProductsAdapter _topAdapter;
    private ProductsAdapter _bottomAdapter;
    /**
     * Each separator field holds one view, built once and returned for every request of its
     * position instead of being inflated per call.
     */
    private View _normalSeparator;
    private ImageView _normalSeparatorEmptyZone;
    private View _emptyTopSeparator;
    private View _blankstateSeparator;


//=====================================================================================================================

    public ProductsListAdapter(Context context) {
        _context = context;
        _topAdapter = new ProductsAdapter(_context, false);
        _bottomAdapter = new ProductsAdapter(_context, true);

        LayoutInflater inflater = LayoutInflater.from(_context);
        ProductHolder holder = null;

        holder = new ProductHolder();
        holder.isSeparator = true;
        _normalSeparator = inflater.inflate(R.layout.list_separator_norm, null);
        _normalSeparator.setFocusable(false);
        _normalSeparator.setTag(holder);
        // The height of this spacer is recalculated in getView each time the normal separator is
        // shown.
        _normalSeparatorEmptyZone = (ImageView) _normalSeparator.findViewById(R.id.list_separator_empty_zone);

        holder = new ProductHolder();
        holder.isSeparator = true;
        _emptyTopSeparator = inflater.inflate(R.layout.list_separator_empty, null);
        _emptyTopSeparator.setFocusable(false);
        _emptyTopSeparator.setTag(holder);

        holder = new ProductHolder();
        holder.isSeparator = true;
        _blankstateSeparator = inflater.inflate(R.layout.list_blankstate, null);
        _blankstateSeparator.setFocusable(false);
        _blankstateSeparator.setTag(holder);
        ImageSpan image = new ImageSpan(context, R.drawable.icon_unique_products);
        TextView blankstateText = (TextView) _blankstateSeparator.findViewById(R.id.blankstate_text2);
        String sComment = context.getResources().getString(R.string.tutor_predefined);
        // The first "|" in the tutorial string is replaced by the product icon; if there is no
        // marker, setSpan throws and the text is left as the layout has it.
        int ind = sComment.indexOf("|");
        SpannableString sText;
        try {
            sText = new SpannableString(sComment);
            sText.setSpan(image, ind, ind + 1, 0);
            blankstateText.setText(sText);
        }
        catch (Exception e) {  }
    }

//=====================================================================================================================

    @Override
    public int getCount() {
        // The +1 is the separator slot, so the count is never zero. Example: 2 unpurchased and 3
        // purchased give 6 rows: 0–1 top, 2 separator, 3–5 bottom.
        return _topAdapter.getCount() + _bottomAdapter.getCount() + 1;
    }

//=====================================================================================================================

    @Override
    public Object getItem(int i) {
        int topItemsAmount =  _topAdapter.getCount();
        int totalItemsAmount = getCount();
        Object result = null;
        // A total of 1 means both cursors are empty, so the only row is the blank-state view.
        if(totalItemsAmount == 1) {
            result = _blankstateSeparator;
        }else if(i < topItemsAmount) {
            result = _topAdapter.getItem(i);
        }else if(i == topItemsAmount){
            // At the separator position the separator view itself is returned as the item.
            return   (topItemsAmount == 0 ? _emptyTopSeparator : _normalSeparator);
        } else if(i < totalItemsAmount) {
            // Bottom indices skip the top rows and the separator; with 2 top items, position 4
            // maps to bottom item 1.
            result = _bottomAdapter.getItem(i - (topItemsAmount + 1));
        }else {
            throw new IllegalStateException("ProductsListAdapter.getView: illegal position " + i + " totalItems = " + totalItemsAmount);
        }
        return result;
    }

//=====================================================================================================================

    @Override
    public long getItemId(int i) {
        // Item ids are simply positions, not database ids.
        return i;
    }

//=====================================================================================================================

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int topItemsAmount =  _topAdapter.getCount();
        int totalItems = getCount();

        ProductHolder holder = null;
        if(view != null) {
            holder = (ProductHolder) view.getTag();
        }

        View result = null;
        if(totalItems == 1) {
            result = _blankstateSeparator;
        }else if(i < topItemsAmount) {
            // A recycled separator view is not passed to the sub-adapter, because its holder has
            // no name or amount views for bindView to fill; passing null makes the sub-adapter
            // inflate a new row.
            result = _topAdapter.getView(i, (holder != null && holder.isSeparator ? null : view), viewGroup);
            holder = (ProductHolder) result.getTag();
            // The divider under the last unpurchased item is hidden, since the separator row
            // follows it.
            holder.item_separator.setVisibility(i == topItemsAmount - 1 ? View.GONE : View.VISIBLE);
            TextView name = holder.name;
            name.setTextColor(_context.getResources().getColor(R.color.item_name_non_purchased_color));
            // Clears any strike-through left over when a recycled row was last used for a
            // purchased item.
            name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            TextView amount = holder.amount;
            amount.setTextColor(_context.getResources().getColor(R.color.item_amount_color));
            amount.setPaintFlags(amount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }else if(i == topItemsAmount) {
            if(topItemsAmount == 0) {
                result = _emptyTopSeparator;
            }else {
                result = _normalSeparator;
                int itemHeight = _context.getResources().getDimensionPixelSize(R.dimen.list_item_height);
                // The spacer pads the top section to the height of three items: 1 item gives 2 ×
                // itemHeight, 2 items give 1 × itemHeight, and 3 or more give 0.
                int emptyZoneHeight = (topItemsAmount > 2 ? 0 : (3 - topItemsAmount) * itemHeight);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _normalSeparatorEmptyZone.getLayoutParams();
                params.height = emptyZoneHeight;
                _normalSeparatorEmptyZone.setLayoutParams(params);
            }
        }else if(i < getCount()) {
            // The same offset as in getItem: subtract the top count and the separator slot.
            result = _bottomAdapter.getView(i - topItemsAmount - 1, (holder != null && holder.isSeparator ? null : view), viewGroup);
            holder = (ProductHolder) result.getTag();
            // Only the very last row of the whole list hides its divider.
            holder.item_separator.setVisibility(i == getCount() - 1 ? View.GONE : View.VISIBLE);
            TextView name = holder.name;
            name.setTextColor(_context.getResources().getColor(R.color.item_name_purchased_color));
            // Purchased rows are crossed out with the strike-through paint flag, which the top
            // branch clears again on reuse.
            name.setPaintFlags(name.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
            TextView amount = holder.amount;
            amount.setTextColor(_context.getResources().getColor(R.color.item_name_purchased_color));
            amount.setPaintFlags(amount.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
        }else {
            throw new IllegalStateException("ProductsListAdapter.getView: illegal position " + i + " getCount() = " + getCount());
        }
        return result;
    }

//=====================================================================================================================

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // Drop-down rows use exactly the same views and styling as the list rows.
        return getView(i,view,viewGroup);
    }

//=====================================================================================================================

    public void update(long listId) {
        // false asks for non-purchased products and true for purchased ones, matching the flags
        // the two sub-adapters were built with. changeCursor also closes each old cursor.
        _topAdapter.changeCursor(DataProxy.getInstance().getProductsCursor(listId, false));
        _bottomAdapter.changeCursor(DataProxy.getInstance().getProductsCursor(listId, true));
        // The sub-adapters are not connected to the outer list, so this notification is what
        // redraws the merged view.
        this.notifyDataSetChanged();
    }

//=====================================================================================================================

    public int getNonPurchasedCount() {
        return _topAdapter.getCount();
    }

//=====================================================================================================================

    public int getPurchasedCount() {
        return _bottomAdapter.getCount();
    }

//=====================================================================================================================

}
