/*
 * Opens media.db at schema version 1 and creates the single media table that the provider reads
 * and writes.
 */
package com.calvoto.videotomp3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
        super(context, "media.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String sql = "CREATE TABLE media ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "date INTEGER NOT NULL,"
                + "duration INTEGER NOT NULL,"
                + "type INTEGER NOT NULL,"
                + "path TEXT NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so stored rows are lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS media");
        onCreate(db);
    }
}
