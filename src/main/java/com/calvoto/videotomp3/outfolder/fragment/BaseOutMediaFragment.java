/*
 * Base for output-folder screens: subclasses supply a folder, a launch intent and an extension
 * list, and onCreate turns that list into a regex for file names. Each instance also gets a
 * process-wide sequential id. reloadItems and the optional sort hook are left for subclasses.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.regex.Pattern;

public abstract class BaseOutMediaFragment extends Fragment {
    private static int idCounter = 0;
    private static final Object LOCK = new Object();
    private static final int viewId = View.generateViewId();
    Pattern extensionPattern;
    int instanceId;

    /**
     * The increment and read happen under LOCK, so concurrent fragments each get a distinct id
     * starting at 1. The counter is static, so ids keep rising across all subclasses and wrap past
     * Integer.MAX_VALUE.
     */
    private static int nextId() {
        int id;
        synchronized (LOCK) {
            idCounter = idCounter + 1;
            id = idCounter;
        }
        return id;
    }

    protected abstract File getOutputDir();

    protected abstract Intent createIntent();

    protected abstract String[] getExtensions();

    public abstract void reloadItems();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.instanceId = nextId();
        String extensionGroup = "";
        String[] extensions = getExtensions();
        int length = extensions.length;
        int i = 0;
        // Joins the extensions with "|" and adds no separator after the last one. For
        // {"mp4","mkv","3gp"} this gives "mp4|mkv|3gp". An empty array leaves an empty group, so
        // the pattern then matches a dot at the end of a line.
        while (i < length) {
            String extension = extensions[i];
            if (i != length - 1) {
                extension = new StringBuilder(String.valueOf(extension)).append("|").toString();
            }
            extensionGroup = new StringBuilder(String.valueOf(extensionGroup)).append(extension).toString();
            i++;
        }
        // Matches file names ending in one of the extensions, ignoring case
        this.extensionPattern = Pattern.compile("([^\\s](\\.(?i)($EXTENSIONS))$)".replace("$EXTENSIONS", extensionGroup), Pattern.MULTILINE);
    }

    /**
     * Does nothing by default, so subclasses override it only when the sort type matters to them.
     */
    public void onSortTypeChanged(int sortType) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }
}
