/*
 * Declares an empty package-private class with no members.
 */
package com.google.android.gms.ads.formats;

final class lPT2 {
}
