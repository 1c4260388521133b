/*
 * Drives the remove-ads purchase screen from the main screen, against a billing stub whose
 * purchased flag the test sets. When nothing is bought, the screen shows a failure dialog offering
 * to try again, and cancelling it ends with RESULT_CANCELED. When the flag is set, it shows
 * thanks, and its OK button ends with RESULT_OK.
 */
package com.calvoto.videotomp3.inapp;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvoto.videotomp3.activity.MainActivity;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.billing.BillingStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {

    @After
    public void tearDown() {
        // Resets the stub's flag after every test, so a purchase set by one test is not seen by
        // the next.
        BillingStore.setPurchasedForTest(InApp.SKU_REMOVE_ADS, false);
    }

    private InAppPurchaseActivity startFromMainScreen() {
        // Storage must read as mounted before MainActivity is built, as in the other main-screen
        // tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.remove_ads).performClick();
        InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the billing result arrive and its dialog show before the caller looks for
        // the dialog.
        ShadowLooper.idleMainLooper();
        return purchase;
    }

    /**
     * Reads the AlertDialog's body through the platform message view id.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anUnpaidPurchaseOffersToTryAgain() {
        InAppPurchaseActivity purchase = startFromMainScreen();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(purchase.getString(R.string.unable_to_process_purchase_process), message(dialog));
        assertEquals(purchase.getString(R.string.try_again),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Declining the retry must close the dialog, cancel the result and leave the item
        // unbought.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertFalse(BillingStore.isPurchased(InApp.SKU_REMOVE_ADS));
    }

    @Test
    public void aPaidPurchaseThanksAndFinishesOk() {
        // Set before the screen opens, so the stub reports the item as bought from the start.
        BillingStore.setPurchasedForTest(InApp.SKU_REMOVE_ADS, true);
        InAppPurchaseActivity purchase = startFromMainScreen();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(purchase.getString(R.string.thank_your_for_purchase), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }
}
