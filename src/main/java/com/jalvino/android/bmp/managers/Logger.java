/*
 * Debug logging helper. All text goes through d(String), which writes to the Android log under tag
 * "bmp" only while debug mode is on. s also shows a long toast, but only when a Context has been
 * set.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Logger {
    //region Properties
    private static boolean _isDebugMode = false;
    private static Context _context;
    //endregion

    //region Methods
    public static void setContext (Context value) {
        _context = value;
    }

    public static void d (String text) {
        if (_isDebugMode) {
            Log.d("bmp", text);
        }
    }

    /**
     * Appends each argument's string form followed by a space, so d("a", 1) logs "a 1 ". A lone
     * String argument resolves to d(String) instead.
     */
    public static void d (Object... objects) {
        if (objects != null) {
            String message = "";
            for (Object object : objects) {
                message += object + " ";
            }
            d(message);
        }
    }

    /**
     * A message followed by a stack-trace array resolves to this overload, which logs each frame
     * on its own indented line.
     */
    public static void d (String message, StackTraceElement[] aste) {
        d(message);
        for (StackTraceElement ste : aste) {
            d("|   " + ste.toString());
        }
    }

    public static void s (Object... objects) {
        if (_isDebugMode && _context != null && objects != null) {
            String message = "";
            for (Object object : objects) {
                message += object + " ";
            }
            d(message);
            Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void setIsDebugMode (boolean value) {
        _isDebugMode = value;
    }
    //endregion
}
