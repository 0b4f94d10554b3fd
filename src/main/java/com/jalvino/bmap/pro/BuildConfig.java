package com.jalvino.bmap.pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
