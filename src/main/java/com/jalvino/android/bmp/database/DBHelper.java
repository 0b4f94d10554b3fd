/*
 * Defines the app's SQLite schema and opens the "bmp.db" database through SQLiteOpenHelper.
 * onCreate builds every table plus the like_name index on uniqueItems. onUpgrade brings an older
 * file forward by comparing its stored version against ascending version constants. The public and
 * protected table, column and entity-type names are the constants other database classes use to
 * build their SQL. onReset and resetBanner drop and rebuild tables in place. The sharing upgrade
 * step also calls DataProxy and AppManager, so it changes preferences and starts a sync as well as
 * the schema.
 */
package com.jalvino.android.bmp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AppManager;

/**
 * The version passed to super decides the path: a new file runs onCreate, and a file with a lower
 * stored version runs onUpgrade.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DROP_TEXT = "drop table if exists ";
    private static final String CREATE_TABLE_FIELDS = "CREATE TABLE IF NOT EXISTS fields (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,sync_status INTEGER,`changed_at` INTEGER,`syncWrapperId` INTEGER);";
    private static final String CREATE_TABLE_CLOCKS = "CREATE TABLE IF NOT EXISTS clocks (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`deviceId` TEXT,`sequence` INTEGER,`fieldId` INTEGER);";
    private static final String CREATE_TABLE_LISTS = "CREATE TABLE IF NOT EXISTS lists (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`created_at` INTEGER,`deleted` TEXT);";
    private static final String CREATE_TABLE_LIST_ITEMS = "CREATE TABLE IF NOT EXISTS listItems (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`list_id` INTEGER,`uniqueItemId` INTEGER,`amount` TEXT,`is_purchased` TEXT,`created_at` INTEGER,`deleted` TEXT,`changed` TEXT,`purchased_date` INTEGER);";
    private static final String CREATE_TABLE_UNIQUE_ITEMS = "CREATE TABLE IF NOT EXISTS uniqueItems (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT UNIQUE ON CONFLICT IGNORE,`like_name` TEXT,`group_id` INTEGER,`last_use` INTEGER,`use_count` INTEGER NOT NULL default 0,`created_at` INTEGER,`deleted` TEXT,`permanent` TEXT);";
    private static final String CREATE_TABLE_EMAILS = "CREATE TABLE IF NOT EXISTS emails (_id integer primary key autoincrement,list_id integer,email text);";
    private static final String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS users (_id integer primary key autoincrement,email text,name text,avatar text,last_use integer not null default 0);";
    private static final String CREATE_TABLE_SYNC_WRAPPERS = "CREATE TABLE IF NOT EXISTS syncWrappers (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`idx` TEXT,`entityId` INTEGER,`entityType` TEXT);";
    private static final String CREATE_TABLE_BANNERS = "CREATE TABLE IF NOT EXISTS banners (_id integer primary key autoincrement,banner_id text unique,priority integer not null default 0,periods text,show_once integer,show_index integer not null default -1,after_install integer not null default 0,last_show integer not null default 0,body text,title text);";

    /**
     * Kept as a builder and turned into SQL with toString() at each use. It has no IF NOT EXISTS,
     * so it must only run where the index is known to be absent.
     */
    private static final StringBuilder CREATE_INDEX_UNIQUE_LIKE_NAME = new StringBuilder()
            .append("create index ").append(DBHelper.INDEX_LIKE_NAME).append(" on ").append(DBHelper.UNIQUE_PRODUCT_TABLE_NAME)
            .append(" (").append(DBHelper.FIELD_LIKE_NAME).append(");");


    private static final String DATABASE_NAME = "bmp.db";
    /**
     * onUpgrade only compares these values with "<", so a new schema step needs a larger constant
     * and DATABASE_VERSION pointed at it.
     */
    private static final int DATABASE_VERSION_104 = 20130711;
    private static final int DATABASE_VERSION_BANNERS = 20131209;
    private static final int DATABASE_VERSION_SHARING = 20140515;
    private static final int DATABASE_VERSION_INDEX_LIKE = 20150227;
    private static final int DATABASE_VERSION = DATABASE_VERSION_INDEX_LIKE;

    protected static final String FIELD_TABLE_NAME = "fields";
    protected static final String CLOCK_TABLE_NAME = "clocks";
    protected static final String LIST_TABLE_NAME = "lists";
    protected static final String PRODUCT_TABLE_NAME = "listItems";
    protected static final String UNIQUE_PRODUCT_TABLE_NAME = "uniqueItems";
    protected static final String SYNC_WRAPPERS_TABLE_NAME = "syncWrappers";
    protected static final String EMAIL_TABLE_NAME = "emails";
    protected static final String USER_TABLE_NAME = "users";
    protected static final String BANNERS_TABLE_NAME = "banners";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_NAME = "name";
    protected static final String FIELD_DEVICE_ID = "deviceId";
    protected static final String FIELD_SEQUENCE = "sequence";
    protected static final String FIELD_CHANGED_AT = "changed_at";
    protected static final String FIELD_SYNC_STATUS = "sync_status";
    /**
     * Values for the fields.sync_status column. The upgrade adds that column with default 0, so
     * existing rows start as SYNC_STATUS_NORMAL.
     */
    protected static final int SYNC_STATUS_NORMAL = 0;
    protected static final int SYNC_STATUS_CHANGED = 1;
    protected static final int SYNC_STATUS_SENT = 2;
    protected static final String FIELD_SYNC_WRAPPER_ID = "syncWrapperId";
    protected static final String FIELD_FIELD_ID = "fieldId";
    protected static final String FIELD_CREATED_AT = "created_at";
    protected static final String FIELD_UNIQUE_ITEM_ID = "uniqueItemId";
    protected static final String FIELD_LIKE_NAME = "like_name";
    protected static final String FIELD_PERMANENT = "permanent";
    protected static final String FIELD_GROUP_ID = "group_id";
    protected static final String FIELD_DELETED = "deleted";
    protected static final String FIELD_IDX = "idx";
    protected static final String FIELD_ENTITY_ID = "entityId";
    protected static final String FIELD_ENTITY_TYPE = "entityType";
    protected static final String FIELD_AMOUNT = "amount";
    protected static final String FIELD_IS_PURCHASED = "is_purchased";
    public static final String FIELD_LIST_ID = "list_id";
    protected static final String FIELD_PURCHASED_DATE = "purchased_date";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_AVATAR = "avatar";
    public static final String FIELD_LAST_USE = "last_use";
    protected static final String FIELD_EMAILS = "emails";
    protected static final String FIELD_CHANGED = "changed";
    protected static final String FIELD_USE_COUNT = "use_count";
    protected static final String FIELD_PRIORITY = "priority";
    protected static final String FIELD_PERIODS = "periods";
    protected static final String FIELD_SHOW_ONCE = "show_once";
    protected static final String FIELD_LAST_SHOW = "last_show";
    protected static final String FIELD_SHOW_INDEX = "show_index";
    protected static final String FIELD_AFTER_INSTALL = "after_install";
    protected static final String FIELD_BODY = "body";
    protected static final String FIELD_TITLE = "title";
    protected static final String FIELD_BANNER_ID = "banner_id";


    protected static final String ENTITY_TYPE_LIST = "list";
    protected static final String ENTITY_TYPE_PRODUCT = "listItem";
    protected static final String ENTITY_TYPE_UNIQUE_PRODUCT = "uniqueItem";
    private static final String INDEX_PURCH_PRODUCT = "index_purch_product";
    private static final String INDEX_LIKE_NAME = "index_like_name";

    /**
     * The database file is opened lazily, on the first getWritableDatabase or getReadableDatabase
     * call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all nine tables in the current shape, so a fresh install never passes through
        // onUpgrade.
        db.execSQL(CREATE_TABLE_FIELDS);
        db.execSQL(CREATE_TABLE_CLOCKS);
        db.execSQL(CREATE_TABLE_LISTS);
        db.execSQL(CREATE_TABLE_LIST_ITEMS);
        db.execSQL(CREATE_TABLE_UNIQUE_ITEMS);
        db.execSQL(CREATE_TABLE_SYNC_WRAPPERS);
        db.execSQL(CREATE_TABLE_BANNERS);
        db.execSQL(CREATE_TABLE_EMAILS);
        db.execSQL(CREATE_TABLE_USERS);

        // Must follow the uniqueItems creation, because the index is defined on that table's
        // like_name column.
        db.execSQL(CREATE_INDEX_UNIQUE_LIKE_NAME.toString());
    }

    /**
     * Rebuilds each table empty, except users, which is neither dropped nor recreated.
     */
    public void onReset(SQLiteDatabase db) {
        db.execSQL(DROP_TEXT + FIELD_TABLE_NAME);
        db.execSQL(CREATE_TABLE_FIELDS);
        db.execSQL(DROP_TEXT + CLOCK_TABLE_NAME);
        db.execSQL(CREATE_TABLE_CLOCKS);
        db.execSQL(DROP_TEXT + LIST_TABLE_NAME);
        db.execSQL(CREATE_TABLE_LISTS);
        db.execSQL(DROP_TEXT + PRODUCT_TABLE_NAME);
        db.execSQL(CREATE_TABLE_LIST_ITEMS);
        // The index is dropped before its table and recreated only after uniqueItems exists again.
        db.execSQL("DROP index " + INDEX_LIKE_NAME);
        db.execSQL(DROP_TEXT + UNIQUE_PRODUCT_TABLE_NAME);
        db.execSQL(CREATE_TABLE_UNIQUE_ITEMS);
        db.execSQL(CREATE_INDEX_UNIQUE_LIKE_NAME.toString());
        db.execSQL(DROP_TEXT + SYNC_WRAPPERS_TABLE_NAME);
        db.execSQL(CREATE_TABLE_SYNC_WRAPPERS);
        db.execSQL(DROP_TEXT + BANNERS_TABLE_NAME);
        db.execSQL(CREATE_TABLE_BANNERS);
        db.execSQL(DROP_TEXT + EMAIL_TABLE_NAME);
        db.execSQL(CREATE_TABLE_EMAILS);
    }

    /**
     * Static so that DataBanners.removeAllBanners can call it with its own open database, inside
     * its transaction.
     */
    public static void resetBanner(SQLiteDatabase db) {
        db.execSQL(DROP_TEXT + BANNERS_TABLE_NAME);
        db.execSQL(CREATE_TABLE_BANNERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and run in ascending order. For example, a file at
        // DATABASE_VERSION_BANNERS skips the first two steps and runs the sharing and like_name
        // index steps.
        if (oldVersion != newVersion) {
            if (oldVersion < DATABASE_VERSION_104) {
                // Adds the changed column to listItems for files older than DATABASE_VERSION_104.
                db.execSQL("ALTER TABLE "+PRODUCT_TABLE_NAME+" ADD `"+FIELD_CHANGED+"` TEXT default `false`;");
            }

            if (oldVersion < DATABASE_VERSION_BANNERS) {
                db.execSQL(CREATE_TABLE_BANNERS);
            }

            // While isUpdate and syncFreeze are set, the schema is extended and existing rows are
            // rewritten. The freeze is cleared before startSync, so the sync can start after the
            // data has been rewritten.
            if (oldVersion < DATABASE_VERSION_SHARING){
                AppManager.instance.getPreference().setIsUpdate(true);
                AppManager.instance.getPreference().setSyncFreeze(true);

                db.execSQL(CREATE_TABLE_USERS);
                db.execSQL(CREATE_TABLE_EMAILS);

                // The column must exist before updateSyncStatusFields runs, which is given the
                // database that is being upgraded.
                db.execSQL("ALTER TABLE fields ADD sync_status int default 0;");
                DataProxy.getInstance().updateSyncStatusFields(db);

                updateDeletedList(db);

                AppManager.instance.getPreference().setSyncFreeze(false);
                AppManager.instance.startSync(Config.SYNC_MODE_UPDATE, Config.SYNC_METHOD_PUT);
            }

            if (oldVersion < DATABASE_VERSION_INDEX_LIKE) {
                db.execSQL(CREATE_INDEX_UNIQUE_LIKE_NAME.toString());
            }
        }
    }


    /**
     * Scans lists through DataProxy.getListsCursor and re-marks every list flagged deleted,
     * passing true and false to updateDeletionListStatus. A deleted value counts only when it is
     * exactly the string "true"; null or any other text is skipped.
     */
    private void updateDeletedList(SQLiteDatabase db) {
        DataProxy data = DataProxy.getInstance();
        Cursor cursor = data.getListsCursor(db, true);
        while (cursor.moveToNext()) {
            long listId = cursor.getLong(cursor.getColumnIndex(DBHelper.FIELD_ID));
            boolean deleted = "true".equals(cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_DELETED)));
            if (deleted) {
                data.updateDeletionListStatus(db, listId, true, false);
            }

        }
        cursor.close();
    }
}
