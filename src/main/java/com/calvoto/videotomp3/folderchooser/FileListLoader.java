/*
 * A background loader that lists one directory's entries, filtered and sorted through FileUtils,
 * for the folder chooser. onStartLoading redelivers any cached list, then watches the directory
 * with a FileObserver. Create, delete, move and modify events mark the content as changed, which
 * forces a reload while the loader is started. Every result passes through replaceResult, which
 * caches it and delivers it only while started. onReset cancels any load, stops the observer and
 * clears the cache.
 */
package com.calvoto.videotomp3.folderchooser;

import android.content.Context;
import android.os.FileObserver;

import androidx.loader.content.AsyncTaskLoader;

import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FileListLoader extends AsyncTaskLoader<List<File>> {
    /**
     * This holds the last delivered list. It is null before the first load and after reset, and
     * that null makes onStartLoading force a load.
     */
    private List<File> cachedFiles;
    private String directory;
    private FileObserver observer;
    private static FileFilter visibleFilter = new FileFilter() {
        public boolean accept(File file) {
            String name = file.getName();
            return file.isFile() && !name.startsWith(".");
        }
    };

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once so the screen fills before any new load finishes.
        List<File> list = this.cachedFiles;
        if (list != null) {
            replaceResult(list);
        }
        // The observer is created only when none exists, since stopObserving sets the field back
        // to null.
        if (this.observer == null) {
            // Reload whenever entries in the watched directory are created, deleted, moved or modified
            this.observer = new FileObserver(this.directory, FileObserver.CREATE | FileObserver.DELETE
                    | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                    | FileObserver.MODIFY | FileObserver.MOVE_SELF) {
                public void onEvent(int event, String path) {
                    FileListLoader.this.onContentChanged();
                }
            };
        }
        this.observer.startWatching();
        // takeContentChanged returns and clears the flag left by file events that arrived while
        // stopped, so those changes are not lost.
        if (takeContentChanged() || this.cachedFiles == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only the running load is cancelled; the observer keeps watching until reset or
        // cancellation.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (this.cachedFiles != null) {
            stopObserving(this.cachedFiles);
            this.cachedFiles = null;
        }
    }

    /**
     * A cancelled load's result goes to releaseCanceled, which also stops the observer.
     */
    @Override
    public void onCanceled(List<File> files) {
        releaseCanceled(files);
    }

    public FileListLoader(Context context, String directory) {
        super(context);
        this.directory = directory;
    }

    @Override
    public List<File> loadInBackground() {
        return loadFiles();
    }

    public List<File> loadFiles() {
        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory cannot be listed, for example when it is
        // missing or unreadable, and that case yields an empty list rather than null.
        File[] walkFiles = new File(this.directory).listFiles(FileUtils.FILE_FILTER);
        if (walkFiles != null) {
            Arrays.sort(walkFiles, FileUtils.FILE_COMPARATOR);
            files.addAll(Arrays.asList(walkFiles));
        }
        return files;
    }

    /**
     * After the base cancel handling, the directory observer is stopped and its field cleared.
     */
    public void releaseCanceled(List<File> data) {
        super.onCanceled(data);
        stopObserving(data);
    }

    /**
     * After reset, incoming data is dropped. Otherwise it becomes the cache and is delivered only
     * while started; a started loader keeps its observer for the next change.
     */
    public void replaceResult(List<File> data) {
        if (isReset()) {
            stopObserving(data);
            return;
        }
        List<File> oldData = this.cachedFiles;
        this.cachedFiles = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // An older cached list triggers the observer stop only while the loader is not started.
        if (oldData != null && oldData != data && !isStarted()) {
            stopObserving(oldData);
        }
    }

    private void stopObserving(List<File> files) {
        if (this.observer != null) {
            this.observer.stopWatching();
            this.observer = null;
        }
    }

    @Override
    public void deliverResult(List<File> data) {
        replaceResult(data);
    }
}
