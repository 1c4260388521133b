// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: a banner's size in dp.
package com.google.android.gms.ads;

public class AdSize {

    /** Full width, height chosen by the screen; the SDK marks these as -1 and -2. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
