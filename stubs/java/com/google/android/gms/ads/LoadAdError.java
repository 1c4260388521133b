// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: the failure every ad load ends in.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** The code the SDK gives when no ad is there to fill a request. */
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad is served");
    }
}
