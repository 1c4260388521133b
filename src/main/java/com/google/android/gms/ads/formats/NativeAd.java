/*
 * Declares only abstract shapes: subclasses supply every method body here except Image's two int
 * getters.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    protected abstract Object ຜ();

    public abstract static class Com8_2 {
    }

    public abstract static class Image {
        /**
         * Both int getters default to -1 unless a subclass overrides them.
         */
        public int Ҽ() {
            return -1;
        }

        public abstract Drawable ຜ();

        public abstract double ڈ();

        public int ट() {
            return -1;
        }

        public abstract Uri ԁ();
    }
}
