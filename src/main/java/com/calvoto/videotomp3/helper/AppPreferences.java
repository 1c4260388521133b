/*
 * Reads and writes two values in the app's default SharedPreferences. Each getter returns the
 * caller's default until its setter has run. Writes use apply, so they reach disk in the
 * background, while later reads in the process already see them.
 */
package com.calvoto.videotomp3.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's saved choices: the output folder and the songs' sort order.
 */
public class AppPreferences {

    private static final String KEY_OUTPUT_FOLDER = "output_folder";
    private static final String KEY_SONGS_SORT_BY = "songs_sort_by";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getOutputFolder(Context context, String defaultFolder) {
        return prefs(context).getString(KEY_OUTPUT_FOLDER, defaultFolder);
    }

    public static void setOutputFolder(Context context, String folder) {
        prefs(context).edit().putString(KEY_OUTPUT_FOLDER, folder).apply();
    }

    /**
     * The sort is stored as a plain int, and its meaning is left to the callers.
     */
    public static int getSongsSortBy(Context context, int defaultSort) {
        return prefs(context).getInt(KEY_SONGS_SORT_BY, defaultSort);
    }

    public static void setSongsSortBy(Context context, int sort) {
        prefs(context).edit().putInt(KEY_SONGS_SORT_BY, sort).apply();
    }
}
