/*
 * Builds CursorLoaders over the MediaStore audio or video tables. Every factory method goes
 * through buildQuery. It always keeps rows with a positive duration, binds an optional title
 * search as a parameter, appends an optional raw clause and maps an integer code to a sort order.
 * The loader will not start or query without storage permission, and it yields a null cursor for
 * searches containing "%". The nested column classes fix the projection order that position-based
 * readers rely on.
 */
package com.calvoto.videotomp3.cursor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.calvoto.videotomp3.activity.PermissionsRequestActivity;

import java.util.ArrayList;

public class MediaCursorLoader extends CursorLoader {
    private String searchText;
    private MediaCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String searchText) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.searchText = searchText;
    }

    /**
     * Example: searchText "cat" and bucketId "bucket_id=5" give "(duration > 0) AND (TITLE LIKE ?)
     * AND (bucket_id=5)" with args ["%cat%"]. The search text is bound as an argument, while
     * bucketId goes into the SQL text unchanged.
     */
    private static Loader<Cursor> buildQuery(Context context, int dataLoaderType, String searchText, int sort, String bucketId) {
        String selection = "(duration > 0)";

        ArrayList<String> arraySelectionArgs = null;
        if (!TextUtils.isEmpty(searchText)) {
            arraySelectionArgs = new ArrayList<>();
            selection += " AND (TITLE LIKE ?)";
            arraySelectionArgs.add("%" + searchText + "%");
        }
        if (!TextUtils.isEmpty(bucketId)) {
            // extra selection clause appended as is
            selection += " AND (" + bucketId + ")";
        }

        // With no search text the args stay null, so the selection has no placeholder to fill.
        String[] selectionArgs = null;
        if(arraySelectionArgs != null) {
            selectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
        }

        String sortOrder = getSortOrder(sort);
        Uri uri;
        String[] projection;

        // 1 selects the audio table and 0 the video table; any other value throws.
        switch (dataLoaderType){
            case 1:
                uri = AudioColumns.contentUri;
                projection = AudioColumns.projection;
            break;

            case 0:
                uri = VideoColumns.contentUri;
                projection = VideoColumns.projection;
                break;

            default:
                throw new IllegalArgumentException(dataLoaderType + " is unknown data type");
        }

        return new MediaCursorLoader(
                context,
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder,
                searchText);
    }

    public static Loader<Cursor> createAudioLoader(Context context, String searchText, int sort) {
        return buildQuery(context, 1, searchText, sort, null);
    }

    public static Loader<Cursor> createFilteredAudioLoader(Context context, String searchText, int sort, String bucketId) {
        return buildQuery(context, 1, searchText, sort, bucketId);
    }

    public static Loader<Cursor> createVideoLoader(Context context, String searchText, int sort) {
        return buildQuery(context, 0, searchText, sort, null);
    }

    /**
     * Returns a null cursor without storage permission. It also returns null for search text
     * containing "%", which is a LIKE wildcard, so callers must handle a null cursor.
     */
    @Override
    public Cursor loadInBackground() {
        if (!PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            // Check for permissions before doing the query
            return null;
        }

        if(searchText != null && searchText.contains("%")) {
            return null;
        }
        return super.loadInBackground();
    }

    /**
     * Without permission, loading never starts, so no result is delivered until the loader is
     * started again.
     */
    @Override
    public void onStartLoading() {
        if (!PermissionsRequestActivity.hasStoragePermissions(getContext())) {
            return;
        }
        super.onStartLoading();
    }

    /**
     * Codes 1 to 7 pick date, title, duration or size, ascending or descending. 0 and any unknown
     * code fall back to newest modified first. The Audio constants resolve to plain column names
     * that the video table also has.
     */
    private static String getSortOrder(int sort) {
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        switch (sort) {
            case 1:
                sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " ASC";
                break;
            case 2:
                sortOrder = MediaStore.Audio.Media.TITLE + " DESC";
                break;
            case 3:
                sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
                break;
            case 4:
                sortOrder = MediaStore.Audio.Media.DURATION + " DESC";
                break;
            case 5:
                sortOrder = MediaStore.Audio.Media.DURATION + " ASC";
                break;
            case 6:
                sortOrder = MediaStore.Audio.Media.SIZE + " DESC";
                break;
            case 7:
                sortOrder = MediaStore.Audio.Media.SIZE + " ASC";
                break;
        }

        return sortOrder;
    }

    /**
     * The projection order sets each column's index in the returned cursor.
     */
    public final static class AudioColumns {
        static final Uri contentUri = Audio.Media.EXTERNAL_CONTENT_URI;
        static final String title = Media.TITLE;
        static final String data = Media.DATA;
        static final String artistName = Media.ARTIST;
        static final String artistId = Media.ARTIST_ID;
        static final String albumName = Media.ALBUM;
        static final String albumId = Media.ALBUM_ID;
        static final String fileSize = Media.SIZE;
        static final String modificationDate = Media.DATE_MODIFIED;
        static final String mimeType = Media.MIME_TYPE;
        static final String DURATION = Media.DURATION;
        static final String ID = Media._ID;

        static final String isRingtone = Media.IS_RINGTONE;
        static final String isAlarm = Media.IS_ALARM;
        static final String isNotification = Media.IS_NOTIFICATION;
        static final String IS_MUSIC = Media.IS_MUSIC;

        static final String[] projection = {
                title,
                data,
                artistName,
                artistId,
                albumName,
                albumId,
                fileSize,
                modificationDate,
                mimeType,
                DURATION,
                ID,
                isRingtone,
                isAlarm,
                isNotification,
                IS_MUSIC
        };
    }

    public final static class VideoColumns {
        static final Uri contentUri = Video.Media.EXTERNAL_CONTENT_URI;
        static final String title = Video.Media.TITLE;
        static final String displayName = Video.Media.DISPLAY_NAME;
        static final String bucketName = Video.Media.BUCKET_DISPLAY_NAME;
        static final String bucketId = Video.Media.BUCKET_ID;
        static final String data = Video.Media.DATA;
        static final String modificationDate = Video.Media.DATE_MODIFIED;
        static final String fileSize = Video.Media.SIZE;
        static final String DURATION = Video.Media.DURATION;
        static final String mimeType = Video.Media.MIME_TYPE;
        static final String resolution = Video.Media.RESOLUTION;
        static final String ID = Video.Media._ID;
        /**
         * Index order: title 0, display name 1, bucket name 2, bucket id 3, data 4, modified 5,
         * size 6, duration 7, mime type 8, resolution 9, id 10. MediaGroupBuilder reads 2, 3, 4,
         * 7, 9 and 10 by position, so reordering breaks it.
         */
        static final String[] projection = {
                title,
                displayName,
                bucketName,
                bucketId,
                data,
                modificationDate,
                fileSize,
                DURATION,
                mimeType,
                resolution,
                ID
        };
    }
}
