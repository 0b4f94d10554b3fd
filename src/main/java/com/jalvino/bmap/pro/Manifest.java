/*
 * Holds the C2D_MESSAGE permission name for this package as a string constant.
 */
package com.jalvino.bmap.pro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalvino.bmap.pro.permission.C2D_MESSAGE";
    }
}
