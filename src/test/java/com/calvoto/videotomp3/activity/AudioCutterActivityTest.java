/*
 * Drives AudioCutterActivity the way a user would, on real WAV and MP4 files made with the
 * machine's ffmpeg. Markers are moved with synthetic touch and key events. The toolbar's done
 * action leads through the cut-mode dialog to the save dialog. save then hands the resulting job
 * to ProcessingActivity and ConvertService and waits until the service stops. Results are checked
 * with ffprobe: duration, tags, and the fade filter in the command. Waiting uses await, which
 * advances the main looper's clock; ConvertRun.idleUntil only runs tasks that are already due.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.ffmpeg.codec.types.BaseCodec;
import com.calvoto.videotomp3.ConvertRun;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.audiocutter.AudioCutter;
import com.calvoto.videotomp3.audiocutter.soundfile.SoundFile;
import com.calvoto.videotomp3.audiocutter.view.WaveformView;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Music folder on the emulated external storage; every generated input is written here.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Music");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the stub MediaStore under the "media" authority, so the activity's MediaStore
        // queries have a provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir.mkdirs();
        // Robolectric's MediaPlayer decodes nothing: it is told the length ffprobe reads of the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Candidate files for a play request: inputs in Music, the cutter's temp files, and
            // the transcode preview.
            List<File> files = new ArrayList<>(Arrays.asList(dir.listFiles()));
            files.addAll(Arrays.asList(AudioCutter.getTempDir(app).listFiles()));
            files.add(new File(app.getFilesDir(), "mergemixpreview/preview.wav"));
            // The player may be given either a file Uri or a plain path, so both data source forms
            // are compared.
            for (File f : files)
                if (source.equals(DataSource.toDataSource(app, Uri.fromFile(f))) || source.equals(DataSource.toDataSource(f.getPath())))
                    return new ShadowMediaPlayer.MediaInfo((int) (1000 * Double.parseDouble(probe(f, "format=duration"))), 0);
            // Sources that match none of the candidates get null.
            return null;
        });
    }

    /**
     * Runs ffmpeg quietly with -y; any non-zero exit fails the test.
     */
    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** The value ffprobe shows of one entry, e.g. format=duration or format_tags=title. */
    private static String probe(File file, String entries) {
        try {
            // nk=1 also drops the key, so only the value is printed. For example, format=duration
            // prints "30.000000".
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of",
                    "default=nw=1:nk=1", file.getPath()).start();
            // The \A delimiter makes the whole output one token; trim removes the trailing
            // newline.
            return new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        } catch (Exception e) {
            // Checked exceptions are wrapped because probe is also called from the media info
            // lambda, which cannot throw them. Empty output throws in next() and ends here too.
            throw new AssertionError(e);
        }
    }

    /**
     * Up to 3000 rounds. Each round sleeps 10 ms of wall time and advances the looper clock by 20
     * ms, which runs delayed posts such as the 100 ms label refresh. That caps the wait at about
     * 30 s real and 60 s looper time, and a condition still false after that fails.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private File tone(String name) throws Exception {
        File wav = new File(dir, name);
        // A 30 s, 440 Hz tone as 16-bit PCM WAV, which gives the 00:30.0 end label the tests
        // expect.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=30", "-c:a", "pcm_s16le", wav.getPath());
        return wav;
    }

    /** Opened as the music gallery opens a picked file: with its file Uri as data. */
    private AudioCutterActivity open(File file) throws Exception {
        AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class,
                new Intent(app, AudioCutterActivity.class).setData(Uri.fromFile(file))).setup().get();
        loaded(cutter);
        return cutter;
    }

    /** Waits for the waveform, and for the time labels, which update every 100 ms. */
    private static void loaded(AudioCutterActivity cutter) throws Exception {
        // The waveform has a sound file only after decoding finishes off the main thread.
        await(() -> ((WaveformView) cutter.findViewById(R.id.waveform)).hasSoundFile());
        // 200 ms of looper time is two label refresh periods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(AudioCutterActivity cutter, int id) {
        return ((TextView) cutter.findViewById(id)).getText().toString();
    }

    /**
     * Down at x=100, then move and up at 100+dx, all with the same timestamp. A negative dx drags
     * left.
     */
    private static void drag(View marker, float dx) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            marker.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? 100 : 100 + dx, 10, 0));
    }

    /**
     * Each press is a full down/up pair, repeated times times.
     */
    private static void press(View marker, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private static void tapDone(AudioCutterActivity cutter) throws Exception {
        Toolbar toolbar = cutter.findViewById(R.id.toolbar);
        // The menu item only exists once the toolbar menu has been inflated, so the test waits for
        // it.
        await(() -> toolbar.getMenu().findItem(R.id.action_done) != null);
        // The click goes to the item's action view, not the menu item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Done, then the cut mode; gives the save dialog's view. */
    private static View saveDialog(AudioCutterActivity cutter, int mode) throws Exception {
        tapDone(cutter);
        // The latest dialog at this point is the cut-mode chooser that done opens.
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) modes.findViewById(R.id.cut_mode_group)).check(mode);
        modes.findViewById(R.id.btn_next).performClick();
        // The fragment is added asynchronously, and its view is created later still, so both are
        // awaited.
        await(() -> fragment(cutter, "CutAudioSaveDialog") != null && fragment(cutter, "CutAudioSaveDialog").getView() != null);
        return fragment(cutter, "CutAudioSaveDialog").getView();
    }

    private static DialogFragment fragment(AudioCutterActivity cutter, String tag) {
        // Null when no fragment with that tag is currently added.
        return (DialogFragment) cutter.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Save, then the job runs as the app runs it: ProcessingActivity hands it to ConvertService. */
    private static ConvertTask save(View dialog) throws Exception {
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the activity intent that saving started, removing it from the started list.
        Intent processing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
        Robolectric.buildActivity(ProcessingActivity.class, processing).setup();
        // Starts the service from the next started service intent, with start id 1.
        Robolectric.buildService(ConvertService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The first entry of the ARG_PROCESS_LIST extra is the job the service runs.
        ConvertTask task = (ConvertTask) processing.getParcelableArrayExtra(ConvertService.ARG_PROCESS_LIST)[0];
        // The service runs the very task the intent holds; the batch ends once it has run.
        await(() -> !ConvertService.isServiceRunning());
        // The job's own error message becomes the assert message when the status is not SUCCESS.
        assertEquals(task.errorMessage, ConvertTask.TaskStatus.SUCCESS, task.status);
        // Saved cuts always go into an "Audio Cutter" folder.
        assertEquals("Audio Cutter", new File(task.output).getParentFile().getName());
        return task;
    }

    @Test
    public void cutsTheMarkedRangeToMp3WithFadeAndTags() throws Exception {
        AudioCutterActivity cutter = open(tone("tone.wav"));
        assertEquals("00:30.0", text(cutter, R.id.audcut_endtext));
        WaveformView waveform = cutter.findViewById(R.id.waveform);
        View start = cutter.findViewById(R.id.startmarker), end = cutter.findViewById(R.id.endmarker);
        drag(start, 40);
        // Thirty left-key presses move the end marker 30 px left of the waveform's last pixel.
        press(end, KeyEvent.KEYCODE_DPAD_LEFT, 30);
        // Pixels are turned into the expected times the same way the view converts them.
        int startMs = waveform.pixelsToMillisec(40), endMs = waveform.pixelsToMillisec(waveform.getDurationPixels() - 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(40, waveform.getStart());
        // Only whole seconds are checked. For example, an endMs of 28500 must give a label
        // starting "00:28".
        assertTrue(text(cutter, R.id.audcut_endtext).startsWith(String.format("00:%02d", endMs / 1000)));

        View dialog = saveDialog(cutter, R.id.advanced_mode);
        ((EditText) dialog.findViewById(R.id.filename)).setText("cut1");
        ((Spinner) dialog.findViewById(R.id.fadein_spinner)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.fadeout_spinner)).setSelection(3);
        dialog.findViewById(R.id.btn_edit_tag).performClick();
        await(() -> fragment(cutter, "EditTagDialog") != null && fragment(cutter, "EditTagDialog").getDialog() != null);
        AlertDialog tags = (AlertDialog) fragment(cutter, "EditTagDialog").getDialog();
        ((EditText) tags.findViewById(R.id.title)).setText("Tone");
        ((EditText) tags.findViewById(R.id.artist)).setText("Sine");
        ((EditText) tags.findViewById(R.id.album)).setText("Tests");
        // The last genre entry asks for a genre of the user's own
        Spinner genres = tags.findViewById(R.id.genres_spinner);
        // Picking the last genre entry opens a dialog for a genre name of the user's own.
        genres.setSelection(genres.getCount() - 1);
        // That dialog opens after the selection event, so the test waits until the latest dialog
        // is no longer the tag dialog.
        await(() -> ShadowDialog.getLatestDialog() != tags);
        AlertDialog genre = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) genre.findViewById(R.id.genre_name)).setText("Chiptune");
        genre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the spinner must show the new name as its selected item.
        await(() -> "Chiptune".equals(genres.getSelectedItem()));
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ConvertTask task = save(dialog);
        assertTrue(task.output.endsWith("/cut1.mp3"));
        // With fade in at spinner position 2 and fade out at position 3, the filter expects a 2 s
        // fade in and a 3 s fade out. The fade-out start is the cut length in seconds minus 3,
        // rounded, and the fade in carries the start in seconds. For example, startMs 4000 and
        // endMs 28000 give st=21 and ss=4.0.
        assertTrue(task.command.getArguments().contains("[0:a]afade=t=out:st=" + Math.round((endMs - startMs) / 1000.0 - 3) + ":d=3,afade=t=in:ss="
                + startMs / 1000.0 + ":d=2[a_afade]"));
        File cut = new File(task.output);
        // The output must last the marked range, within 0.06 s.
        assertEquals((endMs - startMs) / 1000.0, Double.parseDouble(probe(cut, "format=duration")), 0.06);
        for (String tag : new String[]{"title=Tone", "artist=Sine", "album=Tests", "genre=Chiptune"})
            assertEquals(tag.split("=")[1], probe(cut, "format_tags=" + tag.split("=")[0]));
    }

    /** M4A's bitrate and sample rate get their defaults, and the preview plays the cut range. */
    @Test
    public void savesAsM4aWithItsDefaultsAfterAPreview() throws Exception {
        AudioCutterActivity cutter = open(tone("tone2.wav"));
        View dialog = saveDialog(cutter, R.id.advanced_mode);
        Spinner bitrate = dialog.findViewById(R.id.bitrate), rate = dialog.findViewById(R.id.sample_rate);
        Spinner format = dialog.findViewById(R.id.format);
        // Spinner position 2 holds the M4A codec.
        format.setSelection(2);
        assertEquals("M4A", ((BaseCodec) format.getSelectedItem()).getCodecName());
        // The bitrate list is replaced after the format changes, so the test waits until its first
        // entry is M4A's.
        await(() -> "64 kb/s VBR".equals(bitrate.getItemAtPosition(0))); // M4A's list is in
        assertEquals("160 kb/s CBR", bitrate.getSelectedItem());
        assertEquals(app.getString(R.string.auto_select), rate.getSelectedItem());

        dialog.findViewById(R.id.preview).performClick();
        // The preview is ready once its play container is visible.
        await(() -> fragment(cutter, "TranscodePreviewDialog") != null
                && fragment(cutter, "TranscodePreviewDialog").getDialog().findViewById(R.id.play_container).getVisibility() == View.VISIBLE);
        File preview = new File(app.getFilesDir(), "mergemixpreview/preview.wav");
        // The preview of this 30 s tone, with the markers untouched, is 15 s long.
        assertEquals(15.0, Double.parseDouble(probe(preview, "format=duration")), 0.05);
        // Cancelling the preview dialog removes its fragment and deletes the preview file.
        fragment(cutter, "TranscodePreviewDialog").getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(cutter, "TranscodePreviewDialog"));
        assertFalse(preview.exists());

        ConvertTask task = save(dialog);
        // Without a typed name, the output takes the source's base name with the new extension.
        assertTrue(task.output.endsWith("/tone2.m4a"));
        // With no marker moved, the whole 30 s is kept.
        assertEquals(30.0, Double.parseDouble(probe(new File(task.output), "format=duration")), 0.06);
    }

    @Test
    public void refusesAnEmptyRange() throws Exception {
        AudioCutterActivity cutter = open(tone("tone3.wav"));
        // Dragging the end marker 1000 px left gives a range with no length.
        drag(cutter.findViewById(R.id.endmarker), -1000);
        tapDone(cutter);
        assertEquals(app.getString(R.string.invalid_audio_cutter_audio_length), ShadowToast.getTextOfLatestToast());
        // Instead of the mode dialog, only the toast appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void extractsAndCutsTheAudioOfAVideo() throws Exception {
        File video = new File(dir, "clip.mp4");
        // A 10 s video with an AAC audio track.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:duration=10", "-f", "lavfi", "-i", "sine=duration=10",
                "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class,
                new Intent(app, AudioCutterActivity.class).setData(Uri.fromFile(video))).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(cutter);
        WaveformView waveform = cutter.findViewById(R.id.waveform);
        assertEquals("00:10.0", text(cutter, R.id.audcut_endtext));
        drag(cutter.findViewById(R.id.startmarker), 64);
        int startMs = waveform.pixelsToMillisec(64);

        View dialog = saveDialog(cutter, R.id.advanced_mode);
        ((Spinner) dialog.findViewById(R.id.format)).setSelection(0); // MP3, in place of the video's AAC
        ConvertTask task = save(dialog);
        // The cut runs from the start marker to the video's end at 10000 ms.
        assertEquals((10000 - startMs) / 1000.0, Double.parseDouble(probe(new File(task.output), "format=duration")), 0.06);
    }

    /** The time labels' 100 ms refresh ends with the screen. */
    @Test
    public void stopsRefreshingTheTimesOnceClosed() throws Exception {
        ActivityController<AudioCutterActivity> controller = Robolectric.buildActivity(AudioCutterActivity.class,
                new Intent(app, AudioCutterActivity.class).setData(Uri.fromFile(tone("tone4.wav")))).setup();
        loaded(controller.get());
        // Closes the screen fully, then clears the label so any later refresh would be visible.
        controller.pause().stop().destroy();
        ((TextView) controller.get().findViewById(R.id.play_time)).setText("");
        // 300 ms of looper time covers three refresh periods, and the label must stay empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", text(controller.get(), R.id.play_time));
    }

    /** The decoded file is kept for the main thread even if the heap is collected before it runs. */
    @Test
    public void loadsTheWaveformThoughACollectionComesFirst() throws Exception {
        WaveformView waveform = open(tone("tone5.wav")).findViewById(R.id.waveform);
        List<File> loaded = new ArrayList<>();
        // Loads a second file into the already-open waveform, with true as its second argument.
        waveform.load(tone("tone6.wav"), true, new WaveformView.LoadListener() {
            public void onProgress(int progress) {
            }

            public void onLoaded(SoundFile soundFile, File file) {
                loaded.add(file);
            }

            public void onError(Exception e) {
            }
        });
        ConvertRun.idleUntil(() -> {
            System.gc(); // before each run of the main looper, so a posted decoded file meets a collection
            return !loaded.isEmpty();
        });
        // onLoaded runs exactly once, for tone6.wav, even though garbage collections ran in
        // between.
        assertEquals(Arrays.asList(new File(dir, "tone6.wav")), loaded);
    }
}
