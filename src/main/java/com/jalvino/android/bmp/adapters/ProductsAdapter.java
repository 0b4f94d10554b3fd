/*
 * Binds product rows from a cursor into list_item views, with the purchased flag fixed per
 * instance at construction. newView inflates a row and caches its child views in a ProductHolder
 * stored as the view's tag. bindView reads that holder back, fills it from the cursor's _id,
 * group_id, name, amount and changed columns, and colours the row for its purchased state. A row
 * marked changed is highlighted and registered with SyncVisualisator. The adapter starts with no
 * cursor, so one must be supplied through changeCursor before rows exist.
 */
package com.jalvino.android.bmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.holders.ProductHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.SyncVisualisator;
import com.jalvino.bmap.pro.R;

public class ProductsAdapter extends SimpleCursorAdapter {
    private LayoutInflater _inflater;
    private boolean _isPurchased;


    public ProductsAdapter(Context context,  boolean isPurchased) {
        // Both mapping arrays are empty and the cursor is null, so no automatic column binding
        // happens; every field is filled in bindView instead.
        super(context, R.layout.list_item, null, new String[]{}, new int[]{});
        this._inflater = LayoutInflater.from(context);
        this._isPurchased = isPurchased;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = _inflater.inflate(R.layout.list_item, viewGroup, false);
        ProductHolder holder = new ProductHolder();
        holder.name = (TextView)view.findViewById(R.id.list_item_name);
        holder.amount = (TextView)view.findViewById(R.id.list_item_amount);
        holder.group_marker = (ImageView)view.findViewById(R.id.list_item_group);
        holder.item_separator = (ImageView) view.findViewById(R.id.list_item_separator);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProductHolder holder = (ProductHolder) view.getTag();
        // A view without a ProductHolder tag was not made by newView and is left as it is.
        if(holder != null) {
            holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.group = cursor.getInt(cursor.getColumnIndex("group_id"));

            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            holder.amount.setText(cursor.getString(cursor.getColumnIndex("amount")));
            holder.isPurchased = _isPurchased;
            // The changed column is read as text, so only "true" in any letter case counts as
            // changed; any other value, including null, gives false.
            holder.isChanged = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("changed")));

            holder.group_marker.setVisibility(View.VISIBLE);

            // Rows with an empty amount use INVISIBLE rather than GONE, so they keep the same
            // layout as rows that show an amount.
            if(holder.amount.getText().length() > 0) {
                holder.amount.setVisibility(View.VISIBLE);
            }else {
                holder.amount.setVisibility(View.INVISIBLE);
            }
            if(_isPurchased) {
                holder.group_marker.setBackgroundResource(R.drawable.bg_list_group_non);
                holder.item_separator.setBackgroundResource(R.drawable.bg_list_purchased_item_separator);
                view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }else {
                // group_id indexes the group background table directly; a value outside the table
                // throws, and the row falls back to entry 0.
                try {
                    holder.group_marker.setBackgroundResource(Config.GROUPS_LIST_BACKGROUNDS[holder.group]);
                }catch(Exception ex) {
                    holder.group_marker.setBackgroundResource(Config.GROUPS_LIST_BACKGROUNDS[0]);
                }
                holder.item_separator.setBackgroundResource(R.drawable.bg_list_non_purchased_item_separator);
                view.setBackgroundColor(context.getResources().getColor(R.color.paper_color));
            }

            // This runs after the purchased/non-purchased background is set, so the changed colour
            // overrides it.
            if(holder.isChanged) {
                view.setBackgroundColor(context.getResources().getColor(R.color.changed_product_color));

                long listId =  cursor.getLong(cursor.getColumnIndex("list_id"));
                // The sync display gets showTopUI true only when the row's list_id equals the
                // currently selected list.
                boolean showTopUI = (AppManager.instance.getPreference().getCurrentListId() == listId);
                SyncVisualisator.addAndShow(context, holder.id, listId, showTopUI);
            }
        }
    }
}
