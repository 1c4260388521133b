package com.google.android.gms.ads.reward;

/**
 * Marker interface.
 */
public interface RewardMarker {
}
