/*
 * Links a weakly held container view to a native ad through a delegate. Both public setNativeAd
 * overloads unwrap the ad into a dynamic Com8_2 and share one private path. That path returns
 * early if the container has been collected, then registers this holder for the container in the
 * static map. It then returns if no delegate is set; otherwise it forwards the ad, logging a
 * RemoteException instead of throwing it.
 */
package com.google.android.gms.ads.formats;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.ads.new_;
import com.google.android.gms.internal.ads.um;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class NativeAdViewHolder {
    private new_ ԁ;
    private WeakReference<View> ڈ;
    public static WeakHashMap<View, NativeAdViewHolder> ຜ;

    static {
        // Weak keys let an entry drop once its container view is no longer strongly reachable.
        NativeAdViewHolder.ຜ = new WeakHashMap < View, NativeAdViewHolder > ();
    }

    public final void setNativeAd(NativeAd nativeAd) {
        this.setNativeAd(((com.google.android.gms.dynamic.Com8_2)nativeAd.ຜ()));
    }

    public final void setNativeAd(UnifiedNativeAd unifiedNativeAd) {
        this.setNativeAd(((com.google.android.gms.dynamic.Com8_2)unifiedNativeAd.კ()));
    }

    private final void setNativeAd(com.google.android.gms.dynamic.Com8_2 nativeAdInternal) {
        View containerView = this.ڈ != null ? this.ڈ.get() : null;
        if(containerView == null) {
            um.Ҽ("NativeAdViewHolder.setNativeAd containerView doesn\'t exist, returning");
            return;
        }

        // Each container view keeps the first holder registered for it.
        if(!NativeAdViewHolder.ຜ.containsKey(containerView)) {
            NativeAdViewHolder.ຜ.put(containerView, this);
        }

        // Registration above happens even when no delegate is set, so the map can hold a holder
        // that forwards nothing.
        new_ delegate = this.ԁ;
        if(delegate == null) {
            return;
        }

        try {
            delegate.ຜ(nativeAdInternal);
        }
        catch(RemoteException e) {
            um.ڈ("Unable to call setNativeAd on delegate", e);
        }
    }
}
