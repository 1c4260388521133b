/*
 * Holds the provider's base and media URIs. buildUri appends a row id to give the single-row shape
 * the provider matches.
 */
package com.calvoto.videotomp3.database;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class MediaContract {

    public static final Uri AUTHORITY_URI =
            Uri.parse("content://com.calvoto.videotomp3audioconverter");

    public static final class Media implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "media");

        public static Uri buildUri(long id) {
            // Ids of zero or below yield null, matching the provider's rule that only positive row
            // ids count.
            return id > 0 ? ContentUris.withAppendedId(CONTENT_URI, id) : null;
        }
    }
}
