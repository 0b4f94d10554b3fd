/*
 * Lists catalog products from a cursor, with a check marker per row showing whether each product
 * is in the list _listId. The check state comes first from the shared request buffer and otherwise
 * from the database. The adapter also serves as a SectionIndexer: every cursor change rebuilds the
 * UnqIndexer from the column that matches the sort order, and the three indexer methods delegate
 * to it.
 */
package com.jalvino.android.bmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.UniqueProductHolder;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.UnqIndexer;
import com.jalvino.bmap.pro.R;

import java.util.HashMap;

public class UniqueItemsAdapter extends SimpleCursorAdapter implements SectionIndexer {

    private LayoutInflater _inflater;
    private UnqIndexer _indexer;
    private long _listId;
    /**
     * The caller's map is stored by reference, so its entries (product id → checked) override the
     * database until the caller clears them.
     */
    private HashMap<Long, Boolean> _requestBuffer;

//=====================================================================================================================

    public UniqueItemsAdapter(Context context, int layout, Cursor c, long listId, HashMap<Long, Boolean> requestBuffer) {
        super(context, layout, c, new String[]{}, new int[]{});
        this._inflater = LayoutInflater.from(context);
        this._indexer = new UnqIndexer();
        this._listId = listId;
        _requestBuffer = requestBuffer;
    }

//=====================================================================================================================

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = _inflater.inflate(R.layout.unq_item, parent, false);
        UniqueProductHolder holder = new UniqueProductHolder();
        holder.name = (TextView) view.findViewById(R.id.unq_item_name);
        holder.need_adding_marker = (CheckButton) view.findViewById(R.id.unq_item_marker);
        holder.separator = view.findViewById(R.id.unq_item_separator);
        view.setTag(holder);
        return view;
    }

//=====================================================================================================================

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        UniqueProductHolder holder = (UniqueProductHolder) view.getTag();
        if (holder != null) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int group = cursor.getInt(cursor.getColumnIndex("group_id"));
            boolean isExist = false;
            // Buffered entries come first, so a pending toggle shows at once; other rows cost one
            // database lookup per bind.
            if(_requestBuffer.containsKey(id)) {
                isExist = _requestBuffer.get(id);
            }else {
                isExist = DataProxy.getInstance().isProductListHasUniqueProduct(_listId, id);
            }
            // The content description follows the checked state, so accessibility services read
            // check or uncheck.
            String cd = context.getResources().getString(isExist ? R.string.cd_check : R.string.cd_uncheck);
            holder.name.setTextColor(context.getResources().getColor(R.color.item_name_non_purchased_color));
            holder.name.setText(name);
            holder.id = id;
            holder.group = group;
            holder.need_adding_marker.setChecked(isExist);
            // group_id picks the checked and unchecked icons from two parallel per-group tables.
            holder.need_adding_marker.setIconSources(Config.GROUPS_UNQ_CK_BACKGROUNDS[group],Config.GROUPS_UNQ_BACKGROUNDS[group]);
            holder.need_adding_marker.setVisibility(View.VISIBLE);
            holder.need_adding_marker.setContentDescription(cd);
            // The last cursor row hides its separator line.
            holder.separator.setVisibility(cursor.isLast() ?  View.INVISIBLE :  View.VISIBLE);
        }
    }

//=====================================================================================================================

    @Override
    public void changeCursor(Cursor cursor) {
        // A plain changeCursor keeps the sort order the indexer currently holds.
        changeCursor(cursor, _indexer.getOrder());
    }

//=====================================================================================================================

    public void changeCursor(Cursor cursor, int order) {
        String colName = "";
        // The sort order picks the column the indexer groups sections by: like_name for
        // alphabetical, group_id for group, use_count for popularity.
        switch (order) {
            case Config.SORT_BY_ABC:
                colName = "like_name";
                break;
            case Config.SORT_BY_GROUP:
                colName = "group_id";
                break;
            case Config.SORT_BY_POP:
                colName = "use_count";
                break;
        }
        // The indexer is rebuilt before the adapter swaps cursors, so section lookups already
        // match the new data when the list is notified of the change.
        _indexer.changeCursor(cursor, cursor.getColumnIndexOrThrow(colName), order);
        super.changeCursor(cursor);
    }

//=====================================================================================================================

    @Override
    public int getPositionForSection(int i) {
        // Section lookups come from the indexer, which was built from the cursor passed last to
        // changeCursor.
        return _indexer.getPositionForSection(i);
    }

//=====================================================================================================================

    @Override
    public int getSectionForPosition(int i) {
        return _indexer.getSectionForPosition(i);
    }

//=====================================================================================================================

    @Override
    public Object[] getSections() {
        return _indexer.getSections();
    }
}
