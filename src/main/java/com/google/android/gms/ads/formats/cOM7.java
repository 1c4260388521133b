/*
 * Declares a deprecated abstract NativeAd subclass whose text getters return CharSequence. It adds
 * a Double, one image, an image list, an lPT2 value, and a nested callback receiving a cOM7.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

@Deprecated
public abstract class cOM7 extends NativeAd {
    public interface Com8_2 {
        void ຜ(cOM7 ad);
    }

    public abstract CharSequence ʡ();

    public abstract Double Ͻ();

    public abstract NativeAd.Image Ҽ();

    public abstract CharSequence ԁ();

    public abstract com.google.android.gms.ads.lPT2 ի();

    public abstract List<NativeAd.Image> ڈ();

    public abstract CharSequence ݻ();

    public abstract CharSequence ट();

    public abstract CharSequence โ();
}
