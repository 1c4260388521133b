/*
 * Reads a media file's title and makes the file the device's default ringtone or notification
 * sound through MediaStore. Both work from the path: FileUtils.getContentUri gives the table, and
 * the row is found by matching the DATA column. setAsRingtone and setAsNotification differ only in
 * the RingtoneManager type and the flag column they pass to setAsDefault.
 */
package com.calvoto.videotomp3.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.storage.file.utils.FileUtils;

public class RingtoneHelper {

    /** The MediaStore title of the file, else its name without folder and extension. */
    public static String getTitle(Context context, String path) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(FileUtils.getContentUri(path),
                    new String[]{MediaStore.MediaColumns.TITLE}, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{path}, null);
            // An empty title counts as missing, so the file name is used then too.
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // no MediaStore row: the file name below
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        // Also reached when the query throws.
        return FileUtils.getBaseName(path);
    }

    public static boolean setAsRingtone(Context context, String path) {
        return setAsDefault(context, path, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    public static boolean setAsNotification(Context context, String path) {
        return setAsDefault(context, path, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    /**
     * Marks the file's MediaStore row (added when missing) with the column and makes it the
     * default sound of the type. False when the row or the setting can't be written.
     */
    private static boolean setAsDefault(Context context, String path, int type, String column) {
        Uri contentUri = FileUtils.getContentUri(path);
        ContentValues values = new ContentValues();
        // Set before the branch, so both the update of an existing row and the insert of a new one
        // carry the flag.
        values.put(column, true);
        Cursor cursor = null;
        try {
            Uri uri;
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // A new row gets its path, title and MIME type here, since no existing row
                // supplies them.
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, FileUtils.getBaseName(path));
                values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(path));
                uri = context.getContentResolver().insert(contentUri, values);
            }
            // A null uri means the insert was not accepted.
            if (uri == null) {
                return false;
            }
            // Writing this system setting can throw, for example without permission to change
            // settings, and the catch turns that into false.
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early returns.
            FileUtils.closeQuietly(cursor);
        }
    }
}
