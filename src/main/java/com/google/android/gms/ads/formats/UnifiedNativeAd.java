/*
 * Declares the abstract contract for a unified native ad. It has getters for text, images, a
 * Double, an lPT2 value and an Object, plus an action method ȭ. A protected handle, კ, is what
 * NativeAdViewHolder unwraps.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class UnifiedNativeAd {
    public interface MediaContent {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract void ȭ();

    public abstract String ʡ();

    public abstract Double Ͻ();

    public abstract String Ҽ();

    public abstract List<NativeAd.Image> ԁ();

    public abstract com.google.android.gms.ads.lPT2 ի();

    public abstract String ڈ();

    public abstract String ݻ();

    public abstract NativeAd.Image ट();

    public abstract String โ();

    public abstract Object ງ();

    public abstract String ຜ();

    /**
     * NativeAdViewHolder casts this result to com.google.android.gms.dynamic.Com8_2.
     */
    protected abstract Object კ();
}
