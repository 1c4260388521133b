/*
 * Declares a callback that receives two string arguments in one call.
 */
package com.google.android.gms.ads.Com8;

public interface Com8_2 {
    void ຜ(String first, String second);
}
