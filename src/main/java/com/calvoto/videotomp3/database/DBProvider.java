/*
 * Exposes the one media table through a content provider that accepts two URI shapes: the media
 * collection, and the collection followed by a numeric row id. query, insert, delete and update
 * each ask the matcher which shape arrived. They then run the matching SQLite call on the database
 * opened by the DatabaseHelper from onCreate, and report the URI to the content resolver so
 * observers can refresh. Single-row shapes turn the id into an "_id=?" selection and ignore any
 * selection the caller passed. Inserts are accepted only on the collection shape.
 */
package com.calvoto.videotomp3.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DBProvider extends ContentProvider {

    /**
     * Created in onCreate, which the platform runs before any query or write, so the other methods
     * use it without a null check.
     */
    private DatabaseHelper dbHelper;

    /**
     * Maps a URI to 100 for the whole table or 101 for one row; any other URI yields NO_MATCH,
     * which no switch case handles.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.calvoto.videotomp3audioconverter", "media", 100);
        URI_MATCHER.addURI("com.calvoto.videotomp3audioconverter", "media/#", 101);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        // An unrecognised URI leaves cursor null, so the caller gets null rather than an
        // exception.
        int matchId = URI_MATCHER.match(uri);
        switch (matchId) {
            case 100:
                cursor = db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 101:
                String whereClause = "_id=?";
                // parseId reads the last path segment, so a URI ending in /media/7 selects the row
                // whose _id is 7.
                String id = String.valueOf(ContentUris.parseId(uri));
                cursor = db.query("media", projection, whereClause, new String[] {id}, null, null, sortOrder);
                break;
        }
        if (cursor != null && getContext() != null) {
            // Registering the query URI lets this cursor hear the notifyChange calls that insert,
            // delete and update make on that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri insertUri = null;
        if (URI_MATCHER.match(uri) == 100) {
            long rowId = db.insert("media", null, values);
            // db.insert reports failure as -1, so only a positive row id yields a returned URI and
            // a change notification; a failed insert or a non-collection URI returns null.
            if (rowId > 0) {
                insertUri = MediaContract.Media.buildUri(rowId);
            }
        }
        Context context = getContext();
        if (context != null && insertUri != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch(URI_MATCHER.match(uri)) {
            case 100:
                count = db.delete("media", selection, selectionArgs);
                break;
            case 101:
                String where = "_id=?";
                String id = String.valueOf(ContentUris.parseId(uri));
                count = db.delete("media", where, new String[] {id});
                break;
        }
        Context context = getContext();
        // Observers are told only when at least one row was removed; an unmatched URI keeps count
        // at 0 and sends nothing.
        if (context != null && count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // The URI rules match delete: collection URIs use the caller's selection, row URIs use
        // their id, and any other URI returns 0.
        switch(URI_MATCHER.match(uri)) {
            case 100:
                count = db.update("media", values, selection, selectionArgs);
                break;
            case 101:
                String where = "_id=?";
                String id = String.valueOf(ContentUris.parseId(uri));
                count = db.update("media", values, where, new String[] {id});
                break;
        }
        Context context = getContext();
        if (context != null && count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
