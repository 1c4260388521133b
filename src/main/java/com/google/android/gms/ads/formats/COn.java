package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Deprecated. Text comes as CharSequence; images come as one NativeAd.Image plus a list.
 */
@Deprecated
public abstract class COn extends NativeAd {
    public interface Com8_2 {
        void ຜ(COn ad);
    }

    public abstract CharSequence Ͻ();

    public abstract NativeAd.Image Ҽ();

    public abstract CharSequence ԁ();

    public abstract List<NativeAd.Image> ڈ();

    public abstract com.google.android.gms.ads.lPT2 ݻ();

    public abstract CharSequence ट();

    public abstract CharSequence โ();
}
