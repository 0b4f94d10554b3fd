/*
 * Stand-in for the Google Mobile Ads banner size (an ad service, not rebuilt here).
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    /** In dp; -1 is the full width. */
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return (width < 0 ? "FULL_WIDTH" : String.valueOf(width)) + "x" + height;
    }
}
