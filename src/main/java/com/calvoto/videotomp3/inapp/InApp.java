/*
 * Sells the remove_ads product through BillingStore, using one lazily created instance. When
 * billing is unavailable, purchase reports error code 3 at once. Otherwise it passes
 * BillingStore's paid flag to onSuccess.
 */
package com.calvoto.videotomp3.inapp;

import android.app.Activity;

import stubs.billing.BillingStore;

/**
 * The "remove ads" purchase, made through the billing store.
 */
public class InApp {

    static final String SKU_REMOVE_ADS = "remove_ads";
    static final int ERROR_BILLING_UNAVAILABLE = 3;

    private static InApp instance;

    /**
     * synchronized keeps two threads from creating two instances.
     */
    public static synchronized InApp getInstance() {
        if (instance == null) {
            instance = new InApp();
        }
        return instance;
    }

    public boolean isAvailable() {
        return BillingStore.isAvailable();
    }

    /** Answers on the activity's main thread: onSuccess(true) once the purchase is paid. */
    public void purchase(Activity activity, final PurchaseCallback callback) {
        if (!isAvailable()) {
            callback.onError(new InAppBillingException(ERROR_BILLING_UNAVAILABLE, "Billing is unavailable"));
            return;
        }
        BillingStore.purchase(activity, SKU_REMOVE_ADS, new BillingStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean paid) {
                // An unpaid finish still arrives as onSuccess(false), not as an error.
                callback.onSuccess(paid);
            }
        });
    }

    public interface PurchaseCallback {
        void onError(Throwable t);

        void onSuccess(boolean purchased);
    }
}
