package com.google.android.gms.ads.LPT4;

public interface Com8_2 {
    /**
     * Readiness has exactly two states here: NOT_READY and READY.
     */
    public enum Com8_3 {
        NOT_READY,
        READY;

    }
}
