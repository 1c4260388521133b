/*
 * Robolectric tests that drive the video gallery from its opening intent to the activity it
 * starts. setUp mounts shadow external storage, grants storage permissions and registers a stub
 * MediaStore provider. It then renders three real one-second clips with ffmpeg, two under Camera
 * and one under Movies, each with its own MediaStore row. Each test opens the gallery, either
 * directly or through a main screen button, and waits for its folder spinner to get an adapter. It
 * then taps rows found by file path and checks the started intent, the selection count or the
 * deleted file. ffmpeg must be on the PATH.
 */
package com.calvoto.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.videotomp3.adapter.VideoListAdapter;
import com.calvoto.videotomp3.mediabrowse.BrowseMediaActivity;
import com.calvoto.videotomp3.model.FileEntry;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.media.MediaStoreProvider;

/**
 * Pins the emulated platform to API level 35, so shadows and resources come from that SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoGalleryTest {

    private Application app;
    /**
     * a1 and a2 share the Camera folder and b1 sits alone in Movies, so the spinner gets one entry
     * per folder plus the entry that lists everything.
     */
    private File a1, a2, b1;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the stub under the "media" authority, the one MediaStore URIs use, so inserts
        // made here and the gallery's own queries reach the same provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Environment.getExternalStorageDirectory();
        a1 = video(new File(root, "Camera/a1.mp4"));
        a2 = video(new File(root, "Camera/a2.mp4"));
        b1 = video(new File(root, "Movies/b1.mp4"));
    }

    /** A one-second video made with ffmpeg, and its MediaStore row. */
    private File video(File file) throws Exception {
        // ffmpeg does not create missing directories, so the folder must exist before it writes.
        file.getParentFile().mkdirs();
        // lavfi's testsrc source synthesizes a 64x48, one-second pattern encoded as MPEG-4. -y
        // overwrites any existing file, and inheritIO sends ffmpeg's errors to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=64x48:duration=1", "-c:v", "mpeg4", file.getPath()).inheritIO().start();
        // A non-zero exit fails setUp before the row is inserted.
        assertEquals(0, p.waitFor());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getPath());
        // The duration in milliseconds and the frame size match the clip just rendered: 1000 ms at
        // 64x48.
        row.put(MediaStore.Video.Media.DURATION, 1000);
        row.put(MediaStore.Video.Media.WIDTH, 64);
        row.put(MediaStore.Video.Media.HEIGHT, 48);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** The gallery as the main screen opens it, with its videos loaded. */
    private VideoGallery open(Intent intent) throws Exception {
        // setup() takes the activity through its creation and resume callbacks and makes it
        // visible.
        VideoGallery gallery = Robolectric.buildActivity(VideoGallery.class, intent).setup().get();
        AppCompatSpinner spinner = gallery.findViewById(R.id.buckets);
        // Polls until the spinner has an adapter, for at most 500 rounds (about five seconds of
        // real time). Each round sleeps 10 ms so work on other threads can progress, then runs
        // whatever was posted to the main looper. After the last round it returns anyway.
        for (int i = 0; i < 500 && spinner.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return gallery;
    }

    /**
     * Going through MainActivity's button means the gallery receives the extras the main screen
     * really sets.
     */
    private VideoGallery openFromMain(int button) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    private void tap(VideoGallery gallery, File file) {
        row(gallery, file).performClick();
    }

    /**
     * Finds the adapter position whose video path equals the file's path, then lays the list out
     * so a view holder exists for that position.
     */
    private View row(VideoGallery gallery, File file) {
        RecyclerView rv = gallery.findViewById(R.id.recycler_view);
        VideoListAdapter adapter = (VideoListAdapter) rv.getAdapter();
        int position = 0;
        while (!adapter.getVideo(position).path.equals(file.getPath())) position++;
        // Without an exact measure and layout pass, the RecyclerView has bound no view holders,
        // and findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void next(VideoGallery gallery) {
        // Robolectric's SystemClock.sleep advances the simulated clock instead of blocking, so the
        // click lands 600 ms of simulated time after the taps.
        SystemClock.sleep(600);
        gallery.findViewById(R.id.btn_next).performClick();
    }

    @Test
    public void listsFoldersAndSendsPickedVideosToAudioConverter() throws Exception {
        VideoGallery gallery = openFromMain(R.id.to_audio);
        AppCompatSpinner spinner = gallery.findViewById(R.id.buckets);
        RecyclerView rv = gallery.findViewById(R.id.recycler_view);
        assertEquals(app.getString(R.string.gallery), ((FileEntry) spinner.getItemAtPosition(0)).title);
        Map<String, Set<String>> folders = new HashMap<>();
        // Selects each spinner entry, idles so the list can be swapped, and records the listed
        // paths under that entry's title.
        for (int i = 0; i < spinner.getCount(); i++) {
            spinner.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            Set<String> paths = new HashSet<>();
            VideoListAdapter adapter = (VideoListAdapter) rv.getAdapter();
            for (int j = 0; j < adapter.getItemCount(); j++) paths.add(adapter.getVideo(j).path);
            folders.put(((FileEntry) spinner.getItemAtPosition(i)).title, paths);
        }
        // Expects three entries: the gallery entry, Camera and Movies. A duplicate title would
        // overwrite a key and shrink this map.
        assertEquals(3, folders.size());
        assertEquals(set(a1, a2, b1), folders.get(app.getString(R.string.gallery)));
        assertEquals(set(a1, a2), folders.get("Camera"));
        assertEquals(set(b1), folders.get("Movies"));

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(gallery, b1);
        tap(gallery, a1);
        next(gallery);
        Intent sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ToAudioConverter.class.getName(), sent.getComponent().getClassName());
        // The paths arrive in tap order, b1 before a1.
        assertEquals(Arrays.asList(b1.getPath(), a1.getPath()), sent.getStringArrayListExtra("m_paths"));
    }

    @Test
    public void cutterModeStartsTheCutterAtOnceWithTheTappedVideo() throws Exception {
        // In cutter mode a single tap starts the cutter at once, with the file URI as the intent
        // data and no next step.
        VideoGallery gallery = openFromMain(R.id.video_cutter);
        tap(gallery, a2);
        Intent sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoCutter.class.getName(), sent.getComponent().getClassName());
        assertEquals(Uri.fromFile(a2), sent.getData());
    }

    @Test
    public void aPickPastTheLimitIsRefusedAndBackClearsTheSelectionFirst() throws Exception {
        // Built straight from createIntent with a pick limit of 2, skipping the main screen.
        VideoGallery gallery = open(VideoGallery.createIntent(app,
                "com.calvoto.videotomp3audioconverter.toaudio", 2));
        VideoListAdapter adapter = (VideoListAdapter) ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getAdapter();
        tap(gallery, a1);
        tap(gallery, a2);
        // The third pick is refused with the limit toast and leaves two selected. Tapping a1 again
        // then deselects it, leaving one.
        tap(gallery, b1);
        assertEquals(app.getString(R.string.select_files_limit_msg, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, adapter.getSelectedCount());
        tap(gallery, a1);
        assertEquals(1, adapter.getSelectedCount());

        // The first back press only clears the selection; the second one finishes the activity.
        gallery.onBackPressed();
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void theFileBrowserReturnsAPickedFile() throws Exception {
        VideoGallery gallery = open(VideoGallery.createIntent(app,
                "com.calvoto.videotomp3audioconverter.toaudio", 10));
        // The pick-file menu item hands off to BrowseMediaActivity, and the browser is then built
        // from that very intent.
        shadowOf(gallery).clickMenuItem(R.id.action_pick_file);
        Intent browse = shadowOf(gallery).getNextStartedActivity();
        assertEquals(BrowseMediaActivity.class.getName(), browse.getComponent().getClassName());

        BrowseMediaActivity browser = Robolectric.buildActivity(BrowseMediaActivity.class, browse).setup().get();
        ListView list = browser.findViewById(R.id.list);
        // Opens the Movies folder, then picks b1.mp4 inside it. clickItem fails the test if either
        // name is not listed.
        clickItem(list, "Movies");
        clickItem(list, "b1.mp4");
        browser.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Arrays.asList(b1.getPath()), result.getStringArrayListExtra("extra_files"));

        // Feeding the browser's result back makes the gallery send the picked path on to the
        // converter, with no next tap needed.
        shadowOf(gallery).receiveResult(browse, Activity.RESULT_OK, result);
        Intent sent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ToAudioConverter.class.getName(), sent.getComponent().getClassName());
        assertEquals(Arrays.asList(b1.getPath()), sent.getStringArrayListExtra("m_paths"));
    }

    @Test
    public void aDeletedVideoLeavesTheListAndMediaStore() throws Exception {
        VideoGallery gallery = openFromMain(R.id.to_audio);
        VideoListAdapter adapter = (VideoListAdapter) ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getAdapter();
        // The long click opens the row's options dialog. The entry at position 4 starts
        // DeleteFileActivity, whose intent is read next.
        row(gallery, b1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        DeleteFileActivity delete = Robolectric.buildActivity(DeleteFileActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 500 rounds until the list drops below three rows, since the deletion is
        // not finished at once.
        for (int i = 0; i < 500 && adapter.getItemCount() == 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(delete.isFinishing());
        assertFalse(b1.exists());
        assertEquals(2, adapter.getItemCount());
        // The stub provider must also have lost b1's row, leaving two rows.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    /**
     * The items are File objects. Clicks the first one whose name matches exactly, or fails the
     * test if none does.
     */
    private static void clickItem(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((File) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Collects the paths into a set, so comparisons ignore order.
     */
    private static Set<String> set(File... files) {
        Set<String> paths = new HashSet<>();
        for (File f : files) paths.add(f.getPath());
        return paths;
    }
}
