package com.calvoto.videotomp3.helper;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds the ad requests of the banners and interstitials.
 */
public class AdHelper {

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** An interstitial that starts loading at once; it can be shown once isLoaded() is true. */
    public static InterstitialAd createInterstitialAd(Activity activity, String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(buildAdRequest());
        return interstitialAd;
    }
}
