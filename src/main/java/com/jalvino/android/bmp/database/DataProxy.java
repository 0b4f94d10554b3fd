/*
 * Keeps the app's local SQLite shopping data (lists, list items, unique product names and list
 * emails) and mirrors each local change into a set of sync tables. Each syncable entity gets a
 * syncWrappers row. Each tracked attribute of it gets a fields row with sync_status and
 * changed_at, and each field gets a per-device clocks row whose sequence rises on every local
 * edit. Public methods open the writable database and run private helpers inside one transaction;
 * an exception is logged and rolled back, and when work was done AppManager is told about changed
 * data and the widget is refreshed. Boolean columns are stored as the strings 'true' and 'false'.
 * The instance reads AppManager, preferences, context and device id once, so AppManager.instance
 * must be ready before the first getInstance call.
 */
package com.jalvino.android.bmp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.interfaces.IGetProductForHinter;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.jalvino.android.bmp.utils.Record;
import com.jalvino.bmap.pro.R;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also answers name suggestions for IGetProductForHinter from the uniqueItems table.
 */
public class DataProxy implements IGetProductForHinter {
    /**
     * The single shared instance, built on first use by getInstance.
     */
    private static DataProxy _instance = null;
    /**
     * Captured when the instance is built; every database handle comes from its DBHelper.
     */
    private AppManager _appManager = AppManager.instance;
    /**
     * Supplies fresh entity ids for new sync wrappers of every type except uniqueItem.
     */
    private SharedDataManager _preference = _appManager.getPreference();
    /**
     * Used for string resources (default list name, count pattern) and for the content resolver
     * during import.
     */
    private Context _context = _appManager.getContext();
    /**
     * Written into every clock row and used to find this device's clock when a field changes; it
     * cannot change during the instance's lifetime.
     */
    private final String _deviceId = _appManager.getPreference().getDeviceId();

    private DataProxy() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DataProxy getInstance() {
        if (_instance == null) {
            _instance = new DataProxy();
        }

        return _instance;
    }

    /**
     * Always passes true to AppManager.onUpdateData once a public writer decides its change needs
     * sync.
     */
    private void onUpdateData() {
        _appManager.onUpdateData(true);
    }

    /**
     * needReset is true after creating, deleting, cloning or importing lists, and false after
     * edits inside a list.
     */
    private void updateWidget(boolean needReset) {
        _appManager.updateWidget(needReset);
    }

