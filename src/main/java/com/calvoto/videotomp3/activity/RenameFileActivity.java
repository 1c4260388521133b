/*
 * Runs a rename as a dialog-only screen: onCreate builds an EditText dialog, the OK button calls
 * rename, and any dismissal finishes the activity, whose finish hands the outcome to the static
 * listener once and clears it. rename moves the file, then moves its entry in the app's media
 * database and rescans both paths.
 */
package com.calvoto.videotomp3.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.calvoto.videotomp3.database.MediaStoreHelper;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.FileStorageUtils;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;

/**
 * Asks for a new name for one file and renames it in its folder, keeping the extension. The
 * static listener, set before each start, gets what = RESULT_OK with obj = Bundle{"old_path",
 * "new_path"}, or RESULT_CANCELED.
 */
public class RenameFileActivity extends AppCompatActivity {

    private static final String ARG_PATH = "ARG_PATH";

    /**
     * Shared by all instances, one at a time: calling setResultListener again before the first
     * screen finishes replaces the first caller's listener.
     */
    private static ResultListener resultListener;

    /**
     * Stays cancelled, and result stays null, unless rename succeeds with a new name.
     */
    private int resultCode = RESULT_CANCELED;
    private Bundle result;

    public static void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public static void start(FragmentActivity activity, String path) {
        activity.startActivity(new Intent(activity, RenameFileActivity.class).putExtra(ARG_PATH, path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path extra is required; without it new File(null) throws.
        final File file = new File(getIntent().getStringExtra(ARG_PATH));
        final EditText nameView = new EditText(this);
        nameView.setSingleLine();
        nameView.setText(FileUtils.getBaseName(file.getPath()));
        // The base name is prefilled and selected, so typing replaces it while the extension stays
        // out of the field.
        nameView.selectAll();

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DarkDialogStyle)
                .setTitle(R.string.rename)
                .setView(nameView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Cancel, back and a successful OK all end here, so finish runs once per dialog and
        // reports whatever rename left in resultCode.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so that a refused name keeps the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rename(file, nameView.getText().toString().trim()))
                            dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * The same name changes nothing; an empty or taken name, or a failed move, is refused.
     */
    private boolean rename(File file, String name) {
        // The extension as FileUtils returns it is appended unchanged to the typed name, and the
        // target stays in the same folder.
        File target = new File(file.getParentFile(), name + FileUtils.getExtension(file.getPath()));
        // Keeping the old name closes the dialog but reports RESULT_CANCELED, since resultCode is
        // not set.
        if (target.equals(file))
            return true;
        // In this order an empty name or an existing file is refused before any move is tried;
        // each refusal toasts and returns false, which keeps the dialog open.
        if (name.isEmpty() || target.exists() || !FileStorageUtils.moveFile(this, file, target)) {
            CommonUtils.showToastFromResource(this, R.string.rename_failed, true);
            return false;
        }
        // The database entry follows the file, then both paths are rescanned, the old one because
        // no file remains there.
        new MediaStoreHelper(this).updatePath(file.getPath(), target.getPath());
        FileStorageUtils.scanMediaFile(this, file.getPath());
        FileStorageUtils.scanMediaFile(this, target.getPath());
        result = new Bundle();
        result.putString("old_path", file.getAbsolutePath());
        result.putString("new_path", target.getAbsolutePath());
        resultCode = RESULT_OK;
        return true;
    }

    @Override
    public void finish() {
        if (resultListener != null) {
            Message message = new Message();
            message.what = resultCode;
            message.obj = result;
            resultListener.onResult(message);
        }
        // Cleared after the call so the listener fires once and a later start without a new
        // listener reports to no one.
        resultListener = null;
        super.finish();
    }

    public interface ResultListener {
        void onResult(Message message);
    }
}
