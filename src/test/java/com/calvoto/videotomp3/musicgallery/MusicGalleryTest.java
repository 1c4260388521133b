/*
 * Robolectric tests of the music browser: TabsActivity with its songs, artists and albums
 * fragments, and GalleryActivity for a single album. Before each test, one ffmpeg-made MP3 is
 * copied into three files under Music, and each file gets a stub MediaStore row from SONGS, so
 * paths.get(i) is song i. Tests wait for fragment lists to reach a row count, lay them out at a
 * fixed size and click rows found by their text. They then check started intents, system settings,
 * dialogs and the provider's rows. The wait helpers alternate simulated main-looper time with
 * short real sleeps.
 */
package com.calvoto.videotomp3.musicgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvoto.videotomp3.activity.AudioCutterActivity;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.musicgallery.activity.GalleryActivity;
import com.calvoto.videotomp3.musicgallery.activity.TabsActivity;
import com.calvoto.videotomp3.musicgallery.fragment.AlbumsFragment;
import com.calvoto.videotomp3.musicgallery.fragment.ArtistsFragment;
import com.calvoto.videotomp3.musicgallery.fragment.EmptySongsFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MusicGalleryTest {
    /** Title, artist, album; the later a song, the newer its file date. */
    private static final String[][] SONGS = {{"Alpha Song", "Ann", "First"}, {"Beta Tune", "Ann", "First"}, {"Gamma Song", "Bob", "Second"}};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in SONGS order, so index i holds the file of SONGS[i].
     */
    private final List<String> paths = new ArrayList<>();

    @Before
    public void addSongs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File sound = new File(dir, "0.mp3");
        // sine=duration=1 renders a one-second tone; a non-zero exit fails setup.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1",
                sound.getPath()).inheritIO().start().waitFor());
        for (int i = 0; i < SONGS.length; i++) {
            File song = new File(dir, i + ".mp3");
            // Copies start at i = 1 because 0.mp3 is the rendered file itself. Files.copy without
            // options throws if the target already exists.
            if (i > 0) Files.copy(sound.toPath(), song.toPath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, song.getPath());
            values.put(MediaStore.Audio.Media.TITLE, SONGS[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, SONGS[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, SONGS[i][2]);
            values.put(MediaStore.Audio.Media.DURATION, 1000);
            // The values 1000, 1001 and 1002 make Gamma Song the newest, which is the order
            // sortChosenInAlbumReachesAllSongsOnReturn finds before sorting.
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, 1000 + i);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            paths.add(song.getPath());
        }
    }

    @Test
    public void picksSongFromAlbumForAudioCutter() {
        // The last argument is the pick limit, here 1; multiSelectStopsAtLimitAndPicksInOrder
        // shows that 2 gives the limit toast.
        TabsActivity tabs = open(TabsActivity.class, TabsActivity.createIntent(app, AudioCutterActivity.class, null, 1)).get();
        RecyclerView songs = list(tabs, EmptySongsFragment.class, 3);
        // "song" matches Alpha Song and Gamma Song but not Beta Tune, hence two rows.
        search(tabs, "song");
        waitUntil(() -> songs.getAdapter().getItemCount() == 2);
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(2);
        // Expects two artists, Ann and Bob, then two albums, First and Second.
        list(tabs, ArtistsFragment.class, 2);
        row(list(tabs, AlbumsFragment.class, 2), R.id.album_name, "First").performClick();

        Intent album = shadowOf(tabs).getNextStartedActivity();
        GalleryActivity gallery = open(GalleryActivity.class, album).get();
        assertEquals("First", ((Toolbar) gallery.findViewById(R.id.toolbar)).getTitle());
        // The First album holds Alpha Song and Beta Tune, so its list has two rows. Picking Beta
        // Tune starts the cutter with paths.get(1) as a file URI.
        row(list(gallery, Fragment.class, 2), R.id.song_title, "Beta Tune").performClick();

        Intent cutter = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AudioCutterActivity.class.getName(), cutter.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(paths.get(1))), cutter.getData());
    }

    @Test
    public void songOptionsSetRingtoneAndShowDetails() {
        TabsActivity tabs = open(TabsActivity.class, TabsActivity.createIntent(app, AudioCutterActivity.class, null, 1)).get();
        View song = row(list(tabs, EmptySongsFragment.class, 3), R.id.song_title, "Alpha Song");
        song.findViewById(R.id.btn_options).performClick();
        // Making the song the default ringtone stores a content URI in Settings.System.RINGTONE.
        // Querying that URI for DATA must give Alpha Song's file, paths.get(0).
        option(tabs, R.id.button_make_default_ringtone);
        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(ringtone), new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(paths.get(0), cursor.getString(0));
        }

        // Runs main-looper tasks due within one simulated second before the options are opened
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        song.findViewById(R.id.btn_options).performClick();
        option(tabs, R.id.details);
        // The details dialog is the fragment tagged MediaInfoDialog. Its name field shows the file
        // name, not the song title.
        DialogFragment details = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("MediaInfoDialog");
        assertEquals("0.mp3", ((TextView) details.getDialog().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void multiSelectStopsAtLimitAndPicksInOrder() {
        TabsActivity tabs = open(TabsActivity.class, TabsActivity.createIntent(app, AudioCutterActivity.class, null, 2)).get();
        RecyclerView songs = list(tabs, EmptySongsFragment.class, 3);
        // The long click on Gamma Song must be consumed. Alpha Song's plain click then adds a
        // second pick.
        assertTrue(row(songs, R.id.song_title, "Gamma Song").performLongClick());
        row(songs, R.id.song_title, "Alpha Song").performClick();
        View beta = row(songs, R.id.song_title, "Beta Tune");
        // A third pick against a limit of 2 is refused with the toast, and the row's selected mark
        // stays invisible.
        beta.performClick();
        assertEquals(app.getString(R.string.select_files_limit_msg, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, beta.findViewById(R.id.iv_selected).getVisibility());

        // Looked up from the window's decor view, which holds every view of the window, not only
        // the content layout.
        tabs.getWindow().getDecorView().findViewById(R.id.action_done).performClick();
        // m_paths follows pick order: Gamma (paths.get(2)) then Alpha (paths.get(0)).
        assertEquals(Arrays.asList(paths.get(2), paths.get(0)), shadowOf(tabs).getNextStartedActivity().getStringArrayListExtra("m_paths"));
    }

    @Test
    public void sortChosenInAlbumReachesAllSongsOnReturn() {
        ActivityController<TabsActivity> tabs = open(TabsActivity.class, TabsActivity.createIntent(app, AudioCutterActivity.class, null, 1));
        RecyclerView songs = list(tabs.get(), EmptySongsFragment.class, 3);
        assertEquals("Gamma Song", title(songs, 0));
        row(list(tabs.get(), AlbumsFragment.class, 2), R.id.album_name, "First").performClick();
        // Pausing and stopping the tabs matches the album screen covering them, so the later
        // restart and resume exercise the return path.
        tabs.pause().stop();

        GalleryActivity gallery = open(GalleryActivity.class, shadowOf(tabs.get()).getNextStartedActivity()).get();
        // Menu item id 3 opens the sort dialog, where name and ascending are chosen and confirmed.
        shadowOf(gallery).clickMenuItem(3);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.sort_name).performClick();
        sort.findViewById(R.id.ascending).performClick();
        sort.findViewById(R.id.btn_ok).performClick();

        tabs.restart().resume();
        // After the return, sorting by name ascending puts Alpha Song first and Gamma Song last.
        waitUntil(() -> "Alpha Song".equals(title(songs, 0)));
        assertEquals("Gamma Song", title(songs, 2));
    }

    @Test
    public void aDeletedSongLeavesTheListAndMediaStore() {
        TabsActivity tabs = open(TabsActivity.class, TabsActivity.createIntent(app, AudioCutterActivity.class, null, 1)).get();
        RecyclerView songs = list(tabs, EmptySongsFragment.class, 3);
        row(songs, R.id.song_title, "Beta Tune").findViewById(R.id.btn_options).performClick();
        option(tabs, R.id.delete);
        // Building DeleteFileActivity from the started intent shows its confirm dialog, which the
        // next line accepts.
        Robolectric.buildActivity(DeleteFileActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list shrinks to two rows once the delete completes. Beta Tune's file and its
        // provider row must both be gone.
        waitUntil(() -> songs.getAdapter().getItemCount() == 2);
        assertFalse(new File(paths.get(1)).exists());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop or restart
     * the activity.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Waits for the search item, since it may appear only after the toolbar menu is built.
     * setQuery then sets the text without submitting it.
     */
    private void search(TabsActivity tabs, String text) {
        waitUntil(() -> ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search) != null);
        android.view.MenuItem item = ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /** The list of the host's fragment of that type, once it shows that many rows. */
    private static RecyclerView list(FragmentActivity host, Class<? extends Fragment> type, int rows) {
        // A one-element array lets the lambda store what it finds. If several fragments match, the
        // last one with a view wins, and its row count must match exactly.
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f.getView().findViewById(R.id.recycler_view);
            }
            return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getItemCount() == rows;
        });
        return found[0];
    }

    /**
     * A fixed 1080x1920 measure and layout pass creates child views for the rows that fit, which
     * row and title then read.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Only rows laid out as children are searched, so the target must fit within the 1920-pixel
     * height. Otherwise the test fails.
     */
    private static View row(RecyclerView list, int textId, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    private static String title(RecyclerView list, int position) {
        layout(list);
        // Takes the child index as the list position, which holds for an unscrolled list laid out
        // top to bottom.
        return ((TextView) list.getChildAt(position).findViewById(R.id.song_title)).getText().toString();
    }

    private static void option(FragmentActivity host, int id) {
        // Waits for the options dialog fragment, clicks the view with that id inside its dialog,
        // then runs what the click posted.
        waitUntil(() -> host.getSupportFragmentManager().findFragmentByTag("SongsFragmentAudioOptions") != null);
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("SongsFragmentAudioOptions")).getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Runs at most 500 rounds. Each round advances the main looper by 20 ms of simulated time
        // and sleeps 10 ms of real time so other threads can progress. The final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
