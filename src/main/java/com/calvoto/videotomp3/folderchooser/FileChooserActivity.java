/*
 * An activity that lets the user browse storage and pick an output folder. The start path comes
 * from the "path" extra, or "/" by default. Storage permission is requested with code 102 before
 * any folder list is shown. The hosted FolderChooserFragment reports each move through
 * onDirectoryChanged, which updates currentPath and the toolbar. It reports the final pick through
 * onFolderChosen, which saves the folder in AppPreferences and returns it as a file Uri. The up
 * arrow, a denied permission or a missing directory end with RESULT_CANCELED.
 */
package com.calvoto.videotomp3.folderchooser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.activity.ToolbarActivity;
import com.calvoto.videotomp3.helper.AppPreferences;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;

public class FileChooserActivity extends ToolbarActivity implements FolderChooserFragment.FolderChooserCallbacks {
    /**
     * This is set in initContent before showFolderList uses it to replace the list fragment.
     */
    private FragmentManager fragmentManager;
    /**
     * This follows the fragment's folder through onDirectoryChanged and drives both the toolbar
     * and the path the first list fragment opens.
     */
    private String currentPath;
    AppCompatSpinner mStorageSpinner;

    /**
     * An empty path is stored as null, so initContent starts at the root "/".
     */
    public static Intent createIntent(Context context, String path) {
        return new Intent(context, FileChooserActivity.class).putExtra("path", TextUtils.isEmpty(path) ? null : path);
    }
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_folder_chooser);

        Intent intent = getIntent();
        // The root is used when there is no intent or no "path" extra, including the empty path
        // that createIntent turns into null.
        currentPath = "/";
        if (intent != null && intent.getStringExtra("path") != null) {
            currentPath = intent.getStringExtra("path");
        }

        fragmentManager = getSupportFragmentManager();
        updateTitle();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        // Without storage access the list is not created yet. The request uses code 102 with a
        // rationale message and a settings message, and onActivityResult shows the list only on
        // RESULT_OK.
        if (!PermissionsRequestActivity.hasStoragePermissions(this)) {
            PermissionsRequestActivity.requestStoragePermissions(
                    this,
                    new String[]{
                            getString(R.string.permission_storage_need_select_folder),
                            getString(R.string.permission_storage_need_select_folder_settings)
                    },
                    102
            );
        } else {
            showFolderList();
        }
    }

    // Shows the current folder's name as title and its parent path as subtitle
    private void updateTitle() {
        // Example: "/storage/emulated/0/Music" gives the title "Music" and the subtitle
        // "/storage/emulated/0/". For "/" the parent is null, so the title is "/" and there is no
        // subtitle.
        File currentFolder = new File(this.currentPath);
        File parentFolder = currentFolder.getParentFile();
        if (parentFolder == null) {
            setToolbarTitle(currentFolder.getAbsolutePath());
            setToolbarSubtitle(null);
            return;
        }
        setToolbarTitle(currentFolder.getName());

        String parentPath = parentFolder.getAbsolutePath();

        // A parent of "/" already ends in a slash, so "/sdcard" gets the subtitle "/" rather than
        // "//".
        if (!parentPath.endsWith("/")) {
            parentPath = parentPath + "/";
        }

        setToolbarSubtitle(parentPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow cancels the chooser instead of moving up a folder.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finishWithResult(null);
        return true;
    }

    private void showFolderList() {
        // A null result from getExistingDirectory is treated as an error: a toast is shown and the
        // activity finishes with RESULT_CANCELED.
        File dir = FileUtils.getExistingDirectory(this.currentPath);
        if (dir == null) {
            CommonUtils.showToastFromResource(getApplicationContext(), R.string.select_folder_an_error_occurred, true);
            finishWithResult(null);
            return;
        }
        FolderChooserFragment listFragment = FolderChooserFragment.newInstance(this.currentPath);
        // replace keeps a single list fragment in files_host, even when the list is shown again
        // after the permission result.
        this.fragmentManager.beginTransaction().replace(R.id.files_host, listFragment).commit();
    }

    /**
     * A non-null folder is saved as the output folder and returned as a file Uri in the result
     * intent. Null finishes with RESULT_CANCELED and no data.
     */
    public void finishWithResult(File data) {
        if (data != null) {
            AppPreferences.setOutputFolder(this, data.getAbsolutePath());
            Uri returnUri = Uri.fromFile(data);
            setResult(RESULT_OK, new Intent().setData(returnUri));
            finish();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDirectoryChanged(File data) {
        if (data != null) {
            // Non-directory entries leave currentPath and the title unchanged. A null file only
            // shows an error toast.
            if (data.isDirectory()) {
                this.currentPath = data.getAbsolutePath();
                updateTitle();
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFolderChosen(File file) {
        finishWithResult(file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the storage-permission request is handled; other request codes pass through to
        // super alone.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                showFolderList();
            } else {
                CommonUtils.showToast(getApplicationContext(), getString(R.string.permission_storage_not_granted), true);
                finishWithResult(null);
            }
        }
    }
}
