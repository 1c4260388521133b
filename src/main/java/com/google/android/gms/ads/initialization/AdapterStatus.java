/*
 * Declares an interface whose only member is a two-value readiness enum, NOT_READY or READY.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    public enum State {
        NOT_READY,
        READY;

    }
}
