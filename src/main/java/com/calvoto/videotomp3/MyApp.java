/*
 * Sets up process-wide state when the app starts and resolves where output files go. onCreate
 * stores the instance for the static getter, caches a localized label, starts crash reporting,
 * plants a log tree and initializes the native media library. Until onCreate runs, getInstance and
 * autoSelectLabel are null. getOutputDirectory combines a base folder with a subfolder picked by
 * an action code. The base folder comes from preferences and defaults to a folder under the public
 * DCIM directory.
 */
package com.calvoto.videotomp3;

import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.debug.DefaultLogTree;
import com.calvoto.videotomp3.helper.AppPreferences;
import com.calvoto.videotomp3audioconverter.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;
import timber.log.Timber;

import java.io.File;

public class MyApp extends MultiDexApplication {

    public static String autoSelectLabel;

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    private static final File appDirectory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Video To Mp3 Converter");

    public static final File cameraDirectory = new File(appDirectory, "VidCam");

    /**
     * Action 2 gives "Video To Audio", 1 gives "Video Cutter" and 3 gives "Audio Cutter", each
     * under the base folder. Any other code returns the base folder itself. The returned directory
     * is not created here.
     */
    public static File getOutputDirectory(Context context, int action) {

        String outputFolder = AppPreferences.getOutputFolder(context,
                appDirectory.getAbsolutePath());

        File file;
        switch (action) {
            case 2:
                file = new File(outputFolder, "Video To Audio");
                break;

            case 1:
                file = new File(outputFolder, "Video Cutter");
                break;

            case 3:
                file = new File(outputFolder, "Audio Cutter");
                break;

            default:
                file = new File(outputFolder);
                break;
        }
        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that any later step of startup calling getInstance already sees this
        // object.
        instance = this;

        // Cached once from resources so static code can read the label without a Context.
        autoSelectLabel = getString(R.string.auto_select);

        Fabric.with(new Fabric.Builder(this).kits(new Kit[]{new Crashlytics()}).debuggable(false).build()); // start crashlytics
        Timber.plant(new DefaultLogTree());

        InfoGrabber.initFFmpeg(); // init ffmpeg's lib
    }
}
