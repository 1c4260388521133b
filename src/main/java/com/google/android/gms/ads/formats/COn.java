package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Deprecated. Text comes as CharSequence; images come as one LPT4.nuL plus a list.
 */
@Deprecated
public abstract class COn extends LPT4 {
    public interface Com8_2 {
        void ຜ(COn ad);
    }

    public abstract CharSequence Ͻ();

    public abstract LPT4.nuL Ҽ();

    public abstract CharSequence ԁ();

    public abstract List<LPT4.nuL> ڈ();

    public abstract com.google.android.gms.ads.lPT2 ݻ();

    public abstract CharSequence ट();

    public abstract CharSequence โ();
}
