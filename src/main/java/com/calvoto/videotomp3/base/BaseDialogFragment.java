package com.calvoto.videotomp3.base;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment that keeps the Activity it is attached to in activity.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }
}
