/*
 * Starts gone and requests one native ad through an AdLoader on each refresh, pulsing its alpha
 * while the request is out. When an ad arrives, the previous ad is destroyed and its views
 * removed, the new headline is added as a TextView and the slot is shown. The ad listener's load
 * or failure callback ends the pulse. A failure leaves the current content and visibility as they
 * were. The held ad is destroyed only by release, which the next loaded ad also calls.
 */
package com.calvoto.videotomp3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoto.videotomp3.helper.AdHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A slot for a native ad: hidden until an ad has loaded, and pulsing while one loads.
 */
public class NativeAdView extends FrameLayout {

    private NativeAd nativeAd;
    /**
     * True from refresh until the ad listener reports a load or a failure; startShimmer runs the
     * pulse only while it is set.
     */
    private boolean loading;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** Asks for a new ad; the slot stays hidden when none comes. */
    public void refresh() {
        loading = true;
        startShimmer();
        new AdLoader.Builder(getContext(), null)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // Calls release first, so the earlier ad is destroyed and its headline
                        // removed before the new view is added.
                        release();
                        nativeAd = ad;
                        TextView headline = new TextView(getContext());
                        headline.setText(ad.getHeadline());
                        addView(headline);
                        setVisibility(VISIBLE);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                        stopShimmer();
                    }

                    @Override
                    public void onAdLoaded() {
                        loading = false;
                        stopShimmer();
                    }
                })
                .build()
                .loadAd(AdHelper.buildAdRequest());
    }

    public void startShimmer() {
        if (loading) {
            // Alpha fades from 1 to 0.4 over 800 ms, and REVERSE fades it back, repeating until
            // clearAnimation stops it.
            Animation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(800);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            startAnimation(pulse);
        }
    }

    /**
     * Stops the pulse whether or not a request is out. startShimmer restarts it only while loading
     * is still true.
     */
    public void stopShimmer() {
        clearAnimation();
    }

    /** Drops the ad shown, if any. */
    public void release() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        removeAllViews();
    }
}
