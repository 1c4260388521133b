/*
 * Declares an empty interface with no methods to implement.
 */
package com.google.android.gms.ads.Com8;

public interface nuL {
}
