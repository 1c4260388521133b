/*
 * Exercises VideoCutter on clips that ffmpeg generates. A clip is reached through the main
 * screen's video cutter and VideoGallery, or by a direct intent. The test then drags and nudges
 * the range thumbs, fills in the save dialog, runs the cut through ProcessingActivity and
 * ConvertService, and probes the result. The helpers are used in that order: pickInCutterMode,
 * open, moveRange, saveDialog, cut and assertCut. Two more tests cover a player error that arrives
 * before preparing and the settings forced for a WebM source.
 */
package com.calvoto.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.videotomp3.ConvertRun;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.rangeseekbar.RangeSeekBar;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the stub media store provider under the media authority, which the video
        // insert in pickInCutterMode goes to.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** What VideoGallery sends when the main screen's video cutter picks the (only) video. */
    private Intent pickInCutterMode(File video) throws Exception {
        // One media store row describes the generated clip as 20000 ms long and 32 by 24, matching
        // the ffmpeg source, so the gallery lists one video.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, video.getPath());
        row.put(MediaStore.Video.Media.DURATION, 20000);
        row.put(MediaStore.Video.Media.WIDTH, 32);
        row.put(MediaStore.Video.Media.HEIGHT, 24);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.video_cutter).performClick();
        VideoGallery gallery = Robolectric.buildActivity(VideoGallery.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = gallery.findViewById(R.id.recycler_view);
        // The test idles until the adapter exists and holds the one inserted row.
        ConvertRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no view holders until it is measured and laid out, so a 320 by
        // 480 layout is forced before position 0 is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The caller passes this intent, which the gallery started on the click, to open.
        return shadowOf(gallery).getNextStartedActivity();
    }

    /** Opens VideoCutter and waits for its player. */
    private VideoCutter open(Intent pick, File video) throws Exception {
        // The player's duration comes from probing the real file, so 20.0 s becomes 20000 ms and
        // the seek bar spans the actual clip.
        final int ms = (int) (ConvertRun.duration(ConvertRun.probe(video)) * 1000);
        // Every data source reports that duration with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
        final VideoCutter cutter = Robolectric.buildActivity(VideoCutter.class, pick).setup().get();
        ConvertRun.idleUntil(() -> cutter.findViewById(R.id.range_seek_bar).isEnabled());
        return cutter;
    }

    private static void touch(View view, int action, float x) {
        // Builds the event at the given x and a height of 10, with both times at 0, then idles the
        // main looper so posted work runs before the next step.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags each thumb inwards, then nudges with the seek buttons; returns the range in ms. */
    private static long[] moveRange(VideoCutter cutter) {
        RangeSeekBar bar = cutter.findViewById(R.id.range_seek_bar);
        // The start thumb is dragged 40 pixels right; the end thumb's position is then read afresh
        // and dragged 60 pixels left.
        float x = bar.getThumbPixel(0);
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_MOVE, x + 40);
        touch(bar, MotionEvent.ACTION_UP, x + 40);
        x = bar.getThumbPixel(1);
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_MOVE, x - 60);
        touch(bar, MotionEvent.ACTION_UP, x - 60);
        // The values after dragging are the baseline for the button steps.
        long start = (long) bar.getThumbValue(0);
        long end = (long) bar.getThumbValue(1);
        // Two left increments and one right decrement follow; the asserts show each step is 100
        // ms, so a start of 5000 and an end of 15000 would become 5200 and 14900.
        for (int id : new int[]{R.id.left_increment_seek, R.id.left_increment_seek, R.id.right_decrement_seek}) {
            touch(cutter.findViewById(id), MotionEvent.ACTION_DOWN, 1);
            touch(cutter.findViewById(id), MotionEvent.ACTION_UP, 1);
        }
        assertEquals(start + 200, (long) bar.getThumbValue(0));
        assertEquals(end - 100, (long) bar.getThumbValue(1));
        return new long[]{start + 200, end - 100};
    }

    private static AlertDialog saveDialog(VideoCutter cutter) {
        Toolbar toolbar = cutter.findViewById(R.id.toolbar);
        // Done is an action view on the toolbar menu, so its view is clicked rather than the menu
        // item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses Cut and runs the job that ProcessingActivity hands to ConvertService. */
    private ConvertTask cut(VideoCutter cutter, AlertDialog dialog, boolean run) throws Exception {
        // The positive button is Cut, which must finish the cutter and start ProcessingActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cutter.isFinishing());
        Intent processing = shadowOf(cutter).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
        // The job is element 0 of the ConvertService.ARG_PROCESS_LIST array in that intent.
        ConvertTask task = (ConvertTask) processing.getParcelableArrayExtra(ConvertService.ARG_PROCESS_LIST)[0];
        // When run is false, only the built command and the output path are inspected and no file
        // is written.
        if (run) {
            // Setting up ProcessingActivity starts ConvertService, and that intent is then built
            // into the service with the listener already registered.
            Robolectric.buildActivity(ProcessingActivity.class, processing).setup();
            ConvertRun done = new ConvertRun();
            ConvertService.addListener(done);
            Robolectric.buildService(ConvertService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
            done.waitFinished();
        }
        return task;
    }

    private static void assertCut(ConvertTask task, long[] range, String streams) throws Exception {
        String probe = ConvertRun.probe(new File(task.output));
        // The probe text must start with exactly the given codec lines followed by duration, so an
        // extra or a missing stream fails.
        assertTrue(probe, probe.startsWith(streams + "duration="));
        // The output must last the chosen range within 0.15 s; a range of 5200 to 14900 ms expects
        // 9.7 s.
        assertEquals((range[1] - range[0]) / 1000.0, ConvertRun.duration(probe), 0.15);
    }

    @Test
    public void cutsTheChosenRangeQuicklyReencodedAndWithoutAudio() throws Exception {
        // The flag -g 1 makes every frame a keyframe; the asserts below expect the quick cut to
        // keep h264 and the slow cut to give mpeg4.
        File video = ConvertRun.ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=20", "-f", "lavfi", "-i", "sine=duration=20",
                "-c:v", "libx264", "-g", "1", "-c:a", "aac", "-shortest");
        Intent pick = pickInCutterMode(video);
        assertEquals(VideoCutter.class.getName(), pick.getComponent().getClassName());
        VideoCutter cutter = open(pick, video);
        // The length shows as minutes, seconds and tenths, here 00:20.0 for 20 s.
        assertEquals("00:20.0", ((TextView) cutter.findViewById(R.id.max_time)).getText().toString());
        String playTime = ((TextView) cutter.findViewById(R.id.play_time_and_duration)).getText().toString();
        assertTrue(playTime, playTime.endsWith(" - 00:20.0"));
        long[] range = moveRange(cutter);
        AlertDialog dialog = saveDialog(cutter);
        EditText name = dialog.findViewById(R.id.file_name);
        // The name defaults to the source's base name and the mode defaults to quick.
        assertEquals("clip", name.getText().toString());
        assertEquals(R.id.cut_mode_quick, ((RadioGroup) dialog.findViewById(R.id.cut_mode_group)).getCheckedRadioButtonId());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A name of only spaces disables Cut, and typing quick enables it again.
        name.setText("  ");
        assertFalse(ok.isEnabled());
        name.setText("quick");
        assertTrue(ok.isEnabled());
        ConvertTask quick = cut(cutter, dialog, true);
        // A quick cut lands in output folder 1 as the typed name plus .mp4.
        assertEquals(new File(MyApp.getOutputDirectory(app, 1), "quick.mp4").getPath(), quick.output);
        assertCut(quick, range, "codec_name=h264\ncodec_name=aac\n");

        // Cut finishes the cutter, so each further case opens a new one from the same pick intent
        // and chooses a fresh range.
        cutter = open(pick, video);
        range = moveRange(cutter);
        dialog = saveDialog(cutter);
        ((EditText) dialog.findViewById(R.id.file_name)).setText("slow");
        ((RadioGroup) dialog.findViewById(R.id.cut_mode_group)).check(R.id.cut_mode_slow);
        // The slow mode re-encodes the video to mpeg4 and keeps aac audio.
        assertCut(cut(cutter, dialog, true), range, "codec_name=mpeg4\ncodec_name=aac\n");

        cutter = open(pick, video);
        range = moveRange(cutter);
        dialog = saveDialog(cutter);
        ((EditText) dialog.findViewById(R.id.file_name)).setText("silent");
        ((RadioGroup) dialog.findViewById(R.id.cut_mode_group)).check(R.id.cut_mode_slow);
        // Clicking the remove_audio view checks the chk_remove_audio box.
        dialog.findViewById(R.id.remove_audio).performClick();
        assertTrue(((CheckBox) dialog.findViewById(R.id.chk_remove_audio)).isChecked());
        ConvertTask silent = cut(cutter, dialog, true);
        // Removing audio adds -an, and the output has only the video stream.
        assertTrue(silent.command.getArguments().contains("-an"));
        assertCut(silent, range, "codec_name=mpeg4\n");
    }

    @Test
    public void aPlayerErrorBeforePreparingKeepsTheRangeThatIsChosenAfterIt() throws Exception {
        File video = ConvertRun.ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=5");
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The preparation delay is -1 rather than open's 0, and the create listener keeps the
        // player's shadow so the test can raise errors itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, -1));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        final VideoCutter cutter = Robolectric.buildActivity(VideoCutter.class,
                new Intent(app, VideoCutter.class).setData(Uri.fromFile(video))).setup().get();
        ConvertRun.idleUntil(() -> player[0] != null);
        // An error before preparing must still leave the bar enabled.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        RangeSeekBar bar = cutter.findViewById(R.id.range_seek_bar);
        assertTrue(bar.isEnabled());
        touch(cutter.findViewById(R.id.left_increment_seek), MotionEvent.ACTION_DOWN, 1);
        touch(cutter.findViewById(R.id.left_increment_seek), MotionEvent.ACTION_UP, 1);
        // A later error of the failed player leaves the range as it is.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // One left increment from 0 gives 100, and the end stays at the full 5000 after the second
        // error.
        assertEquals(100, (long) bar.getThumbValue(0));
        assertEquals(5000, (long) bar.getThumbValue(1));
    }

    @Test
    public void aWebmIsOnlyReencodedIntoMkvWithVorbisOfAtLeast128k() throws Exception {
        // A VP8 and Vorbis WebM with audio at 64k, below the 128k that the cut must use.
        File video = ConvertRun.ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/clip.webm"),
                "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=5", "-f", "lavfi", "-i", "sine=duration=5",
                "-c:v", "libvpx", "-c:a", "libvorbis", "-b:a", "64k", "-shortest");
        VideoCutter cutter = open(new Intent(app, VideoCutter.class).setData(Uri.fromFile(video)), video);
        AlertDialog dialog = saveDialog(cutter);
        // For WebM, quick mode is disabled and slow mode is preselected.
        assertFalse(dialog.findViewById(R.id.cut_mode_quick).isEnabled());
        assertEquals(R.id.cut_mode_slow, ((RadioGroup) dialog.findViewById(R.id.cut_mode_group)).getCheckedRadioButtonId());
        ConvertTask task = cut(cutter, dialog, false);
        List<String> args = task.command.getArguments();
        // The output takes the mkv container and is the last argument.
        assertTrue(task.output, task.output.endsWith("/clip.mkv"));
        assertEquals(task.output, args.get(args.size() - 1));
        assertEquals("libvorbis", args.get(args.indexOf("-acodec") + 1));
        // Vorbis at 64k is raised to 128k, and the video is re-encoded as mpeg4.
        assertEquals("128k", args.get(args.indexOf("-b:a") + 1));
        assertEquals("mpeg4", args.get(args.indexOf("-vcodec") + 1));
        // Because -ss comes before -i, ffmpeg seeks in the input rather than decoding up to the
        // start point.
        assertTrue(args.indexOf("-ss") < args.indexOf("-i"));
    }
}
