/*
 * Robolectric tests that drive the "My files" screen the way a user reaches it, from the main
 * screen's button, against real media files. setUp makes those files by running ffmpeg into output
 * subfolders 1, 2 and 3, which the video, converted-audio and audio-cut tabs list. open() starts
 * the screen from the intent the main activity sent, then waits for the three loading spinners to
 * hide. The row, menu and dialog helpers then act as taps on the laid-out lists. The tests check
 * sorting, new files joining a list, the info dialog, playback, rename, delete, sharing and
 * setting a ringtone.
 */
package com.calvoto.videotomp3.outfolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.activity.MainActivity;
import com.calvoto.videotomp3.dialog.MediaInfoDialog;
import com.calvoto.videotomp3.helper.AppPreferences;
import com.calvoto.videotomp3.outfolder.activity.OutFolderActivity;
import com.calvoto.videotomp3.outfolder.adapter.OutItemAdapter;
import com.calvoto.videotomp3.outfolder.fragment.AudioConvertOutFragment;
import com.calvoto.videotomp3.outfolder.fragment.AudioCutOutFragment;
import com.calvoto.videotomp3.outfolder.fragment.VideoCutOutFragment;
import com.calvoto.videotomp3.outfolder.model.OutItem;
import com.calvoto.videotomp3.videoplayer.VideoPlayer;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OutFolderActivityTest {
    /**
     * Each tab is found by its fragment's class; setUp puts the video in folder 1, which VIDEOS
     * shows, a, b, c in folder 2 (CONVERTED) and cut in folder 3 (CUTS).
     */
    private static final Class<?> VIDEOS = VideoCutOutFragment.class, CONVERTED = AudioConvertOutFragment.class,
            CUTS = AudioCutOutFragment.class;
    private Application app;
    private File video, a, b, c, cut;
    private ActivityController<OutFolderActivity> controller;
    private OutFolderActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the stub MediaStore provider under the "media" authority, so MediaStore
        // queries from the app and from the ringtone test both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // An output folder on external storage, which the FileProvider shares (Robolectric puts DCIM elsewhere).
        AppPreferences.setOutputFolder(app, new File(Environment.getExternalStorageDirectory(), "Outputs").getPath());
        // One timestamp for all files, so their modified dates keep fixed gaps of 1000 s.
        long now = System.currentTimeMillis();
        video = make(1, "v.mp4", 2, now);
        // Names, sizes (durations) and dates in three different orders.
        c = make(2, "c.mp3", 1, now - 1000_000);
        a = make(2, "a.mp3", 2, now - 2000_000);
        b = make(2, "b.mp3", 3, now - 3000_000);
        cut = make(3, "cut.mp3", 1, now);
        // Neither file is in the CUTS list, which holds cut alone: a non-audio file and an empty
        // mp3 are both left out.
        new File(cut.getParent(), "notes.txt").createNewFile();
        new File(cut.getParent(), "empty.mp3").createNewFile();
    }

    /** A file made with ffmpeg in output folder {@code dir}: a tone, in an mp4 with a picture. */
    private File make(int dir, String name, int seconds, long modified) throws Exception {
        // The folder may not exist yet, for example under a new output folder, so it is created
        // first.
        File file = new File(MyApp.getOutputDirectory(app, dir), name);
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(asList("ffmpeg", "-y", "-loglevel", "error"));
        // Only an mp4 gets a 64x48 test-pattern video input, encoded as MPEG-4; the sine tone is
        // the audio of every file, AAC in the mp4 (ffmpeg's default there) and mp3 otherwise.
        if (name.endsWith(".mp4")) cmd.addAll(asList("-f", "lavfi", "-i", "testsrc=size=64x48:duration=" + seconds));
        cmd.addAll(asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", file.getPath()));
        // inheritIO sends ffmpeg's errors to the test output; a non-zero exit fails setUp.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        // Set after writing, since ffmpeg's write leaves the current time; the sort-by-date checks
        // rest on these values.
        file.setLastModified(modified);
        return file;
    }

    /** My files as the main screen opens it, with its three lists loaded. */
    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_files).performClick();
        // The screen is built from the intent the main activity actually started, so it gets the
        // same extras as in the app.
        controller = Robolectric.buildActivity(OutFolderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        for (Class<?> page : asList(VIDEOS, CONVERTED, CUTS)) {
            // The loading spinner sits two parents above the RecyclerView in each tab's layout.
            View spinner = ((View) list(page).getParent().getParent()).findViewById(R.id.spinner_loading);
            await(() -> spinner.getVisibility() != View.VISIBLE);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, 10 ms apart, about 5 s, running posted main-thread work each
        // time; on timeout it returns quietly and the next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(Class<?> page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
                // Robolectric lays nothing out by itself, so without this measure and layout the
                // list would have no view holders for row() to find.
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 1920);
                return rv;
            }
        }
        throw new AssertionError(page + " not shown");
    }

    private List<File> files(Class<?> page) {
        List<File> files = new ArrayList<>();
        // Paths are wrapped as Files so lists compare with setUp's Files by path.
        for (Object item : ((OutItemAdapter<?>) list(page).getAdapter()).getItems()) files.add(new File(((OutItem) item).path));
        return files;
    }

    private View row(Class<?> page, File file) {
        // Only rows that fit in the 1920 px height have view holders; a file not in the list gives
        // index -1, no holder and a NullPointerException.
        return list(page).findViewHolderForAdapterPosition(files(page).indexOf(file)).itemView;
    }

    /** Picks an entry of the file's "more" menu. */
    private void menu(Class<?> page, File file, int item) {
        row(page, file).findViewById(R.id.more).performClick();
        // The shadow popup is never shown as a window, so its click listener is called directly
        // with the chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachTabListsItsFilesInTheChosenOrder() throws Exception {
        open();
        assertEquals(asList(video), files(VIDEOS));
        assertEquals(asList(cut), files(CUTS));
        // Newest first by default: c (now - 1000 s), a (now - 2000 s), b (now - 3000 s).
        assertEquals(asList(c, a, b), files(CONVERTED));
        shadowOf(activity).clickMenuItem(R.id.sort_name_asc);
        assertEquals(asList(a, b, c), files(CONVERTED));
        shadowOf(activity).clickMenuItem(R.id.sort_size_desc);
        // Largest first follows the durations b 3 s, a 2 s, c 1 s.
        assertEquals(asList(b, a, c), files(CONVERTED));

        // A finished conversion announces its file, which joins the list in the chosen order.
        File d = make(2, "d.mp3", 4, System.currentTimeMillis());
        app.sendBroadcast(new Intent("com.calvoto.videotomp3audioconverter.newaudio").putExtra("path", d.getPath()));
        await(() -> files(CONVERTED).size() == 4);
        // At 4 s, d is the largest and goes to the front of the size order chosen above.
        assertEquals(asList(d, b, a, c), files(CONVERTED));
    }

    @Test
    public void aNewOutputFolderOpensEmptyAndShowsTheFirstFileWritten() throws Exception {
        AppPreferences.setOutputFolder(app, new File(Environment.getExternalStorageDirectory(), "New").getPath());
        open();
        // The folder "New" does not exist before open(), so all three lists start empty.
        for (Class<?> page : asList(VIDEOS, CONVERTED, CUTS)) assertTrue(files(page).isEmpty());
        File first = make(2, "first.mp3", 1, System.currentTimeMillis());
        // No broadcast is sent for this file, so the list has to notice the new file in the folder
        // by itself.
        await(() -> !files(CONVERTED).isEmpty());
        assertEquals(asList(first), files(CONVERTED));
    }

    @Test
    public void infoShowsTheRealDurationCodecsAndSize() throws Exception {
        open();
        menu(VIDEOS, video, R.id.action_info);
        assertEquals("00:02", info(R.id.duration));
        assertEquals("MPEG4", info(R.id.video_codec));
        assertEquals("AAC", info(R.id.audio_codec));
        assertEquals("64x48", info(R.id.resolution));

        // Grown to 3 GiB, it shows that size, not a wrapped int.
        try (RandomAccessFile big = new RandomAccessFile(video, "rw")) {
            // 3 << 30 is 3,221,225,472 bytes, beyond Integer.MAX_VALUE (2,147,483,647); 3 × 1024³
            // shows as "3.0GB".
            big.setLength(3L << 30);
        }
        // The info dialog is opened again for the grown file, since the first one showed the old
        // size.
        MediaInfoDialog.show(activity, video.getPath(), null);
        idle();
        assertEquals("3.0GB", info(R.id.size));
    }

    private String info(int id) {
        MediaInfoDialog info = (MediaInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("MediaInfoDialog");
        return ((TextView) info.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playOpensThePlayerWhichAsksMusicFocusAndResumesAfterAPause() throws Exception {
        // Gives the shadow player a 2000 ms duration for a with no preparation delay, so it can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(a)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is kept, and the last one created is taken to be the one
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open();
        row(VIDEOS, video).performClick();
        assertEquals(VideoPlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Unlike the video row, which starts the player activity, an audio row plays in place.
        row(CONVERTED, a).performClick();
        idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        MediaPlayer playing = players.get(players.size() - 1);
        assertTrue(playing.isPlaying());
        // The activity's own pause and resume must pause and restart the player.
        controller.pause();
        assertFalse(playing.isPlaying());
        controller.resume();
        assertTrue(playing.isPlaying());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesATakenName() throws Exception {
        open();
        menu(CONVERTED, a, R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name);
        name.setText("b");
        confirm();
        assertEquals(app.getString(R.string.file_rename_is_exist), ShadowToast.getTextOfLatestToast());
        // A taken name leaves the file alone and keeps the dialog open for another try.
        assertTrue(a.exists() && dialog.isShowing());

        name.setText("new name");
        confirm();
        // The typed name has no extension; ".mp3" is kept from the old name.
        File renamed = new File(a.getParent(), "new name.mp3");
        assertTrue(renamed.exists() && !a.exists());
        assertTrue(files(CONVERTED).contains(renamed));
    }

    @Test
    public void deleteRemovesTheFileAndReloadsTheList() throws Exception {
        open();
        menu(CONVERTED, b, R.id.action_delete);
        // Delete happens in a separate activity, built here from the intent the screen started;
        // its dialog is the one confirmed.
        DeleteFileActivity delete = Robolectric.buildActivity(DeleteFileActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        confirm();
        await(delete::isFinishing);
        assertFalse(b.exists());
        await(() -> files(CONVERTED).size() == 2);
        // b is gone, and the rest keep date order.
        assertEquals(asList(c, a), files(CONVERTED));
    }

    @Test
    public void selectedFilesAreSharedTogether() throws Exception {
        open();
        // A long click starts selection with a; a plain click then adds c.
        row(CONVERTED, a).performLongClick();
        row(CONVERTED, c).performClick();
        find(activity.getWindow().getDecorView(), R.id.action_share).performClick();
        // The started activity is a chooser, whose EXTRA_INTENT holds the send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** The action mode's button of a menu item. */
    private static View find(View view, int itemId) {
        // Depth-first search of the view tree for the menu-item view with this id; a leaf that
        // does not match returns null.
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == itemId) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void ringtoneIsSetOnceTheUserAllowsWritingSettings() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused first, so setting the ringtone has to send the user to the
        // settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        menu(CUTS, cut, R.id.action_default_ringtone);
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowed by then but reported as cancelled: the ringtone is set because the permission is
        // now there, whatever result code comes back.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // The ringtone URI must point at a row of the stub MediaStore whose path is cut and which
        // is flagged as a ringtone.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor row = app.getContentResolver().query(ringtone,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(cut.getPath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        assertEquals(app.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
    }
}
