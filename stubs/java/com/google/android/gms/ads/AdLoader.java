// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: a native ad loader whose loads all report no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final AdListener adListener;

    AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No NativeAd ever comes: the listener hears onAdFailedToLoad. */
    public void loadAd(AdRequest request) {
        // Told later on the main thread, as the SDK does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public static class Builder {

        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            // The SDK asks the network for this unit; here nobody is asked.
        }

        /** Kept by the SDK for the ad that loads; none does, so nothing is kept here. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
