/*
 * Clamps an integer into an inclusive range.
 */
package com.jalvino.android.bmp.utils;

public class MathUtil {
    public static int getMinMaxInt(int min, int val, int max) {
        // For example, (0, 15, 10) gives 10.
        return Math.max(min, Math.min(max,val));
    }
}
