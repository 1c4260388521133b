/*
 * Keeps FileChooserActivity's storage spinner bound to its view: the constructor looks the spinner
 * up by resource id and stores it in the activity, and unbind clears that field and the activity
 * reference so neither is held afterwards.
 */
package com.calvoto.videotomp3.folderchooser;

import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;

import com.calvoto.videotomp3audioconverter.R;

import butterknife.internal.Utils;

public class FileChooserActivity_ViewBinding implements Unbinder {
    private FileChooserActivity activity;

    public FileChooserActivity_ViewBinding(FileChooserActivity activity, View view) {
        this.activity = activity;
        activity.mStorageSpinner = Utils.findRequiredViewAsType(view, R.id.storages_spinner, "field 'mStorageSpinner'", AppCompatSpinner.class);
    }

    @Override
    public void unbind() {
        FileChooserActivity activity = this.activity;
        // A second unbind finds the activity reference already nulled and throws, so unbind may
        // run only once per binding.
        if (activity == null) throw new IllegalStateException("Bindings already cleared.");
        this.activity = null;
        activity.mStorageSpinner = null;
    }
}
