package com.jalvino.android.bmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvino.android.bmp.activities.ProductsListFragment;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.Logger;

/**
 * One ProductsListFragment per row of the lists cursor, in the cursor's order. The list ids are
 * copied out of the cursor, which is closed at once, so they can be read from any thread.
 */
public class ListPagerAdapter extends FragmentStatePagerAdapter {
    private long[] _ids = new long[0];
    /**
     * The ids the pager shows while it checks its pages against a new cursor.
     */
    private long[] _shownIds = _ids;

    public ListPagerAdapter(Context context, FragmentManager fm, Cursor lists) {
        super(fm);
        _ids = readIds(lists);
        _shownIds = _ids;
    }

    @Override
    public Fragment getItem(int position) {
        return ProductsListFragment.newInstance(getInternalId(position));
    }

    @Override
    public int getCount() {
        return _ids.length;
    }

    /**
     * A page whose list left or moved is dropped and made again at its new place; a list that
     * kept its place keeps its page and shows its products again (a sync may have changed them).
     */
    @Override
    public int getItemPosition(Object object) {
        ProductsListFragment fragment = (ProductsListFragment) object;
        long listId = fragment.getListId();
        int shownPosition = indexOf(_shownIds, listId);
        if (shownPosition > -1 && shownPosition == indexOf(_ids, listId)) {
            if (fragment.getListAdapter() != null) fragment.getListAdapter().update(listId);
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    /**
     * The list's _id at this position, or -1 when there is no such position.
     */
    public long getInternalId(int position) {
        return (position >= 0 && position < _ids.length) ? _ids[position] : -1;
    }

    /**
     * The position of the list, or 0 (the first list) when it is not among the lists.
     */
    public int getItemPositionById(long listId) {
        return Math.max(indexOf(_ids, listId), 0);
    }

    public int getPositionByListId(long listId) {
        return getItemPositionById(listId);
    }

    /**
     * Reads the lists again and shows the change.
     */
    public void refresh() {
        changeCursor(DataProxy.getInstance().getListsCursor());
    }

    public void changeCursor(Cursor lists) {
        _shownIds = _ids;
        _ids = readIds(lists);
        Logger.d("ListPagerAdapter.changeCursor() lists count =", _ids.length);
        notifyDataSetChanged();
        _shownIds = _ids;
    }

    private static long[] readIds(Cursor lists) {
        if (lists == null) {
            return new long[0];
        }
        long[] result = new long[lists.getCount()];
        int column = lists.getColumnIndex("_id");
        int i = 0;
        lists.moveToPosition(-1);
        while (lists.moveToNext() && i < result.length) {
            result[i++] = lists.getLong(column);
        }
        lists.close();
        return result;
    }

    private static int indexOf(long[] ids, long listId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == listId) {
                return i;
            }
        }
        return -1;
    }
}
