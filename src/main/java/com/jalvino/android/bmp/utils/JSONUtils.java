package com.jalvino.android.bmp.utils;

import com.eclipsesource.json.JsonArray;

public class JSONUtils {
    /**
     * Copies a JSON array of strings into a String array of the same order.
     */
    public static String[] toArray(JsonArray array) {
        String[] result = new String[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).asString();
        }
        return result;
    }
}
