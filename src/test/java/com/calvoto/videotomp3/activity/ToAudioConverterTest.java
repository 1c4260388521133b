/*
 * Drives the video-to-audio path end to end on a clip that ffmpeg generates. The clip is passed to
 * ToAudioConverter, MP3 is chosen and Convert pressed, and the ProcessingActivity and
 * ConvertService that this starts run the job. A ConvertRun listener reads the processing list's
 * first row at each progress event. Afterwards the output file is probed and its media history row
 * read back. A second test feeds a hand-built finished task into ProcessingActivity and follows
 * its More sheet into the cutter and the rename dialog.
 */
package com.calvoto.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.videotomp3.ConvertRun;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.database.MediaContract;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ToAudioConverterTest {

    private Application app;
    /**
     * Set by each test once ProcessingActivity is up; row reads from it.
     */
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private View row() {
        // Passing no convert view makes the adapter build a fresh row on each call, so the row
        // shows the adapter's current state for position 0.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void convertsAPickedVideoToMp3IntoVideoToAudio() throws Exception {
        // Sixty seconds of test video and sine audio, so the total in the subtitle and the probed
        // duration can both be checked against one minute.
        File video = ConvertRun.ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=32x24:rate=5:duration=60", "-f", "lavfi", "-i", "sine=duration=60",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(video.getPath()));
        final ToAudioConverter screen = Robolectric.buildActivity(ToAudioConverter.class,
                new Intent(app, ToAudioConverter.class).putStringArrayListExtra("m_paths", picked)).setup().get();
        // The test idles until the screen enables Convert before it uses it.
        ConvertRun.idleUntil(() -> screen.findViewById(R.id.convert).isEnabled());
        Spinner format = screen.findViewById(R.id.format);
        // Index 2 of the format spinner is MP3, as the next line asserts; the output folder and
        // history type checked below also use 2.
        format.setSelection(2);
        assertEquals("MP3", format.getSelectedItem());
        screen.findViewById(R.id.convert).performClick();

        // ProcessingActivity is built from the intent that Convert started.
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        list = processing.findViewById(R.id.process_list);
        row(); // the first inflation is slow under Robolectric; done here, it can't hold up the job's events
        final List<Integer> shown = new ArrayList<>();
        final List<String> times = new ArrayList<>();
        // After ConvertRun's own handling, the row's bar value and subtitle are read at each
        // event. run.percents is later compared with the bar values, so the row must already show
        // each reported percent when the listener runs.
        ConvertRun run = new ConvertRun() {
            @Override
            public void onJobProgress(ConvertTask job, int percent) {
                super.onJobProgress(job, percent);
                shown.add(((ProgressBar) row().findViewById(R.id.process_progress)).getProgress());
                times.add(((TextView) row().findViewById(R.id.process_subtitle)).getText().toString());
            }
        };
        ConvertService.addListener(run);
        // The service is built from the intent ProcessingActivity started, then created and given
        // one start command with flags 0 and start id 1; the listener was added first, so it sees
        // the whole job.
        Robolectric.buildService(ConvertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        run.waitFinished();

        assertFalse(shown.isEmpty());
        assertEquals(run.percents, shown);
        // The subtitle reads elapsed / total in hh:mm:ss.mmm, and the first event's total must be
        // 00:01:00.000 for the 60 s clip.
        assertTrue(times.get(0), times.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} / 00:01:00\\.000"));
        // When the job is done, the row hides its bar and shows More.
        assertEquals(View.INVISIBLE, row().findViewById(R.id.process_progress).getVisibility());
        assertEquals(View.VISIBLE, row().findViewById(R.id.more).getVisibility());
        File out = new File(MyApp.getOutputDirectory(app, 2), "clip.mp3");
        String probe = ConvertRun.probe(out);
        assertTrue(probe, probe.startsWith("codec_name=mp3\n"));
        // The MP3 must last 60 s within 0.1 s.
        assertEquals(60.0, ConvertRun.duration(probe), 0.1);
        // The history row is looked up by the output's absolute path; its type must be 2 and its
        // duration must equal the finished job's.
        Cursor history = app.getContentResolver().query(MediaContract.Media.CONTENT_URI,
                new String[]{"type", "duration"}, "path=?", new String[]{out.getAbsolutePath()}, null);
        assertTrue(history.moveToFirst());
        assertEquals(2, history.getInt(0));
        assertEquals(run.finished.get(0).duration, history.getInt(1));
    }

    @Test
    public void moreOffersTheAudioActionsCutsAndRenames() throws Exception {
        File song = ConvertRun.ffmpeg(new File(MyApp.getOutputDirectory(app, 2), "song.mp3"),
                "-f", "lavfi", "-i", "sine=duration=1");
        // A finished task is built by hand, so no service runs; its output is the one-second MP3
        // and its duration is 1000.
        ConvertTask done = new ConvertTask();
        done.output = song.getPath();
        done.duration = 1000;
        done.processId = 1;
        done.status = ConvertTask.TaskStatus.SUCCESS;
        // The intent holds only fromNotification and no tasks; onQueueStarted supplies the one
        // task directly.
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class,
                new Intent().putExtra("fromNotification", true)).setup().get();
        processing.onQueueStarted(Collections.singletonList(done));
        list = processing.findViewById(R.id.process_list);
        View more = row().findViewById(R.id.more);

        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = processing.getSupportFragmentManager().findFragmentByTag("ProcessingFinalOptionsSheet").getView();
        // The sheet for this finished audio holds no view with id 3, while the view with id 17
        // opens AudioCutterActivity on the output path.
        assertNull(sheet.findViewById(3));
        sheet.findViewById(17).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent cut = shadowOf(processing).getNextStartedActivity();
        assertEquals(AudioCutterActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(Uri.parse(song.getPath()), cut.getData());

        // 600 ms pass before More is clicked a second time.
        SystemClock.sleep(600);
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        processing.getSupportFragmentManager().findFragmentByTag("ProcessingFinalOptionsSheet").getView()
                .findViewById(14).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // RenameFileActivity is built from the intent that the sheet's view 14 started, and it
        // shows the name dialog.
        Robolectric.buildActivity(RenameFileActivity.class, shadowOf(processing).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom panel holds the name field as its first child.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("tune");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the base name was typed and the .mp3 extension is kept; the old file is gone, so it
        // was moved within the same folder rather than copied.
        File renamed = new File(song.getParentFile(), "tune.mp3");
        assertTrue(renamed.exists());
        assertFalse(song.exists());
        // The row's title follows the rename.
        assertEquals("tune.mp3", ((TextView) row().findViewById(R.id.process_title)).getText().toString());
    }
}
