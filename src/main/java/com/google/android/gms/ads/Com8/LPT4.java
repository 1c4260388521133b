/*
 * Declares a callback that receives a single nuL value per call.
 */
package com.google.android.gms.ads.Com8;

public interface LPT4 {
    void ຜ(nuL value);
}
