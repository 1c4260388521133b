/*
 * Checks how MainActivity reacts to the external storage state. With storage mounted it shows the
 * app name in the toolbar and the to-audio button. With storage unmounted at start it shows a
 * toast and finishes without its layout. A media-removed broadcast finishes it and starts
 * MainActivity again with a true "finish" extra. Each test sets the storage state before building
 * the activity, because the check runs during setup.
 */
package com.calvoto.videotomp3.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import com.calvoto.videotomp3audioconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMainScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                main.getToolbar().getTitle());
        assertEquals(main.getString(R.string.main_to_audio),
                ((Button) main.findViewById(R.id.to_audio)).getText().toString());
    }

    @Test
    public void withoutExternalStorageItSaysSoAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        // A null lookup shows that the layout was never set before the activity finished.
        assertNull(main.findViewById(R.id.to_audio));
        assertEquals(main.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheStorageClosesTheScreens() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/sdcard")));
        // The broadcast reaches its receiver only when queued main-looper work runs, so the looper
        // is idled before the asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The false default makes the assertion fail if the restart intent carries no such extra.
        assertTrue(restart.getBooleanExtra("finish", false));
    }
}
