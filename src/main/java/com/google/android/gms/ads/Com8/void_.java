/*
 * Declares a final class with no fields or methods of its own.
 */
package com.google.android.gms.ads.Com8;

public final class void_ {
    
}
