package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class else_ {
    public interface Com8_2 {
    }

    public interface nuL {
        void onUnifiedNativeAdLoaded(else_ ad);
    }

    public abstract void ȭ();

    public abstract String ʡ();

    /**
     * The boxed Double allows null, so unboxing callers must check first.
     */
    public abstract Double Ͻ();

    public abstract String Ҽ();

    public abstract List<LPT4.nuL> ԁ();

    public abstract com.google.android.gms.ads.lPT2 ի();

    public abstract String ڈ();

    public abstract String ݻ();

    public abstract LPT4.nuL ट();

    public abstract String โ();

    public abstract Object ງ();

    public abstract String ຜ();

    /**
     * pRn casts this result to com.google.android.gms.dynamic.Com8_2.
     */
    protected abstract Object კ();
}
