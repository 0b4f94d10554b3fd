/*
 * Synchronizes the local SQLite store of lists, unique items and list items with a server using
 * per-field version clocks. Rows are linked in a chain: syncWrappers (remote idx, entity type,
 * local entityId) own rows in fields (name, syncStatus, changed_at), and each field owns rows in
 * clocks (deviceId, sequence). parseToDB reads a server reply, merges each incoming field's clocks
 * with the local ones and writes the winning values into the entity tables, all inside one
 * transaction. getSyncString serializes every field whose syncStatus is not syncStatusNormal and
 * marks it syncStatusSent. Errors gathered by saveError are kept in preferences until the next
 * getSyncString sends and clears them, and annihilateOldEntities purges entities deleted more than
 * 90 days ago.
 */
package com.jalvino.android.bmp.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.SharedDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Syncer {

    /**
     * Merge outcomes are bit flags that mergeClocks combines with OR. 0 (binary 00) means no
     * difference, 1 (01) means a local clock is ahead, and 2 (10) means a remote clock is ahead.
     * 1|2 = 3 means each side has something the other lacks.
     */
    private static final int CLOCKS_SAME = Integer.parseInt("00", 2);
    private static final int CLOCKS_INNER_MORE_RELEVANT = Integer.parseInt("01", 2);
    private static final int CLOCKS_OUTER_MORE_RELEVANT = Integer.parseInt("10", 2);
    private static final int CLOCKS_CONFLICT = Integer.parseInt("11", 2);
    /**
     * Shared singleton that gives every static method the database helper, preferences, context
     * and current time.
     */
    private static final AppManager _appManager = AppManager.instance;

    private static final String ERROR_TAG_DESCRIPTION = "description";
    private static final String ERROR_TAG_ENTITIES = "entities";

    /**
     * A reply of exactly this text carries nothing to apply, so parseToDB returns at once on it.
     */
    private static final String RESPONSE_FOR_LOGOUT = "[]";

    /**
     * Парсит данные, пришедшие с сервера в БД
     *
     * @param jsonString Данные в формате JSON.
     */
    public static void parseToDB(String jsonString) {
        // jsonString must be non-null. An empty reply or the bare array returns without opening a
        // transaction or touching preferences.
        if (jsonString.length() == 0 || jsonString.equals(RESPONSE_FOR_LOGOUT)) return;

        Logger.d("Syncer.parseToDB() start");
        final SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        // Every write below belongs to this one transaction and is committed only once
        // setTransactionSuccessful is reached. An exception, or the early return on errors,
        // therefore leaves the tables unchanged.
        db.beginTransaction();

        try {
            JSONObject j = new JSONObject(new JSONTokener(jsonString));

            // The server sends time as seconds in a double, so 1700.25 becomes 1700250 ms before
            // it is passed to setTimeDelta. The time and revision are stored in preferences before
            // the errors check, so they persist even when the reply is rejected.
            long serverTime = convertTimeToLong(j.getDouble("time"));
            String serverRevision = j.getString("revision");
            SharedDataManager sdm = _appManager.getPreference();
            sdm.setTimeDelta(serverTime);
            sdm.setRevision(serverRevision);

            // A reply that carries an errors array is only logged. Returning here skips
            // setTransactionSuccessful, and no table has been written yet.
            if (j.has("errors")) {
                Logger.d("Syncer.parseToDB() error=", j.getJSONArray("errors").toString());
                return;
            }

            JSONArray entities = j.getJSONArray("entities");
            ArrayList<JSONObject> listItems = new ArrayList<>();
            // With force set, DataProxy resets local data first, and parseEntity also skips
            // marking list items as changed.
            boolean force = j.getBoolean("force");
            if (force) {
                DataProxy.getInstance().resetData();
            }

            // Called for every reply, forced or not, before any entity is applied.
            DataProxy.getInstance().resetSentFieldsStatuses();

            Logger.d("Syncer.parseToDB() num entities=", entities.length());

            // parsing entities
            for (int i = 0; i < entities.length(); i++) {
                JSONObject entity = entities.getJSONObject(i);
                String entityType = entity.getString("entity_type");
                if (entityType.equals("list") || entityType.equals("uniqueItem")) {
                    parseEntity(db, entity, force);
                } else if (entityType.equals("listItem")) {
                    listItems.add(entity);
                }
            }
            for (JSONObject l : listItems) {
                parseEntity(db, l, force);
            }

            // Runs after every entity has been applied, so the list count it checks reflects the
            // merged state.
            changeDefaultList(db);

            // Listeners and the widget are notified before the commit. The broadcast carries only
            // the action, no data.
            Intent dataChangedIntent = new Intent();
            dataChangedIntent.setAction("com.jalvino.android.bmp.intent.action.ENTITIES_UPDATE");
            _appManager.getContext().sendBroadcast(dataChangedIntent);
            _appManager.updateWidget(true);

            db.setTransactionSuccessful();

            Logger.d("Syncer.parseToDB() finish");
        } catch (Exception e) {
            Logger.d("Syncer.parseToDB exception =", e.toString());
            Logger.d("Syncer.parseToDB stackTrace =", e.getStackTrace());
            e.printStackTrace();
            saveError(e.toString(), true);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Парсит json-объект, описывающий сущность, записывает результат в БД
     *
     * @param db      Дескриптор БД
     * @param e       Объект сущности
     * @param isForce Флаг полной синхронизации
     */
    private static void parseEntity(final SQLiteDatabase db, final JSONObject e, final boolean isForce)
            throws Exception {
        String entityType = e.getString("entity_type");
        String entityIdx = e.getString("id");

        // A remote id is matched together with its type, so the same idx under two types gives two
        // wrappers. For an unseen id a wrapper is created. For a unique item, an existing row
        // whose name equals the idx is reused instead of inserting a blank one.
        long syncWrapperId = getSyncWrapperIdForEntityIdx(db, entityIdx, entityType);
        long entityId = -1;
        if (syncWrapperId < 0) { // sync wrapper with this entity idx is unreached (i.e. - New entity)
            if (entityType.equals("uniqueItem"))
                entityId = DataProxy.getInstance().getUniqueProductIdByName(db, entityIdx);
            // entityId is still -1 for lists and list items at this point, so they always get a
            // new blank row here.
            if (entityId < 0)
                entityId = createNonDataEntity(db, entityType, entityIdx);
            syncWrapperId = createSyncWrapper(db, entityIdx, entityId, entityType);
        } else { // sync wrapper with this entity idx is reached
            // Returns -1 when the wrapper row no longer exists.
            entityId = getEntityIdBySyncWrapperId(db, syncWrapperId);
        }

        // A missing fields key throws, and that aborts and rolls back the whole reply in
        // parseToDB.
        JSONArray fieldArray = e.getJSONArray("fields");

        // When the entity carries no fields, the wrapper and blank row made above stay in place
        // and only an error object is queued for the server.
        if (fieldArray.length() == 0) {
            saveError("", getErrorEntityObject(e, "", "fields are absent"));
            return;
        }

        ContentValues fieldValues = parseFields(db, syncWrapperId, fieldArray);
        // A non-forced update that changed at least one column of a list item also sets its
        // changed column to "true". Forced syncs and other entity types never set it.
        if (!isForce && fieldValues.size() > 0 && entityType.equals("listItem")) fieldValues.put("changed", "true");
        String tableName = getTableName(entityType);
        updateEntity(db, entityId, tableName, fieldValues);
    }

    /**
     * Returns "" for an unknown type. parseEntity only reaches this for the three known types.
     */
    private static String getTableName(String entityType) {
        String tableName = "";
        if (entityType.equals("list")) {
            tableName = "lists";
        } else if (entityType.equals("uniqueItem")) {
            tableName = "uniqueItems";
        } else if (entityType.equals("listItem")) {
            tableName = "listItems";
        }
        return tableName;
    }

    /**
     * Builds the column values to write into one entity row. For each incoming field it finds or
     * creates the fields row, merges clocks, and updates the field's status and changed_at
     * according to the merge result. Only fields the remote side wins add a value to the returned
     * ContentValues.
     */
    private static ContentValues parseFields(final SQLiteDatabase db, final long syncWrapperId, final JSONArray fields)
        throws Exception {
        ContentValues values = new ContentValues();

        for (int q = 0; q < fields.length(); q++) {
            JSONObject field = fields.getJSONObject(q);

            String fieldName = field.getString("name");
            long fieldId = getFieldIdByName(db, fieldName, syncWrapperId);
            // A field seen for the first time is inserted with the remote changed_at and Normal
            // status. Having no local clocks yet, it is reported by mergeClocks as remote-ahead
            // whenever any remote sequence is nonzero.
            if (fieldId < 0) {
                ContentValues fieldValues = new ContentValues();
                fieldValues.put("name", fieldName);
                fieldValues.put("syncStatus", "syncStatusNormal");
                fieldValues.put("changed_at", convertTimeToLong(field.getDouble("changed_at")));
                fieldValues.put("syncWrapperId", syncWrapperId);
                fieldId = DataProxy.getInstance().createField(db, fieldValues);
            }

            JSONObject clocks = field.getJSONObject("clocks");
            int mergeStatus = mergeClocks(db, clocks, fieldId);

            // Equal clocks leave both the field row and the entity value unchanged.
            if (mergeStatus == CLOCKS_SAME) continue;

            // The local side is ahead, so the remote value is dropped. The field is flagged
            // Changed so that the next getSyncString sends the local value back.
            if (mergeStatus == CLOCKS_INNER_MORE_RELEVANT) {
                ContentValues fieldValuesForUpdate = new ContentValues();
                fieldValuesForUpdate.put("syncStatus", "syncStatusChanged");
                updateField(db, fieldId, fieldValuesForUpdate);
            } else if (mergeStatus == CLOCKS_OUTER_MORE_RELEVANT) {
                ContentValues fieldValuesForUpdate = new ContentValues();
                fieldValuesForUpdate.put("changed_at", convertTimeToLong(field.getDouble("changed_at")));
                fieldValuesForUpdate.put("syncStatus", "syncStatusNormal");
                updateField(db, fieldId, fieldValuesForUpdate);
                putIntoValue(db, values, field, fieldName);
            } else if (mergeStatus == CLOCKS_CONFLICT) {
                // searching for recent date
                long innerChangedAt = getChangedAtField(db, fieldId);
                long outerChangedAt = convertTimeToLong(field.getDouble("changed_at"));

                ContentValues fieldValuesForUpdate = new ContentValues();
                fieldValuesForUpdate.put("syncStatus", "syncStatusChanged");

                // A conflict is settled by the later changed_at. For example, a local 1500 ms
                // against a remote 2.0 s (2000 ms) takes the remote value and stores 2000, while a
                // tie keeps the local value. Either way the field is left Changed, so the merged
                // value and clocks go back to the server.
                if (outerChangedAt > innerChangedAt) {
                    fieldValuesForUpdate.put("changed_at", outerChangedAt);
                    putIntoValue(db, values, field, fieldName);
                }
                updateField(db, fieldId, fieldValuesForUpdate);
            } else {
                // mergeClocks only combines flags 1 and 2 starting from 0, so this branch is not
                // reached with the current flags.
                throw new IllegalArgumentException("Unknown merge status: " + mergeStatus);
            }
        }
        return values;
    }

    /**
     * Converts one remote field into entity columns. title becomes the uniqueItemId of the unique
     * item with that name, and list_id becomes the local lists row id found through its wrapper
     * (-1 when no list with that idx has been synced). created_at goes from seconds to
     * milliseconds, and every other field is copied as a string under its own name.
     */
    private static void putIntoValue(final SQLiteDatabase db, final ContentValues values, final JSONObject field,
                                     final String fieldName) throws JSONException {
        if (fieldName.equals("title")) {
            long uniqueItemId = DataProxy.getInstance().getUniqueProductIdByName(db, field.getString("value"));
            values.put("uniqueItemId", uniqueItemId);
        } else if (fieldName.equals("list_id")) {
            long listId = getListIdByIdx(db, field.getString("value"));
            values.put(fieldName, listId);
        } else if (fieldName.equals("created_at")) {
            long createdAt = convertTimeToLong(field.getDouble("value"));
            values.put(fieldName, createdAt);
        } else {
            values.put(fieldName, field.getString("value"));
        }
    }

    /**
     * Merges one error into the JSON kept in preferences, which getSyncString sends and then
     * clears. Unreadable stored text starts a fresh object, and a stored nonempty description is
     * kept over the new one. Passing true sets entities to true only when no entity errors are
     * stored. Passing a JSONObject appends it to the entities array, and that array replaces a
     * stored true.
     */
    private static void saveError(String description, Object entityError) {
        String errorString = _appManager.getPreference().getErrors();
        JSONObject jso;
        String errorDescription = "null";
        try {
            jso = new JSONObject(errorString);
        } catch (JSONException e) {
            jso = new JSONObject();
        }

        try {
            try {
                errorDescription = jso.getString(ERROR_TAG_DESCRIPTION);
            } catch (JSONException e) {
                // nothing to do
            }

            // The literal "null" doubles as the not-found marker, so a stored description of
            // "null" or "" is overwritten.
            if (errorDescription.equals("null") || errorDescription.equals(""))
                jso.put(ERROR_TAG_DESCRIPTION, description);

            JSONArray jsa;
            try {
                jsa = jso.getJSONArray(ERROR_TAG_ENTITIES);
            } catch (JSONException e) {
                jsa = new JSONArray();
            }

            // entityError is either Boolean.TRUE or an error JSONObject, and equals(true) is false for any
            // JSONObject.
            boolean isTrue = entityError.equals(true);

            if (jsa.length() == 0 && isTrue) {
                jso.put(ERROR_TAG_ENTITIES, true);
            } else if (!isTrue) {
                jsa.put(entityError);
                jso.put(ERROR_TAG_ENTITIES, jsa);
            }
        } catch (Exception e) {
            // On failure the stored errors are left exactly as they were.
            Logger.d("Syncer.saveError() exception =", e);
            Logger.d("Syncer.parseToDB stackTrace =", e.getStackTrace());
            return;
        }
        _appManager.getPreference().setErrors(jso.toString());
    }

    /**
     * Изменения списка по-умолчанию.
     */
    private static void changeDefaultList(final SQLiteDatabase db) {
        Cursor cursor = DataProxy.getInstance().getListsCursor(db);
        if (cursor.getCount() > 1) {
            try {
                while (cursor.moveToNext()) {
                    long listId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // check for is this list created by sync
                    long syncWrapperId = DataProxy.getInstance().getSyncWrapperIdForEntity(db, listId, "list", false);
                    if (syncWrapperId == -1) {
                        removeEntity(db, "lists", listId);
                    }
                }
            } catch (Exception e) {
            }
        } else if (cursor.getCount() == 0) {
            DataProxy.getInstance().createList(db, true);
        }
        cursor.close();
    }

    /**
     * Формирует объект ошибки для синхронизации
     *
     * @param e         Объект сущности
     * @param fieldName Название поля
     * @param message   Сообщение
     */
    private static JSONObject getErrorEntityObject(final JSONObject e, final String fieldName, final String message) {
        // Produces {entityType, entity_id, field, message} from the incoming entity. If
        // entity_type or id is missing, the object holds only the keys put before the failure.
        JSONObject errorEntity = new JSONObject();
        try {
            errorEntity.put("entityType", e.getString("entity_type"));
            errorEntity.put("entity_id", e.getString("id"));
            errorEntity.put("field", fieldName);
            errorEntity.put("message", message);
        } catch (JSONException exception) {
            Logger.d("Syncer.getErrorEntityObject() exception =", exception);
        }
        return errorEntity;
    }

    /**
     * Возвращает идентификатор объекта синхронизации. Если таковой не был найден, возвращает -1
     *
     * @param entityIdx Удаленный идентификатор сущности
     * @param entityType Тип сущности
     */
    private static long getSyncWrapperIdForEntityIdx(final SQLiteDatabase db, String entityIdx, String entityType) {
        // Both values are escaped with sqlEscapeString before being inlined. The first matching
        // row wins, and -1 means no wrapper exists yet.
        long syncWrapperId = -1;
        String where = "idx=" + DatabaseUtils.sqlEscapeString(entityIdx)
                + " and entityType=" + DatabaseUtils.sqlEscapeString(entityType) + ";";
        Cursor cursor = db.rawQuery("select _id from syncWrappers"
                + " where " + where, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            syncWrapperId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return syncWrapperId;
    }

    /**
     * Создает новую сущность без данных и возвращает ее идентификатор,
     * который будет описывать созданный объект синхронизации.
     *
     * @param db Дескриптор БД
     */
    private static long createNonDataEntity(final SQLiteDatabase db, String entityType, String entityIdx) {
        // Inserts a placeholder row for a new remote entity. Lists and list items get an empty
        // deleted value, and list items also get the current time as purchased_date. A unique item
        // is named after its remote id, with a lower-cased copy in like_name. Any type other than
        // list or uniqueItem goes to listItems, and the result is the new row id or -1 from insert
        // on failure.
        String entityTable;
        ContentValues entityValues = new ContentValues();
        if (entityType.equals("list")) {
            entityTable = "lists";
            entityValues.put("deleted", "");
        } else if (entityType.equals("uniqueItem")) {
            entityTable = "uniqueItems";
            entityValues.put("name", entityIdx);
            entityValues.put("like_name", entityIdx.toLowerCase());
        } else {
            entityTable = "listItems";
            entityValues.put("deleted", "");
            entityValues.put("purchased_date", _appManager.getTime());
        }
        return db.insert(entityTable, null, entityValues);
    }

    /**
     * @param entityIdx      Удаленный идентификатор сущности
     * @param entityId       Идентификатор сущности в локальной БД
     * @param entityType     Тип сущности
     */
    private static long createSyncWrapper(final SQLiteDatabase db, String entityIdx, long entityId, String entityType) {
        // Links a remote idx and type to a local row. The returned wrapper id owns the entity's
        // rows in fields.
        ContentValues values = new ContentValues();
        values.put("idx", entityIdx);
        values.put("entityId", entityId);
        values.put("entityType", entityType);
        return db.insert("syncWrappers", null, values);
    }

    /**
     * Resolves a remote list id to the local lists row id through its wrapper's entityId, or -1
     * when no list wrapper has that idx.
     */
    private static long getListIdByIdx(final SQLiteDatabase db, String idx) {
        long listId = -1;
        String where = "idx=" + DatabaseUtils.sqlEscapeString(idx)
                + " and entityType=" + DatabaseUtils.sqlEscapeString("list") + ";";
        Cursor cursor = db.rawQuery("select entityId from syncWrappers"
                + " where " + where, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            listId = cursor.getLong(cursor.getColumnIndex("entityId"));
        }
        cursor.close();
        return listId;
    }

    /**
     * Skipped when the merge produced no values, so an entity whose remote fields all lost or
     * matched is not written.
     */
    private static void updateEntity(final SQLiteDatabase db, long entityId, String tableName, ContentValues fieldsValues) {
        if (fieldsValues.size() > 0) {
            db.update(tableName, fieldsValues, "_id=" + entityId, null);
        }
    }

    private static long getEntityIdBySyncWrapperId(final SQLiteDatabase db, long syncWrapperId) {
        long entityId = -1;
        Cursor cursor = getSyncWrapperCursor(db, syncWrapperId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            entityId = cursor.getLong(cursor.getColumnIndex("entityId"));
        }
        cursor.close();
        return entityId;
    }

    /**
     * Получение идентификатора поля по его имени и идентификатору объекта синхронизации
     *
     * @param db Дескриптор БД
     * @param name Название поля
     * @param syncWrapperId Идентификатор объекта синхронизации
     */
    private static long getFieldIdByName(final SQLiteDatabase db, String name, long syncWrapperId) {
        // Field names are unique only within one wrapper, so both the wrapper id and the escaped
        // name are matched. -1 means the field is new.
        long fieldId = -1;
        String query = "select _id from fields"
                + " where syncWrapperId=" + syncWrapperId + " and "
                + "name=" + DatabaseUtils.sqlEscapeString(name) + ";";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            fieldId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return fieldId;
    }

    private static void updateField(final SQLiteDatabase db, long fieldId, ContentValues fieldValuesForUpdate) {
        db.update("fields", fieldValuesForUpdate, "_id=" + fieldId, null);
    }

    /**
     * Compares the remote version vector for one field with its rows in clocks, and leaves the
     * local vector holding the larger sequence for each device. For example, local {A:3, B:1}
     * against remote {A:4, C:2}: A is raised to 4 (flag 2), B has no remote entry (flag 1) and C
     * is inserted (flag 2), so the result is 3, a conflict.
     */
    private static int mergeClocks(final SQLiteDatabase db, final JSONObject clocks, final long fieldId) throws Exception {
        int mergeStatus = CLOCKS_SAME;
        HashMap<String, Integer> clocksNotComparedYet = new HashMap<>();
        for (int i = 0; i < clocks.length(); i++) {
            String deviceId = clocks.names().getString(i);
            Integer sequence = clocks.getInt(deviceId);
            // A remote device with sequence 0 is dropped here, so it is neither compared nor
            // stored.
            if (sequence != 0) clocksNotComparedYet.put(deviceId, sequence);
        }

        Cursor clockCursor = getClockCursor(db, fieldId);
        int deviceIdColumnIndex = clockCursor.getColumnIndex("deviceId");
        int sequenceColumnIndex = clockCursor.getColumnIndex("sequence");
        int clockIdColumnIndex = clockCursor.getColumnIndex("_id");

        try {
            while (clockCursor.moveToNext()) {
                // A local row with sequence 0 is skipped entirely. A remote sequence for the same
                // device then stays in the map and is added as another clock row.
                if (clockCursor.getInt(sequenceColumnIndex) == 0) continue;
                String deviceIdLocal = clockCursor.getString(deviceIdColumnIndex);
                int sequenceLocal = clockCursor.getInt(sequenceColumnIndex);


                // Each remote entry is removed as it is matched, so whatever remains after the
                // loop belongs to devices only the remote side knows.
                if (clocksNotComparedYet.containsKey(deviceIdLocal)) {
                    int sequenceRemote = clocksNotComparedYet.remove(deviceIdLocal);

                    // The local clock is raised at once, so after the merge this device's local
                    // sequence equals the remote one, whatever parseFields then decides about the
                    // value.
                    if (sequenceRemote > sequenceLocal) {
                        ContentValues clockValues = new ContentValues();
                        clockValues.put("sequence", sequenceRemote);

                        long clockId = clockCursor.getLong(clockIdColumnIndex);
                        updateClock(db, clockId, clockValues);

                        mergeStatus |= CLOCKS_OUTER_MORE_RELEVANT;
                    } else if (sequenceRemote < sequenceLocal) {
                        mergeStatus |= CLOCKS_INNER_MORE_RELEVANT;
                    } // otherwise sequence equals and nothing to do
                } else {
                    mergeStatus |= CLOCKS_INNER_MORE_RELEVANT;
                }
            }
        } finally {
            clockCursor.close();
        }

        // Devices known only remotely mark the remote side as ahead and get new clock rows for
        // this field.
        if (clocksNotComparedYet.size() > 0) {
            mergeStatus |= CLOCKS_OUTER_MORE_RELEVANT;
            for (Map.Entry<String, Integer> entry : clocksNotComparedYet.entrySet()) {
                ContentValues clockValuesForCreate = new ContentValues();
                clockValuesForCreate.put("fieldId", fieldId);
                clockValuesForCreate.put("deviceId", entry.getKey());
                clockValuesForCreate.put("sequence", entry.getValue());
                DataProxy.getInstance().createClock(db, clockValuesForCreate);
            }
        }

     return mergeStatus;
    }

    private static void updateClock(final SQLiteDatabase db, long clockId, ContentValues clockValues) {
        db.update("clocks", clockValues, "_id=" + clockId, null);
    }

    /**
     * Returns the stored changed_at in milliseconds, or -1 when the field row is missing.
     */
    private static long getChangedAtField(final SQLiteDatabase db, long fieldId) {
        long changedAt = -1;
        String query = "select changed_at from fields"
                + " where _id=" + fieldId + ";";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            changedAt = cursor.getLong(cursor.getColumnIndex("changed_at"));
        }
        cursor.close();
        return changedAt;
    }

    /**
     * Seconds to milliseconds, truncated toward zero: 1.2345 s gives 1234 ms.
     */
    private static long convertTimeToLong(double time) {
        return (long) (time * 1000);
    }

    /**
     * Создает строку запроса при помощи выборки из БД сущностей, которые требуется отправить на сервер
     *
     * @param isQuiet Флаг режима тишины
     * @return Строка запроса
     */
    public static String getSyncString(boolean isQuiet) {
        // Everything is read, and every sent field is flagged syncStatusSent, inside one
        // transaction. On an exception those flags roll back, and whatever part of the request was
        // already built is still returned.
        final SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();
        JSONObject jso = new JSONObject();
        JSONArray ja = new JSONArray();

        try {
            // get all wrappers
            Cursor sw = getSyncWrappersCursor(db);
            try {
                while (sw.moveToNext()) {
                    // Wrappers with no pending fields, or with an empty idx, yield null and are
                    // left out.
                    JSONObject entityObject = getEntityObject(db, sw);
                    if (entityObject != null) ja.put(entityObject);
                }

                // The stored revision is sent as an integer when it parses as one, and otherwise
                // as a JSON object parsed from the same text. If neither works, the exception
                // aborts the request.
                String revision = _appManager.getPreference().getRevision();
                try {
                    jso.put("revision", Integer.valueOf(revision));
                } catch (Exception e) {
                    jso.put("revision", new JSONObject(revision));
                }
                jso.put("client_id", _appManager.getPreference().getDeviceId());
                jso.put("entities", ja);

                Logger.d("Syncer.getSyncString() revision =", revision);
                Logger.d("Syncer.getSyncString() num entities =", ja.length());

                // The quiet key is present only when true and absent otherwise.
                if (isQuiet) {
                    jso.put("quiet", true);
                    Logger.d("Syncer.getSyncString() is quiet =", isQuiet);
                }

                // Pending errors from saveError are attached once and then cleared from
                // preferences. The clearing is not part of the database transaction, so it stands
                // even if the transaction rolls back.
                String error = _appManager.getPreference().getErrors();
                if (!error.equals("")) {
                    Logger.d("Syncer.getSyncString() add error =", error);
                    jso.put("error", new JSONObject(error));
                    _appManager.getPreference().setErrors("");
                }
            } finally {
                sw.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("Syncer.getSyncString exception =", e.toString());
            Logger.d("Syncer.getSyncString stackTrace =", e.getStackTrace());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return jso.toString();
    }

    /////////////////////////   Retrieving data for sync string   //////////////////////////////////

    /**
     * Возвращает курсор для объектов синхронизации
     *
     * @param db Дескриптор БД
     * @return Курсор для объектов синхронизации
     */
    private static Cursor getSyncWrappersCursor(final SQLiteDatabase db) {
        return db.rawQuery("select * from syncWrappers", null);
    }

    /**
     * Возвращает объект со свойствами, для создания соответствующего json-объекта в строке запроса
     *
     * @param db Дескриптор БД
     * @param sw Объект синхронизации
     * @return Объект, записываемый непосредственно в строку запроса
     * @throws JSONException
     */
    private static JSONObject getEntityObject(final SQLiteDatabase db, final Cursor sw) throws JSONException {
        // Builds {id, entity_type, fields} for one wrapper row. getChangedFields runs first, so
        // its status updates happen whether or not this object is returned.
        JSONObject jso = null;

        JSONArray ja = getChangedFields(db,
                sw.getLong(sw.getColumnIndex("_id")));

        if (ja != null && ja.length() != 0) {
            String entityIdx = sw.getString(sw.getColumnIndex("idx"));
            if (entityIdx != null && !entityIdx.isEmpty()) {
                jso = new JSONObject();
                jso.put("id", entityIdx);
                jso.put("entity_type", sw.getString(sw.getColumnIndex("entityType")));
                jso.put("fields", ja);
            }
        }
        return jso;
    }

    /**
     * Возвращает массив со свойствами измененных полей, которые впоследствии будут описываться json-объектами
     * в строке запроса
     *
     * @param db Дескриптор БД
     * @param syncWrapperId Идентификатор объекта синхронизации
     * @return Массив json-объектов, описывающий изменения полей сущности, или null, если изменений нет
     * @throws JSONException
     */
    private static JSONArray getChangedFields(final SQLiteDatabase db, long syncWrapperId)
            throws JSONException {
        // Returns null rather than an empty array when nothing is pending, and getEntityObject
        // treats that as no changes.
        JSONArray arrayOfFields = new JSONArray();

        Cursor fieldsCursor = getNonNormalSyncStatusFieldsCursor(db, syncWrapperId);

        if (fieldsCursor.getCount() == 0) {
            fieldsCursor.close();
            return null;
        }

        try {
            while (fieldsCursor.moveToNext()) {
                JSONObject jsonField = getChangedField(db, fieldsCursor);
                arrayOfFields.put(jsonField);
            }
        } finally {
            fieldsCursor.close();
        }
        return arrayOfFields;
    }

    /**
     * Возвращает курсор для синхронизируемых полей
     *
     * @param db Дескриптор БД
     * @param syncWrapperId Идентификатор объекта синхронизации родительской сущности
     * @return Курсор для синхронизируемых полей
     */
    private static Cursor getNonNormalSyncStatusFieldsCursor(final SQLiteDatabase db, final long syncWrapperId) {
        // Any status other than syncStatusNormal is selected, so fields already marked Sent are
        // picked again on later calls. They stop being picked only when parseFields sets them back
        // to Normal, which happens when the remote clocks are ahead.
        String query = "select * from fields"
            + " where syncWrapperId=" + syncWrapperId
            + " and syncStatus!=" + DatabaseUtils.sqlEscapeString("syncStatusNormal") + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Возвращает json-объект с данными об изменениях поля.<br>
     * value - значение на данный момент, изменяющееся в зависимости от типа<br>
     * changed_at - время изменения поля в серверном формате (в секундах)<br>
     * clocks - список часов синхронизации
     *
     * @param db Дескриптор БД
     * @param cursor Курсор для указателя на БД
     * @return Json-объект с данными об изменениях поля
     * @throws JSONException
     */
    private static JSONObject getChangedField(final SQLiteDatabase db, final Cursor cursor)
        throws JSONException {
        JSONObject jsonField = new JSONObject();

        long fieldId = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long syncWrapperId = cursor.getLong(cursor.getColumnIndex("syncWrapperId"));

        jsonField.put("name", name);

        String value = getFieldValue(db, name, syncWrapperId);

        // A list_id with a null value yields a null object, and the field keeps its current
        // status.
        if (name.equals("list_id") && value == null) {
            jsonField = null;
        } else {
            // For example, "true" becomes the boolean true for deleted, is_purchased and
            // permanent. A created_at of "1500" ms becomes 1.5 seconds, and an empty timestamp
            // leaves value out. list_id and amount stay strings. Elsewhere "42" becomes the number
            // 42, while "4a" or "" stays a string.
            if (name.equals("deleted") || name.equals("is_purchased") || name.equals("permanent")) {
                jsonField.put("value", Boolean.valueOf(value));
            } else if (name.equals("created_at") || name.equals("last_use")) {
                if (!value.equals("")) jsonField.put("value", getFormattedDouble(Long.valueOf(value)));
            } else if (name.equals("list_id") || name.equals("amount") || value.length() <= 0
                    || !value.matches("\\d*")) {
                jsonField.put("value", value);
            } else {
                jsonField.put("value", Long.valueOf(value));
            }

            jsonField.put("changed_at",
                    getFormattedDouble(cursor.getLong(cursor.getColumnIndex("changed_at"))));
            jsonField.put("clocks", getClocks(db, fieldId));
            // Marked Sent as it is serialized. Any status other than Normal is what
            // getNonNormalSyncStatusFieldsCursor selects.
            setFieldSyncStatus(db, fieldId, "syncStatusSent");
        }
        return jsonField;
    }

    /**
     * Milliseconds to seconds, so 1234 becomes 1.234.
     */
    private static double getFormattedDouble(Long l) {
        return l.doubleValue() / 1000;
    }

    private static void setFieldSyncStatus(final SQLiteDatabase db, long id, String value) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", value);
        db.update("fields", values, "_id=" + id, null);
    }

    /**
     * Возвращает текущее состояние поля
     *
     * @param db Дескриптор БД
     * @param name Имя поля
     * @param syncWrapperId Идентификатор объекта синхронизации родительской сущности
     * @return Значение поля
     */
    private static String getFieldValue(final SQLiteDatabase db, String name, long syncWrapperId) {
        // Reads the current local value of a named field from the entity row its wrapper points
        // to, and returns "" when that row no longer exists. title is read as the unique item's
        // name and list_id as the list's remote idx, which is the same form the server sends them
        // in. Timestamps come back as decimal strings of milliseconds.
        String value = "";
        String entityType;
        long entityId;
        String entityTable;

        Cursor cursor = getSyncWrapperCursor(db, syncWrapperId);
        cursor.moveToFirst();
        entityId = cursor.getLong(cursor.getColumnIndex("entityId"));
        entityType = cursor.getString(cursor.getColumnIndex("entityType"));
        cursor.close();

        if (entityType.equals("list")) {
            entityTable = "lists";
        } else if (entityType.equals("uniqueItem")) {
            entityTable = "uniqueItems";
        } else {
            entityTable = "listItems";
        }

        cursor = getEntityCursor(db, entityTable, entityId);

        if (cursor.getCount() == 0) {
            cursor.close();
            return value;
        }

        cursor.moveToFirst();

        if (name.equals("title")) {
            long uniqueItemId = cursor.getLong(cursor.getColumnIndex("uniqueItemId"));
            value = DataProxy.getInstance().getUniqueProductNameById(db, uniqueItemId);
        } else if (name.equals("list_id")) {
            long localListId = cursor.getLong(cursor.getColumnIndex(name));
            value = getEntityIdxEntityId(db, localListId, "list");
        } else if (name.equals("last_use") || name.equals("created_at")) {
            value = String.valueOf(cursor.getLong(cursor.getColumnIndex(name)));
        } else {
            value = cursor.getString(cursor.getColumnIndex(name));
        }
        cursor.close();

        return value;
    }

    /**
     * Reverse of getListIdByIdx: maps a local row id and type to the remote idx, or "" when the
     * row has no wrapper.
     */
    private static String getEntityIdxEntityId(SQLiteDatabase db, long localEntityId, String entityType) {
        String entityIdx = "";
        String where = "entityId=" + localEntityId
                + " and entityType=" + DatabaseUtils.sqlEscapeString(entityType) + ";";
        Cursor cursor = db.rawQuery("select idx from syncWrappers"
                + " where " + where, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            entityIdx = cursor.getString(cursor.getColumnIndex("idx"));
        }
        cursor.close();
        return entityIdx;
    }

    /**
     * Возвращает курсор для объекта синхронизации
     *
     * @param db Дескриптор БД
     * @param id Идентификатор объекта синхронизации
     * @return Объект курсора
     */
    private static Cursor getSyncWrapperCursor(final SQLiteDatabase db, long id) {
        // Selects every column; callers read entityId and entityType from the first row.
        return db.rawQuery("select * from syncWrappers"
                + " where _id=" + id + ";", null);
    }

    /**
     * Возвращает курсор для сущностей
     *
     * @param db Дескриптор БД
     * @param table Наименование таблицы
     * @param id Идентификатор сущности
     * @return Объект курсора
     */
    private static Cursor getEntityCursor(final SQLiteDatabase db, String table, long id) {
        // table is inlined as given. Callers pass only the fixed table names chosen in this class.
        return db.rawQuery("select * from " +  table + " where _id=" + id + ";", null);
    }

    /**
     * Возвращает json-объект с данными о часах синхронизации для поля. Часы синхронизации
     * представлены словарем, где ключом является идентификатор, а значением - последовательность действий
     * (ключ=значение)
     *
     * @return Json-объект
     * @throws JSONException
     *
     * @param db Дескриптор БД
     * @param fieldId Идентификатор поля
     */
    private static JSONObject getClocks(final SQLiteDatabase db, long fieldId) throws JSONException {
        // Sends every clock row, including zero sequences, keyed by deviceId. A repeated deviceId
        // keeps the last row read.
        JSONObject jsonClocks = new JSONObject();

        Cursor clockCursor = getClockCursor(db, fieldId);
        int deviceIdIndexInCursor = clockCursor.getColumnIndex("deviceId");
        int sequenceIndexInCursor = clockCursor.getColumnIndex("sequence");
        try {
            while (clockCursor.moveToNext()) {
                jsonClocks.put(clockCursor.getString(deviceIdIndexInCursor),
                        clockCursor.getInt(sequenceIndexInCursor));
            }
        } finally {
            clockCursor.close();
        }
        return jsonClocks;
    }

    /**
     * Возвращает курсор за часами синхронизации для конкретного поля
     *
     * @param db Дескриптор БД
     * @param fieldId Идентификатор поля
     * @return Курсор для часов синхронизации
     */
    private static Cursor getClockCursor(final SQLiteDatabase db, long fieldId) {
        String query = "select * from clocks"
                + " where fieldId=" + fieldId + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Добавление всех списков в синхронизируемые
     */
    public static void addAllListsToSync() {
        // Registers every existing list with sync through DataProxy.addListToSync in one
        // transaction, so a failure for any list rolls back all of them and is only logged. The
        // cursor comes from the no-argument getListsCursor rather than from db.
        final SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            Cursor listsCursor = DataProxy.getInstance().getListsCursor();
            int listIdColumnIndex = listsCursor.getColumnIndex("_id");
            try {
                while (listsCursor.moveToNext()) {
                    long listId = listsCursor.getLong(listIdColumnIndex);
                    DataProxy.getInstance().addListToSync(db, listId);
                }
            } finally {
                listsCursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("Syncer.addAllListsToSync exception =", e.toString());
            Logger.d("Syncer.addAllListsToSync stackTrace =", e.getStackTrace());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Purges entities whose deleted field was last changed more than 90 days ago and whose row
     * still reads deleted as true, together with their wrapper, fields and clocks. Everything
     * happens in one transaction that rolls back on any exception.
     */
    public static void annihilateOldEntities() {
        SQLiteDatabase db = _appManager.getDBHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            Cursor oldFieldsCursor = getOldFieldsCursor(db);
            try {
                while (oldFieldsCursor.moveToNext()) {
                    long syncWrapperId = oldFieldsCursor.getLong(
                            oldFieldsCursor.getColumnIndex("syncWrapperId"));
                    removeMarkedOfDeletionEntity(db, syncWrapperId);
                }
            } finally {
                oldFieldsCursor.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d("Syncer.annihilateOldEntities exception =", e.toString());
            Logger.d("Syncer.annihilateOldEntities stackTrace =", e.getStackTrace());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Возвращает курсор для полей удаления, измененных более 90 дней назад
     *
     * @param db Дескриптор БД
     * @return Курсор для полей
     */
    private static Cursor getOldFieldsCursor(final SQLiteDatabase db) {
        // The cutoff is now minus 7,776,000,000 ms (90 days). For example, now = 10,000,000,000
        // gives 2,224,000,000, and only deleted fields changed before that are returned.
        String leastTime = String.valueOf(_appManager.getTime() - 90L * 24 * 60 * 60 * 1000);
        String query = "select * from fields"
            + " where name='deleted' and changed_at"
            + " < " + leastTime + ";";
        return db.rawQuery(query, null);
    }

    /**
     * A wrapper that no longer exists is skipped. Deletion runs in order: the entity row, the
     * wrapper, each field's clocks, then the fields themselves. The fields are found by
     * syncWrapperId, so removing the wrapper first does not hide them.
     */
    private static void removeMarkedOfDeletionEntity(SQLiteDatabase db, long syncWrapperId) {
        Cursor syncWrapperCursor = getSyncWrapperCursor(db, syncWrapperId);
        if (syncWrapperCursor.getCount() == 0) {
            syncWrapperCursor.close();
            return;
        }
        syncWrapperCursor.moveToFirst();
        long entityId = syncWrapperCursor.getLong(
                syncWrapperCursor.getColumnIndex("entityId"));
        String entityType = syncWrapperCursor.getString(
                syncWrapperCursor.getColumnIndex("entityType"));
        syncWrapperCursor.close();
        String entityTable;
        if (entityType.equals("list")) {
            entityTable = "lists";
        } else if (entityType.equals("uniqueItem")) {
            entityTable = "uniqueItems";
        } else {
            entityTable = "listItems";
        }

        // Only a stored deleted value of "true", in any case, counts. An old deleted field whose
        // value is anything else keeps the entity and all its sync rows.
        boolean isDeleted = getEntityIsDeleted(db, entityId, entityTable);

        if (isDeleted) {
            removeEntity(db, entityTable, entityId);

            removeSyncWrapper(db, syncWrapperId);

            Cursor fieldsCursor = getFieldsCursor(db, syncWrapperId);
            try {
                while (fieldsCursor.moveToNext()) {
                    removeClocks(db, fieldsCursor.getLong(fieldsCursor.getColumnIndex("_id")));
                }
            } finally {
                fieldsCursor.close();
            }

            removeFields(db, syncWrapperId);
        }
    }

    private static void removeClocks(final SQLiteDatabase db, final long fieldId) {
        String where = "fieldId=" + fieldId;
        db.delete("clocks", where, null);
    }

    private static void removeFields(final SQLiteDatabase db, final long syncWrapperId) {
        String where = "syncWrapperId=" + syncWrapperId;
        db.delete("fields", where, null);
    }

    private static Cursor getFieldsCursor(final SQLiteDatabase db, final long syncWrapperId) {
        String query = "select _id from fields"
                + " where syncWrapperId=" + syncWrapperId + ";";
        return db.rawQuery(query, null);
    }

    private static void removeSyncWrapper(final SQLiteDatabase db, final long syncWrapperId) {
        String wherePart = "_id=" + syncWrapperId;
        db.delete("syncWrappers", wherePart, null);
    }

    /**
     * Deletes only the entity row, not its sync rows. It is used both here and by
     * changeDefaultList.
     */
    private static void removeEntity(final SQLiteDatabase db, String tableName, long entityId) {
        String wherePart = "_id=" + entityId;
        db.delete(tableName, wherePart, null);
    }

    /**
     * Returns false when the row is missing or when its deleted column is not "true".
     */
    private static boolean getEntityIsDeleted(final SQLiteDatabase db, long entityId, String tableName) {
        boolean result = false;
        Cursor cursor = getEntityCursor(db, tableName, entityId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("deleted")));
        }
        cursor.close();
        return result;
    }
}
