package com.google.android.gms.ads.LPT4;

public interface LPT4 {
    /**
     * Takes this package's nuL, a different type from the Com8 package's nuL.
     */
    void ຜ(nuL value);
}
