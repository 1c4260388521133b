package com.calvoto.videotomp3.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads that BackgroundTask runs its work on, and UiPoster, which posts results back
 * to the main thread.
 */
public class TaskHelper {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static class UiPoster {

        public static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
