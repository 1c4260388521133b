/*
 * Follows the output-folder button from the main screen into the chooser, creates a "My Songs"
 * folder through its dialog and selects it. It then checks three things: the folder exists, the
 * chooser finished with RESULT_OK, and MyApp's output directory for argument 2 is a "Video To
 * Audio" subfolder of it.
 */
package com.calvoto.videotomp3.folderchooser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.MainActivity;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Before
    public void setUp() {
        // Storage is marked mounted and permissions are granted before any activity is built, so
        // the chooser can list and create folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aNewFolderChosenFromTheMainScreenTakesTheNextConversions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.output_folder).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();

        // The create-dir menu item shows a name dialog, and the folder is made when its create
        // button is clicked.
        shadowOf(chooser).clickMenuItem(R.id.action_create_dir);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("My Songs");
        dialog.findViewById(R.id.btn_create).performClick();
        // Runs the main-looper work the create click posted before the select item is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(chooser).clickMenuItem(R.id.action_select);

        File folder = new File(Environment.getExternalStorageDirectory(), "My Songs");
        assertTrue(folder.isDirectory());
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The choice takes effect for later lookups of the output directory, within the same
        // running app.
        assertEquals(new File(folder, "Video To Audio"),
                MyApp.getOutputDirectory(RuntimeEnvironment.getApplication(), 2));
    }
}
