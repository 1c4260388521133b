/*
 * A Preference whose layout carries a purchase button with id btn_purchase. The button's enabled
 * state and click listener are kept in fields and reapplied every time the view is bound. After
 * setOnPurchaseClickListener, a click on the preference row is forwarded to the button, so the row
 * and the button trigger the same action.
 */
package com.calvoto.videotomp3.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.calvoto.videotomp3audioconverter.R;

public class PurchasePreference extends Preference {

    private boolean purchaseEnabled = true;
    private View purchaseButton;
    private View.OnClickListener clickListener;


    public PurchasePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PurchasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PurchasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PurchasePreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The bound layout must contain btn_purchase. Otherwise findViewById returns null and
        // setEnabled throws NullPointerException.
        purchaseButton = view.findViewById(R.id.btn_purchase);
        purchaseButton.setEnabled(purchaseEnabled);
        if (clickListener != null) {
            purchaseButton.setOnClickListener(clickListener);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Caches the button as soon as the view is created, so a row click can reach it.
        purchaseButton = view.findViewById(R.id.btn_purchase);
        return view;
    }

    public void setOnPurchaseClickListener(View.OnClickListener listener) {
        clickListener = listener;
        // This replaces any preference click listener set earlier.
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Before any view exists there is no button, so the row click is reported as not
                // handled.
                if (purchaseButton != null) {
                    purchaseButton.callOnClick();
                    return true;
                }
                return false;
            }
        });
    }
}
