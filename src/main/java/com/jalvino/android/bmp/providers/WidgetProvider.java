/*
 * Serves a home-screen widget's data through content-provider calls, where the URI path selects a
 * command rather than a table. A lists cursor opened in onCreate stays open, and its position
 * marks the widget's current list. Commands move it between lists, read the current list's
 * products or name, or mark a product purchased. Each move stores the list id in the preference,
 * so the choice survives restarts. Outside the pro build, query returns null and update returns -1
 * for every URI.
 */
package com.jalvino.android.bmp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DBHelper;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;

public class WidgetProvider extends ContentProvider {

    // region Variables

    private final static String LOG_TAG = "bmp";
    private final static String CHANGE_PRODUCT = "/change_product";
    private final static String PURCHASED_PRODUCTS = "/purchased_products";
    private final static String NON_PURCHASED_PRODUCTS = "/non_purchased_products";
    private final static String PREV_LIST = "/prev_list";
    private final static String NEXT_LIST = "/next_list";
    private final static String LIST_NAME = "/list_name";
    private final static String LIST_COLOR = "/list_color";
    private final static String CURRENT_LIST_INIT = "/current_list_init";

    private DataProxy _data;
    private Cursor _lists;
    /**
     * Read once in onCreate; it gates every command in query and update.
     */
    private boolean _isProVersion = false;

    // endregion

    // region ContentProvider methods

    @Override
    public boolean onCreate() {
        new AppManager(getContext());
        _isProVersion = Config.APP_IS_PRO();
        _data = DataProxy.getInstance();
        _lists = _data.getListsCursor();
        // -1 means restore the list id saved in the preference.
        setCurrentList(-1);
        return true;
    }

    // region Additional methods

    private void setCurrentList(long id) {
        if (id < 0) {
            id = AppManager.instance.getPreference().getWidgetListId();
        }
        Log.d(LOG_TAG, "WidgetProvider.setCurrentList() list id = " + id);
        _lists.requery();
        // Scans the refreshed lists for the id and leaves the cursor on the match. For example,
        // saved id 7 with lists 3, 7 and 9 stops on 7. A missing or negative id falls back to the
        // first row, here 3, and that id is saved instead. With no lists, nothing is saved and the
        // position is left as is.
        if (_lists.getCount() > 0) {
            if (id >= 0) {
                boolean isCurrent = false;
                while (_lists.moveToNext()) {
                    if (getListId() == id) {
                        saveCurrentList(id);
                        isCurrent = true;
                        break;
                    }
                }
                if (!isCurrent) {
                    _lists.moveToFirst();
                    saveCurrentList(getListId());
                }
            } else {
                _lists.moveToFirst();
                saveCurrentList(getListId());
            }
            Log.d(LOG_TAG, "WidgetProvider.setCurrentList() list position = " + _lists.getPosition() + "/"
                    + _lists.getCount());
        }
    }

    private long getListId() {
        // Gives -2 when there are no lists or the cursor is before the first row; otherwise gives
        // the id column of the current row.
        return ((_lists.getCount() > 0 && _lists.getPosition() >= 0) ? _lists.getLong(_lists
                .getColumnIndex(DBHelper.FIELD_ID)) : -2);
    }

    private void saveCurrentList(long listId) {
        Log.d(LOG_TAG, "WidgetProvider.saveCurrentList list id = " + listId);
        AppManager.instance.getPreference().setWidgetListId(listId);
    }

    // endregion

    // region Actions

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cur = null;
        Log.d(LOG_TAG, "WidgetProvider.query() Uri = " + uri + " selection = " + selection + " is pro version = "
                + _isProVersion);
        if (_isProVersion) {
            String uriStr = uri.toString();
            if (uriStr.contains(CHANGE_PRODUCT)) {
                Log.d(LOG_TAG, "WidgetProvider.query() change product");
                // The selection string carries the product id; a non-numeric value makes parseLong
                // throw NumberFormatException. This command returns a null cursor.
                long _productId = Long.parseLong(selection);
                _data.purchaseProduct(_productId);
            } else if (uriStr.contains(NON_PURCHASED_PRODUCTS)) {
                Log.d(LOG_TAG, "WidgetProvider.query() non purchased list " + getListId());
                // Both product queries read the list under the shared cursor, so they follow the
                // latest prev or next move.
                cur = _data.getProductsCursor(getListId(), false);
            } else if (uriStr.contains(PURCHASED_PRODUCTS)) {
                Log.d(LOG_TAG, "WidgetProvider.query() purchased list " + getListId());
                cur = _data.getProductsCursor(getListId(), true);
            } else if (uriStr.contains(PREV_LIST)) {
                Log.d(LOG_TAG, "WidgetProvider.query() prev list");
                // Moves only when there are two or more lists and the cursor is not already on the
                // first. At the edge nothing changes, and like every navigation command this
                // returns null.
                if (_lists.getCount() > 1 && !_lists.isFirst()) {
                    _lists.moveToPrevious();
                    saveCurrentList(getListId());
                }
            } else if (uriStr.contains(NEXT_LIST)) {
                Log.d(LOG_TAG, "WidgetProvider.query() next list");
                if (_lists.getCount() > 1 && !_lists.isLast()) {
                    _lists.moveToNext();
                    saveCurrentList(getListId());
                }
            } else if (uriStr.contains(LIST_NAME)) {
                Log.d(LOG_TAG, "WidgetProvider.query() list name");
                cur = _data.getListCursor(getListId());
                Log.d(LOG_TAG, "WidgetProvider.query() list id = " + getListId() + " cursor.numColumn = "
                        + cur.getColumnCount());
            } else if (uriStr.contains(CURRENT_LIST_INIT)) {
                Log.d(LOG_TAG, "WidgetProvider.query() init current list");
                // Refreshes the lists and re-selects the list saved in the preference, just as
                // onCreate does.
                setCurrentList(-1);
            } else {
                Log.d(LOG_TAG, "WidgetProvider.query() unknown query");
            }
        }
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        // One fixed MIME type for every URI.
        return "vnd.android.cursor.dir/data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null and delete reports zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(LOG_TAG, "WidgetProvider.update() Uri = " + uri);
        int result = -1;
        if (_isProVersion) {
            String uriStr = uri.toString();
            if (uriStr.contains(LIST_COLOR) && _lists != null && _lists.getCount() > 0) {
                // returns the position of the current list
                if (_lists.getPosition() < 0) {
                    _lists.moveToFirst();
                }
                result = _lists.getPosition();
            }
        }
        return result;
    }

    // endregion

    // endregion
}
