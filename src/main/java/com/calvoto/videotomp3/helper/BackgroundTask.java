package com.calvoto.videotomp3.helper;

/**
 * Runs doInBackground on a worker thread, and onError on that thread when it throws.
 */
public class BackgroundTask {

    public interface Callback {
        void doInBackground();

        void onError(Throwable e);
    }

    public static void execute(final Callback callback) {
        TaskHelper.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.doInBackground();
                } catch (Throwable e) {
                    callback.onError(e);
                }
            }
        });
    }
}
