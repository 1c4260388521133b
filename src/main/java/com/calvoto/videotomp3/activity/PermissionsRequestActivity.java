/*
 * Runs a storage permission request as a screen of its own: a caller starts it for a result with
 * two messages, onCreate marks the result cancelled and asks, and onRequestPermissionsResult
 * either finishes with RESULT_OK or shows a dialog whose buttons ask again, open the settings or
 * give up. The static checks can be called without starting it.
 */
package com.calvoto.videotomp3.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvoto.videotomp3audioconverter.R;

/**
 * Asks for permissions on behalf of the screen that starts it, and finishes RESULT_OK when they
 * are granted, else RESULT_CANCELED. A refusal is explained with the first message, and offers to
 * ask again; once the system no longer asks, the second message points to the app's settings.
 */
public class PermissionsRequestActivity extends AppCompatActivity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_MESSAGES = "messages";

    /**
     * Read and write are asked for together, and the result is OK only when every one of them is
     * granted.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    public static boolean canWriteSettings(Context context) {
        // Before Android 6.0 write-settings access comes with the install, so only newer versions
        // need the system check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * @param messages the explanation after a refusal, and the one that points to the settings
     */
    public static void requestStoragePermissions(Activity activity, String[] messages, int requestCode) {
        // The outcome arrives in the caller's onActivityResult under this requestCode.
        activity.startActivityForResult(createIntent(activity, messages), requestCode);
    }

    public static void requestStoragePermissions(Fragment fragment, String[] messages, int requestCode) {
        // The fragment's activity builds the intent, but the result goes to the fragment's own
        // onActivityResult.
        fragment.startActivityForResult(createIntent(fragment.getActivity(), messages), requestCode);
    }

    private static Intent createIntent(Context context, String[] messages) {
        return new Intent(context, PermissionsRequestActivity.class)
                .putExtra(EXTRA_PERMISSIONS, STORAGE_PERMISSIONS)
                .putExtra(EXTRA_MESSAGES, messages);
    }

    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so back, a cancelled dialog or the settings route all finish as
        // RESULT_CANCELED unless a grant overwrites it.
        setResult(RESULT_CANCELED);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A recreated screen does not ask again, so no second request is stacked on the one
        // already in progress.
        if (savedInstanceState == null) {
            askPermissions();
        }
    }

    private void askPermissions() {
        if (hasPermissions(this, permissions)) {
            setResult(RESULT_OK);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the stored list instead of grantResults, so a partial grant still counts as a
        // refusal, and an interrupted request with empty results is judged by the real state.
        if (hasPermissions(this, this.permissions)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        String[] messages = getIntent().getStringArrayExtra(EXTRA_MESSAGES);
        // Only the first permission decides the branch: after a refusal this is false once the
        // system will no longer prompt. So messages needs two entries, index 0 while asking again
        // is possible and index 1 for the settings route.
        final boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, this.permissions[0]);
        new AlertDialog.Builder(this)
                .setMessage(canAskAgain ? messages[0] : messages[1])
                .setPositiveButton(canAskAgain ? R.string.ok : R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canAskAgain) {
                            // Asking again loops back through this callback until a grant or a
                            // cancel.
                            askPermissions();
                        } else {
                            // Opens this app's details page and gives up with RESULT_CANCELED; the
                            // caller learns of a later grant only by checking again.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)));
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
