/*
 * Wraps content-resolver calls on the media URI so callers can add rows, change a row's path, and
 * remove rows, all by file path. Every path is made absolute before it is stored or compared. This
 * is what lets the "path=?" selections in updatePath and deleteByPath find the values that insert
 * wrote.
 */
package com.calvoto.videotomp3.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class MediaStoreHelper {

    private Context context;

    public MediaStoreHelper(Context context) {
        this.context = context;
    }

    public Uri insert(long timeStamp, long duration, String path, int audioMode) {
        path = new File(path).getAbsolutePath();
        ContentValues values = buildValues(timeStamp, duration, path, audioMode);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(MediaContract.Media.CONTENT_URI, values);
    }

    public int updatePath(String oldPath, String newPath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", new File(newPath).getAbsolutePath());
        ContentResolver contentResolver = context.getContentResolver();
        // This runs against the whole collection URI, so every row whose stored path equals the
        // old absolute path changes, and the count can exceed one.
        return contentResolver.update(MediaContract.Media.CONTENT_URI, contentValues, "path=?", new String[] {new File(oldPath).getAbsolutePath()});
    }

    public int deleteByPath(final String path) {
        ContentResolver contentResolver = context.getContentResolver();
        // Returns 0 when no stored path matches, since the provider counts only deleted rows.
        return contentResolver.delete(MediaContract.Media.CONTENT_URI, "path=?", new String[] {new File(path).getAbsolutePath()});
    }

    private ContentValues buildValues(long timeStamp, long duration, String path,
                                      int audioMode) {
        ContentValues values = new ContentValues();
        values.put("date", timeStamp);
        values.put("duration", duration);
        values.put("path", path);
        values.put("type", audioMode);
        return values;
    }
}
