package com.google.android.gms.ads.initialization;

/**
 * Empty marker interface.
 */
public interface InitializationStatus {
}
