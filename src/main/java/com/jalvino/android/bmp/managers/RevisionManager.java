/*
 * Keeps integer revision numbers per key in one JSON object, serialized into the revision
 * preference, and turns them into query parameters for requests. Each method parses the stored
 * text, changes the object and writes it back whole. The caller-facing key "revision" is stored as
 * "default" and mapped back in getStringForRequest. Parse failures are logged and leave the stored
 * text unchanged.
 */
package com.jalvino.android.bmp.managers;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import java.util.List;

public class RevisionManager {
    /**
     * DEFAULT_KEY is the name callers use and the request parameter name, and UNIQUE_KEY is how it
     * is stored. DEFAULT_VALUE is the revision given for keys not yet stored.
     */
    public static final String DEFAULT_KEY = "revision";
    private static final String UNIQUE_KEY = "default";
    private static final int DEFAULT_VALUE = 1;

    public static void put (String key, int value) {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();

        try {
            JsonObject jo = JsonObject.readFrom(dm.getRevision());
            jo.set(validateKey(key), value);
            dm.setRevision(jo.toString());
        } catch (ParseException ex) {
            Logger.d("RevisionManager.put() exception =", ex.toString());
            Logger.d("RevisionManager.put() stackTrace =", ex.getStackTrace());
        }
    }

    public static int getValue (String key) {
        int result = DEFAULT_VALUE;
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();

        try {
            JsonObject jo = JsonObject.readFrom(dm.getRevision());
            key = validateKey(key);

            // A missing key is written back with value 1 and 1 is returned, so later requests
            // include it. If the stored text does not parse, 1 is returned and nothing is saved.
            if (jo.names().contains(key)) {
                result = jo.get(key).asInt();
            } else {
                jo.set(key, DEFAULT_VALUE);
                dm.setRevision(jo.toString());
            }
        } catch (ParseException ex) {
            Logger.d("RevisionManager.getValue() exception =", ex.toString());
            Logger.d("RevisionManager.getValue() stackTrace =", ex.getStackTrace());
        }

        return result;
    }

    public static void remove (String key) {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();

        try {
            JsonObject jo = JsonObject.readFrom(dm.getRevision());
            jo.remove(validateKey(key));
            dm.setRevision(jo.toString());
        } catch (ParseException ex) {
            Logger.d("RevisionManager.remove() exception =", ex.toString());
            Logger.d("RevisionManager.remove() stackTrace =", ex.getStackTrace());
        }
    }

    public static void removeAll () {
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();

        // Writes an empty object without reading the old text, so it also resets text that does
        // not parse.
        dm.setRevision((new JsonObject()).toString());
    }

    public static String getStringForRequest () {
        String result = "";
        AppManager am = AppManager.instance;
        SharedDataManager dm = am.getPreference();

        try {
            StringBuilder sb = new StringBuilder();
            JsonObject jo = JsonObject.readFrom(dm.getRevision());
            List<String> listKeys = jo.names();
            for (String key : listKeys) {
                int value = jo.get(key).asInt();
                // For example, stored {"default":3,"items":5} gives
                // "&revision=3&revision_items=5". Every pair starts with "&", so the result can be
                // appended to an existing query.
                if (UNIQUE_KEY.equals(key)) {
                    key = DEFAULT_KEY;
                } else {
                    key = "revision_" + key;
                }
                sb.append("&").append(key).append("=").append(value);
            }
            result = sb.toString();
        } catch (ParseException ex) {
            Logger.d("RevisionManager.getStringForRequest() exception =", ex.toString());
            Logger.d("RevisionManager.getStringForRequest() stackTrace =", ex.getStackTrace());
        }

        return result;
    }

    /**
     * Maps "revision" to "default" and passes other keys through unchanged, so "revision" and
     * "default" address the same entry.
     */
    private static String validateKey (String key) {
        if (DEFAULT_KEY.equals(key)) {
            key = UNIQUE_KEY;
        }
        return key;
    }
}
