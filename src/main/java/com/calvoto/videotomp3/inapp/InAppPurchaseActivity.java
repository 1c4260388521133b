/*
 * Starts a purchase through the shared InApp instance as soon as the activity is created, then
 * reports the outcome in a dialog and finishes with a result code. The result is preset to
 * RESULT_CANCELED, so any exit that does not reach an OK path reports a cancel. A confirmed
 * purchase, or billing that is not available, finishes with RESULT_OK. A failed purchase offers a
 * retry, which runs startPurchase again, or a cancel. Every dialog and finish path first checks
 * isFinishing and isDestroyed, so callbacks that arrive after the activity has gone do nothing.
 */
package com.calvoto.videotomp3.inapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calvoto.videotomp3.activity.BaseActivity;
import com.calvoto.videotomp3audioconverter.R;

public class InAppPurchaseActivity extends BaseActivity
{

  /**
   * The finishing check means that when a second dialog callback fires after finish, it returns
   * instead of overwriting the result.
   */
  private void finishWithResult(int result)
  {
    if (isFinishing() || isDestroyed())
      return;
    setResult(result);
    finish();
  }

  /**
   * Back-dismissing this dialog finishes as canceled while billing is still available, and as OK
   * once it is not, which matches how startPurchase treats unavailable billing.
   */
  private void showErrorDialog(String errorMessage)
  {
    if (isFinishing() || isDestroyed())
      return;
    new AlertDialog.Builder(this)
            .setMessage(errorMessage)
            .setPositiveButton(com.calvoto.videotomp3audioconverter.R.string.try_again, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                startPurchase();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                finishWithResult(Activity.RESULT_CANCELED);
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                if (billing.isAvailable()) finishWithResult(Activity.RESULT_CANCELED);
                else finishWithResult(Activity.RESULT_OK);
              }
            })
            .create().show();
  }

  /**
   * All three launchers start the activity without a request code, so callers cannot receive the
   * result code set here.
   */
  public static void start(Activity activity)
  {
    activity.startActivity(new Intent(activity, InAppPurchaseActivity.class));
  }

  public static void startFromSupportFragment(Fragment fragment)
  {
    fragment.startActivity(new Intent(fragment.getActivity(), InAppPurchaseActivity.class));
  }

  /**
   * When billing is unavailable, the purchase is skipped and the activity finishes OK. Otherwise
   * only onSuccess(true) reaches the thank-you dialog, while errors and onSuccess(false) both show
   * the same error dialog, whose retry calls this method again.
   */
  private void startPurchase()
  {
    if (!billing.isAvailable())
    {
      finishWithResult(Activity.RESULT_OK);
      return;
    }

    billing.purchase(this, new InApp.PurchaseCallback()
    {
      @Override
      public void onError(Throwable t)
      {
        if (t instanceof InAppBillingException)
        {
          ((InAppBillingException) t).getErrorCode();
        }
        String msg = getString(com.calvoto.videotomp3audioconverter.R.string.unable_to_process_purchase_process);
        showErrorDialog(msg);
      }

      @Override
      public void onSuccess(boolean result)
      {
        if (result)
        {
          String msg = getString(com.calvoto.videotomp3audioconverter.R.string.thank_your_for_purchase);
          showThankYouDialog(msg);
        }
        else
        {
          String msg = getString(com.calvoto.videotomp3audioconverter.R.string.unable_to_process_purchase_process);
          showErrorDialog(msg);
        }
      }
    });
  }

  public static void startFromFragment(android.app.Fragment fragment)
  {
    fragment.startActivity(new Intent(fragment.getActivity(), InAppPurchaseActivity.class));
  }

  /**
   * Both the OK button and a back-dismissal finish with RESULT_OK, so the purchase counts as done
   * however the dialog is closed.
   */
  private void showThankYouDialog(String msg)
  {
    if (isFinishing() || isDestroyed())
      return;
    new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                finishWithResult(Activity.RESULT_OK);
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                finishWithResult(Activity.RESULT_OK);
              }
            })
            .create().show();
  }

  /**
   * Assigned in onCreateActivity before the first startPurchase call; the dialog listeners also
   * read it later.
   */
  private InApp billing;

  @Override
  protected void onCreateActivity(Bundle savedInstanceState)
  {
    // A half-transparent white window background lets the screen underneath show through behind
    // the dialogs.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80FFFFFF")));
    getWindow().setStatusBarColor(Color.TRANSPARENT);

    // Presetting the result makes a back press or system finish before any dialog answer report
    // RESULT_CANCELED.
    setResult(Activity.RESULT_CANCELED);

    // Must be assigned before startPurchase, which dereferences it straight away.
    billing = InApp.getInstance();

    startPurchase();
  }

}
