/*
 * Declares one string getter plus two nested callback interfaces taking this type.
 */
package com.google.android.gms.ads.formats;

public interface COM5 {
    public interface Com8_2 {
        void ຜ(COM5 ad, String value);
    }

    public interface nuL {
        void ຜ(COM5 ad);
    }

    String ຜ();
}
