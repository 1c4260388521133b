package com.calvoto.videotomp3.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a worker thread and posts its results back to the main thread.
 */
public class TaskHelper {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static class BackgroundTask {

        public interface TaskCallback {
            /**
             * The work itself, run on a worker thread.
             */
            void onSuccess();

            /**
             * Called on the same worker thread when onSuccess throws.
             */
            void onError(Throwable exception);
        }

        public static void execute(final TaskCallback callback) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSuccess();
                    } catch (Throwable e) {
                        callback.onError(e);
                    }
                }
            });
        }
    }

    public static class UiPoster {

        public static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
