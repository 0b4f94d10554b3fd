package com.jalvino.blackberry.bmap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
