// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: the callbacks of a banner, interstitial or native load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
