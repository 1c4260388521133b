package com.google.android.gms.ads.LPT4;

/**
 * Empty marker, distinct from com.google.android.gms.ads.Com8.nuL despite the shared name.
 */
public interface nuL {
}
