/*
 * Holds only a name and a size for logging, without the getWidth and getHeight of the real AdSize.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's banner size (ad services are not rebuilt here).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50, "BANNER");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "LEADERBOARD");
    public static final AdSize SMART_BANNER = new AdSize(-1, -2, "SMART_BANNER");

    private final int mWidth;
    private final int mHeight;
    private final String mName;

    private AdSize(int width, int height, String name) {
        mWidth = width;
        mHeight = height;
        mName = name;
    }

    @Override
    public String toString() {
        return mName + " " + mWidth + "x" + mHeight;
    }
}
