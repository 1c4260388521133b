// Stand-in for the Play Billing store that inapp.InApp asks (Play Billing is not served): it sells nothing, so every purchase ends unpaid; only a test's own call may mark a product paid.
package stubs.billing;

import android.app.Activity;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore {

    public interface PurchaseListener {
        /** paid is false unless a test has marked the product paid. */
        void onPurchaseFinished(String sku, boolean paid);
    }

    private static final Set<String> paidSkus = new HashSet<>();

    private BillingStore() {
    }

    /** The store is always there to ask; it just never takes a payment. */
    public static boolean isAvailable() {
        return true;
    }

    public static synchronized boolean isPurchased(String sku) {
        return paidSkus.contains(sku);
    }

    /** Ends later on the activity's main thread, as a store's answer does, with what isPurchased says. */
    public static void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, isPurchased(sku));
            }
        });
    }

    /**
     * For tests only: marks a product paid or unpaid. The state is static, so a test that marks a
     * product paid marks it unpaid again when it ends.
     */
    public static synchronized void setPurchasedForTest(String sku, boolean paid) {
        if (paid)
            paidSkus.add(sku);
        else
            paidSkus.remove(sku);
    }
}
