/*
 * Shows app open ads each time the whole app comes to the foreground, built on
 * FullScreenAdManager, which keeps the queue, the load guards and the retry timing. The
 * process-level onStart first lets the base register its network receiver, then offers the last
 * started activity to tryShowAd. Loads pick an ad unit by ecpm tier and report back through the
 * base's EcpmLoadCallback. A queued ad stays fresh for four hours.
 */
package com.calvoto.videotomp3.helper.fullscreenad;

import ads.AdLoadHelper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.calvoto.ffmpeg.nativehelper.AdsUnitIdFetcher;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdManager extends FullScreenAdManager<AppOpenAd> {


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
        // A null reference from get() is rejected by the BaseAdActivity check in tryShowAd, so no
        // ad is shown then. showImmediately is true.
        if (currentActivity != null) {
            tryShowAd(currentActivity.get(), true, null);
        }
    }

    @Override
    protected void loadAd(Context c, int ecpm, EcpmLoadCallback callback) {
        String unitId;
        // Tier 1 maps to the medium unit, 2 to low and any other value to high; requestAds always
        // passes 1, so the shown code loads the medium unit.
        if (ecpm == 1) {
            unitId = AdsUnitIdFetcher.appOpenAdIdEcpmMedium();
        } else if (ecpm == 2) {
            unitId = AdsUnitIdFetcher.appOpenAdIdEcpmLow();
        } else {
            unitId = AdsUnitIdFetcher.appOpenAdIdEcpmHigh();
        }
        // Both results go to the callback, whose methods queue the ad or schedule a retry and
        // lower the pending-load count.
        AdLoadHelper.loadAppOpenAd(c, unitId, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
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
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);

    }
    @Override
    protected void showAd(Activity currentActivity, AppOpenAd ad, FullScreenContentCallback contentCallback) {
        // The callback is attached before show so the base's wrapper sees dismiss and show failure
        // and clears adShowing.
        ad.setFullScreenContentCallback(contentCallback);
        ad.show(currentActivity);
    }

    @Override
    protected long getMaxAgeHours() {
        // isFresh turns this into 4 × 3,600,000 = 14,400,000 ms.
        return 4;
    }

    protected AppOpenAdManager() {
        super(null);
    }
}
