/*
 * Keeps the banners table in line with server JSON and decides which banner to show next.
 * updateEventsConfig upserts each banner's scheduling fields and deletes rows missing from the
 * config. updateBannerBody fills in the title and text. getBannerForShowing filters by days since
 * install and by whether the banner was shown before, then checks the repeat interval in
 * isCorrectBanner. changeBannerConfigAfterShow advances show_index and stamps last_show, which
 * drives the next interval chosen. Each public method runs in its own transaction on the helper's
 * writable database. An exception is logged and rolls that transaction back instead of being
 * thrown.
 */
package com.jalvino.android.bmp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvino.android.bmp.holders.Banner;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.utils.DaysUtils;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DataBanners {

    /**
     * Created lazily by getInstance without any locking.
     */
    private static DataBanners _instance = null;
    /**
     * Captured once, when the singleton is constructed.
     */
    private AppManager _appManager = AppManager.instance;

    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_PERIODS = "periods";
    private static final String KEY_SHOW_ONCE = "show_once";
    private static final String KEY_AFTER_INSTALL = "after_install";
    private static final String KEY_BODY = "body";
    private static final String KEY_TITLE = "title";

    /**
     * Converts the day counts in periods into the seconds used by last_show.
     */
    private static final int SECONDS_IN_DAY = 86400;


    public static DataBanners getInstance() {
        if (_instance == null) {
            _instance = new DataBanners();
        }
        return _instance;
    }

    /**
     * Expects a JSON object keyed by banner id. Each value needs periods (array), after_install,
     * priority and show_once; a missing key throws, which rolls back the whole config. An empty
     * object {} deletes every stored banner.
     */
    public void updateEventsConfig(String config) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            JsonObject jsonObject = JsonObject.readFrom(config);
            List<String> keys = jsonObject.names();

            ArrayList<String> banners = new ArrayList<>();
            for (String id : keys) {
                JsonObject object = jsonObject.get(id).asObject();
                String periods = object.get(KEY_PERIODS).asArray().toString();
                // Strips the brackets from the serialized array, so [3,7,30] is stored as
                // "3,7,30", the comma list that isCorrectBanner splits.
                periods = periods.replaceAll("[\\[\\]]","");

                ContentValues values = new ContentValues();
                values.put(DBHelper.FIELD_AFTER_INSTALL, object.get(KEY_AFTER_INSTALL).asInt());
                values.put(DBHelper.FIELD_PERIODS, periods);
                values.put(DBHelper.FIELD_PRIORITY, object.get(KEY_PRIORITY).asInt());
                values.put(DBHelper.FIELD_SHOW_ONCE, object.get(KEY_SHOW_ONCE).asBoolean() ? 1 : 0);

                // Updating an existing row keeps its title, body, show_index and last_show. Only a
                // new row gets banner_id, and it takes the column defaults: show_index -1 and
                // last_show 0.
                if (hasBanner(db, id)) {
                    updateBannerConfig(db, id, values);
                } else {
                    values.put(DBHelper.FIELD_BANNER_ID, id);
                    insertBannerConfig(db, values);
                }
                banners.add(id);
            }
            // Runs after the loop, once banners holds every id in the config. Any stored row whose
            // id is absent is deleted.
            removeNonActualBanners(db, banners);

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            Logger.d("DataBanners.updateEventsConfig() exception =", exception.toString());
            Logger.d("DataBanners.updateEventsConfig() stackTrace =", exception.getStackTrace());

        } finally {
            db.endTransaction();
        }
    }

    private boolean hasBanner(SQLiteDatabase db, String id) {
        // sqlEscapeString quotes the id, so ids with apostrophes still match.
        String sql = "select " + DBHelper.FIELD_ID + " from " + DBHelper.BANNERS_TABLE_NAME + " where " +
                DBHelper.FIELD_BANNER_ID + "=" + DatabaseUtils.sqlEscapeString(id) + ";";
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = (cursor.getCount() > 0);
        cursor.close();
        return result;
    }

    private void insertBannerConfig(SQLiteDatabase db, ContentValues values) {
        db.insert(DBHelper.BANNERS_TABLE_NAME, null, values);
    }

    private void updateBannerConfig(SQLiteDatabase db, String id, ContentValues values) {
        db.update(DBHelper.BANNERS_TABLE_NAME, values,
                DBHelper.FIELD_BANNER_ID + "=" + DatabaseUtils.sqlEscapeString(id), null);
    }

    private void removeBannerConfig(SQLiteDatabase db, String id) {
        db.delete(DBHelper.BANNERS_TABLE_NAME, DBHelper.FIELD_BANNER_ID + "=" +
                DatabaseUtils.sqlEscapeString(id), null);
    }

    private void removeNonActualBanners(SQLiteDatabase db, ArrayList<String> ids) {
        Cursor cursor = getBannersCursor(db);
        while (cursor.moveToNext()) {
            String currId = cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_BANNER_ID));
            if (!hasInActualBanners(currId, ids)) {
                removeBannerConfig(db, currId);
            }
        }
        cursor.close();
    }

    /**
     * Linear exact-match search, the same result as ids.contains(id) for a non-null id.
     */
    private boolean hasInActualBanners(String id, ArrayList<String> ids) {
        boolean result = false;
        for (String curr : ids) {
            if (id.equals(curr)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private Cursor getBannersCursor(SQLiteDatabase db) {
        String sql = "select * from " + DBHelper.BANNERS_TABLE_NAME + ";";
        return db.rawQuery(sql, null);
    }

    /**
     * Returns a new Banner whose id, title and body are set only when some row qualifies.
     * Otherwise, or after an exception, those fields are never assigned.
     */
    public Banner getBannerForShowing() {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        Banner banner = new Banner();
        try {
            long time = getCurrentTime();
            // Whole days since first install, compared with after_install. For example, with
            // after_install 3, a banner first qualifies on day 3.
            int days = DaysUtils.getCurrentDaySinceEpoch() - _appManager.getPreference().getFirstInstalledDay();

            // Keeps repeating banners (show_once 0) and banners never shown (last_show 0). Highest
            // priority is tried first, and the first one that passes isCorrectBanner is returned.
            String sql = "select * from " + DBHelper.BANNERS_TABLE_NAME + " where " +
                    DBHelper.FIELD_AFTER_INSTALL + " <= " + days + " and (" +
                    DBHelper.FIELD_SHOW_ONCE + " = 0 or " +
                    DBHelper.FIELD_LAST_SHOW + " = 0) " +
                    "order by " + DBHelper.FIELD_PRIORITY + " desc;";

            Cursor cursor = db.rawQuery(sql, null);

            try {
                while (cursor.moveToNext()) {
                    if (isCorrectBanner(cursor, time)) {
                        banner.id = cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_BANNER_ID));
                        banner.title = cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_TITLE));
                        banner.body = cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_BODY));
                        break;
                    }
                }
            } finally {
                cursor.close();
            }

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            Logger.d("DataBanners.updateEventsConfig() exception =", exception.toString());
            Logger.d("DataBanners.updateEventsConfig() stackTrace =", exception.getStackTrace());

        } finally {
            db.endTransaction();
        }
        return banner;
    }

    private long getCurrentTime() {
        // Scaled by 1/1000 so it matches the seconds stored in last_show and the seconds produced
        // from periods.
        return _appManager.getTime()/1000;
    }

    // Periods are stored in days, last_show in seconds; a repeating banner is due once its current period has passed.
    private boolean isCorrectBanner(Cursor cursor, long time) {
        boolean result = true;
        int showOnce = cursor.getInt(cursor.getColumnIndex(DBHelper.FIELD_SHOW_ONCE));
        int last = cursor.getInt(cursor.getColumnIndex(DBHelper.FIELD_LAST_SHOW));

        // Only a repeating banner that has already been shown is time-checked. Never-shown rows
        // and show-once rows (which reach here only with last_show 0) pass at once.
        if (showOnce!=1 && last!=0) {
            // An empty periods string splits to [""], and parseInt then throws. The caller catches
            // it, so no banner is returned.
            String[] periods = cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_PERIODS)).split(",");
            int index = cursor.getInt(cursor.getColumnIndex(DBHelper.FIELD_SHOW_INDEX));
            // show_index starts at -1 and grows with each showing; clamping maps it onto the list.
            // For example, with periods "3,7" and show_index 5, index becomes 1, so the banner is
            // due 7 × 86400 = 604800 seconds after last_show.
            if (index < 0) {
                index = 0;
            } else if (index >= periods.length) {
                index = periods.length - 1;
            }

            int sec = SECONDS_IN_DAY * Integer.parseInt(periods[index].trim());
            long next = sec + cursor.getLong(cursor.getColumnIndex(DBHelper.FIELD_LAST_SHOW));

            if (next > time) {
                result = false;
            }
        }

        return result;
    }

    public void changeBannerConfigAfterShow(String id) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Done in one SQL statement, so no read is needed. The first showing moves show_index
            // from -1 to 0, making periods[0] the wait before the second showing.
            String sql = "update " + DBHelper.BANNERS_TABLE_NAME +
                    " set " + DBHelper.FIELD_SHOW_INDEX + "=" + DBHelper.FIELD_SHOW_INDEX + "+1, " +
                    DBHelper.FIELD_LAST_SHOW +"="+ getCurrentTime() + " " +
                    "where " + DBHelper.FIELD_BANNER_ID + "=" +
                        DatabaseUtils.sqlEscapeString(id)+";";
            db.execSQL(sql);

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            Logger.d("DataBanners.changeBannerConfigAfterShow() exception =", exception.toString());
            Logger.d("DataBanners.changeBannerConfigAfterShow() stackTrace =", exception.getStackTrace());

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies title and body from the first JSON key that matches a stored banner, then stops. Ids
     * not in the table are skipped. If an exception occurs after banner.id, title or body are
     * assigned, the write rolls back but those values are still returned.
     */
    public Banner updateBannerBody(String config) {
        Banner banner = new Banner();
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            JsonObject jsonObject = JsonObject.readFrom(config);
            List<String> keys = jsonObject.names();

            for (String id : keys) {
                if (!hasBanner(db, id)) {
                    continue;
                }

                JsonObject object = jsonObject.get(id).asObject();
                banner.id = id;
                banner.title = object.get(KEY_TITLE).asString();
                banner.body = object.get(KEY_BODY).asString();
                ContentValues values = new ContentValues();
                values.put(DBHelper.FIELD_TITLE, banner.title);
                values.put(DBHelper.FIELD_BODY, banner.body);

                updateBannerConfig(db, id, values);
                break;
            }

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            Logger.d("DataBanners.updateBannerBody() exception =", exception.toString());
            Logger.d("DataBanners.updateBannerBody() stackTrace =", exception.getStackTrace());

        } finally {
            db.endTransaction();
        }

        return banner;
    }

    /**
     * Drops and recreates the banners table inside a transaction, leaving it empty with the
     * current columns.
     */
    public void removeAllBanners() {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            DBHelper.resetBanner(db);

            db.setTransactionSuccessful();

        } catch (Exception exception) {
            Logger.d("DataBanners.removeAllBanners() exception =", exception.toString());
            Logger.d("DataBanners.removeAllBanners() stackTrace =", exception.getStackTrace());

        } finally {
            db.endTransaction();
        }
    }
}
