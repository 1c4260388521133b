/*
 * Stores genre names as one JSON array string under a single key in a private preferences file.
 * Each change reads the whole list, edits it in memory and writes it all back with a synchronous
 * commit. A true result therefore also means the write reached storage.
 */
package com.calvoto.videotomp3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvoto.videotomp3.MyApp;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own genres for EditTagDialog, in the order they were added, kept in the app's
 * preferences. Changes that would leave two equal names, or that name a missing genre, are
 * refused (false).
 */
public class GenreStore {

    private static final String KEY = "custom_genres";

    /**
     * Builds a fresh list on each call. An absent key reads as "[]" and gives an empty list, and
     * so does a stored value that can't be parsed as an array.
     */
    public static List<String> getCustomGenres() {
        List<String> genres = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences().getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                genres.add(array.getString(i));
            }
        } catch (JSONException e) {
            // unreadable: no custom genres
        }
        return genres;
    }

    public static boolean addGenre(String name) {
        List<String> genres = getCustomGenres();
        if (TextUtils.isEmpty(name) || genres.contains(name)) {
            return false;
        }
        genres.add(name);
        return save(genres);
    }

    public static boolean renameGenre(String oldName, String newName) {
        List<String> genres = getCustomGenres();
        int index = genres.indexOf(oldName);
        // Renaming a genre to its own name fails too, because newName is already in the list.
        if (index < 0 || TextUtils.isEmpty(newName) || genres.contains(newName)) {
            return false;
        }
        genres.set(index, newName);
        return save(genres);
    }

    public static boolean deleteGenre(String name) {
        List<String> genres = getCustomGenres();
        // Only the first equal entry is removed. The && skips the write when the name wasn't
        // there, so nothing is saved and the result is false.
        return genres.remove(name) && save(genres);
    }

    private static boolean save(List<String> genres) {
        return preferences().edit().putString(KEY, new JSONArray(genres).toString()).commit();
    }

    private static SharedPreferences preferences() {
        return MyApp.getInstance().getSharedPreferences("genres", Context.MODE_PRIVATE);
    }
}
