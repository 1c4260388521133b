package com.calvoto.videotomp3.musicgallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.activity.ToolbarActivity;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the music gallery's screens. The target screen, its extras and the most files to pick
 * travel in the intent; the lists show once the storage permission is granted, and the picked
 * paths go to the target screen: the screens implement PathPicker with pickPaths.
 */
public abstract class MusicGallery extends ToolbarActivity {

    public static final String ARG_TARGET_CLASS = "ARG_TARGET_CLASS";
    public static final String ARG_TARGET_EXTRA = "ARG_TARGET_EXTRA";
    public static final String ARG_MAX_SELECT_FILES = "ARG_MAX_SELECT_FILES";
    private static final int REQUEST_STORAGE = 1;

    /** Takes the picked files; false when they were not taken. */
    public interface PathPicker {
        boolean pickPaths(String... paths);
    }

    /** A tab is told when the user leaves it or taps it again. */
    public interface TabLifecycle {
        void onDeselected();

        void onReselected();
    }

    /** -1 as maxSelectFiles means no limit. */
    protected static Intent putTarget(Intent intent, Class<? extends Activity> target, Bundle targetExtra, int maxSelectFiles) {
        return intent.putExtra(ARG_TARGET_CLASS, target)
                .putExtra(ARG_TARGET_EXTRA, targetExtra)
                .putExtra(ARG_MAX_SELECT_FILES, maxSelectFiles);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(getLayoutId());
        if (PermissionsRequestActivity.hasStoragePermissions(this)) {
            showLists(savedInstanceState);
        } else if (savedInstanceState == null) {
            PermissionsRequestActivity.requestStoragePermissions(this, new String[]{
                    getString(R.string.permission_storage_need_pick_file),
                    getString(R.string.permission_storage_need_pick_file_settings)}, REQUEST_STORAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            showLists(null);
        } else {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.permission_storage_not_granted), true);
            finish();
        }
    }

    /**
     * One path goes as the intent's file Uri, several as the "m_paths" list, with the target's own
     * extras.
     */
    public boolean pickPaths(String... paths) {
        if (paths == null || paths.length == 0) {
            return false;
        }
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra(ARG_TARGET_CLASS));
        Bundle targetExtra = getIntent().getBundleExtra(ARG_TARGET_EXTRA);
        if (targetExtra != null) {
            intent.putExtras(targetExtra);
        }
        if (paths.length == 1) {
            intent.setData(Uri.fromFile(new File(paths[0])));
        } else {
            intent.putStringArrayListExtra("m_paths", new ArrayList<>(Arrays.asList(paths)));
        }
        startActivity(intent);
        return true;
    }

    protected abstract int getLayoutId();

    /** Adds the lists; savedInstanceState is null unless the screen is being restored. */
    protected abstract void showLists(Bundle savedInstanceState);
}