    /**
     * Refreshes the seeded product dictionary in one transaction. First it drops every unique
     * product whose use_count is 0, then it re-inserts the base list from Config. Base names that
     * a list has used survive untouched, while unused ones are rebuilt. Any exception rolls both
     * steps back and is only logged.
     */
    public void createBasicUniqueList() {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            removeUnusedUniqueProducts(db);
            addUniqueProductList(db, Config.BASE_UNIQUE_PRODUCT_LIST());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.createBasicUniqueList exception =", e.toString());
            Logger.d("DataProxy.createBasicUniqueList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Inserts all base entries with one INSERT ... SELECT ... UNION SELECT statement. Each entry
     * needs a colon; text after a second colon is ignored. "3:Milk" yields SELECT 'Milk', 'milk',
     * '3', 'false', '<time>', 'true', so like_name is the lowercase name, permanent is 'true' and
     * all rows share one created_at. UNION also drops identical rows. An entry without a colon
     * throws at parts[1], and an empty array leaves no SELECT so execSQL throws; the callers'
     * catch blocks then roll back.
     */
    private void addUniqueProductList(SQLiteDatabase db,
                                      String[] inputBaseUniqProductArray) {

        StringBuilder createSQLQuery =
                new StringBuilder(
                        "INSERT INTO uniqueItems (name, like_name, group_id, deleted, created_at, permanent)");

        long createdTime = _appManager.getTime();
        int i = 0;

        // each entry has the form "groupId:productName"
        for (String product : inputBaseUniqProductArray) {
            String[] parts = product.split(":");
            String productName = parts[1];
            String groupId = parts[0];

            createSQLQuery.append(i == 0 ? " SELECT " : " UNION SELECT ");
            createSQLQuery
                    .append(DatabaseUtils.sqlEscapeString(productName))
                    .append(", ")
                    .append(DatabaseUtils.sqlEscapeString(productName.toLowerCase()))
                    .append(", ")
                    .append(DatabaseUtils.sqlEscapeString(groupId))
                    .append(", 'false', ")
                    .append(DatabaseUtils.sqlEscapeString(String.valueOf(createdTime)))
                    .append(", 'true'");
            ++i;
        }
        createSQLQuery.append(";");
        db.execSQL(createSQLQuery.toString());
    }

    /**
     * Only rows with use_count 0 are removed; a row that any list referenced stays, whatever its
     * deleted flag.
     */
    private void removeUnusedUniqueProducts(SQLiteDatabase db) {
        String sqlQuery =
                "DELETE FROM uniqueItems"
                        + " WHERE use_count = 0;";

        db.execSQL(sqlQuery);
    }

    /**
     * Creates a list with the localized default name. With needToSync false the list gets no sync
     * wrapper here; a later addProduct or rename registers it. Returns the new row id, or -1 when
     * creation threw.
     */
    public long createNewList(boolean needToSync) {
        Logger.d("DataProxy.createNewList (I)");
        long listId = -1;
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            listId = createDefaultList(db, needToSync);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.createNewList exception =", e.toString());
            Logger.d("DataProxy.createNewList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(true);
        }

        return listId;
    }

    /**
     * Same flow as the boolean overload but with a caller-given name, and the list is always
     * registered for sync, which also links the account email to it.
     */
    public long createNewList(String listName) {
        Logger.d("DataProxy.createNewList (II)", listName);
        long listId = -1;
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            listId = createList(db, listName);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.createNewList exception =", e.toString());
            Logger.d("DataProxy.createNewList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(true);
        }

        return listId;
    }

    /**
     * Inserts the list row, then registers it for sync; both callers run it inside their own
     * transaction, so the two steps commit or roll back together.
     */
    protected long createList(SQLiteDatabase db, String listName) {
        ContentValues values = new ContentValues();
        values.put("name", listName);
        values.put("deleted", "false");
        values.put("created_at", _appManager.getTime());

        long listId = db.insert("lists", null, values);
        addListToSync(db, listId);
        return listId;
    }

    /**
     * Differs from createList in taking its name from resources and in registering for sync only
     * when needToSync is true.
     */
    protected long createDefaultList(SQLiteDatabase db, boolean needToSync) {
        ContentValues values = new ContentValues();
        values.put("name", getDefaultListName());
        values.put("deleted", "false");
        values.put("created_at", _appManager.getTime());

        long listId = db.insert("lists", null, values);

        if (needToSync) {
            addListToSync(db, listId);
        }

        return listId;
    }

    /**
     * Registers a list for sync at most once. The first lookup does not create, so an existing
     * wrapper means the work was already done and the call does nothing. Otherwise it creates the
     * wrapper and the name, emails, deleted and created_at fields, each marked changed with a
     * clock at sequence 1 for this device, and links the account email to the list.
     */
    protected void addListToSync(SQLiteDatabase db, Long listId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, listId, "list", false);
        if (syncWrapperId < 0) {
            syncWrapperId = getSyncWrapperIdForEntity(db, listId, "list");
            createSyncObjects(db, "name", syncWrapperId);
            createSyncObjects(db, "emails", syncWrapperId);
            createSyncObjects(db, "deleted", syncWrapperId);
            createSyncObjects(db, "created_at", syncWrapperId);
            String accountEmail = Config.getAccountEmail();
            addEmail(db, listId, accountEmail);
        }
    }

    /**
     * Inserts a list/email pair only when hasNotEmail reports it absent. Returns true only when a
     * row was actually inserted, so duplicates and empty emails give false.
     */
    protected boolean addEmail(SQLiteDatabase db, long listId, String email) {
        boolean result = false;

        if (hasNotEmail(db, listId, email)) {
            ContentValues values = new ContentValues();
            values.put("list_id", listId);
            values.put("email", email);
            long id = db.insert("emails", null, values);
            if (id > -1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Registers the list for sync if it is not yet, then bumps the list's "emails" field only when
     * the email was actually new.
     */
    public void saveEmailToList(SQLiteDatabase db, long listId, String email) {
        addListToSync(db, listId);
        boolean emailAdded = addEmail(db, listId, email);
        if (emailAdded) {
            updateFieldsForSavedEmailToList(db, listId);
        }
    }

    /**
     * Creates the list wrapper if needed and marks its emails field changed, advancing this
     * device's clock.
     */
    protected void updateFieldsForSavedEmailToList(SQLiteDatabase db, long listId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, listId, "list");
        updateFieldAndClock(db, "emails", syncWrapperId);
    }

    /**
     * True when the email is non-empty and not yet stored for this list; an empty email gives
     * false, so it is never stored.
     */
    protected boolean hasNotEmail(SQLiteDatabase db, long listId, String email) {
        boolean result = false;
        if (!email.isEmpty()) {
            String sqlQuery = "select _id from emails where list_id="
                    + listId
                    + " and email="
                    + DatabaseUtils.sqlEscapeString(email)
                    + ";";
            Cursor cursor = db.rawQuery(sqlQuery, null);
            if (cursor.getCount() == 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Lookup variant that inserts a wrapper when none exists.
     */
    private long getSyncWrapperIdForEntity(SQLiteDatabase db, long entityId, String entityType) {
        return getSyncWrapperIdForEntity(db, entityId, entityType, true);
    }

    /**
     * Finds the syncWrappers row for an entity id and type. When none exists and creation is
     * requested, it inserts one whose idx is the product's name for type uniqueItem, or a fresh id
     * from preferences for any other type. Returns the wrapper id, or -1 when nothing was found
     * and creation was off, or when the insert failed. The type is part of the match, so a list
     * and a list item with the same id get separate wrappers.
     */
    protected long getSyncWrapperIdForEntity(SQLiteDatabase db, long entityId, String entityType, boolean needCreateNewSyncWrapper) {
        String sqlQuery;
        sqlQuery = "select _id from syncWrappers where entityId="
                + entityId
                + " and entityType="
                + DatabaseUtils.sqlEscapeString(entityType)
                + ";";

        Cursor cursor = db.rawQuery(sqlQuery, null);
        long result = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getLong(cursor.getColumnIndex("_id"));
        } else {
            if (needCreateNewSyncWrapper) {
                ContentValues values = new ContentValues();
                if (entityType.equals("uniqueItem")) {
                    // An id with no uniqueItems row gives an empty idx here.
                    values.put("idx", getUniqueProductNameById(db, entityId));
                } else {
                    values.put("idx", _preference.getNewEntityId());
                }

                values.put("entityId", entityId);
                values.put("entityType", entityType);
                result = db.insert("syncWrappers", null, values);
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Returns the name for a uniqueItems id, or an empty string when no row has that id.
     */
    protected String getUniqueProductNameById(SQLiteDatabase db, long uniqueId) {
        String result = "";
        String sqlQuery = "select name from uniqueItems where _id="
                + uniqueId
                + ";";

        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex("name"));
        }

        cursor.close();
        return result;
    }

    /**
     * Every tracked attribute needs a fields row and a clock row; the id returned by the field
     * insert keys the clock.
     */
    private void createSyncObjects(SQLiteDatabase db, String fieldName, long syncWrapperId, boolean isSynced) {
        Long fieldId = createField(db, fieldName, syncWrapperId, isSynced);
        createClock(db, fieldId, isSynced);
    }

    /**
     * Shorthand for a local change: field marked SYNC_STATUS_CHANGED, clock sequence 1.
     */
    private void createSyncObjects(SQLiteDatabase db, String fieldName, long syncWrapperId) {
        Long fieldId = createField(db, fieldName, syncWrapperId, false);
        createClock(db, fieldId, false);
    }

    /**
     * isSynced chooses SYNC_STATUS_NORMAL over SYNC_STATUS_CHANGED. changed_at is set to now
     * either way, and getOldFieldsCursor later compares against that value.
     */
    private Long createField(SQLiteDatabase db, String fieldName, long syncWrapperId, boolean isSynced) {
        ContentValues values = new ContentValues();
        values.put("name", fieldName);
        values.put("sync_status", isSynced ? DBHelper.SYNC_STATUS_NORMAL : DBHelper.SYNC_STATUS_CHANGED);
        values.put("changed_at", _appManager.getTime());
        values.put("syncWrapperId", syncWrapperId);

        return createField(db, values);
    }

    /**
     * Returns the new fields id, or -1 when the insert fails.
     */
    protected long createField(SQLiteDatabase db, ContentValues values) {
        return db.insert("fields", null, values);
    }

    /**
     * A clock starts at sequence 0 for data already in sync and at 1 for a local change;
     * updateFieldAndClock counts upward from there.
     */
    private long createClock(SQLiteDatabase db, long fieldId, boolean isSynced) {
        ContentValues values = new ContentValues();
        values.put("deviceId", _deviceId);
        values.put("sequence", isSynced ? 0 : 1);
        values.put("fieldId", fieldId);

        return createClock(db, values);
    }

    protected long createClock(SQLiteDatabase db, ContentValues values) {
        return db.insert("clocks", null, values);
    }

    /**
     * Soft-deletes a list. When isLastList is true, a default list is created first in the same
     * transaction and its id is returned; otherwise the result is -1. needToSync only affects the
     * sync registration of that new list. Items of the deleted list are left as they are.
     */
    public long markForDeletionList(long listId, boolean isLastList, boolean needToSync) {
        Logger.d("DataProxy.markForDeletionList", listId, isLastList);
        long listIdOfCreatedList = -1;
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            if (isLastList) {
                listIdOfCreatedList = createDefaultList(db, needToSync);
            }

            markForDeletionList(db, listId);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.markForDeletionList exception =", e.toString());
            Logger.d("DataProxy.markForDeletionList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(true);
        }

        return listIdOfCreatedList;
    }

    /**
     * Soft-deletes every live item of a list and returns their ids, then advances each item's
     * deleted field. Items without a sync wrapper are skipped in the field step, because that
     * lookup does not create one.
     */
    private ArrayList<Long> markForDeletionAllProductsInList(SQLiteDatabase db, long listId) {

        ArrayList<Long> entityNumbersOfMarkedForDeletionProducts = new ArrayList<Long>();

        //select all products in list for marking (instead of simple UPDATE), because
        //we need to remember product id's for update their fields and clocks.
        String sqlQuery = "select _id from listItems where list_id="
                + listId
                + " and deleted='false';";

        Cursor cursor = db.rawQuery(sqlQuery, null);

        ContentValues values = new ContentValues();
        values.put("deleted", "true");

        while (cursor.moveToNext()) {
            long productId = cursor.getLong(cursor.getColumnIndex("_id"));
            db.update("listItems", values, "_id=" + productId, null);
            entityNumbersOfMarkedForDeletionProducts.add(productId);
        }
        cursor.close();
        // Field updates run after the cursor is closed, once every id is known.
        updateFieldsForMarkedForDeletionAllProductsInList(db, entityNumbersOfMarkedForDeletionProducts);
        return entityNumbersOfMarkedForDeletionProducts;
    }

    protected void updateFieldsForMarkedForDeletionAllProductsInList(SQLiteDatabase db, ArrayList<Long> entityNumbers) {
        long syncWrapperId;
        for (Long entityId : entityNumbers) {
            syncWrapperId = getSyncWrapperIdForEntity(db, entityId, "listItem", false);
            updateFieldAndClock(db, "deleted", syncWrapperId);
        }
    }

    /**
     * Records the deletion as a local change (isSynced false).
     */
    private void markForDeletionList(SQLiteDatabase db, long listId) {
        updateDeletionListStatus(db, listId, true, false);
    }

    /**
     * Writes the deleted flag and records it in the list's emails and deleted fields. Setting the
     * flag also removes the account's own email row, which is why the emails field changes too;
     * clearing the flag does not re-add it. With isSynced true the fields keep their sync_status
     * and only this device's clocks advance.
     */
    protected void updateDeletionListStatus(SQLiteDatabase db, long listId,
                                            boolean isSet, boolean isSynced) {
        ContentValues values = new ContentValues();
        values.put("deleted", isSet ? "true" : "false");
        db.update("lists", values, "_id=" + listId, null);

        if (isSet) {
            // Remove from emails table
            String where = "list_id=" + listId +
                    " and email=" + DatabaseUtils.sqlEscapeString(Config.getAccountEmail());
            db.delete("emails", where, null);
        }
        updateFieldsForMarkedForDeletionList(db, listId, isSynced);
    }

    /**
     * Collects every email linked to the list into a JSON array of strings; a list with no emails
     * gives [].
     */
    protected JsonArray getEmailsAsJSONArray(SQLiteDatabase db, final long listId) {
        JsonArray emails = new JsonArray();
        String sqlQuery = "select email from emails where list_id=" + listId + ";";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        while (cursor.moveToNext()) {
            emails.add(cursor.getString(cursor.getColumnIndex("email")));
        }

        cursor.close();
        Logger.d("for sync emails =", emails.toString());
        return emails;
    }

    /**
     * Counts a list's email rows, the account's own included, through its own database handle and
     * without a transaction.
     */
    protected int getEmailCountInList(final long listId) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();

        String sqlQuery = "select _id from emails where list_id="
                + listId
                + ";";

        Cursor cursor = db.rawQuery(sqlQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns every row of the emails table; the caller must close the cursor.
     */
    protected Cursor getEmailsCursor() {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        String sqlQuery = "select * from emails;";

        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Uses an existing wrapper only. For a list never registered, the id is -1 and both field
     * updates return without writing.
     */
    protected void updateFieldsForMarkedForDeletionList(SQLiteDatabase db, long entityNumber, boolean isSynced) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, entityNumber, "list", false);
        updateFieldAndClock(db, "emails", syncWrapperId, isSynced);
        updateFieldAndClock(db, "deleted", syncWrapperId, isSynced);
    }

    private void updateFieldAndClock(SQLiteDatabase db, String fieldName, long syncWrapperId) {
        updateFieldAndClock(db, fieldName, syncWrapperId, false);
    }

    /**
     * Records one local change to a tracked attribute. With no wrapper it logs and stops. When the
     * field exists, it is set to changed with a new changed_at unless isSynced is true, and this
     * device's clock is incremented, so a clock at sequence 1 becomes 2. If this device has no
     * clock for the field yet, one is created at 0 or 1. If the field itself is missing, a new
     * field and clock are created with the same isSynced flag.
     */
    private void updateFieldAndClock(SQLiteDatabase db, String fieldName, long syncWrapperId, boolean isSynced) {
        String sqlQuery;
        if (syncWrapperId < 0) {
            Logger.d("DataProxy.updateFieldAndClock() syncWrapperId = -1");
            return;
        }
        long fieldId = getFieldId(db, fieldName, syncWrapperId);

        if (fieldId > -1) {
            if (!isSynced) {
                ContentValues value = new ContentValues();
                value.put("sync_status", DBHelper.SYNC_STATUS_CHANGED);
                value.put("changed_at", _appManager.getTime());
                // Updates every fields row with this wrapper and name, the same pair getFieldId
                // matched on.
                String where = "syncWrapperId"
                        + "=" + syncWrapperId
                        + " and name"
                        + "=" + DatabaseUtils.sqlEscapeString(fieldName);
                db.update("fields", value, where, null);
            }

            sqlQuery = "select * from clocks" +
                    " where fieldId=" + fieldId +
                    " and deviceId=" + DatabaseUtils.sqlEscapeString(_deviceId) + ";";

            Cursor cursor = db.rawQuery(sqlQuery, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long clockId = cursor.getLong(cursor.getColumnIndex("_id"));
                // The increment runs in SQL, so the current sequence is never read back first.
                sqlQuery = "update clocks set sequence=sequence+1 " +
                        "where _id=" + clockId + ";";
                db.execSQL(sqlQuery);
            } else {
                createClock(db, fieldId, isSynced);
            }

            cursor.close();
        } else {
            createSyncObjects(db, fieldName, syncWrapperId, isSynced);
        }
    }

    /**
     * Copies a list into a new list with the same name, registered for sync. Each live item is
     * copied with the same product, purchase state and amount but a new created_at. Every copy
     * goes through addProduct, so each gets its own sync fields and raises its product's
     * use_count. When the source has no live items, the empty copy is still committed but the
     * update and widget callbacks are skipped.
     */
    public long cloneList(long listId) {
        Logger.d("DataProxy.cloneList", listId);
        long newListId = -1;
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            newListId = createList(db, getListNameById(db, listId));
            long createdTime = _appManager.getTime();
            long uniqueId = -1;
            String sqlQuery = "select * from listItems"
                    + " where list_id=" + listId
                    + " and deleted='false';";
            Cursor cursor = db.rawQuery(sqlQuery, null);

            while (cursor.moveToNext()) {
                uniqueId = cursor.getLong(cursor.getColumnIndex("uniqueItemId"));
                ContentValues values = new ContentValues();
                values.put("uniqueItemId", uniqueId);
                values.put("list_id", newListId);
                values.put("is_purchased",
                        cursor.getString(cursor.getColumnIndex("is_purchased")));
                values.put("deleted", "false");
                values.put("created_at", createdTime);
                values.put("amount",
                        cursor.getString(cursor.getColumnIndex("amount")));

                addProduct(db, values);
            }

            if (cursor.getCount() > 0) {
                needSync = true;
            } else {
                needSync = false;
            }

            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.cloneList exception =", e.toString());
            Logger.d("DataProxy.cloneList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(true);
        }

        return newListId;
    }

    /**
     * Inserts a list item and wires it into sync in a fixed order. The insert yields the id the
     * new wrapper needs, then the list is registered if it is not already, and the product's
     * use_count rises. values must contain list_id and uniqueItemId. Returns the new row id.
     */
    private long addProduct(SQLiteDatabase db, ContentValues values) {
        long productId = db.insert("listItems", null, values);
        createFieldsForNewProduct(db, productId);
        addListToSync(db, values.getAsLong("list_id"));
        updateUseCount(db, values);
        return productId;
    }

    /**
     * Creates the item's wrapper and its six tracked fields, all marked changed.
     */
    protected void createFieldsForNewProduct(SQLiteDatabase db, long productId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, productId, "listItem");

        createSyncObjects(db, "list_id", syncWrapperId);
        createSyncObjects(db, "title", syncWrapperId);
        createSyncObjects(db, "amount", syncWrapperId);
        createSyncObjects(db, "is_purchased", syncWrapperId);
        createSyncObjects(db, "deleted", syncWrapperId);
        createSyncObjects(db, "created_at", syncWrapperId);
    }

    /**
     * Adds one to use_count and sets last_use to now for the uniqueItemId in values, then records
     * both in sync. An id with no uniqueItems row changes nothing in that table.
     */
    protected void updateUseCount(SQLiteDatabase db, ContentValues values) {
        String sqlQuery = "update uniqueItems set use_count="
                + "use_count+1, last_use=" + _appManager.getTime()
                + " where _id=" + values.getAsLong("uniqueItemId") + ";";

        db.execSQL(sqlQuery);
        updateFieldsForUpdatingUseCount(db, values);
    }

    /**
     * A product never registered for sync gets its wrapper and all five fields created, already
     * marked changed; otherwise only use_count and last_use advance.
     */
    protected void updateFieldsForUpdatingUseCount(SQLiteDatabase db, ContentValues values) {

        long uniqueId = values.getAsLong("uniqueItemId");
        long syncWrapperId = getSyncWrapperIdForEntity(db, uniqueId, "uniqueItem", false);

        if (syncWrapperId < 0) {
            createFieldForUniqueProduct(db, uniqueId);
        } else {
            updateFieldAndClock(db, "use_count", syncWrapperId);
            updateFieldAndClock(db, "last_use", syncWrapperId);
        }
    }

    /**
     * Registers a unique product, whose wrapper idx is its name. name and like_name are not among
     * the tracked fields.
     */
    protected void createFieldForUniqueProduct(SQLiteDatabase db, long uniqueId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, uniqueId, "uniqueItem");
        createSyncObjects(db, "deleted", syncWrapperId);
        createSyncObjects(db, "last_use", syncWrapperId);
        createSyncObjects(db, "use_count", syncWrapperId);
        createSyncObjects(db, "group_id", syncWrapperId);
        createSyncObjects(db, "permanent", syncWrapperId);
    }

    /**
     * Builds text for the list's unpurchased items in display order: group descending, then name.
     * Items are joined by a comma and newline, and an amount follows ': ' only when non-empty.
     * Milk with "2 l" and Bread with "" give "Milk: 2 l,\nBread". An empty list yields "", and an
     * exception yields whatever was built before it.
     */
    public String getFormattedList(long listId) {
        String resultString = "";
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            boolean isPurchased = false;
            Cursor cursor = getProductsCursor(db, listId, isPurchased);
            int nameIndex = cursor.getColumnIndex("name");
            int amountIndex = cursor.getColumnIndex("amount");
            int rowCount = cursor.getCount();
            String name;
            String amount;

            if (rowCount != 0) {
                for (int i = 0; i < rowCount; i++) {
                    cursor.moveToNext();
                    name = cursor.getString(nameIndex);
                    amount = cursor.getString(amountIndex);

                    if (i > 0) {
                        resultString += ",\n";
                    }

                    resultString += name;

                    if (amount.length() > 0) {
                        resultString += ": " + amount;
                    }
                }
            }

            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.getFormattedList exception =", e.toString());
            Logger.d("DataProxy.getFormattedList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        return resultString;
    }

    /**
     * Joins items with their unique product to get name and group, and always excludes deleted
     * items. isPurchased is written into the SQL as 'true' or 'false' to match the stored text.
     * Purchased items are ordered by purchase time, newest first; others by group descending, then
     * like_name. listItems._id is selected, so callers can read "_id".
     */
    private Cursor getProductsCursor(SQLiteDatabase db, long listId, boolean isPurchased) {
        String sqlQuery = "select uniqueItems.name, "
                + "uniqueItems.group_id, "
                + "listItems.amount, "
                + "listItems._id, "
                + "listItems.uniqueItemId, "
                + "listItems.list_id, "
                + "listItems.changed"
                + " from listItems" +
                " inner join uniqueItems" +
                " on listItems.uniqueItemId = "
                + "uniqueItems._id" +
                " where listItems.list_id"
                + "=" + listId + " and "
                + "listItems.is_purchased='" + isPurchased + "'"
                + " and listItems.deleted='false'"
                + " order by " + (isPurchased ? "listItems.purchased_date DESC" : "uniqueItems.group_id DESC, "
                + "uniqueItems.like_name ASC") + ";";

        return db.rawQuery(sqlQuery, null);
    }

    public Cursor getProductsCursor(long listId, boolean isPurchased) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        return getProductsCursor(db, listId, isPurchased);
    }

    /**
     * Non-deleted rows of the list from listItems alone, with no join and no ordering.
     */
    public Cursor getProductsCursor(long listId) {
        return getProductsCursor(_appManager.getDBHelper().getWritableDatabase(), false, listId);
    }

    /**
     * isAll true also returns soft-deleted items, which clearDefaultLists needs in order to remove
     * every row of a list.
     */
    private Cursor getProductsCursor(SQLiteDatabase db, boolean isAll, long listId) {
        StringBuilder sqlQuery = new StringBuilder();

        sqlQuery.append("select * from ")
                .append("listItems")
                .append(" where ")
                .append("list_id")
                .append("=").append(listId);

        if (!isAll) {
            sqlQuery.append(" and ")
                    .append("deleted")
                    .append("='false'");
        }

        sqlQuery.append(";");

        return db.rawQuery(sqlQuery.toString(), null);
    }

    /**
     * Moves a unique product to another group and refreshes the widget without reset; an exception
     * rolls back and skips the callbacks.
     */
    public void changeUniqueProductGroup(long uniqueId, int newUniqueProductGroup) {
        Logger.d("DataProxy.changeUniqueProductGroup", uniqueId, newUniqueProductGroup);
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        boolean needSync = false;
        db.beginTransaction();

        try {
            changeUniqueProductGroup(db, uniqueId, newUniqueProductGroup);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.changeUniqueProductGroup exception =", e.toString());
            Logger.d("DataProxy.changeUniqueProductGroup stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Setting the group also clears the deleted flag, so choosing a group for a deleted product
     * revives it.
     */
    private void changeUniqueProductGroup(SQLiteDatabase db, long uniqueId, int productGroup) {
        ContentValues values = new ContentValues();
        values.put("group_id", productGroup);
        values.put("deleted", "false");
        db.update("uniqueItems", values, "_id=" + uniqueId, null);
        updateFieldsForSetProductGroup(db, uniqueId);
    }

    /**
     * An unregistered product gets all five fields created; a registered one advances group_id and
     * deleted.
     */
    protected void updateFieldsForSetProductGroup(SQLiteDatabase db, long uniqueId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, uniqueId, "uniqueItem", false);

        if (syncWrapperId < 0) {
            createFieldForUniqueProduct(db, uniqueId);
        } else {
            updateFieldAndClock(db, "group_id", syncWrapperId);
            updateFieldAndClock(db, "deleted", syncWrapperId);
        }
    }

    /**
     * Edits an existing list item from free text that may carry an amount.
     */
    public void changeProduct(long productId, String productName, int newProductGroup) {
        Logger.d("DataProxy.changeProduct", productId, productName, newProductGroup);
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        boolean needSync = false;
        db.beginTransaction();

        try {
            changeProductNameAndGroupId(db, productId, productName, newProductGroup);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.changeProduct exception =", e.toString());
            Logger.d("DataProxy.changeProduct stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Parses the text into name and amount; an empty name leaves the item unchanged. Otherwise the
     * item points to the unique product with that name, which is created in the given group or
     * moved there. The amount is written only if it differs from the stored one. Repointing runs
     * even when the item already used that product, so its use_count still rises and its title
     * field advances.
     */
    private void changeProductNameAndGroupId(SQLiteDatabase db, long productId, String
            inputProductNameString, int newProductGroup) {
        Map<String, String> productNameAndCount =
                parseStringForContentAndCount(inputProductNameString);

        String productContent =
                productNameAndCount.get("name");
        String productCount = productNameAndCount.get("amount");

        if (!productContent.equals("")) {
            long uniqueProductId =
                    getUniqueProductIdByName(db, productContent);

            if (uniqueProductId < 0) {
                uniqueProductId = addUniqueProduct(db, productContent, newProductGroup);
            } else {
                changeUniqueProductGroup(db, uniqueProductId, newProductGroup);
            }

            changeUniqueIdInProduct(db, productId, uniqueProductId);

            if (!productCount.equals(getAmountByProductId(db, productId))) {
                changeAmountInProduct(db, productId, productCount);
            }
        }
    }

    /**
     * Returns the stored amount, or an empty string when no item has that id.
     */
    private String getAmountByProductId(SQLiteDatabase db, long productId) {
        String result = "";
        String sqlQuery = "select amount from listItems where _id="
                + productId
                + ";";

        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex("amount"));
        }

        cursor.close();
        return result;
    }

    /**
     * Writes the new amount and passes it to GA.measurements. It then advances the item's amount
     * field, creating the item's wrapper if it has none.
     */
    private void changeAmountInProduct(SQLiteDatabase db, long productId, String newAmount) {
        GA.measurements(newAmount);
        ContentValues values = new ContentValues();
        values.put("amount", newAmount);
        db.update("listItems", values, "_id=" + productId, null);
        updateFieldsForChangeAmountInProduct(db, productId);
    }

    private void updateFieldsForChangeAmountInProduct(SQLiteDatabase db, long productId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, productId, "listItem");
        updateFieldAndClock(db, "amount", syncWrapperId);
    }

    /**
     * Inserts a unique product with like_name as its lowercase name, and deleted and permanent set
     * to 'false'. When the insert returns -1, the id is looked up by name instead, which also
     * revives a deleted row. Returns -1 only when both steps find nothing.
     */
    protected long addUniqueProduct(SQLiteDatabase db, String productName, int productGroup) {
        ContentValues values = new ContentValues();
        values.put("name", productName);
        values.put("like_name", productName.toLowerCase());
        values.put("group_id", productGroup);
        values.put("deleted", "false");
        values.put("permanent", "false");
        values.put("created_at", _appManager.getTime());
        long result = db.insert("uniqueItems", null, values);

        if (result < 0) {
            result = getUniqueProductIdByName(db, productName);
        }

        return result;
    }

    /**
     * Repoints the item, advances its title field and raises the new product's use_count;
     * updateUseCount reads uniqueItemId from these same values.
     */
    private void changeUniqueIdInProduct(SQLiteDatabase db, long productId, long uniqueId) {
        ContentValues values = new ContentValues();
        values.put("uniqueItemId", uniqueId);
        db.update("listItems", values, "_id=" + productId, null);
        updateFieldsForChangeUniqueIdInProduct(db, productId);
        updateUseCount(db, values);
    }

    private void updateFieldsForChangeUniqueIdInProduct(SQLiteDatabase db, long productId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, productId, "listItem");
        updateFieldAndClock(db, "title", syncWrapperId);
    }

    /**
     * Non-deleted lists, oldest first.
     */
    public Cursor getListsCursor() {
        return getListsCursor(_appManager.getDBHelper().getWritableDatabase(), false);
    }

    /**
     * With onlySyncedLists false only non-deleted lists are returned; with true no filter applies
     * and deleted lists are included. Either way rows are ordered by created_at ascending.
     */
    protected Cursor getListsCursor(SQLiteDatabase db, boolean onlySyncedLists) {
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("select * from ").append("lists");

        if (!onlySyncedLists) {
            sqlQuery.append(" where ").append("deleted").append("='false'");
        }
        sqlQuery.append(" order by ").append("created_at").append(";");

        return db.rawQuery(sqlQuery.toString(), null);
    }

    /**
     * Counts only non-deleted lists.
     */
    public int getNumLists() {
        Cursor cursor = getListsCursor();
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public int getProductGroupByName(String name) {
        return getProductGroupByName(_appManager.getDBHelper().getWritableDatabase(), name);
    }

    /**
     * Returns the group of a non-deleted product with exactly this name, or -1 when none matches.
     */
    private int getProductGroupByName(SQLiteDatabase db, String productName) {
        String sqlQuery = "select group_id from uniqueItems where deleted='false' and name="
                + DatabaseUtils.sqlEscapeString(productName)
                + ";";

        int result = -1;
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(cursor.getColumnIndex("group_id"));
        }

        cursor.close();

        return result;
    }

    /**
     * A first rename registers the list as addListToSync does, and the new name field is already
     * marked changed. Later renames only advance the name field.
     */
    protected void updateOrCreateFieldsForSetListName(SQLiteDatabase db, long listId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, listId, "list", false);

        if (syncWrapperId < 0) {
            syncWrapperId = getSyncWrapperIdForEntity(db, listId, "list");
            createSyncObjects(db, "name", syncWrapperId);
            createSyncObjects(db, "emails", syncWrapperId);
            createSyncObjects(db, "deleted", syncWrapperId);
            createSyncObjects(db, "created_at", syncWrapperId);
            String accountEmail = Config.getAccountEmail();
            addEmail(db, listId, accountEmail);
        } else {
            updateFieldAndClock(db, "name", syncWrapperId);
        }
    }

    /**
     * Empty string when the id has no row; deleted lists are still found.
     */
    private String getListNameById(SQLiteDatabase db, long listId) {
        String sqlQuery = "select name from lists"
                + " where _id=" + listId + ";";

        String result = "";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex("name"));
        }

        cursor.close();
        return result;
    }

    /**
     * Localized name used both for new lists and to recognize untouched ones in clearDefaultLists.
     */
    private String getDefaultListName() {
        return _context.getResources().getString(R.string.default_list_name);
    }

    /**
     * Returns the fields id for a wrapper and attribute name, or -1 when absent.
     */
    private long getFieldId(SQLiteDatabase db, String fieldName, long syncWrapperId) {
        long fieldId = -1;
        String sqlQuery = "select _id from fields where "
                + "syncWrapperId=" + syncWrapperId + " and name"
                + "=" + DatabaseUtils.sqlEscapeString(fieldName) + ";";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            fieldId = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        cursor.close();
        return fieldId;
    }

    /**
     * Cursor with only the name column; deleted lists are included.
     */
    public Cursor getListCursor(long listId) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        String sqlQuery = "select name from lists where _id=" + listId + ";";
        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Falls back to the localized default name when no row has the id.
     */
    public String getListName(long listId) {
        Cursor cursor = getListCursor(listId);
        String result;

        if (cursor.getCount() == 0) {
            cursor.close();
            result = getDefaultListName();
        } else {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
        }

        return result;
    }

    /**
     * Renames only when the new name is non-empty and differs from the stored one. Otherwise the
     * transaction commits with no change and the callbacks are skipped.
     */
    public void changeListName(long listId, String newListName) {
        Logger.d("DataProxy.changeListName", listId, newListName);
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            if (newListName.length() > 0 &&
                    !newListName.equals(getListNameById(db, listId))) {
                changeListName(db, listId, newListName);
                needSync = true;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.changeListName exception =", e.toString());
            Logger.d("DataProxy.changeListName stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Writes the name, then registers the list or advances its name field.
     */
    private void changeListName(SQLiteDatabase db, long listId, String inputListName) {
        ContentValues values = new ContentValues();
        values.put("name", inputListName);
        db.update("lists", values, "_id=" + listId, null);
        updateOrCreateFieldsForSetListName(db, listId);
    }

    /**
     * Flips the purchased state of a live item and returns the new state. A missing or deleted
     * item makes getPurchasedStatusProduct throw, so nothing is written, the callbacks are skipped
     * and false is returned.
     */
    public boolean purchaseProduct(long productId) {
        Logger.d("DataProxy.purchaseProduct", productId);
        boolean isPurchased = false;
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            if (!getPurchasedStatusProduct(db, productId)) {
                isPurchased = true;
            } else {
                isPurchased = false;
            }
            changePurchasedInProduct(db, productId, isPurchased);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.purchaseProduct exception =", e.toString());
            Logger.d("DataProxy.purchaseProduct stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }

        return isPurchased;
    }

    /**
     * purchased_date is set only when marking purchased. Unmarking keeps the old date, and only
     * purchased items are ordered by it.
     */
    private void changePurchasedInProduct(SQLiteDatabase db, long productId, boolean isPurchased) {
        ContentValues values = new ContentValues();
        values.put("is_purchased", String.valueOf(isPurchased));
        if (isPurchased) {
            values.put("purchased_date", _appManager.getTime());
        }
        db.update("listItems", values, "_id=" + productId, null);
        updateFieldsForChangePurchasedInProduct(db, productId);
    }

    private void updateFieldsForChangePurchasedInProduct(SQLiteDatabase db, long productId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, productId, "listItem");
        updateFieldAndClock(db, "is_purchased", syncWrapperId);
    }

    /**
     * Any stored text other than 'true', ignoring case, reads as false. Throws when no live item
     * has the id, closing the cursor first.
     */
    private boolean getPurchasedStatusProduct(SQLiteDatabase db, long productId) throws Exception {
        String sqlQuery = "select is_purchased from listItems" +
                " where _id=" + productId + " and " +
                "deleted='false';";

        Cursor cursor = db.rawQuery(sqlQuery, null);
        boolean result;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_purchased")));
        } else {
            cursor.close();
            throw new Exception("product with id=" + productId + " doesn't exist");
        }

        cursor.close();
        return result;
    }

    /**
     * Builds suggestions for typed text. Empty text or a lone '%' returns new Record(0) without
     * touching the database. Otherwise prefix matches come first, ranked by use_count. While fewer
     * than Config.HINTS_MAX_COUNT names are held, a second query adds names containing the text
     * after at least one character, excluding names already held. For "mi", "milk" would come from
     * the first query and "salami" from the second.
     */
    @Override
    public Record<String> getProductsForHinter(String productNameString) {
        Record<String> indexedNames;

        if (productNameString.equals("") || productNameString.equals("%")) {
            indexedNames = new Record<String>(0);
        } else {
            SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
            indexedNames = new Record<String>();
            Cursor cursor = getProductsByLike(db, productNameString);
            createHintRecords(cursor, indexedNames);
            cursor.close();

            // top up with names containing the string elsewhere
            if (indexedNames.size() < Config.HINTS_MAX_COUNT) {
                String notLikeCondition = getNotLike(indexedNames);
                int limit = Config.HINTS_MAX_COUNT - indexedNames.size();
                // The limit is the remaining room; with a cap of 8 and three names found it would
                // be 8 - 3 = 5.
                cursor = getProductsByLike(db, productNameString, limit, notLikeCondition);
                createHintRecords(cursor, indexedNames);
                cursor.close();
            }
        }

        return indexedNames;
    }

    /**
     * Builds an SQL list of the names already held, each escaped, such as ('milk', 'mint'); with
     * no names it is just "()".
     */
    private String getNotLike(Record<String> indexedNames) {
        StringBuilder result = new StringBuilder();
        int indexedNamesSize = indexedNames.size();
        result.append("(");
        for (int i = 0; i < indexedNamesSize; ++i) {
            result.append(DatabaseUtils.sqlEscapeString(indexedNames.valueAt(i)));

            if (i != indexedNamesSize - 1) {
                result.append(", ");
            }
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Puts each row into the Record with the group id as key argument and the name as value; the
     * caller closes the cursor.
     */
    private void createHintRecords(Cursor cursor, Record<String> indexedNames) {
        int groupIdIndex = cursor.getColumnIndex("group_id");
        int nameIndex = cursor.getColumnIndex("name");

        while (cursor.moveToNext()) {
            indexedNames.put(cursor.getInt(groupIdIndex), cursor.getString(nameIndex));
        }
    }

    /**
     * Prefix match on like_name: the lowercase text followed by %, capped at 20 rows and ranked by
     * use_count, then name. A '%' or '_' typed by the user also acts as a LIKE wildcard, since
     * only quotes are escaped.
     */
    private Cursor getProductsByLike(SQLiteDatabase db, String productNameString) {
        StringBuilder likeCondition = new StringBuilder();
        likeCondition.append(DatabaseUtils.sqlEscapeString(productNameString.toLowerCase() + "%"));
        String sqlQuery = "select name, group_id"
                + " from uniqueItems"
                + " where deleted='false' and like_name"
                + " like "
                + likeCondition
                + " order by use_count"
                + " DESC, like_name"
                + " ASC limit 20"
                + ";";
        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Infix match: %_text% needs at least one character before the text. A name that starts with
     * the text can still match if the text recurs later, so the NOT IN list drops names already
     * held.
     */
    private Cursor getProductsByLike(SQLiteDatabase db, String productNameString,
                                    int limit, String notLikeCondition) {
        StringBuilder likeCondition = new StringBuilder();
        likeCondition.append(DatabaseUtils.sqlEscapeString("%_" + productNameString.toLowerCase() + "%"));
        String sqlQuery = "select name, group_id"
                + " from uniqueItems"
                + " where deleted='false' and like_name"
                + " like "
                + likeCondition
                + " and name"
                + " not in "
                + notLikeCondition
                + " order by use_count"
                + " DESC, like_name"
                + " ASC limit "
                + limit
                + ";";
        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Adds one or more items typed as free text to a list in one transaction; null or empty input
     * returns at once. Each piece is trimmed and added through createProductAndAddToList. When
     * several products arrive with Config.DEFAULT_GROUP, the group passed is -1, so new names get
     * DEFAULT_GROUP and existing names keep their current group.
     */
    public void addProducts(String inputProductNameString, long listId, int newProductGroup) {
        Logger.d("DataProxy.addProducts", inputProductNameString, listId, newProductGroup);
        if (inputProductNameString == null
                || inputProductNameString.length() == 0) {
            return;
        }
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        boolean needSync = false;
        db.beginTransaction();

        try {
            // commas not between digits separate products; commas inside numbers become decimal points
            inputProductNameString =
                    inputProductNameString.replaceAll("(,(?!\\d)|(?<=[^\\d]),)", ";");
            // Trace: "milk 1,5, bread" becomes "milk 1,5; bread", then "milk 1.5; bread", then
            // "milk 1.5, bread", which splits into "milk 1.5" and " bread". A semicolon typed by
            // the user also ends up as a separator.
            inputProductNameString =
                    inputProductNameString.replace(",", ".");
            inputProductNameString =
                    inputProductNameString.replace(";", ",");
            // Empty pieces from ",," survive the split and are skipped after trimming; trailing
            // empty pieces are dropped by split itself.
            String[] productsArray = inputProductNameString.split(",");
            int productCount = productsArray.length;

            for (String product : productsArray) {
                createProductAndAddToList(db, listId, product.trim(),
                        productCount > 1 && newProductGroup == Config.DEFAULT_GROUP ? -1 : newProductGroup);
            }

            needSync = true;
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Logger.d("DataProxy.addProducts exception =", e.toString());
            Logger.d("DataProxy.addProducts stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Adds one parsed item to the list; an empty parsed name adds nothing. The product is found by
     * exact name, which revives it if deleted, or created in productGroup, where a negative group
     * means DEFAULT_GROUP. An existing product moves only when productGroup is positive and
     * differs from its current group. The item then goes through addProduct, and its amount is
     * passed to GA.measurements.
     */
    private void createProductAndAddToList(SQLiteDatabase db, long listId,
                                           String productNameString, int productGroup) {
        if (productNameString == null || productNameString.length() == 0) {
            return;
        }
        Map<String, String> productNameAndCount =
                parseStringForContentAndCount(productNameString);

        String productName =
                productNameAndCount.get("name");
        String productAmount =
                productNameAndCount.get("amount");

        long createdTime = _appManager.getTime();

        if (!productName.equals("")) {
            long uniqueProductId =
                    getUniqueProductIdByName(db, productName);

            if (uniqueProductId < 0) { // unique product with productName was not found
                //create unique product with new group
                uniqueProductId =
                        addUniqueProduct(db, productName, productGroup < 0 ? Config.DEFAULT_GROUP : productGroup);
            } else { // Unique product with productName was found
                if (productGroup != getProductGroupByName(db, productName)
                        && productGroup > 0) {
                    // Move unique product to new group
                    changeUniqueProductGroup(db, uniqueProductId, productGroup);
                }
            }

            ContentValues values = new ContentValues();
            values.put("uniqueItemId", uniqueProductId);
            values.put("list_id", listId);
            values.put("is_purchased", "false");
            values.put("deleted", "false");
            values.put("created_at", createdTime);
            values.put("amount", productAmount);
            addProduct(db, values);
            GA.measurements(productAmount);
        }
    }

    /**
     * Splits text into a name and an amount, both trimmed. With a colon, the first part is the
     * name and the rest is concatenated with no separator, so "milk:2:l" gives "milk" and "2l".
     * Without one, the pattern from R.string.REG_EXP_FOR_COUNT_PARSING must match the whole text,
     * and its second-to-last group is the count. Text made only of colons splits into nothing, so
     * both values stay empty.
     */
    private Map<String, String> parseStringForContentAndCount(String productString) {
        String productContent, productCount;
        productContent = "";
        productCount = "";
        String[] splitedString = productString.split(":");
        if (splitedString.length == 1) { //Just word(s) without or with count
            Pattern regexp = Pattern
                    .compile(_context.getResources().getString(R.string.REG_EXP_FOR_COUNT_PARSING), Pattern.CASE_INSENSITIVE);
            Matcher m = regexp.matcher(productString);
            if (m.matches()) {
                productCount = m.group(m.groupCount() - 1);
                // Text after the count is appended to it, and the count is then removed from the
                // name. If the group captured "2" in "milk 2 l", the split gives "milk " and " l",
                // so the amount becomes "2 l" and the name "milk". split and replaceAll treat the
                // count as a regular expression.
                String[] splitByDigits = productString.split(productCount);
                if (splitByDigits.length > 1) {
                    productCount += splitByDigits[splitByDigits.length - 1];
                }
                productContent = productString.replaceAll(productCount, "");
            } else {
                // A trailing colon, as in "milk:", still lands here because split drops trailing
                // empty strings; this replace strips it.
                productContent = productString.replace(":", "");
            }
        } else if (splitedString.length > 1) { //word and count or 2 words
            productContent = splitedString[0];
            // removeElement drops the first element equal to the name, which is index 0 itself.
            String[] countParts = ArrayUtils.removeElement(splitedString, splitedString[0]);
            productCount = StringUtils.join(countParts);
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put("name", productContent.trim());
        result.put("amount", productCount.trim());

        return result;
    }

    /**
     * Looks up a unique product by exact name, whatever its deleted flag, and returns its id or
     * -1. The lookup also writes: a deleted match is revived and its deleted field recorded in
     * sync, so each caller that finds a product by name restores it.
     */
    protected long getUniqueProductIdByName(SQLiteDatabase db, String productName) {
        long uniqueProductID = -1;
        String sqlQuery = "select * from uniqueItems"
                + " where name="
                + DatabaseUtils.sqlEscapeString(productName) + ";";
        Cursor unicCursor = db.rawQuery(sqlQuery, null);

        if (unicCursor.getCount() > 0) {
            unicCursor.moveToFirst();
            uniqueProductID = unicCursor.getLong(unicCursor.getColumnIndex("_id"));
            boolean isDeleted = Boolean.parseBoolean(unicCursor.getString(unicCursor.getColumnIndex("deleted")));

            if (isDeleted) {
                unMarkUniqueProductAsDeleted(db, uniqueProductID);
            }
        }

        unicCursor.close();
        return uniqueProductID;
    }

    /**
     * Soft-deletes one list item and advances its deleted field; the callbacks run even if no row
     * had that id.
     */
    public void markForDeletionProduct(long entityNumber) {
        Logger.d("DataProxy.markForDeletionProduct", entityNumber);
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            markForDeletionProduct(db, entityNumber);
            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.markForDeletionProduct exception =", e.toString());
            Logger.d("DataProxy.markForDeletionProduct stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    private void markForDeletionProduct(SQLiteDatabase db, long productId) {
        ContentValues values = new ContentValues();
        values.put("deleted", "true");
        db.update("listItems", values, "_id=" + productId, null);
        updateFieldsForMarkedForDeletionProduct(db, productId);
    }

    /**
     * Creates the item's wrapper when missing, then marks its deleted field changed.
     */
    protected void updateFieldsForMarkedForDeletionProduct(SQLiteDatabase db, long entityNumber) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, entityNumber, "listItem");
        updateFieldAndClock(db, "deleted", syncWrapperId);
    }

    /**
     * Rebuilds the data through DBHelper.onReset and reseeds the base products in one transaction;
     * unlike most writers it calls neither the update nor the widget callback.
     */
    public void resetData() {
        Logger.d("DataProxy.resetData() run");
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            _appManager.getDBHelper().onReset(db);
            addUniqueProductList(db, Config.BASE_UNIQUE_PRODUCT_LIST());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.resetData exception =", e.toString());
            Logger.d("DataProxy.resetData stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Non-deleted unique products in the requested order. Popularity mode also hides products
     * never used, and any other sortMode leaves rows unordered.
     */
    public Cursor getUniqueListCursor(int sortMode) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        String orderBy = "";
        String where = "deleted='false'";
        switch (sortMode) {
            case Config.SORT_BY_ABC:
                orderBy = " order by like_name ASC";
                break;
            case Config.SORT_BY_GROUP:
                orderBy = " order by group_id DESC, like_name ASC";
                break;
            case Config.SORT_BY_POP:
                where += " and use_count > 0";
                orderBy = " order by use_count DESC, like_name ASC";
                break;
        }

        String query = "select * from uniqueItems where " + where + orderBy + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Soft-deletes a unique product and every list item that references it, in any list and
     * whether or not the item was already deleted. The callbacks run only when some item
     * referenced it, though the product's own deletion commits either way.
     */
    public void markForDeletionUniqueProduct(long entityNumber) {
        Logger.d("DataProxy.markForDeletionUniqueProduct", entityNumber);
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            markForDeletionUniqueProduct(db, entityNumber);
            Cursor listItemCursor =
                    getProductsWithUniqueIdCursor(db, entityNumber);

            while (listItemCursor.moveToNext()) {
                //Delete all items from all lists with deleted unique product
                long productId =
                        listItemCursor.getLong(listItemCursor.getColumnIndex("_id"));
                markForDeletionProduct(db, productId);
            }

            if (listItemCursor.getCount() > 0) {
                needSync = true;
            } else {
                needSync = false;
            }

            listItemCursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.markForDeletionUniqueProduct exception =", e.toString());
            Logger.d("DataProxy.markForDeletionUniqueProduct stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * No deleted or list filter: every item made from this product.
     */
    private Cursor getProductsWithUniqueIdCursor(SQLiteDatabase db, long uniqueId) {
        String sqlQuery = "select _id from listItems where "
                + "uniqueItemId=" + uniqueId + ";";
        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Records the deletion in the product's fields, creating its wrapper and fields when it was
     * never registered.
     */
    private void markForDeletionUniqueProduct(SQLiteDatabase db, long uniqueId) {
        ContentValues values = new ContentValues();
        values.put("deleted", "true");
        db.update("uniqueItems", values, "_id=" + uniqueId, null);
        updateFieldsForMarkedForDeletionUniqueProduct(db, uniqueId);
    }

    /**
     * Shares the field update with deletion, since both change only the deleted attribute.
     */
    private void unMarkUniqueProductAsDeleted(SQLiteDatabase db, long uniqueId) {
        ContentValues values = new ContentValues();
        values.put("deleted", "false");
        db.update("uniqueItems", values, "_id=" + uniqueId, null);
        updateFieldsForMarkedForDeletionUniqueProduct(db, uniqueId);
    }

    protected void updateFieldsForMarkedForDeletionUniqueProduct(SQLiteDatabase db, long uniqueId) {
        long syncWrapperId = getSyncWrapperIdForEntity(db, uniqueId, "uniqueItem", false);

        if (syncWrapperId < 0) {
            createFieldForUniqueProduct(db, uniqueId);
        } else {
            updateFieldAndClock(db, "deleted", syncWrapperId);
        }
    }

    /**
     * Applies a batch of dictionary choices to a list. true adds a new item for that unique
     * product with an empty amount and passes the product's name to GA.itemsAddDictionary. false
     * soft-deletes the list's live item of that product. Entries run in HashMap order, and one
     * failure rolls back the whole batch.
     */
    public void changeProductList(long listId, HashMap<Long, Boolean> requestBuffer) {
        Logger.d("DataProxy.changeProductList", listId, requestBuffer.size());
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        boolean needSync = false;
        db.beginTransaction();

        try {
            long timeMillis = _appManager.getTime();

            for (Map.Entry<Long, Boolean> entry : requestBuffer
                    .entrySet()) {
                if (entry.getValue()) {
                    ContentValues values = new ContentValues();
                    values.put("uniqueItemId", entry.getKey());
                    values.put("list_id", listId);
                    values.put("is_purchased", "false");
                    values.put("deleted", "false");
                    values.put("created_at", timeMillis);
                    values.put("amount", "");
                    addProduct(db, values);
                    GA.itemsAddDictionary(getUniqueProductNameById(db, entry.getKey()));
                } else {
                    markForDeletionProduct(db,
                            getProductIdByUniqueIdAndListId(db, listId, entry.getKey()));
                }
            }

            needSync = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.markForDeletionUniqueProduct exception =", e.toString());
            Logger.d("DataProxy.markForDeletionUniqueProduct stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Returns the id of a live item of this product in this list, or -1 when there is none; with
     * several matches the first row returned is used.
     */
    private long getProductIdByUniqueIdAndListId(SQLiteDatabase db, long listId, Long keyId) {
        long result = -1;
        String sqlQuery = "select _id"
                + " from listItems"
                + " where deleted"
                + "='false' and "
                + "uniqueItemId"
                + "=" + keyId + " and "
                + "list_id"
                + "=" + listId + ";";

        Cursor lCursor = db.rawQuery(sqlQuery, null);

        if (lCursor.getCount() > 0) {
            lCursor.moveToFirst();
            result = lCursor.getInt(lCursor.getColumnIndex("_id"));
        }

        lCursor.close();
        return result;
    }

    /**
     * True when the list holds a live item of the product.
     */
    public boolean isProductListHasUniqueProduct(long listId, long uniqueId) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        return getProductIdByUniqueIdAndListId(db, listId, uniqueId) > -1 ? true : false;
    }

    /**
     * Copies data from the content providers queried below in one transaction. Unique products are
     * imported first so remappedId can translate their old ids into new ones; lists follow, each
     * with its items. productCursor stays null here, because importLists reassigns only its own
     * copy of the parameter. importLists and importProducts close the cursors they open.
     */
    public void importDataFromFreeVersion() {
        Logger.d("DataProxy.importDataFromFreeVersion start");
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        Cursor uniqCursor = null;
        Cursor listCursor = null;
        @SuppressWarnings("ConstantConditions")
        Cursor productCursor = null;
        HashMap<Long, Long> remappedId = new HashMap<Long, Long>();
        Intent intent;

        try {
            Uri uriUniq = Uri.parse("content://" + "com.jalvino.bmap" + "." + "unique_items");
            uniqCursor = _context.getContentResolver().query(uriUniq, null, null, null, null);
            importUniques(db, uniqCursor, remappedId);
            Uri uriLists = Uri.parse("content://" + "com.jalvino.bmap" + "." + "lists");
            listCursor = _context.getContentResolver().query(uriLists, null, null, null, null);
            importLists(db, listCursor, productCursor, remappedId);
            db.setTransactionSuccessful();
            intent = new Intent();
            intent.setAction("com.jalvino.android.bmp.intent.action.ENTITIES_UPDATE");
            // Sent, along with the widget reset, only when both imports finished without an
            // exception.
            _appManager.getContext().sendBroadcast(intent);
            updateWidget(true);
        } catch (Exception e) {
            Logger.d("DataProxy.importDataFromFreeVersion exception =", e.toString());
            Logger.d("DataProxy.importDataFromFreeVersion stackTrace =", e.getStackTrace());
        } finally {
            if (uniqCursor != null) uniqCursor.close();
            if (listCursor != null) listCursor.close();
            if (productCursor != null) productCursor.close();
            // endTransaction runs after the cursors are closed and commits only if
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }

        Logger.d("DataProxy.importDataFromFreeVersion finish");
    }

    /**
     * Creates each list under its old name, registered for sync by createList, and imports its
     * items, querying the items provider with the old list id as the selection. The current-list
     * preference is set after each list, so the last imported list ends up current.
     */
    private void importLists(SQLiteDatabase db, Cursor listCursor, Cursor productCursor, HashMap<Long, Long> remappedId) {
        int nameIndex = listCursor.getColumnIndex("name");
        int idIndex = listCursor.getColumnIndex("_id");
        long listId;
        Uri uriProduct = Uri.parse("content://" + "com.jalvino.bmap" + "." + "list_items");
        Logger.d("DataProxy.importLists:", listCursor.getCount());

        while (listCursor.moveToNext()) {
            listId = createList(db, listCursor.getString(nameIndex));
            productCursor = _context.getContentResolver().query(uriProduct, null, String.valueOf(listCursor.getString(idIndex)), null, null);
            importProducts(db, productCursor, listId, remappedId);
            _appManager.getPreference().setCurrentListId(listId);
        }
        listCursor.close();
    }

    private void importProducts(SQLiteDatabase db, Cursor productCursor, long listId, HashMap<Long, Long> remappedId) {
        ContentValues mCV = new ContentValues();
        int uniqueIdIndex = productCursor.getColumnIndex("uniqueItemId");
        int isPurchasedIndex = productCursor.getColumnIndex("is_purchased");
        int amountIndex = productCursor.getColumnIndex("amount");
        long createdTime = _appManager.getTime();
        Logger.d("DataProxy.importProducts:", productCursor.getCount());
        while (productCursor.moveToNext()) {
            // Maps the old unique id to the new one; a product whose id is missing from remappedId
            // is skipped.
            Long uniqueItemId = remappedId.get(productCursor.getLong(uniqueIdIndex));
            if (uniqueItemId == null) continue;
            mCV.put("uniqueItemId", uniqueItemId);
            mCV.put("is_purchased", productCursor.getString(isPurchasedIndex));
            mCV.put("amount", productCursor.getString(amountIndex));
            mCV.put("list_id", listId);
            mCV.put("deleted", "false");
            mCV.put("created_at", createdTime);
            addProduct(db, mCV);
            mCV.clear();
        }
        productCursor.close();
    }

    /**
     * Adds each product by name and group and records the old id against the id addUniqueProduct
     * returns.
     */
    private void importUniques(SQLiteDatabase db, Cursor uniqCursor, HashMap<Long, Long> remappedId) {
        int nameIndex = uniqCursor.getColumnIndex("name");
        int groupIndex = uniqCursor.getColumnIndex("group_id");
        int idIndex = uniqCursor.getColumnIndex("_id");
        Logger.d("DataProxy.importUniques:", uniqCursor.getCount());

        while (uniqCursor.moveToNext()) {
            remappedId.put(uniqCursor.getLong(idIndex), addUniqueProduct(db, uniqCursor.getString(nameIndex), uniqCursor.getInt(groupIndex)));
        }
        uniqCursor.close();
    }

    /**
     * Sets the item's changed column to 'false' without touching its sync fields or calling the
     * callbacks.
     */
    public void unmarkProductAsChanged(long entityNumber) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            String where = "_id=" + entityNumber;
            ContentValues values = new ContentValues();
            values.put("changed", "false");
            db.update("listItems", values, where, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.unmarkProductAsChanged exception =", e.toString());
            Logger.d("DataProxy.unmarkProductAsChanged stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Soft-deletes every live purchased item of the list, each through markForDeletionProduct so
     * its deleted field advances; the callbacks run only if there was at least one.
     */
    public void clearPurchasedProductsInList(long listId) {
        boolean needSync = false;
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            Cursor lCursor = getProductsCursor(db, listId, true);

            while (lCursor.moveToNext()) {
                long productId = lCursor.getLong(lCursor.getColumnIndex("_id"));
                markForDeletionProduct(db, productId);
            }

            if (lCursor.getCount() > 0) {
                needSync = true;
            }

            lCursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.clearPurchasedProductsInList exception =", e.toString());
            Logger.d("DataProxy.clearPurchasedProductsInList stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }

        if (needSync) {
            onUpdateData();
            updateWidget(false);
        }
    }

    /**
     * Entry point for periodic cleanup: runs the age-limited pass in its own transaction.
     */
    public void annihilateOldEntities() {
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            annihilateOldEntities(db, true);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.annihilateOldEntities exception =", e.toString());
            Logger.d("DataProxy.annihilateOldEntities stackTrace =", e.getStackTrace());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Hands the wrapper of every selected field to SyncParser.removeMarkedOfDeletionEntity. The
     * finally block closes the cursor even when a removal throws, and the exception then reaches
     * the caller's catch.
     */
    private void annihilateOldEntities(SQLiteDatabase db, boolean isDaemonQuery) {
        Cursor cursor = getOldFieldsCursor(db, isDaemonQuery);

        try {
            while (cursor.moveToNext()) {
                long syncWrapperId = cursor.getLong(cursor.getColumnIndex("syncWrapperId"));
                SyncParser.removeMarkedOfDeletionEntity(db, syncWrapperId);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Selects fields named deleted. The daemon variant adds changed_at older than 90 × 24 × 60 ×
     * 60 × 1000 = 7,776,000,000 ms before AppManager's current time; without it there is no age
     * limit.
     */
    private Cursor getOldFieldsCursor(SQLiteDatabase db, boolean isDaemonQuery) {
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("select * from ")
                .append("fields")
                .append(" where ")
                .append("name")
                .append("=")
                .append(DatabaseUtils.sqlEscapeString("deleted"));
        if (isDaemonQuery) {
            sqlQuery.append(" and ")
                    .append("changed_at")
                    .append(" < ")
                    .append(AppManager.instance.getTime() - 90L * 24 * 60 * 60 * 1000);
        }
        sqlQuery.append(";");
        return db.rawQuery(sqlQuery.toString(), null);
    }

    /**
     * Returns false, after logging, when the query throws.
     */
    public boolean hasNonSyncedData() {
        boolean result = false;
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();

        try {
            result = hasNonSyncedData(db);
        } catch (Exception e) {
            Logger.d("DataProxy.hasNonSyncedData() exception =", e.toString());
            Logger.d("DataProxy.hasNonSyncedData() stackTrace =", e.getStackTrace());
        }

        return result;
    }

    /**
     * Any fields row whose sync_status is not 0 counts as pending; the count is also logged.
     */
    private boolean hasNonSyncedData(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from fields where sync_status<>0;", null);
        Logger.d("DataProxy.hasNonSyncedData() need sync fields =", cursor.getCount());
        boolean result = cursor.getCount() > 0 ? true : false;
        cursor.close();
        return result;
    }

    /**
     * Ensures every non-deleted list is registered for sync and linked to the given email. A
     * list's emails field advances only when it did not already hold that email. The inner finally
     * closes the list cursor before the outer catch runs.
     */
    public void setEmailForLists(String email) {
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            long listId;
            Cursor listCursor = getListsCursor(db, false);

            try {
                while (listCursor.moveToNext()) {
                    listId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                    addListToSync(db, listId);
                    saveEmailToList(db, listId, email);
                }
            } finally {
                listCursor.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.setEmailForLists exception =", e.toString());
            Logger.d("DataProxy.setEmailForLists stackTrace =", e.getStackTrace());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites every email row equal to userEmail into accountEmail, across all lists, with no
     * transaction and no sync-field record; exceptions are logged and dropped.
     */
    public void actualizeEmails(String userEmail, String accountEmail) {
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("email", accountEmail);
            String where = "email=" + DatabaseUtils.sqlEscapeString(userEmail);
            db.update("emails", values, where, null);
        } catch (Exception e) {
            Logger.d("DataProxy.actualizeEmails exception =", e.toString());
            Logger.d("DataProxy.actualizeEmails stackTrace =", e.getStackTrace());
        }
    }

    /**
     * A list counts as shared when any linked email differs from the account email in preferences;
     * only the account's own row, or no rows at all, gives false.
     */
    public boolean listIsShared(long listId) {
        boolean result = false;
        Cursor cursor = getEmailsCursorByListId(listId);
        String accountEmail = _appManager.getPreference().getAccountEmail();

        while (cursor.moveToNext()) {
            String email = cursor.getString(cursor.getColumnIndex("email"));
            if (!accountEmail.equals(email)) {
                result = true;
                break;
            }
        }

        cursor.close();
        return result;
    }

    private Cursor getEmailsCursorByListId(long listId) {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        String sqlQuery = "select email from emails where list_id=" + listId + ";";
        return db.rawQuery(sqlQuery, null);
    }

    /**
     * Sets sync_status to SYNC_STATUS_CHANGED on fields rows whose syncStatus column is not the
     * text 'syncStatusNormal'.
     */
    protected void updateSyncStatusFields(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("sync_status", DBHelper.SYNC_STATUS_CHANGED);
        String where = "syncStatus<>" + DatabaseUtils.sqlEscapeString("syncStatusNormal");
        db.update("fields", values, where, null);
    }

    /**
     * Removes empty default lists first, then purges every entity with a deleted field regardless
     * of age, all in one transaction.
     */
    public void cleanData() {
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            clearDefaultLists(db);
            annihilateOldEntities(db, false);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("DataProxy.cleanData exception =", e.toString());
            Logger.d("DataProxy.cleanData stackTrace =", e.getStackTrace());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A list qualifies when it has no live items and still carries the localized default name. Its
     * sync entity is removed, then every item row of it, deleted ones included, through
     * SyncParser.removeEntityWithFields. The wrapper lookups here create a wrapper when one is
     * missing, so even lists never registered get a wrapper id to remove.
     */
    private void clearDefaultLists(SQLiteDatabase db) {
        Cursor listCursor = getListsCursor(db, false);
        int listIdIndex = listCursor.getColumnIndex("_id");
        int listNameIndex = listCursor.getColumnIndex("name");
        String defaultListName = getDefaultListName();
        long listId;
        Cursor productCursor;
        boolean listIsEmpty;

        while (listCursor.moveToNext()) {
            listId = listCursor.getLong(listIdIndex);
            productCursor = getProductsCursor(db, false, listId);
            listIsEmpty = false;

            // an empty list still carrying the default name
            if (productCursor.getCount() == 0) {
                if (defaultListName.equals(listCursor.getString(listNameIndex))) {
                    listIsEmpty = true;
                }
            }

            productCursor.close();

            if (listIsEmpty) {
                SyncParser.removeEntityWithFields(db, listId, getSyncWrapperIdForEntity(db, listId, "list"), "list");
                productCursor = getProductsCursor(db, true, listId);
                int prIdIndex = productCursor.getColumnIndex("_id");
                long productId;

                while (productCursor.moveToNext()) {
                    productId = productCursor.getLong(prIdIndex);
                    SyncParser.removeEntityWithFields(db, productId, getSyncWrapperIdForEntity(db, productId, "listItem"), "listItem");
                }

                productCursor.close();
            }
        }

        listCursor.close();
    }

    /**
     * True only when the list row exists and is not soft-deleted.
     */
    protected boolean listIsNotDeleted(SQLiteDatabase db, long listId) {
        String sqlQuery = "select * from lists where _id=" + listId + " and deleted='false';";

        Cursor cursor = db.rawQuery(sqlQuery, null);
        boolean result = cursor.getCount() > 0 ? true : false;
        cursor.close();

        return result;
    }
}
