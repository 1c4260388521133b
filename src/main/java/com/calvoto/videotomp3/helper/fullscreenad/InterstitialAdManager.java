/*
 * Manages interstitial ads through a single lazily created instance on top of FullScreenAdManager,
 * which owns the queue, load guards, retries and the one-ad-at-a-time rule. Callers ask for a show
 * through tryShowInterstitial. Loads choose an ad unit by ecpm tier and forward the result to the
 * base's callback, and a queued ad stays fresh for one hour.
 */
package com.calvoto.videotomp3.helper.fullscreenad;

import ads.AdLoadHelper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.calvoto.ffmpeg.nativehelper.AdsUnitIdFetcher;
import com.calvoto.videotomp3.MyApp;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.calvoto.videotomp3.debug.DebugLog;

public class InterstitialAdManager extends FullScreenAdManager<InterstitialAd> {

    private static volatile InterstitialAdManager instance;
    private InterstitialAdManager(MyApp app) {
        super(app);
    }
    /**
     * Double-checked locking on the volatile field builds one manager; the first call runs the
     * base constructor, which adds a process lifecycle observer, so androidx requires that call on
     * the main thread.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager(MyApp.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when ads are off, the activity is not a BaseAdActivity, an ad is already
     * showing, or no ad is queued.
     */
    public boolean tryShowInterstitial(Activity a, boolean showImmediately, FullScreenContentCallback contentCallback) {
        // Also returns false while another manager's ad is on screen. A true result means the show
        // was started; dismissal or show failure arrive through contentCallback.
        return tryShowAd(a, showImmediately, contentCallback);
    }

    @Override
    protected void loadAd(Context c, int ecpm, EcpmLoadCallback callback) {
        String unitId;
        // Tier 1 maps to the medium unit, 2 to low and any other value to high; requestAds always
        // passes 1, so the medium unit is what the shown code loads.
        if (ecpm == 1) {
            unitId = AdsUnitIdFetcher.interstitialAdIdEcpmMedium();
        } else if (ecpm == 2) {
            unitId = AdsUnitIdFetcher.interstitialAdIdEcpmLow();
        } else {
            unitId = AdsUnitIdFetcher.interstitialAdIdEcpmHigh();
        }
        // Both results go to the base's callback, which queues the ad or schedules a retry.
        AdLoadHelper.loadInterstitialAd(c, unitId, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                if (callback != null) {
                    callback.onAdLoaded(ad);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (callback != null) {
                    callback.onAdFailedToLoad(loadAdError);
                }
            }
        });
    }

    @Override
    protected void showAd(Activity currentActivity, InterstitialAd ad, FullScreenContentCallback contentCallback) {
        DebugLog.log("InterstitialAdManager", "show: 2");
        // Set before show so the base's wrapper can clear adShowing when the ad closes or fails to
        // show.
        ad.setFullScreenContentCallback(contentCallback);
        ad.show(currentActivity);
    }

    @Override
    protected long getMaxAgeHours() {
        // isFresh turns this into 3,600,000 ms.
        return 1;
    }
}
