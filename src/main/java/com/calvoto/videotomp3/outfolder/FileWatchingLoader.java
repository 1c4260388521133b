package com.calvoto.videotomp3.outfolder;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;

/**
 * Loads from one file or folder off the main thread, and loads again when entries in it are
 * created, deleted, moved or modified (FileObserver). The last result is cached and delivered
 * again when loading restarts. A missing folder is made first, so the first file written into it
 * is seen.
 */
public abstract class FileWatchingLoader<D> extends AsyncTaskLoader<D> {
    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileObserver observer;
    private D cachedData;

    public FileWatchingLoader(Context context, File fileOrDirectory) {
        super(context);
        this.file = fileOrDirectory;
    }

    protected File getFile() {
        return file;
    }

    @Override
    protected void onStartLoading() {
        if (cachedData != null) {
            deliverResult(cachedData);
        }
        if (observer == null && (file.exists() || file.mkdirs())) {
            observer = new FileObserver(file.getPath(), FileObserver.CREATE | FileObserver.DELETE
                    | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                    | FileObserver.MODIFY | FileObserver.MOVE_SELF) {
                @Override
                public void onEvent(int event, String path) {
                    // Events come on the observer's thread; the loader is driven from the main one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    });
                }
            };
            observer.startWatching();
        }
        if (takeContentChanged() || cachedData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        cachedData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        cachedData = null;
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }
}
