// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead), which is not served: the native ad that AdLoader would hand over; it never does.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
