/*
 * Moves sync data between the server's JSON format and the local SQLite tables. parseForGet reads
 * a server response inside one transaction: it applies the account email and server time, then
 * unique items, then lists with their items. Each entity is matched to a local row through a
 * syncWrappers row keyed by idx and entity type. Each field's per-device clocks are merged to
 * decide whether the remote value, the local value or a timestamp tie-break wins. parseForPut goes
 * the other way, emitting changed fields (or all fields when forced) and updating each emitted
 * field's sync_status; resetSentFieldsStatuses later sets rows with status 2 back to normal.
 */
package com.jalvino.android.bmp.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.managers.AccountManager;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.RevisionManager;
import com.jalvino.android.bmp.utils.JSONUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncParser {

    /**
     * Bit flags that mergeClocks ORs together: one bit per side that holds a newer sequence for
     * some device, so both bits set (3) means each side has changes the other lacks, and 0 means
     * the clocks are equal.
     */
    private static final int CLOCKS_SAME = 0;
    private static final int CLOCKS_INNER_MORE_RELEVANT = 1 << 0; // 001
    private static final int CLOCKS_OUTER_MORE_RELEVANT = 1 << 1; // 010
    private static final int CLOCKS_CONFLICT = CLOCKS_OUTER_MORE_RELEVANT | CLOCKS_INNER_MORE_RELEVANT; // 011

    /**
     * A response equal to this empty JSON array is treated as having nothing to apply, just like
     * an empty string.
     */
    private static final String RESPONSE_FOR_LOGOUT = "[]";

    /**
     * Member names used in both the incoming and the outgoing JSON payloads.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TIME = "time";
    private static final String KEY_FORCE = "force";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_ENTITIES = "entities";
    private static final String KEY_LIST_ID = "list_id";
    private static final String KEY_VALUE = "value";
    private static final String KEY_NAME = "name";
    private static final String KEY_CHANGED_AT = "changed_at";
    private static final String KEY_CLOCKS = "clocks";
    private static final String KEY_LISTS = "lists";
    private static final String KEY_UNIQUE_ITEMS = "unique_items";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_FIELDS = "fields";

    /**
     * Returns true when the payload was applied or was empty or "[]", and false when anything
     * threw, in which case the transaction is rolled back. The data argument must not be null,
     * because length() is called before the try block.
     */
    public static boolean parseForGet(String data) {
        Logger.d("SyncParser.parseForGet() start");
        if (data.length() == 0 || data.equals(RESPONSE_FOR_LOGOUT)) {
            return true;
        }
        AppManager manager = AppManager.instance;
        SQLiteDatabase db = manager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            JsonObject o = JsonObject.readFrom(data);
            AccountManager.saveAccountEmail(o.get(KEY_EMAIL).asString(), 0);
            // The server sends seconds as a double; they are stored as milliseconds.
            long time = convertTimeToLong(o.get(KEY_TIME).asDouble());
            manager.getPreference().setTimeDelta(time);
            // Unique items are written before lists, and parseListsToDB first deletes local lists
            // that have no sync wrapper.
            parseUniqueItemsToDB(db, o.get(KEY_UNIQUE_ITEMS).asObject());
            parseListsToDB(db, o.get(KEY_LISTS).asObject());
            // The broadcast and the widget refresh run while the transaction is still open; the
            // commit is only marked after them.
            Intent intent = new Intent();
            intent.setAction("com.jalvino.android.bmp.intent.action.ENTITIES_UPDATE");
            manager.getContext().sendBroadcast(intent);
            manager.updateWidget(true);
            // Reached only if every step above succeeded; endTransaction in finally then commits,
            // and otherwise it rolls back.
            db.setTransactionSuccessful();
            Logger.d("SyncParser.parseForGet() finish");
            return true;
        } catch (Exception e) {
            Logger.d("SyncParser.parseForGet exception =",  e.toString());
            Logger.d("SyncParser.parseForGet stackTrace =",  e.getStackTrace());
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Converts seconds to milliseconds and truncates toward zero, e.g. 1.0019 becomes 1001.8999…
     * and then 1001.
     */
    private static long convertTimeToLong(double time) {
        return (long) (1000 * time);
    }

    /**
     * For unique items the entity key is also the item's name: parseEntity looks the row up by
     * name, and createNonDataEntity stores the key as the name. The revision is saved only after
     * every entity has been parsed.
     */
    private static void parseUniqueItemsToDB(SQLiteDatabase db, JsonObject uniqueItems) {
        boolean forced = uniqueItems.get(KEY_FORCE).asBoolean();
        int revision = uniqueItems.get(KEY_REVISION).asInt();
        JsonObject uItems = uniqueItems.get(KEY_ENTITIES).asObject();
        Logger.d("SyncParser.parseUniqueItemsToDB() count = ", uItems.size());
        List<String> uItemsIdx = uItems.names();
        for (String uItemIdx : uItemsIdx) {
            JsonObject uItem = uItems.get(uItemIdx).asObject();
            parseEntity(db, uItem, uItemIdx, "uniqueItem", forced);
        }
        RevisionManager.put(KEY_REVISION, revision);
    }

    /**
     * Returns the ids of all field rows that belong to the wrapper; the caller must close the
     * cursor.
     */
    private static Cursor getFieldsCursor(SQLiteDatabase db, long syncWrapperId) {
        String query = "select _id from fields where syncWrapperId=" + syncWrapperId + ";";
        return db.rawQuery(query, null);
    }

    private static void parseListsToDB(SQLiteDatabase db, JsonObject lists) {
        Logger.d("SyncParser.parseListsToDB() count = ", lists.size());
        List<String> listIdx = lists.names();
        removeNonSyncedLists(db);
        for (String s : listIdx) {
            JsonObject list = lists.get(s).asObject();
            parseListToDB(db, list, s);
        }
    }

    /**
     * Deletes lists whose getSyncWrapperIdForEntity result is negative. Only the lists row is
     * removed; items that reference the list are left as they are.
     */
    private static void removeNonSyncedLists(SQLiteDatabase db) {
        DataProxy dp = DataProxy.getInstance();
        Cursor listCursor = dp.getListsCursor();
        while (listCursor.moveToNext()) {
            long id = listCursor.getLong(listCursor.getColumnIndex("_id"));
            long sWId = dp.getSyncWrapperIdForEntity(db, id, "list", false);
            if (sWId < 0) {
                removeEntity(db, "lists", id);
            }
        }
        listCursor.close();
    }

    /**
     * Stores the list's revision before anything else. When the list is forced, its local rows are
     * wiped first, so parseEntity recreates the list and its items from the payload alone. Items
     * are processed only when parseEntity returned a list id, that is, when the key was non-empty
     * and the list had fields.
     */
    private static void parseListToDB(SQLiteDatabase db, JsonObject list, String listIdx) {
        boolean forced = list.get(KEY_FORCE).asBoolean();
        JsonObject products = list.get(KEY_ITEMS).asObject();
        int revision = list.get(KEY_REVISION).asInt();
        List<String> productIdxs = products.names();
        RevisionManager.put(listIdx, revision);
        if (forced) {
            removeListWithProductsForce(db, listIdx);
        }
        long id = parseEntity(db, list, listIdx, "list", forced);
        if (id != -1) {
            for (String productIdx : productIdxs) {
                JsonObject product = products.get(productIdx).asObject();
                // Each item's JSON gets the local list id injected so that parseEntity can set the
                // list_id column.
                product.add(KEY_LIST_ID, id);
                parseEntity(db, product, productIdx, "listItem", forced);
            }
        }
    }

    /**
     * Deletes every item row of the list together with its wrapper, fields and clocks, then the
     * list itself. If no list wrapper has this idx, listId is -1 and the item query uses
     * list_id=-1.
     */
    private static void removeListWithProductsForce(SQLiteDatabase db, String listIdx) {
        long listId = getListIdByIdx(db, listIdx);
        Cursor cursor = getProductsCursor(db, listId);
        while (cursor.moveToNext()) {
            long productId = cursor.getLong(cursor.getColumnIndex("_id"));
            long sWId = DataProxy.getInstance().getSyncWrapperIdForEntity(db, productId, "listItem", false);
            removeEntityWithFields(db, productId, sWId, "listItem");
        }
        cursor.close();
        long sWId = DataProxy.getInstance().getSyncWrapperIdForEntity(db, listId, "list", false);
        removeEntityWithFields(db, listId, sWId, "list");
    }

    /**
     * Returns the local entity id, or -1 for an empty key or an empty fields object. The local row
     * is found by name for unique items and by wrapper idx otherwise. A missing wrapper is
     * created, along with a placeholder row when the entity is also missing. Then the fields are
     * merged, and only the columns the remote side won are written.
     */
    private static long parseEntity(SQLiteDatabase db, JsonObject entity, String entityIdx, String entityType, boolean forced) {
        if (entityIdx == null || entityIdx.equals("")) {
            return -1;
        }
        JsonObject fields = entity.get(KEY_FIELDS).asObject();
        if (fields.size() == 0) {
            return -1;
        }
        long entityId;
        boolean isUniqueProduct = entityType.equals("uniqueItem");
        if (isUniqueProduct) {
            entityId = DataProxy.getInstance().getUniqueProductIdByName(db, entityIdx);
        } else {
            // This lookup matches a wrapper by idx alone, whatever its entity type.
            entityId = getEntityIdByEntityIdx(db, entityIdx);
        }
        long syncWrapperId = getSyncWrapperIdForEntityIdx(db, entityIdx, entityType);
        // Only unique items are wiped here, because forced lists and items were already removed by
        // removeListWithProductsForce. removeEntityWithFields keeps the uniqueItems row, so
        // entityId stays valid and the new wrapper points back at it.
        if (forced && syncWrapperId > -1 && isUniqueProduct) {
            removeEntityWithFields(db, entityId, syncWrapperId, entityType);
            syncWrapperId = -1;
        }
        if (syncWrapperId < 0) {
            if (entityId < 0) {
                entityId = createNonDataEntity(db, entityType, entityIdx);
            }
            syncWrapperId = createSyncWrapper(db, entityIdx, entityId, entityType);
        }
        ContentValues entityCV;
        entityCV = parseFields(db, syncWrapperId, fields);
        // changed and list_id are only added when at least one column changed. The list_id from
        // the injected key replaces any list_id that putIntoValue derived from a field.
        if (entityCV.size() > 0 && entityType.equals("listItem")) {
            if (!forced) entityCV.put("changed", "true");
            long listId = entity.get(KEY_LIST_ID).asLong();
            entityCV.put("list_id", listId);
        }
        // When entityCV is empty, updateEntity skips the update and returns -5; the result is
        // ignored here.
        updateEntity(db, entityId, getTableName(entityType), entityCV);
        return entityId;
    }

    private static long getEntityIdByEntityIdx(SQLiteDatabase db, String entityIdx) {
        long entityId = -1;
        String query = "select entityId"
                + " from syncWrappers"
                + " where idx=" + DatabaseUtils.sqlEscapeString(entityIdx)
                + ";";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            entityId = cursor.getLong(cursor.getColumnIndex("entityId"));
        }
        cursor.close();
        return entityId;
    }

    /**
     * Deletes in the order entity row, clocks, fields, wrapper. Clocks are found through field
     * ids, so they must go before their fields. Unique item rows are kept, and only their sync
     * metadata is removed.
     */
    protected static void removeEntityWithFields(SQLiteDatabase db, long entityId, long sWId, String entityType) {
        if (!entityType.equals("uniqueItem")) {
            removeEntity(db, getTableName(entityType), entityId);
        }
        Cursor cursor = getFieldsCursor(db, sWId);
        while (cursor.moveToNext()) {
            removeClocks(db, cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        removeFields(db, sWId);
        removeSyncWrapper(db, sWId);
    }

    private static void removeEntity(SQLiteDatabase db, String tableName, long id) {
        // These delete helpers build their where clauses from numeric ids only.
        db.delete(tableName, "_id=" + id, null);
    }

    private static void removeClocks(SQLiteDatabase db, long fieldId) {
        db.delete("clocks", "fieldId=" + fieldId, null);
    }

    private static void removeFields(SQLiteDatabase db, long syncWrapperId) {
        db.delete("fields", "syncWrapperId=" + syncWrapperId, null);
    }

    private static void removeSyncWrapper(SQLiteDatabase db, long syncWrapperId) {
        db.delete("syncWrappers", "_id=" + syncWrapperId, null);
    }

    /**
     * Returns the number of updated rows, or -5 when there is nothing to write.
     */
    private static int updateEntity(SQLiteDatabase db, long entityId, String tableName, ContentValues entityCV) {
        if (entityCV.size() > 0) {
            return db.update(tableName, entityCV, "_id=" + entityId, null);
        } else return -5;
    }

    /**
     * Maps an entity type to its table, or to an empty string for an unknown type.
     */
    private static String getTableName(String entityType) {
        String table = "";
        if (entityType.equals("list")) {
            table = "lists";
        } else if (entityType.equals("uniqueItem")) {
            table = "uniqueItems";
        } else if (entityType.equals("listItem")) {
            table = "listItems";
        }
        return table;
    }

    /**
     * Returns the _id of the first wrapper that matches both idx and type, or -1 when none does.
     */
    private static long getSyncWrapperIdForEntityIdx(SQLiteDatabase db, String entityIdx, String entityType) {
        String query = "select _id" +
                " from syncWrappers" +
                " where idx=" + DatabaseUtils.sqlEscapeString(entityIdx) +
                " and entityType=" + DatabaseUtils.sqlEscapeString(entityType) +
                ";";
        Cursor cursor = db.rawQuery(query, null);
        long result = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the new row id, which SQLiteDatabase.insert gives as -1 on failure.
     */
    private static long createSyncWrapper(SQLiteDatabase db, String entityIdx, long entityId, String entityType) {
        ContentValues values = new ContentValues();
        values.put("idx", entityIdx);
        values.put("entityId", entityId);
        values.put("entityType", entityType);
        return db.insert("syncWrappers", null, values);
    }

    /**
     * Inserts a placeholder row holding only the columns the type needs before its fields are
     * applied. deleted is set to an empty string, which getEntityIsDeleted reads as false. Unique
     * items get their key as the name and a lower-cased copy as like_name.
     */
    private static long createNonDataEntity(SQLiteDatabase db, String entityType, String entityIdx) {
        ContentValues entityCV = new ContentValues();
        final String tableName;
        if (entityType.equals("list")) {
            tableName = "lists";
            entityCV.put("deleted", "");
        } else if (entityType.equals("uniqueItem")) {
            tableName = "uniqueItems";
            entityCV.put("name", entityIdx);
            entityCV.put("like_name", entityIdx.toLowerCase());
        } else {
            tableName = "listItems";
            entityCV.put("deleted", "");
            entityCV.put("purchased_date", AppManager.instance.getTime());
        }
        entityCV.put("created_at", AppManager.instance.getTime());
        return db.insert(tableName, null, entityCV);
    }

    /**
     * Gathers into one ContentValues the column values where the remote side won. As a side effect
     * it updates or creates the field and clock rows.
     */
    private static ContentValues parseFields(SQLiteDatabase db, long syncWrapperId, JsonObject fields) {
        ContentValues fieldCV = new ContentValues();
        JsonObject outerField;
        List<String> fieldsName = fields.names();
        for (String fieldName : fieldsName) {
            outerField = fields.get(fieldName).asObject();
            parseField(db, fieldName, outerField, syncWrapperId, fieldCV);
        }
        return fieldCV;
    }

    /**
     * A missing field row is created first with the remote changed_at, so mergeClocks always has a
     * field id. A new field has no local clocks, so any non-zero remote clock makes the result
     * OUTER and the remote value is applied.
     */
    private static void parseField(SQLiteDatabase db, String fieldName, JsonObject outerField, long syncWrapperId, ContentValues fieldCV) {
        long fieldId = getFieldIdByName(db, fieldName, syncWrapperId);
        ContentValues innerField;
        if (fieldId < 0) {
            innerField = new ContentValues();
            innerField.put("name", fieldName);
            innerField.put("sync_status", DBHelper.SYNC_STATUS_NORMAL);
            innerField.put("changed_at", convertTimeToLong(outerField.get(KEY_CHANGED_AT).asDouble()));
            innerField.put("syncWrapperId", syncWrapperId);
            fieldId = DataProxy.getInstance().createField(db, innerField);
        }
        innerField = new ContentValues();
        JsonObject outerFieldClocks = outerField.get(KEY_CLOCKS).asObject();
        // Example: local {A:3,B:1} and remote {A:3,B:2} gives OUTER, so the remote value wins.
        // Local {A:3,B:1} and remote {A:4,B:0} sets both bits (CONFLICT).
        int clocksResult = mergeClocks(db, outerFieldClocks, fieldId);
        boolean emailField = fieldName.equals("emails");
        switch (clocksResult) {
            // The local side holds newer changes, so the field is marked for sending and its value
            // is kept.
            case CLOCKS_INNER_MORE_RELEVANT:
                innerField.put("sync_status", DBHelper.SYNC_STATUS_CHANGED);
                break;
            case CLOCKS_OUTER_MORE_RELEVANT:
                innerField.put("changed_at", convertTimeToLong(outerField.get(KEY_CHANGED_AT).asDouble()));
                innerField.put("sync_status", DBHelper.SYNC_STATUS_NORMAL);
                // The emails value never becomes a column value; it is handled by mergeEmails
                // below.
                if (!emailField) {
                    putIntoValue(db, fieldCV, outerField, fieldName);
                }
                break;
            case CLOCKS_SAME:
                break;
            // On conflict the newer changed_at decides the value, and equal times keep the local
            // value. The field is always marked changed so the merged result goes back to the
            // server. getChangedAtField gives -1 for a missing row, so any positive remote time is
            // then newer.
            case CLOCKS_CONFLICT:
                long oursUpdateTime = getChangedAtField(db, fieldId);
                long theirsUpdateTime = convertTimeToLong(outerField.get(KEY_CHANGED_AT).asDouble());
                innerField.put("sync_status", DBHelper.SYNC_STATUS_CHANGED);
                if (emailField || theirsUpdateTime > oursUpdateTime) {
                    innerField.put("changed_at", convertTimeToLong(outerField.get(KEY_CHANGED_AT).asDouble()));
                }
                if (!emailField && theirsUpdateTime > oursUpdateTime) {
                    putIntoValue(db, fieldCV, outerField, fieldName);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown merge status: " + clocksResult);
        }
        // This runs after the switch so that mergeEmails gets the final merge result. mergeEmails
        // itself ignores SAME and INNER.
        if (emailField) {
            JsonArray value = outerField.get(KEY_VALUE).asArray();
            String[] emails = JSONUtils.toArray(value);
            mergeEmails(db, emails, syncWrapperId, clocksResult);
        }
        // innerField stays empty only in the SAME case, so no field update is made then.
        if (innerField.size() > 0) {
            updateField(db, fieldId, innerField);
        }
    }

    /**
     * Reads the stored changed_at in milliseconds, or -1 when the field row is missing.
     */
    private static long getChangedAtField(SQLiteDatabase db, long fieldId) {
        long result = -1;
        final String query = "select changed_at from fields where _id=" + fieldId + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(c.getColumnIndex("changed_at"));
        }
        c.close();
        return result;
    }

    /**
     * Returns the first field of this wrapper with the given name, or -1 when there is none.
     */
    private static long getFieldIdByName(SQLiteDatabase db, String fieldName, long syncWrapperId) {
        long result = -1;
        Cursor c;
        String query = "select _id" +
                " from fields" +
                " where syncWrapperId=" + syncWrapperId +
                " and name=" + DatabaseUtils.sqlEscapeString(fieldName) +
                ";";
        c = db.rawQuery(query, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return result;
    }

    private static void updateField(SQLiteDatabase db, long fieldId, ContentValues innerFieldCV) {
        db.update("fields", innerFieldCV, "_id=" + fieldId, null);
    }

    /**
     * OUTER replaces the list's email set with the remote one. CONFLICT adds the remote emails on
     * top of the local ones. Each email other than the account's own is added to or refreshed in
     * the user table with the current time. The entity id from the wrapper is treated as the list
     * id, and a negative id skips everything.
     */
    private static void mergeEmails(SQLiteDatabase db, String[] pEmails, long syncWrapperId, int clocksResult) {
        if (clocksResult == CLOCKS_SAME || clocksResult == CLOCKS_INNER_MORE_RELEVANT) {
            return;
        }
        long listId = getEntityIdBySyncWrapperId(db, syncWrapperId);
        if (listId >= 0) {
            MCUsers users = AppManager.instance.getMCUsers();
            long time = AppManager.instance.getTime();
            String myEmail = AppManager.instance.getPreference().getAccountEmail();
            if (clocksResult == CLOCKS_OUTER_MORE_RELEVANT) {
                deleteEmails(db, listId);
            }
            for (String email : pEmails) {
                DataProxy.getInstance().addEmail(db, listId, email);
                if (!myEmail.equals(email)) {
                    long id = users.getUserIdByEmail(db, email);
                    if (id < 0) {
                        users.addUser(db, email, time);
                    } else {
                        users.updateUser(db, id, time);
                    }
                }
            }
            // Passes whether the account's own email is absent from the list, and whether the
            // email set was replaced.
            DataProxy.getInstance().updateDeletionListStatus(db, listId, DataProxy.getInstance().hasNotEmail(db, listId, myEmail), clocksResult == CLOCKS_OUTER_MORE_RELEVANT);
        }
    }

    private static void deleteEmails(SQLiteDatabase db, long listId) {
        db.delete("emails", "list_id=" + listId, null);
    }

    private static long getEntityIdBySyncWrapperId(SQLiteDatabase db, long syncWrapperId) {
        long result = -1;
        Cursor c;
        c = getSyncWrapperCursor(db, syncWrapperId);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(c.getColumnIndex("entityId"));
        }
        c.close();
        return result;
    }

    /**
     * title is turned into a uniqueItemId, and a missing unique product is created in
     * Config.DEFAULT_GROUP. list_id arrives as a list idx and is turned into a local id, or -1
     * when unknown. created_at is converted from seconds to milliseconds. Any other value is
     * stored as text.
     */
    private static void putIntoValue(SQLiteDatabase db, ContentValues fieldCV, JsonObject outerField, String fieldName) {
        JsonValue value = outerField.get(KEY_VALUE);
        if (fieldName.equals("title")) {
            String title = value.asString();
            long uniqueProductId = DataProxy.getInstance().getUniqueProductIdByName(db, title);
            if (uniqueProductId < 0) {
                uniqueProductId = DataProxy.getInstance().addUniqueProduct(db, title, Config.DEFAULT_GROUP);
            }
            fieldCV.put("uniqueItemId", uniqueProductId);
        } else if (fieldName.equals("list_id")) {
            fieldCV.put(fieldName, getListIdByIdx(db, value.asString()));
        } else if (fieldName.equals("created_at")) {
            fieldCV.put(fieldName, convertTimeToLong(value.asDouble()));
        } else {
            fieldCV.put(fieldName, value.isString() ? value.asString() : value.toString()); // чтобы у boolean значение не было с кавычками " "
        }
    }

    /**
     * Resolves a list idx to its local list id through the list wrappers, or returns -1.
     */
    private static long getListIdByIdx(SQLiteDatabase db, String idx) {
        long listId = -1;
        String query = "select entityId"
                + " from syncWrappers"
                + " where idx=" + DatabaseUtils.sqlEscapeString(idx)
                + " and entityType=" + DatabaseUtils.sqlEscapeString("list")
                + ";";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            listId = cursor.getLong(cursor.getColumnIndex("entityId"));
        }
        cursor.close();
        return listId;
    }

    /**
     * Compares the remote per-device sequences with the stored ones and raises the stored ones, so
     * afterwards each device holds the higher of the two values. Example: local {A:2,C:0} and
     * remote {A:2,B:1}. A is equal, C is skipped, and B exists only remotely with a non-zero
     * value, so the result is OUTER and a clock row for B is inserted.
     */
    private static int mergeClocks(SQLiteDatabase db, JsonObject pClocks, long fieldId) {
        int result = CLOCKS_SAME;
        HashMap<String, Integer> clocksSet = new HashMap<String, Integer>();
        int length = pClocks.size();
        for (int i = 0; i < length; i++) {
            String deviceId = pClocks.names().get(i);
            int sequence = pClocks.get(deviceId).asInt();
            clocksSet.put(deviceId, sequence);
        }
        Cursor c = getClockCursor(db, fieldId);

        int iDeviceId = c.getColumnIndex("deviceId");
        int iSequence = c.getColumnIndex("sequence");
        int iId = c.getColumnIndex("_id");
        try {
            while (c.moveToNext()) {
                // Local clocks with sequence 0 take no part in the comparison unless the remote
                // clock has the device too.
                if (c.getInt(iSequence) == 0 && !clocksSet.containsKey(c.getString(iDeviceId))) {
                    continue;
                }
                String deviceId = c.getString(iDeviceId);
                int sequence = c.getInt(iSequence);
                if (clocksSet.containsKey(deviceId)) {
                    // Matched devices are removed from the map, so only remote-only devices remain
                    // after the loop.
                    int theirSequence = clocksSet.remove(deviceId);
                    if (theirSequence > sequence) {
                        ContentValues cv = new ContentValues();
                        cv.put("sequence", theirSequence);
                        updateClock(db, c.getLong(iId), cv);
                        result |= CLOCKS_OUTER_MORE_RELEVANT;
                    } else if (theirSequence < sequence) {
                        result |= CLOCKS_INNER_MORE_RELEVANT;
                    }
                } else result |= CLOCKS_INNER_MORE_RELEVANT;
            }
        } finally {
            c.close();
        }
        // Remote-only devices are always stored, even at sequence 0, but they only count as a
        // remote change when at least one of them is non-zero.
        if (clocksSet.size() > 0) {
            if (!isAllZero(clocksSet)) {
                result |= CLOCKS_OUTER_MORE_RELEVANT;
            }
            for (Map.Entry<String, Integer> entrySet : clocksSet.entrySet()) {
                ContentValues clockCV = new ContentValues();
                clockCV.put("fieldId", fieldId);
                clockCV.put("deviceId", entrySet.getKey());
                clockCV.put("sequence", entrySet.getValue());
                DataProxy.getInstance().createClock(db, clockCV);
            }
        }
        return result;
    }

    /**
     * Returns true for an empty map as well.
     */
    private static boolean isAllZero(HashMap<String, Integer> clocksSet) {
        for (HashMap.Entry<String, Integer> set : clocksSet.entrySet()) {
            if (set.getValue() != 0) return false;
        }
        return true;
    }

    /**
     * Returns every clock row of the field; callers close the cursor.
     */
    private static Cursor getClockCursor(SQLiteDatabase db, long fieldId) {
        String query = "select * from clocks where fieldId=" + fieldId + ";";
        return db.rawQuery(query, null);
    }

    private static void updateClock(SQLiteDatabase db, long clockId, ContentValues cv) {
        db.update("clocks", cv, "_id=" + clockId, null);
    }

    /**
     * Builds {unique_items, lists, client_id}. An exception is logged and whatever was added so
     * far is still returned, e.g. only unique_items if getLists throws. There is no transaction,
     * so sync_status changes made by getField before the exception stay in place.
     */
    public static String parseForPut(boolean forced) {
        AppManager manager = AppManager.instance;
        SQLiteDatabase db = manager.getDBHelper().getReadableDatabase();
        JsonObject rootObject = new JsonObject();
        try {
            rootObject.add(KEY_UNIQUE_ITEMS, getUniqueItems(db, forced));
            rootObject.add(KEY_LISTS, getLists(db, forced));
            rootObject.add(KEY_CLIENT_ID, manager.getPreference().getDeviceId());
        } catch (Exception e) {
            Logger.d("SyncParser.parseForPut exception =",  e.toString());
            Logger.d("SyncParser.parseForPut stackTrace =",  e.getStackTrace());
            e.printStackTrace();
        }
        return rootObject.toString();
    }

    /**
     * Walks every unique item wrapper. It skips entities whose idx is null or empty and entities
     * with nothing to send, then attaches the global revision.
     */
    private static JsonObject getUniqueItems(SQLiteDatabase db, boolean forced) {
        JsonObject result = new JsonObject();
        JsonObject entitiesObject = new JsonObject();
        Cursor uniqueItemsCursor = getSyncWrappersCursor(db, "uniqueItem");
        while (uniqueItemsCursor.moveToNext()) {
            long id = uniqueItemsCursor.getLong(uniqueItemsCursor.getColumnIndex("entityId"));
            // getEntityIdxEntityId also deletes the entity row when it finds no wrapper or an
            // empty idx.
            String idx = getEntityIdxEntityId(db, id, "uniqueItem");
            if (idx == null || idx.equals("")) continue;
            JsonObject entityObject = getEntityObject(db, id, "uniqueItem", idx, forced);
            if (entityObject != null) {
                entitiesObject.add(idx, entityObject);
            }
        }
        uniqueItemsCursor.close();
        result.add(KEY_REVISION, RevisionManager.getValue(KEY_REVISION));
        result.add(KEY_ENTITIES, entitiesObject);
        return result;
    }

    private static Cursor getSyncWrappersCursor(SQLiteDatabase db, String type) {
        String query = "select * from syncWrappers"
                + " where entityType=" + DatabaseUtils.sqlEscapeString(type) + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Collects all fields when forced, otherwise only changed ones. A list drops its deleted field
     * from the payload, and it is left out only when it has no items and no fields to send. Other
     * types are left out when they have no fields. Lists also carry their own revision, stored
     * under their idx.
     */
    private static JsonObject getEntityObject(SQLiteDatabase db, long entityId, String entityType, String idx, boolean forced) {
        long sWId = getSyncWrapperIdForEntityIdx(db, idx, entityType);
        JsonObject fields;
        if (forced) {
            fields = getAllFields(db, sWId, entityId);
        } else {
            fields = getChangedFields(db, sWId, entityId, entityType);
        }
        JsonObject entityJSON = new JsonObject();
        if (entityType.equals("list")) {
            fields.remove("deleted");
            JsonObject products = getProducts(db, entityId, forced);
            if (products.size() == 0 && fields.size() == 0) {
                return null;
            } else {
                entityJSON.add(KEY_REVISION, RevisionManager.getValue(idx));
                entityJSON.add(KEY_ITEMS, products);
            }
        } else {
            if (fields.size() == 0) return null;
        }
        entityJSON.add(KEY_FIELDS, fields);
        Logger.d("entity ", entityId, entityType, idx, forced);
        return entityJSON;
    }

    /**
     * Reads the fields whose sync_status is not 0. For a list, the emails field is added even when
     * it is unchanged, as long as some other field is being sent or the list is not deleted.
     */
    private static JsonObject getChangedFields(SQLiteDatabase db, long syncWrapperId, long entityId, String entityType) {
        JsonObject resultObject = new JsonObject();
        Cursor fieldCursor = getNonNormalSyncStatusFieldsCursor(db, syncWrapperId);
        JsonObject field;
        while (fieldCursor.moveToNext()) {
            field = getField(db, fieldCursor, entityId);
            if (field != null) {
                String fieldName = field.get(KEY_NAME).asString();
                // minimal-json's remove returns the same object, so the nested value is stored
                // under the field name without its own name member.
                resultObject.add(fieldName, field.remove(KEY_NAME));
            }
        }
        fieldCursor.close();
        if (entityType.equals("list") && !resultObject.names().contains("emails") && (resultObject.size() > 0 || DataProxy.getInstance().listIsNotDeleted(db, entityId))) {
            field = getEmailsField(db, syncWrapperId, entityId);
            if (field != null) {
                resultObject.add("emails", field);
            }
        }
        return resultObject;
    }

    /**
     * Needs an emails field row for this wrapper: on an empty cursor the getLong calls throw.
     * Unlike getField, this path leaves the field's sync_status as it is.
     */
    private static JsonObject getEmailsField(SQLiteDatabase db, long syncWrapperId, long listId) {
        JsonObject field = new JsonObject();
        Cursor c = getFieldEmailCursor(db, syncWrapperId);
        c.moveToFirst();
        field.add(KEY_VALUE, DataProxy.getInstance().getEmailsAsJSONArray(db, listId));
        field.add(KEY_CHANGED_AT, getFormattedDouble(c.getLong(c.getColumnIndex("changed_at"))));
        long fieldId = c.getLong(c.getColumnIndex("_id"));
        field.add(KEY_CLOCKS, getClocks(db, fieldId));
        c.close();
        return field;
    }

    private static Cursor getFieldEmailCursor(SQLiteDatabase db, long syncWrapperId) {
        String query = "select * from fields"
                + " where syncWrapperId=" + syncWrapperId
                + " and name=" + DatabaseUtils.sqlEscapeString("emails") + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Emits every field of the wrapper, whatever its status; used for forced sends.
     */
    private static JsonObject getAllFields(SQLiteDatabase db, long syncWrapperId, long entityId) {
        JsonObject resultObject = new JsonObject();
        Cursor fieldCursor = getAllFieldsCursor(db, syncWrapperId);
        JsonObject field;
        while (fieldCursor.moveToNext()) {
            field = getField(db, fieldCursor, entityId);
            if (field != null) {
                String fieldName = field.get(KEY_NAME).asString();
                resultObject.add(fieldName, field.remove(KEY_NAME));
            }
        }
        fieldCursor.close();
        return resultObject;
    }

    /**
     * Returns {value, changed_at, clocks, name}, or null for list_id fields and for entities whose
     * row is missing. Values are typed as follows: deleted, is_purchased and permanent become
     * booleans ("true" is true, anything else false); created_at and last_use become seconds, e.g.
     * 1500 becomes 1.5; name, amount, empty and non-digit strings stay strings; other digit
     * strings become longs, e.g. "42" becomes 42 while "4.5" stays text. Every returned field is
     * marked as sent.
     */
    private static JsonObject getField(SQLiteDatabase db, Cursor fieldCursor, long entityId) {
        JsonObject field = new JsonObject();
        long fieldId = fieldCursor.getLong(fieldCursor.getColumnIndex("_id"));
        String fieldName = fieldCursor.getString(fieldCursor.getColumnIndex("name"));
        long syncWrapperId = fieldCursor.getLong(fieldCursor.getColumnIndex("syncWrapperId"));
        String value = getFieldValue(db, fieldName, syncWrapperId);
        if (fieldName.equals("emails")) {
            field.add(KEY_VALUE, DataProxy.getInstance().getEmailsAsJSONArray(db, entityId));
        } else if (fieldName.equals(KEY_LIST_ID) || value == null) {
            return null;
        } else {
            if (fieldName.equals("deleted") || fieldName.equals("is_purchased") || fieldName.equals("permanent")) {
                field.add(KEY_VALUE, Boolean.valueOf(value));
            } else if (fieldName.equals("created_at") || fieldName.equals("last_use")) {
                field.add(KEY_VALUE, getFormattedDouble(Long.valueOf(value)));
            } else if (fieldName.equals("name") || fieldName.equals("amount") || "".contains(value) || !value.matches("\\d*")) {
                field.add(KEY_VALUE, value);
            } else {
                // Only all-digit strings reach this point; a digit string beyond the long range
                // throws NumberFormatException.
                field.add(KEY_VALUE, Long.valueOf(value));
            }
        }
        field.add(KEY_CHANGED_AT, getFormattedDouble(fieldCursor.getLong(fieldCursor.getColumnIndex("changed_at"))));
        field.add(KEY_CLOCKS, getClocks(db, fieldId));
        field.add(KEY_NAME, fieldName);
        setFieldSyncStatus(db, fieldId, DBHelper.SYNC_STATUS_SENT);
        return field;
    }

    private static void setFieldSyncStatus(SQLiteDatabase db, long fieldId, int syncStatus) {
        ContentValues fieldCV = new ContentValues();
        fieldCV.put("sync_status", syncStatus);
        db.update("fields", fieldCV, "_id=" + fieldId, null);
    }

    /**
     * Converts milliseconds to seconds, e.g. 1500 becomes 1.5.
     */
    private static double getFormattedDouble(Long value) {
        return value / 1000.d;
    }

    /**
     * Builds a {deviceId: sequence} object from the stored clocks of one field.
     */
    private static JsonObject getClocks(SQLiteDatabase db, long fieldId) {
        JsonObject clocks = new JsonObject();
        Cursor clocksCursor = getClockCursor(db, fieldId);
        int iDeviceId = clocksCursor.getColumnIndex("deviceId");
        int iSequence = clocksCursor.getColumnIndex("sequence");
        while (clocksCursor.moveToNext()) {
            clocks.add(clocksCursor.getString(iDeviceId), clocksCursor.getInt(iSequence));
        }
        clocksCursor.close();
        return clocks;
    }

    /**
     * Reads the entity's current column value through its wrapper. It returns null when the entity
     * row is missing and an empty string for list_id and emails, whose values are built elsewhere.
     * title is read as the unique product's name through uniqueItemId. The wrapper row must exist,
     * because moveToFirst on an empty cursor is followed by getLong.
     */
    private static String getFieldValue(SQLiteDatabase db, String fieldName, long syncWrapperId) {
        String fieldValue = null;
        String entityType;
        Cursor c;
        c = getSyncWrapperCursor(db, syncWrapperId);
        c.moveToFirst();
        long entityId = c.getLong(c.getColumnIndex("entityId"));
        entityType = c.getString(c.getColumnIndex("entityType"));
        String tableName = getTableName(entityType);
        c.close();
        c = getEntityCursor(db, tableName, entityId);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        fieldValue = "";
        if (fieldName.equals(KEY_LIST_ID) || fieldName.equals("emails")) {
            c.close();
            return fieldValue;
        }
        if (fieldName.equals("title")) {
            fieldValue = DataProxy.getInstance().getUniqueProductNameById(db, c.getLong(c.getColumnIndex("uniqueItemId")));
        } else if (fieldName.equals("last_use") || fieldName.equals("created_at")) {
            // getLong reads a NULL column as 0, so these fields are sent as "0" rather than left
            // out.
            fieldValue = String.valueOf(c.getLong(c.getColumnIndex(fieldName)));
        } else {
            fieldValue = c.getString(c.getColumnIndex(fieldName));
        }
        c.close();
        return fieldValue;
    }

    /**
     * Returns the wrapper idx for an entity. When no wrapper is found, or its idx is empty, the
     * entity row itself is deleted and null is returned. A NULL idx column also yields null, but
     * without the deletion.
     */
    private static String getEntityIdxEntityId(SQLiteDatabase db, long entityId, String entityType) {
        String idx = "";
        final String query =
                "select idx from syncWrappers"
                        + " where entityId=" + entityId + " and entityType=" + DatabaseUtils.sqlEscapeString(entityType)
                        + ";";
        Cursor c = db.rawQuery(query, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            idx = c.getString(c.getColumnIndex("idx"));
        }
        c.close();
        if (idx != null && idx.equals("")) {
            removeEntity(db, getTableName(entityType), entityId);
            idx = null;
        }
        return idx;
    }

    private static Cursor getEntityCursor(SQLiteDatabase db, String from, long id) {
        // The table name is concatenated directly; callers pass only the fixed table names used in
        // this class.
        return db.rawQuery("select * from " + from + " where " + "_id=" + id + ";", null);
    }

    private static Cursor getSyncWrapperCursor(SQLiteDatabase db, long syncWrapperId) {
        return getEntityCursor(db, "syncWrappers", syncWrapperId);
    }

    private static Cursor getNonNormalSyncStatusFieldsCursor(SQLiteDatabase db, long syncWrapperId) {
        // Selects the field rows of the wrapper whose sync_status is anything other than 0.
        String query = "select * from fields where syncWrapperId=" + syncWrapperId + " and sync_status<>0;";
        return db.rawQuery(query, null);
    }

    private static Cursor getAllFieldsCursor(SQLiteDatabase db, long syncWrapperId) {
        String query = "select * from fields where syncWrapperId=" + syncWrapperId + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Lists without a usable idx are skipped, and those without a wrapper are deleted along the
     * way by getEntityIdxEntityId.
     */
    private static JsonObject getLists(SQLiteDatabase db, boolean forced) {
        JsonObject listsObject = new JsonObject();
        DataProxy dp = DataProxy.getInstance();
        Cursor listCursor = dp.getListsCursor(db, true);
        while (listCursor.moveToNext()) {
            long id = listCursor.getLong(listCursor.getColumnIndex("_id"));
            String idx = getEntityIdxEntityId(db, id, "list");
            if (idx == null || idx.isEmpty()) continue;
            JsonObject listObject = getEntityObject(db, id, "list", idx, forced);
            if (listObject != null) {
                listsObject.add(idx, listObject);
            }
        }
        listCursor.close();
        return listsObject;
    }

    /**
     * Emits each item of the list that has an idx and something to send; items without a wrapper
     * are deleted by getEntityIdxEntityId.
     */
    private static JsonObject getProducts(SQLiteDatabase db, long listId, boolean forced) {
        JsonObject listObject = new JsonObject();
        Cursor productsCursor = getProductsCursor(db, listId);
        while (productsCursor.moveToNext()) {
            long productId = productsCursor.getLong(productsCursor.getColumnIndex("_id"));
            String productIdx = getEntityIdxEntityId(db, productId, "listItem");
            if (productIdx == null) {
                continue;
            }
            JsonObject productObject = getEntityObject(db, productId, "listItem", productIdx, forced);
            if (productObject != null) {
                listObject.add(productIdx, productObject);
            }
        }
        productsCursor.close();
        return listObject;
    }

    /**
     * Returns only the _id column of items whose list_id matches; callers close the cursor.
     */
    private static Cursor getProductsCursor(SQLiteDatabase db, long listId) {
        String query = "select _id from listItems where list_id=" + listId + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Removes an entity only when its deleted column reads as true, and then also its wrapper,
     * clocks and fields. The fields can still be found by wrapper id after the wrapper row is
     * gone. A missing wrapper, or an entity that is not deleted, leaves everything unchanged.
     * Unknown entity types fall back to listItems.
     */
    protected static void removeMarkedOfDeletionEntity(SQLiteDatabase db, long syncWrapperId) {
        final long entityId;
        final String entityType;
        String tableName;
        Cursor cursor;
        cursor = getSyncWrapperCursor(db, syncWrapperId);
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        entityId = cursor.getLong(cursor.getColumnIndex("entityId"));
        entityType = cursor.getString(cursor.getColumnIndex("entityType"));
        cursor.close();
        if (entityType.equals("list")) {
            tableName = "lists";
        } else if (entityType.equals("uniqueItem")) {
            tableName = "uniqueItems";
        } else {
            tableName = "listItems";
        }
        if (getEntityIsDeleted(db, entityId, tableName)) {
            removeEntity(db, tableName, entityId);
            removeSyncWrapper(db, syncWrapperId);
        } else {
            return;
        }
        cursor = getFieldsCursor(db, syncWrapperId);
        while (cursor.moveToNext()) {
            removeClocks(db, cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        removeFields(db, syncWrapperId);
    }

    /**
     * Boolean.parseBoolean accepts only "true", in any case. An empty string, null or a missing
     * row gives false.
     */
    private static boolean getEntityIsDeleted(SQLiteDatabase db, long entityId, String tableName) {
        boolean deleted = false;
        Cursor cursor = getEntityCursor(db, tableName, entityId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            deleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("deleted")));
        }
        cursor.close();
        return deleted;
    }

    /**
     * Sets every field row whose status is 2 back to the normal status inside one transaction; on
     * an exception it logs and rolls back.
     */
    public static void resetSentFieldsStatuses() {
        SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("sync_status", DBHelper.SYNC_STATUS_NORMAL);
            db.update("fields", cv, "sync_status=2", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("SyncParser.resetSentFieldsStatuses exception =", e.toString());
            Logger.d("SyncParser.resetSentFieldsStatuses stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }
    }
}
