// Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks: file, image, audio and video rows over SQLite, with albums and artists grouped from the audio rows.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves content://media/VOLUME/ followed by file, images/media, audio/media, video/media,
 * audio/albums or audio/artists, each also with /ID for one row. One "files" table holds every
 * row, told apart by media_type (1 image, 2 audio, 3 video), as in MediaStore. Albums and artists
 * are read-only views. Selections and sort orders are used as given. All volumes (external,
 * internal ...) share the rows: under Robolectric MediaStore.getVolumeName gives "internal" for
 * every path, so the app's path lookups (getContentUriForPath) must find the external rows.
 * A run registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    /** Match codes below ITEM are the paths' indexes; for file, images, audio and video that is also the media_type. */
    private static final String[] PATHS = {"file", "images/media", "audio/media", "video/media", "audio/albums", "audio/artists"};
    private static final int ALBUMS = 4;
    private static final int ARTISTS = 5;
    private static final int ITEM = 100;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[i], i);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[i] + "/#", i + ITEM);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " media_type INTEGER NOT NULL DEFAULT 0, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " width INTEGER, height INTEGER, resolution TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, is_music INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW audio_albums AS SELECT album_id AS _id, album, MAX(artist) AS artist,"
                + " NULL AS album_art, COUNT(*) AS numsongs FROM files WHERE media_type = 2"
                + " GROUP BY album_id");
        db.execSQL("CREATE VIEW audio_artists AS SELECT artist_id AS _id, artist,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM files"
                + " WHERE media_type = 2 GROUP BY artist_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        int kind = match % ITEM;
        String table = kind == ALBUMS ? "audio_albums" : kind == ARTISTS ? "audio_artists" : "files";
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args);
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        // Any change to the media reloads the cursor, so album and artist lists follow their songs.
        cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match >= ALBUMS)
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        ContentValues row = new ContentValues(values);
        if (match > 0)
            row.put("media_type", match);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            putIfAbsent(row, MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            putIfAbsent(row, MediaStore.MediaColumns.SIZE, file.length());
            putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        }
        putIfAbsent(row, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Integer.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO).equals(row.getAsInteger("media_type"))) {
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.UNKNOWN_STRING);
        }
        Integer width = row.getAsInteger(MediaStore.MediaColumns.WIDTH);
        Integer height = row.getAsInteger(MediaStore.MediaColumns.HEIGHT);
        if (width != null && height != null)
            putIfAbsent(row, MediaStore.MediaColumns.RESOLUTION, width + "x" + height);
        derive(row);
        long id = db.insert("files", null, row);
        if (id < 0)
            return null;
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match % ITEM >= ALBUMS)
            throw new UnsupportedOperationException("Cannot update " + uri);
        ContentValues row = new ContentValues(values);
        derive(row);
        List<String> args = new ArrayList<>();
        int count = db.update("files", row, where(uri, match, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match % ITEM >= ALBUMS)
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        List<String> args = new ArrayList<>();
        int count = db.delete("files", where(uri, match, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** No caller asks for a MIME type through the provider. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /**
     * The media type of the path, the row id of an item URI and then the caller's own selection;
     * args gets their values in that order.
     */
    private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
        int kind = match % ITEM;
        List<String> clauses = new ArrayList<>();
        if (kind > 0 && kind < ALBUMS) {
            clauses.add("media_type = ?");
            args.add(String.valueOf(kind));
        }
        if (match >= ITEM) {
            clauses.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection))
            clauses.add("(" + selection + ")");
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses);
    }

    /**
     * Fills what MediaStore works out itself when a row gets these values: the name and folder
     * (bucket) from the path, and the artist and album ids from their names.
     */
    private static void derive(ContentValues row) {
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            File file = new File(path);
            putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            File folder = file.getParentFile();
            if (folder != null) {
                putIfAbsent(row, MediaStore.MediaColumns.BUCKET_ID, folder.getPath().toLowerCase(Locale.ROOT).hashCode());
                putIfAbsent(row, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
            }
        }
        String artist = row.getAsString(MediaStore.Audio.AudioColumns.ARTIST);
        if (artist != null)
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ARTIST_ID, key(artist));
        String album = row.getAsString(MediaStore.Audio.AudioColumns.ALBUM);
        if (album != null)
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ALBUM_ID, key(album));
    }

    /** A name's id, the same for every row that has the name, ignoring case. */
    private static long key(String name) {
        return name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL;
    }

    private static void putIfAbsent(ContentValues row, String column, Object value) {
        if (row.containsKey(column))
            return;
        if (value instanceof String)
            row.put(column, (String) value);
        else if (value instanceof Integer)
            row.put(column, (Integer) value);
        else
            row.put(column, (Long) value);
    }
}
