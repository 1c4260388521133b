/*
 * Runs a queue of ffmpeg conversion jobs inside an Android service, one job at a time on a
 * dedicated worker thread, and reports on them through notifications and registered listeners.
 * Intents built by the static factory methods reach handleIntent, which fills the static lists
 * jobs and pendingJobs and starts the worker; the worker's handler takes the next pending job and
 * runs its command, and ffmpeg's output lines feed the progress parser. Events cross threads as
 * messages to uiHandler on the main looper. uiHandler calls the listeners and, after each job
 * ends, either asks the worker for the next job or sends WHAT_STOP. A stop kills ffmpeg, quits and
 * joins the worker thread, shows a batch-finished notification, clears the static lists and stops
 * the service, so callers reading getProcesses see the queue only while a batch lives.
 */
package com.calvoto.videotomp3;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.storage.file.utils.FileUtils;
import com.calvoto.ffmpeg.FFmpegEngine;
import com.calvoto.ffmpeg.ShellObserver;
import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.ffmpeg.audio.ConvertTask.TaskStatus;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.activity.ProcessingActivity;
import com.calvoto.videotomp3.database.MediaStoreHelper;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queue state is held in static fields so activities can read it without binding; onBind returns
 * null, so clients reach the service only through intents and the static listener list.
 */
public class ConvertService extends Service {

    /**
     * Lower-cased once so onOutputLine can match it against each lower-cased ffmpeg line; a match
     * makes a later failure of the current job be recorded as NO_LEFT_SPACE_ERROR instead of FAIL.
     */
    private static final String noSpaceMessage = "No space left on device".toLowerCase();

    /**
     * Actions dispatched by handleIntent; an intent with any other action, or a null intent, only
     * stops a service that is idle.
     */
    private static final String ACTION_CONVERT = "ConvertService.ACTION_CONVERT";
    private static final String ACTION_CANCEL_PROCESS = "ConvertService.ACTION_CANCEL_PROCESS";
    private static final String ACTION_CANCEL_ALL = "ConvertService.ACTION_CANCEL_ALL";
    /**
     * Written only by createCancelProcessIntent; ARG_PROCESS_LIST carries a Parcelable array of
     * ConvertTask and ARG_PARENT_CLASS a Serializable Class used as the target of the
     * batch-finished notification.
     */
    private static final String ARG_PROCESS_ID = "ARG_PROCESS_ID";
    public static final String ARG_PROCESS_LIST = "ARG_PROCESS_LIST";
    public static final String ARG_PARENT_CLASS = "ARG_PARENT_CLASS";

    /**
     * WHAT_STARTED goes to both handlers: on the worker it means start the next job, on uiHandler
     * it reports that ffmpeg has started; the other codes are handled only by uiHandler.
     */
    private static final int WHAT_STARTED = 1;
    private static final int WHAT_PROGRESS = 2;
    private static final int WHAT_CANCEL = 3;
    private static final int WHAT_UPDATE = 4;
    private static final int WHAT_STOP = 5;

    /**
     * Upper bound on the size of jobs for one batch, counting finished jobs too; handleIntent
     * drops extra jobs and shows a toast.
     */
    private static final int MAX_PROCESSES_COUNT = 10;

    /**
     * True from startWorker until stopAllJobs; static so isServiceRunning answers without a
     * service instance.
     */
    private static boolean serviceRunning = false;
    /**
     * Listeners are matched by identity and the list is cleared in stopAllJobs, so a listener must
     * register again for each new batch.
     */
    private static List<ConvertListener> listeners = new ArrayList<>();
    /**
     * Every accepted job of the batch in order, including ended ones; pendingJobs holds jobs not
     * yet started and is consumed from the front by pollNextJob.
     */
    private static List<ConvertTask> jobs = new ArrayList<>();
    private static List<ConvertTask> pendingJobs = new ArrayList<>();
    /**
     * Copies of ended jobs; its last entry is handed to onJobStarted as the previous job.
     */
    private static List<ConvertTask> finishedJobs = new ArrayList<>();
    /**
     * Extras of the convert intent that started the batch, read back through getExtra and by the
     * notifications for the parent class.
     */
    private static Bundle intentExtras;
    /**
     * The job being run, or null between jobs; the ffmpeg callbacks act on it only while its
     * status is RUNNING.
     */
    private static ConvertTask currentJob;

    private NotificationManager notificationManager;
    private Class<?> parentClass;
    private MediaStoreHelper historyDatabase;

    private final Object lock = new Object();
    /**
     * Last percent drawn in the notification; reset to -1 before each job so a first update of 0
     * is still shown, and a value of 100 makes handleIntent ignore a cancel of the current job.
     */
    private int lastPercent = -1;

    private Context appContext;

    private Thread workerThread;
    private Handler workerHandler;
    /**
     * Used only to schedule notificationRunnable; uiHandler is the main-thread message queue for
     * job events.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Process handed over by onProcessStarted, destroyed by cancelCurrentJob and stopAllJobs.
     */
    private Process ffmpegProcess;
    private FFmpegEngine ffmpegRunner;
    /**
     * Set by ACTION_CANCEL_ALL and reset in startWorker; while true the ffmpeg callbacks,
     * onJobSucceeded and onJobFailed do nothing.
     */
    private boolean cancelled;
    /**
     * Set when an output line contains noSpaceMessage and cleared before each job starts.
     */
    private boolean noSpaceError;

    private PowerManager.WakeLock wakeLock;

    private int smallIconRes = R.drawable.ic_small_notification;
    private int largeIconRes = R.drawable.ic_large_notification;

    /**
     * One RemoteViews is reused for every progress update; notificationShown records whether
     * startForeground has succeeded with the progress notification.
     */
    private RemoteViews progressView;
    private boolean notificationShown = false;

    /*************************
     * Progress Calculating.
     *************************/
    private long lastProgressTime = -1;

    /**
     * Second attempt, four seconds after onCreate, to enter the foreground in case the first call
     * failed.
     */
    private Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            if(!notificationShown) showProgressNotification();
        }
    };

    /**
     * A null context yields null instead of an intent; null extras become an empty Bundle so
     * putExtras has something to copy.
     */
    public static Intent createStartIntent(Context context, Bundle extras) {
        if (context == null)
            return null;
        return new Intent(context, ConvertService.class).setAction(ACTION_CONVERT)
                                                        .putExtras(extras == null ? new Bundle() : extras);
    }

    /**
     * processId must equal a ConvertTask.processId assigned in handleIntent; the receiver ignores
     * -1.
     */
    public static Intent createCancelProcessIntent(Context context, int processId) {
        if (context == null)
            return null;
        return new Intent(context, ConvertService.class).setAction(ACTION_CANCEL_PROCESS)
                                                        .putExtra(ARG_PROCESS_ID, processId);
    }

    public static Intent createCancelAllIntent(Context context) {
        if (context == null)
            return null;
        return new Intent(context, ConvertService.class).setAction(ACTION_CANCEL_ALL);
    }

    /**
     * The identity check keeps a single entry per listener object even if equals is overridden.
     */
    public static void addListener(ConvertListener listener) {
        if (!hasListener(listener))
            listeners.add(listener);
    }

    /**
     * Removing through the iterator drops every entry identical to listener without a
     * ConcurrentModificationException.
     */
    public static void removeListener(ConvertListener listener) {
        Iterator<ConvertListener> it = listeners.iterator();
        while (it.hasNext())
            if (it.next() == listener)
                it.remove();
    }

    public static boolean hasListener(ConvertListener listener) {
        for (ConvertListener l : listeners)
            if (l == listener)
                return true;
        return false;
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Returns null until the first convert intent has been handled.
     */
    public static Object getExtra(String name) {
        return intentExtras == null ? null : intentExtras.get(name);
    }

    /**
     * Returns the live static list, not a copy; it grows as jobs are queued and is cleared when
     * the batch stops.
     */
    public static List<ConvertTask> getProcesses() {
        return jobs;
    }

    /**
     * Compares with File.equals, which compares path names, so two spellings of one path do not
     * match; the first matching job wins.
     */
    public static ConvertTask findJobByFile(File outputFile) {
        if (jobs.isEmpty() || outputFile == null)
            return null;
        for (ConvertTask job : jobs) {
            File target = new File(job.output);
            if (outputFile.equals(target))
                return job;
        }
        return null;
    }

    /**
     * Builds a new File from the current job's output path on each call.
     */
    public static File getCurrentFile() {
        return currentJob == null ? null : new File(currentJob.output);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A job counts as successful only if its output opens in InfoGrabber and has at least one
     * audio or video stream; close is called whether or not init succeeded.
     */
    private boolean hasMediaStream(String path) {
        File outputFile = new File(path);
        boolean result = InfoGrabber.init(outputFile) && (InfoGrabber.hasAudioStream() || InfoGrabber.hasVideoStream());
        InfoGrabber.close();
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // On Android O and later the progress notification is shown at once and retried after four
        // seconds, so the service enters the foreground soon after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!notificationShown) showProgressNotification();
            mainHandler.postDelayed(notificationRunnable, 4000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Callbacks from FFmpegEngine.runCommand; each returns early unless a current job is running
     * and no cancel-all is in effect, so output from a cancelled process is ignored.
     */
    private ShellObserver ffmpegListener = new ShellObserver() {

        @Override
        public void onProcessStarted(Process process) {
            // Clearing the timestamp lets the first progress line of the new process through the
            // one-second throttle.
            lastProgressTime = -1;
            if (currentJob == null || currentJob.status != TaskStatus.RUNNING)
                return;
            if (cancelled)
                return;

            ffmpegProcess = process;

            // A copy goes to the main thread so listeners do not see later changes the worker
            // makes to currentJob.
            ConvertTask job = ConvertTask.copy(currentJob);
            Message msg = Message.obtain();
            msg.what = WHAT_STARTED;
            msg.obj = job;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onOutputLine(String line) {
            DebugLog.log("FFmpegShell", line);

            if (currentJob == null || currentJob.status != TaskStatus.RUNNING)
                return;
            if (cancelled)
                return;
            if (TextUtils.isEmpty(line) || TextUtils.isEmpty(line.trim()))
                return;

            if (line.toLowerCase().contains(noSpaceMessage)) {
                noSpaceError = true;
            }

            parseFFmpegOutput(line);
        }

        @Override
        public void onExitCode(int code) {
            if (currentJob == null || currentJob.status != TaskStatus.RUNNING)
                return;
            if (cancelled)
                return;

            // Exit code 0 is not enough: the output must also hold a media stream; a nonzero code
            // or an empty result goes through onJobFailed, which deletes the output.
            if (code == 0 && hasMediaStream(currentJob.output))
                onJobSucceeded();
            else
                onJobFailed();
        }

    };

    /**
     * Only status lines starting with frame= or size= carry progress; for example a line holding
     * "time=00:00:30.00" yields "00:00:30.00", which parseTimeToMillis turns into 30000 ms, 25
     * percent of a 120000 ms job.
     */
    private void parseFFmpegOutput(String line) {
        synchronized (lock) {
            if (line == null)
                return;
            String lower = line.toLowerCase().trim();
            if (lower.startsWith("frame=") || lower.startsWith("size=")) {
                // The lookbehind matches the digits, colons and dots after "time=", with any
                // leading spaces removed by trim below.
                Pattern pattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
                Matcher matcher = pattern.matcher(lower);

                if (!matcher.find())
                    return;

                String text = matcher.group().trim();

                double passed = parseTimeToMillis(text);
                // A negative value means the time text could not be parsed.
                if (passed < 0 || currentJob == null)
                    return;

                // The job's duration is its total length in milliseconds. For example, 30000 ms
                // passed of a duration of 120000 gives 25 percent.
                double total = currentJob.duration;
                double percent = (passed / total) * 100d;
                // Output past the end is clamped to 100, and the elapsed time to the total so the
                // stored progress equals the duration rather than overshooting it.
                if (percent > 100) {
                    passed = total;
                    percent = 100;
                }

                long now = now();

                if (percent < 0 || (percent != 100 && now - lastProgressTime < 1000))
                    return;

                if (currentJob == null)
                    return;
                lastProgressTime = now;
                // Progress is stored in milliseconds, truncated to an int.
                currentJob.progress = (int) passed;

                ConvertTask job = ConvertTask.copy(currentJob);
                Message msg = Message.obtain();
                msg.what = WHAT_PROGRESS;
                msg.obj = job;
                // The percent is truncated, so 99.7 is reported as 99.
                msg.arg1 = (int) percent;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Puts the service in the foreground with a preparing notification at 0 percent; if
     * startForeground throws, the error is swallowed and notificationShown stays false, so
     * notificationRunnable or updateProgressNotification can try again.
     */
    private void showProgressNotification() {
        synchronized (lock) {
            String title = getString(R.string.notif_converting_title);
            String subtitle = getString(R.string.preparing);

            if (progressView == null)
                progressView = new RemoteViews(getPackageName(), R.layout.convert_progress_notification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(PROGRESS_CHANNEL_ID);
            }

            // A fresh builder is made whenever the notification is not yet shown, so a failed
            // attempt does not keep a stale builder.
            if(!notificationShown || progressBuilder==null) {
                progressBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                        .setCustomContentView(progressView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(smallIconRes)
                        .setContentTitle(title)
                        .setAutoCancel(false)
                        .setOngoing(true);
                notificationShown = false;
            }
            progressBuilder.setOnlyAlertOnce(true);

            // Update progress percent
            progressView.setTextViewText(R.id.subtitle, subtitle);
            progressView.setImageViewResource(R.id.small_icon, largeIconRes);
            progressView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            progressView.setTextViewText(R.id.txt_convert_percent, "");

            // Maximum 100, progress 0, not indeterminate.
            progressView.setProgressBar(R.id.progress_bar, 100, 0, false);
            try {
                startForeground(NOTIFICATION_PROGRESS_ID, progressBuilder.build());
                notificationShown = true;
            } catch (Throwable e) {
            }
        }
    }


    /*******************************
     * Progress Notification
     *******************************/
    private static final String PROGRESS_CHANNEL_ID = "com.calvoto.PROGRESS_CHANNEL_ID";
    /**
     * The progress notification and the batch-finished notification share id 1, so the latter
     * replaces the former; every job-finished notification uses id 2, so each replaces the one
     * before.
     */
    private static final String FINISH_CHANNEL_ID = "com.calvoto.FINISH_CHANNEL_ID";

    private static final int NOTIFICATION_PROGRESS_ID = 1;
    private static final int NOTIFICATION_FINISH_ID = 2;

    private NotificationCompat.Builder progressBuilder;


    /**
     * Runs on the main thread from WHAT_PROGRESS; skips a repeat of the last percent and jobs no
     * longer running. The first successful call enters the foreground, later ones re-post under
     * the same id, and any exception is swallowed.
     */
    private void updateProgressNotification(int percent) {
        try {
            if (!serviceRunning)
                return;

            synchronized (lock) {
                if (lastPercent == percent || currentJob == null)
                    return;

                if (currentJob.status != TaskStatus.RUNNING)
                    return;

                String title = getString(R.string.notif_converting_title);
                String subtitle = FileUtils.getFileName(currentJob.output);

                lastPercent = percent;

                if (progressView == null)
                    progressView = new RemoteViews(getPackageName(), R.layout.convert_progress_notification);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(PROGRESS_CHANNEL_ID);
                }

                if (!notificationShown || progressBuilder == null) {
                    progressBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                            .setCustomContentView(progressView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                            .setSmallIcon(smallIconRes)
                            .setContentTitle(title)
                            .setAutoCancel(false)
                            .setOngoing(true);
                    notificationShown = false;
                }

                // Tapping the progress notification opens ProcessingActivity with its parent stack
                // and a fromNotification flag.
                Intent notificationIntent = new Intent(this, ProcessingActivity.class);
                notificationIntent.putExtra("fromNotification", true);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(ProcessingActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras on each update.
                PendingIntent progressIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                progressBuilder.setContentIntent(progressIntent);
                progressBuilder.setOnlyAlertOnce(true);

                // Update progress percent
                progressView.setTextViewText(R.id.subtitle, subtitle);
                progressView.setImageViewResource(R.id.small_icon, largeIconRes);
                progressView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                progressView.setTextViewText(R.id.txt_convert_percent, percent + "%");
                progressView.setProgressBar(R.id.progress_bar, 100, percent, false);

                Notification notif = progressBuilder.build();
                if (!notificationShown) {
                    startForeground(NOTIFICATION_PROGRESS_ID, notif);
                    notificationShown = true;
                } else {
                    getNotificationManager().notify(NOTIFICATION_PROGRESS_ID, notif);
                }

                // Restarting the throttle here measures the next one-second gap from the time the
                // notification was drawn.
                lastProgressTime = now();

            }
        } catch (Throwable e) {
        }
    }

    /**
     * Called by stopAllJobs after the foreground state is dropped; tapping the notification opens
     * parentClass. Any exception leaves no notification.
     */
    public void showBatchFinishedNotification() {
        synchronized (lock) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(FINISH_CHANNEL_ID);
                }

                if (parentClass == null) {
                    // Falls back to the class saved in the batch extras when this service instance
                    // has not read it yet.
                    parentClass = (Class<?>) intentExtras.getSerializable(ARG_PARENT_CLASS);
                }

                String title = getString(R.string.notif_process_finished);
                String subtitle = getString(R.string.notif_click_here);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.convert_completed_notification);

                // Creates an Intent for the Activity
                Intent notifyIntent = new Intent(this, parentClass);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(notifyIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                contentView.setImageViewResource(R.id.small_icon, largeIconRes);
                contentView.setTextViewText(R.id.title, getString(R.string.notif_process_finished));
                contentView.setTextViewText(R.id.subtitle, subtitle);
                contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FINISH_CHANNEL_ID)
                        .setCustomContentView(contentView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(smallIconRes)
                        .setContentTitle(title)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

                // Replaces the progress notification once the foreground state is gone
                getNotificationManager().notify(NOTIFICATION_PROGRESS_ID, builder.build());

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Channels are created once per id: the progress channel with high importance, the finish
     * channel with default importance and no sound, both without lights or vibration.
     */
    private void createNotificationChannel(String channelId) {
        if (getNotificationManager().getNotificationChannel(channelId) == null) {
            int importance;

            CharSequence name;
            String description;
            boolean isProgress = PROGRESS_CHANNEL_ID.equals(channelId);

            if (isProgress) {
                importance = NotificationManager.IMPORTANCE_HIGH;
                name = getString(R.string.notification_channel_converter);
                description = getString(R.string.notification_channel_converter_des);
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                name = getString(R.string.notification_channel_completion);
                description = getString(R.string.notification_channel_completion_des);
            }

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setDescription(description);
            if(!isProgress) channel.setSound(null, null);

            // The field is set here because getNotificationManager initialised it in the check
            // above.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Fetches the system service lazily and keeps it for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }

    /**
     * Expects hours:minutes:seconds; for example "01:02:03.5" gives (3600 + 120 + 3.5) × 1000 =
     * 3723500 ms. Fewer than three parts or a non-numeric part gives -1, and null is handled like
     * text with no colons.
     */
    private double parseTimeToMillis(String timeText) {
        if (timeText == null)
            timeText = "";
        String[] array = timeText.split(":");
        if (array.length < 3)
            return -1;
        try {
            double hours = 60 * 60 * Double.parseDouble(array[0]);
            double minutes = 60 * Double.parseDouble(array[1]);
            double seconds = Double.parseDouble(array[2]);
            return (hours + minutes + seconds) * 1000;
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Job Handle.
     */
    private Runnable workerRunnable = new Runnable() {
        // Runs on workerThread: prepares a looper, gets the FFmpegEngine, creates workerHandler,
        // clears starting and wakes startWorker, then loops until stopAllJobs quits the looper. If
        // getting the engine throws, no handler is made and startWorker reports a prepare error.
        @Override
        public void run() {
            // Looper.prepare must come before a Handler is created on this thread.
            Looper.prepare();

            if (ffmpegRunner == null)
                try {
                    ffmpegRunner = FFmpegEngine.getInstance(appContext);

                } catch (Throwable throwable) {
                    starting = false;
                    try {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } catch (IllegalMonitorStateException e) {
                    }
                    ffmpegRunner = null;
                    return;
                }

            workerHandler = new ConvertHandler(Looper.myLooper());

            // starting must be cleared before notifyAll because the waiting loop in startWorker
            // rechecks it after each wake-up.
            starting = false;
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (IllegalMonitorStateException e) {
            }

            Looper.loop();
        }

    };

    /**
     * True from startWorker until the worker has finished setting up or failed; read and waited on
     * under lock.
     */
    private boolean starting = false;

    /**
     * Handles WHAT_STARTED on the worker thread: takes the next pending job, checks the storage
     * permission and output folder, then posts the ffmpeg run as a separate message so it starts
     * after this message returns and the lock is released.
     */
    private class ConvertHandler extends Handler {
        private ConvertHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_STARTED) {
                synchronized (lock) {

                    if (cancelled)
                        return;

                    // Wait until the UI handler has delivered all pending job events
                    while (uiHandler.hasMessages(WHAT_CANCEL)
                            || uiHandler.hasMessages(WHAT_STARTED)
                            || uiHandler.hasMessages(WHAT_PROGRESS)
                            || uiHandler.hasMessages(WHAT_UPDATE)) {
                    }

                    // No pending job means the batch is done, and WHAT_STOP with no cause ends it.
                    currentJob = pollNextJob();

                    if (currentJob == null) {
                        uiHandler.sendEmptyMessage(WHAT_STOP);
                        return;
                    }

                    // Without write permission the batch stops with an IOException cause, sent
                    // ahead of other queued messages.
                    if (!PermissionsRequestActivity.hasPermissions(appContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        removeMessages(WHAT_STARTED);
                        Message newMsg = Message.obtain();
                        newMsg.obj = new IOException("Storage permission not granted");
                        newMsg.what = WHAT_STOP;
                        uiHandler.sendMessageAtFrontOfQueue(newMsg);
                        return;
                    }

                    // Per-job state reset so a previous job's percent or space error does not
                    // carry over.
                    lastPercent = -1;
                    noSpaceError = false;

                    try {
                        // RUNNING is set before the folder check because onJobFailed records a
                        // failure only for a running job.
                        currentJob.status = TaskStatus.RUNNING;
                        if(!ensureOutputDirectory(currentJob.output)) {
                            onJobFailed();
                            return;
                        }
                    } catch (NullPointerException e) {
                        return;
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked again because a cancel can land between posting this
                                // runnable and running it.
                                if (currentJob == null || currentJob.status != TaskStatus.RUNNING)
                                    return;

                                ffmpegRunner.runCommand(currentJob.command, ffmpegListener);
                            } catch (Throwable throwable) {
                                // If runCommand throws while its process is still alive, the job
                                // is cancelled, which kills the process; otherwise it is marked
                                // failed.
                                if (isProcessAlive(ffmpegProcess)) {
                                    cancelCurrentJob();
                                } else {
                                    onJobFailed();
                                }
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Marks the job SUCCESS, records a copy, starts a media scan of the output and shows the job
     * notification, then sends WHAT_UPDATE so uiHandler stores history and picks the next job.
     * Queued progress messages are removed so no stale percent arrives after the update.
     */
    private void onJobSucceeded() {
        synchronized (lock) {
            if (cancelled)
                return;

            if (currentJob != null && currentJob.status == TaskStatus.RUNNING) {
                currentJob.status = TaskStatus.SUCCESS;
                // A finished job reports progress equal to its full length.
                currentJob.progress = currentJob.duration;

                String outputFile = currentJob.output;
                {
                    uiHandler.removeMessages(WHAT_PROGRESS);

                    ConvertTask job = ConvertTask.copy(currentJob);
                    job.status = TaskStatus.SUCCESS;
                    finishedJobs.add(job);

                    CommonUtils.scanFile(appContext, outputFile);
                    showJobFinishedNotification(job);

                    Message msg = Message.obtain();
                    msg.obj = job;
                    msg.what = WHAT_UPDATE;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Marks the running job FAIL, or NO_LEFT_SPACE_ERROR when ffmpeg reported a full device,
     * deletes its partial output and sends WHAT_UPDATE so uiHandler moves on; it does nothing
     * unless the current job is running.
     */
    private void onJobFailed() {
        if (cancelled)
            return;
        synchronized (lock) {
            if (currentJob != null && currentJob.status == TaskStatus.RUNNING) {
                if (noSpaceError)
                    currentJob.status = TaskStatus.NO_LEFT_SPACE_ERROR;
                else
                    currentJob.status = TaskStatus.FAIL;

                // Delete output file.
                FileUtils.deleteFile(currentJob.output);

                {
                    ConvertTask job = ConvertTask.copy(currentJob);
                    if (noSpaceError)
                        job.status = TaskStatus.NO_LEFT_SPACE_ERROR;
                    else
                        job.status = TaskStatus.FAIL;

                    finishedJobs.add(job);

                    uiHandler.removeMessages(WHAT_PROGRESS);

                    Message msg = uiHandler.obtainMessage();
                    msg.what = WHAT_UPDATE;
                    msg.obj = job;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Tapping opens the output through the intent from CommonUtils; FLAG_ONE_SHOT lets that
     * PendingIntent be used only once.
     */
    private void showJobFinishedNotification(ConvertTask job) {
        synchronized (lock) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(FINISH_CHANNEL_ID);
                }
                if (parentClass == null) {
                    parentClass = (Class<?>) intentExtras.getSerializable(ARG_PARENT_CLASS);
                }

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.convert_completed_notification);

                // Creates an Intent for the Activity
                Intent notifyIntent = CommonUtils.createViewFileIntent(this, job.output);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

                contentView.setImageViewResource(R.id.small_icon, largeIconRes);
                contentView.setTextViewText(R.id.title, getString(R.string.notif_convert_completed));
                contentView.setTextViewText(R.id.subtitle, FileUtils.getFileName(job.output));
                contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FINISH_CHANNEL_ID)
                        .setCustomContentView(contentView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(smallIconRes)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

                getNotificationManager().notify(NOTIFICATION_FINISH_ID, builder.build());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process still runs; a null process
     * counts as not alive.
     */
    private boolean isProcessAlive(Process process) {
        if (process == null)
            return false;
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Called from WHAT_STOP on the main thread. Order matters: ffmpeg is killed and the worker
     * looper quit before join, since join waits for the loop to end. Then the foreground is
     * dropped, the batch notification shown, listeners told, static state cleared and the service
     * stopped.
     */
    private void stopAllJobs(Exception cause) {
        synchronized (lock) {

            if (workerHandler != null) {
                if (pendingJobs != null)
                    pendingJobs.clear();

                if (isProcessAlive(ffmpegProcess))
                    ffmpegProcess.destroy();
                ffmpegProcess = null;
                Looper workerLooper = workerHandler.getLooper();
                if (workerLooper != null)
                    workerLooper.quit();
            }

            if (workerThread != null) {
                try {
                    // Blocks the main thread until the worker finishes its current message and
                    // leaves Looper.loop.
                    workerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            serviceRunning = false;

            mainHandler.removeCallbacks(notificationRunnable);
            stopForeground(true);

            showBatchFinishedNotification();

            for (ConvertListener listener : listeners)
                if (listener != null)
                    listener.onAllJobsFinished(cause, new ArrayList<>(jobs));

            notificationShown = false;
            workerHandler = null;
            workerThread = null;
            // Listeners are cleared only after onAllJobsFinished has reached them.
            listeners.clear();
            pendingJobs.clear();
            jobs.clear();
            finishedJobs.clear();

            // Release wake lock if has
            releaseWakeLock();

            // Stop service
            stopSelf();
        }
    }

    /**
     * If no batch runs, only static state is cleared. Otherwise pending jobs are marked cancelled
     * and reported, and with the pending list empty, cancelCurrentJob sends WHAT_STOP once it
     * cancels a running job.
     */
    @Override
    public void onDestroy() {
        if (!serviceRunning) {
            notificationShown = false;
            workerHandler = null;
            workerThread = null;
            listeners.clear();
            pendingJobs.clear();
            jobs.clear();
            finishedJobs.clear();
            currentJob = null;
            return;
        }
        uiHandler.removeMessages(WHAT_PROGRESS);
        uiHandler.removeMessages(WHAT_STARTED);
        uiHandler.removeMessages(WHAT_CANCEL);

        for (Iterator<ConvertTask> iterator = pendingJobs.iterator(); iterator.hasNext();) {
            ConvertTask job = iterator.next();
            if (job == null)
                continue;
            job.status = TaskStatus.CANCEL;
            iterator.remove();

            finishedJobs.add(job);
            notifyJobCancelled(job);
        }

        cancelCurrentJob();
    }

    /**
     * Used when the worker could not create its handler; the batch stops with a RuntimeException
     * cause.
     */
    private void reportPrepareError() {
        synchronized (lock) {
            Message msg = Message.obtain();
            msg.obj = new RuntimeException("Preparing ffmpeg error");
            msg.what = WHAT_STOP;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Main-thread dispatcher: passes worker events to listeners, updates the progress notification
     * and, after each job's final update, drives the queue forward.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_STARTED: {
                    ConvertTask job = (ConvertTask) msg.obj;
                    for (ConvertListener listener : listeners)
                        if (listener != null)
                            listener.onJobStarted(finishedJobs.size() > 0
                                                      ? finishedJobs.get(finishedJobs.size() - 1)
                                                      : null, job);
                    break;
                }
                case WHAT_PROGRESS: {
                    ConvertTask job = (ConvertTask) msg.obj;
                    int percent = msg.arg1;

                    // The notification is updated before the listeners are told.
                    updateProgressNotification(percent);
                    for (ConvertListener listener : listeners)
                        if (listener != null)
                            listener.onJobProgress(job, percent);
                    break;
                }
                case WHAT_CANCEL: {
                    ConvertTask job = (ConvertTask) msg.obj;
                    notifyJobCancelled(job);
                    break;
                }
                case WHAT_UPDATE: {

                    ConvertTask job = (ConvertTask) msg.obj;
                    if (job != null) {
                        notifyJobUpdated(job);

                        // Starts the next job on the worker when one is pending, otherwise clears
                        // any queued start and stops the batch.
                        if (!pendingJobs.isEmpty()) {
                            workerHandler.sendEmptyMessage(WHAT_STARTED);
                        } else {
                            workerHandler.removeMessages(WHAT_STARTED);
                            uiHandler.sendEmptyMessage(WHAT_STOP);
                        }
                    }
                    break;
                }
                // msg.obj is null for a normal end or the exception that stopped the batch;
                // pending jobs and a still-running current job are reported as FAIL before
                // stopAllJobs runs.
                case WHAT_STOP: {
                    // Remove all remain messages in queue
                    removeMessages(WHAT_PROGRESS);
                    removeMessages(WHAT_UPDATE);
                    removeMessages(WHAT_CANCEL);
                    removeMessages(WHAT_STARTED);

                    for (ConvertTask job : pendingJobs) {
                        if (job == null)
                            continue;

                        job.status = TaskStatus.FAIL;
                        notifyJobUpdated(job);
                    }
                    if (currentJob != null && currentJob.status == TaskStatus.RUNNING) {
                        currentJob.status = TaskStatus.FAIL;
                        ConvertTask failedJob = ConvertTask.copy(currentJob);
                        failedJob.status = TaskStatus.FAIL;
                        finishedJobs.add(failedJob);
                        notifyJobUpdated(failedJob);
                    }
                    // Pending jobs, now marked FAIL, are moved into finishedJobs.
                    finishedJobs.addAll(pendingJobs);
                    pendingJobs.clear();
                    currentJob = null;
                    stopAllJobs((Exception) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * With START_NOT_STICKY the system does not recreate a killed service just to resume;
     * handleIntent still treats a null intent as a stop request when idle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!notificationShown) showProgressNotification();
        }

        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread under lock. A convert intent adds jobs and either starts the worker
     * or announces the added jobs; a cancel-process intent cancels the current or one pending job
     * by id; cancel-all cancels everything.
     */
    private void handleIntent(Intent intent) {
        synchronized (lock) {
            if (intent == null) {
                if (!serviceRunning) {
                    mainHandler.removeCallbacks(notificationRunnable);
                    stopForeground(true);
                    releaseWakeLock();
                    stopSelf();
                }
                return;
            }

            // Initial bundle extras
            if (intentExtras == null)
                intentExtras = new Bundle();

            String action = intent.getAction();
            if (ACTION_CONVERT.equals(action)) {
                Parcelable[] parcel = intent.getParcelableArrayExtra(ARG_PROCESS_LIST);

                // An empty list stops only an idle service; a running batch carries on.
                if(parcel==null || parcel.length==0) {
                    if (!serviceRunning) {
                        Message msg = Message.obtain();
                        msg.what = WHAT_STOP;
                        msg.obj = new IllegalArgumentException("Invalid command list");
                        uiHandler.sendMessage(msg);
                    }
                    return;
                }

                // initial intent extras
                if (intentExtras == null)
                    intentExtras = new Bundle();

                // processId is a running sequence number starting at 1, and it serves as the
                // process id in cancel intents. With jobs numbered 1 to 3 already running, new
                // jobs get 4, 5 and so on, so ids stay unique within a batch.
                int nextProcessId = 1;
                int oldSize = 0;
                // A running batch keeps its extras and lists and new jobs are appended; otherwise
                // this intent's extras become the batch extras and the lists are reset.
                if (serviceRunning) {
                    oldSize = jobs.size();
                    if (oldSize > 0)
                        nextProcessId = jobs.get(oldSize - 1).processId + 1;
                } else {
                    intentExtras.putAll(intent.getExtras());
                    jobs.clear();
                    pendingJobs.clear();
                    finishedJobs.clear();
                }

                // Elements that are not ConvertTask are skipped by the ClassCastException catch.
                for (int i = 0; i < parcel.length; i++) {
                    try {
                        ConvertTask job = (ConvertTask) parcel[i];

                        // Jobs with a non-positive duration are skipped, because the duration is
                        // the divisor in the progress percent.
                        if(job==null || job.duration<=0)
                            continue;

                        job.processId = nextProcessId++;
                        job.status = TaskStatus.PENDING;
                        job.progress = 0;
                        // The size is checked before adding, so jobs never exceeds 10; break drops
                        // this and every later element. For example, with 8 jobs in the batch and
                        // 5 sent, 2 are added, a toast is shown and 3 are dropped.
                        if (jobs.size() == MAX_PROCESSES_COUNT) {
                            showToast(getString(R.string.converter_max_processing_msg, MAX_PROCESSES_COUNT));
                            break;
                        }
                        jobs.add(job);
                        pendingJobs.add(job);
                    } catch (ClassCastException ignored) {
                    }
                }

                // A new batch in which no job was accepted ends at once with an
                // IllegalArgumentException cause.
                if (jobs.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.what = WHAT_STOP;
                    msg.obj = new IllegalArgumentException("Invalid command list");
                    uiHandler.sendMessage(msg);
                    return;
                }

                // parentClass is read once per service instance and saved into the extras for the
                // notifications.
                if (parentClass == null) {
                    parentClass = (Class<?>) intent.getSerializableExtra(ARG_PARENT_CLASS);
                    intentExtras.putSerializable(ARG_PARENT_CLASS, parentClass);
                }
                if (!serviceRunning) {
                    currentJob = null;
                    startWorker();

                } else {
                    // subList is a view of just the jobs added by this intent, backed by the live
                    // list.
                    for (ConvertListener listener : listeners)
                        if (listener != null)
                            listener.onJobsQueued(jobs.subList(oldSize, jobs.size()));
                }
            } else if (ACTION_CANCEL_PROCESS.equals(action)) {
                // A cancel request on an idle service only stops it.
                if (!serviceRunning) {
                    mainHandler.removeCallbacks(notificationRunnable);
                    stopForeground(true);
                    releaseWakeLock();
                    stopSelf();
                    return;
                }
                if (cancelled)
                    return;

                int processId = intent.getIntExtra(ARG_PROCESS_ID, -1);
                if (processId == -1)
                    return;

                if (currentJob != null && currentJob.processId == processId) {
                    // At 100 percent or with a WHAT_UPDATE queued, the job is treated as finished
                    // and the cancel is ignored, so a completed output is not deleted.
                    if (lastPercent == 100 || uiHandler.hasMessages(WHAT_UPDATE))
                        return;
                    uiHandler.removeMessages(WHAT_PROGRESS);
                    cancelCurrentJob();
                    return;
                }

                for (Iterator<ConvertTask> iterator = pendingJobs.iterator(); iterator.hasNext();) {
                    ConvertTask job = iterator.next();
                    if (job == null || job.processId != processId)
                        continue;

                    job.status = TaskStatus.CANCEL;
                    iterator.remove();
                    finishedJobs.add(job);

                    File outputFile = new File(job.output);
                    // A pending job has not run, so only an empty file at its path is deleted; a
                    // non-empty file is left alone.
                    if (outputFile.exists() && outputFile.length()==0)
                        FileUtils.deleteFile(outputFile.getAbsolutePath());
                    notifyJobCancelled(job);
                    break;
                }

            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Set before the idle check so the ffmpeg callbacks stop acting at once.
                cancelled = true;
                if (!serviceRunning) {
                    mainHandler.removeCallbacks(notificationRunnable);
                    stopForeground(true);
                    releaseWakeLock();
                    stopSelf();
                    return;
                }
                // Queued starts and events are cleared so nothing new begins, then pending jobs
                // and the current job are cancelled.
                if (workerHandler != null)
                    workerHandler.removeMessages(WHAT_STARTED);
                uiHandler.removeMessages(WHAT_PROGRESS);
                uiHandler.removeMessages(WHAT_STARTED);
                uiHandler.removeMessages(WHAT_CANCEL);
                uiHandler.removeMessages(WHAT_UPDATE);
                uiHandler.removeMessages(WHAT_STOP);
                for (Iterator<ConvertTask> iterator = pendingJobs.iterator(); iterator.hasNext();) {
                    ConvertTask job = iterator.next();
                    if (job == null)
                        continue;
                    job.status = TaskStatus.CANCEL;
                    iterator.remove();
                    finishedJobs.add(job);
                    notifyJobCancelled(job);
                }

                cancelCurrentJob();
            } else {
                if (!serviceRunning) {
                    mainHandler.removeCallbacks(notificationRunnable);
                    stopForeground(true);
                    releaseWakeLock();
                    stopSelf();
                    return;
                }
            }
        }
    }

    /**
     * Centred short toast, shown with the application context.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * On the main thread it calls listeners and, for a success, inserts a history row and
     * broadcasts the output path with an action chosen by file type; off the main thread it
     * reposts itself as WHAT_UPDATE.
     */
    private void notifyJobUpdated(ConvertTask job) {
        // Clearing the timestamp lets the next job's first progress line through without waiting.
        lastProgressTime = -1;
        if (Looper.myLooper() == uiHandler.getLooper()) {
            for (ConvertListener listener : listeners)
                if (listener != null)
                    listener.onJobUpdated(job);

            if(job!=null && job.status== TaskStatus.SUCCESS) {
                long timeStamp = System.currentTimeMillis();
                getHistoryDatabase().insert(timeStamp, job.duration, job.output, job.type);
                int filetype = FileUtils.getFileType(job.output);
                boolean isVideoResult = filetype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                String actionAfterScan = isVideoResult ? "com.calvoto.videotomp3audioconverter.newvideo"
                                                       : "com.calvoto.videotomp3audioconverter.newaudio";
                Intent refreshDatabaseIntent = new Intent(actionAfterScan).putExtra("path", job.output);
                sendBroadcast(refreshDatabaseIntent);
            }
        } else {
            Message msg = Message.obtain();
            msg.what = WHAT_UPDATE;
            msg.obj = job;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Created lazily on first use and kept for the service's lifetime.
     */
    private MediaStoreHelper getHistoryDatabase() {
        if (historyDatabase == null)
            historyDatabase = new MediaStoreHelper(this);
        return historyDatabase;
    }

    /**
     * Off the main thread, WHAT_CANCEL is posted at the front of the queue so the cancellation
     * reaches listeners before other queued events.
     */
    private void notifyJobCancelled(ConvertTask job) {
        if (Looper.myLooper() == uiHandler.getLooper()) {
            for (ConvertListener listener : listeners)
                if (listener != null)
                    listener.onJobCancelled(job);
        } else {
            Message msg = Message.obtain();
            msg.what = WHAT_CANCEL;
            msg.obj = job;
            uiHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * True when the parent folder exists or is created; mkdirs returns false if the folder
     * appeared meanwhile, so existence is checked again. A bare file name with no parent gives
     * false.
     */
    private boolean ensureOutputDirectory(String filename) {
        if (TextUtils.isEmpty(filename))
            return false;

        File out = new File(filename);
        File fileDir = out.getParentFile();

        return fileDir != null && ((fileDir.exists() && fileDir.isDirectory())
                                || fileDir.mkdirs() || fileDir.exists());
    }

    /**
     * Acquires a wake lock, starts the worker thread and waits on lock until it has set up;
     * lock.wait releases the lock so the worker can take it to notify. Then listeners are told and
     * the first WHAT_STARTED is sent, or a prepare error when the worker made no handler.
     */
    private void startWorker() {
        synchronized (lock) {
            // acquire wake lock
            acquireWakeLock();

            serviceRunning = true;
            cancelled = false;

            // Starting worker
            starting = true;
            workerThread = new Thread(workerRunnable);
            workerThread.start();
            synchronized (lock) {
                while (starting) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            for (ConvertListener listener : listeners)
                if (listener != null)
                    listener.onQueueStarted(jobs);
            if (workerHandler != null) {
                workerHandler.sendEmptyMessage(WHAT_STARTED);
            } else {
                reportPrepareError();
            }

        }
    }

    /**
     * Removes from the front of the list, skipping null entries, and returns null once the list
     * runs out.
     */
    private ConvertTask pollNextJob() {
        synchronized (lock) {
            do {
                if (pendingJobs.isEmpty())
                    return null;
                ConvertTask job = pendingJobs.remove(0);
                if (job != null)
                    return job;
            } while (true);
        }
    }

    /**
     * Marks the running job CANCEL, records a copy, clears queued events, kills ffmpeg, deletes
     * the output and reports the cancellation; after releasing the lock it starts the next pending
     * job or stops the batch. A job that is not running leaves everything untouched.
     */
    private void cancelCurrentJob() {
        synchronized (lock) {
            if (currentJob == null || currentJob.status != TaskStatus.RUNNING)
                return;
            currentJob.status = TaskStatus.CANCEL;
            ConvertTask job = ConvertTask.copy(currentJob);

            if (workerHandler != null) {
                workerHandler.removeMessages(WHAT_STARTED);
            }

            uiHandler.removeMessages(WHAT_PROGRESS);
            uiHandler.removeMessages(WHAT_STARTED);
            uiHandler.removeMessages(WHAT_UPDATE);

            job.status = TaskStatus.CANCEL;
            finishedJobs.add(job);

            // Cleared before the process is killed so the exit callback, which needs a running
            // current job, does not report a failure for the cancelled job.
            currentJob = null;

            // destroy is repeated until exitValue succeeds, so the output is not deleted while
            // ffmpeg may still be writing it.
            while (isProcessAlive(ffmpegProcess))
                ffmpegProcess.destroy();
            ffmpegProcess = null;
            FileUtils.deleteFile(job.output);
            notifyJobCancelled(job);
        }
        if (workerHandler != null && !pendingJobs.isEmpty()) {
            workerHandler.sendEmptyMessage(WHAT_STARTED);
        } else {
            uiHandler.sendEmptyMessage(WHAT_STOP);
        }
    }

    // wake lock stuff
    private void acquireWakeLock() {
        // A partial wake lock keeps the CPU running while the screen is off; it has no timeout and
        // is kept until releaseWakeLock, and an already held lock is reused.
        if (wakeLock != null && wakeLock.isHeld())
            return;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock: ConvertService");
        wakeLock.acquire();
    }

    /**
     * Clears the field after release so the next batch acquires a new lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Every callback is invoked on the main thread, since worker-side events are posted to
     * uiHandler first.
     */
    public interface ConvertListener {
        void onJobsQueued(List<ConvertTask> jobs);

        void onQueueStarted(List<ConvertTask> jobs);

        /**
         * prev is the last entry of finishedJobs, or null for the first job of a batch.
         */
        void onJobStarted(ConvertTask prev, ConvertTask current);

        /**
         * progress is a percent from 0 to 100, not milliseconds.
         */
        void onJobProgress(ConvertTask job, int progress);

        void onJobUpdated(ConvertTask job);

        void onJobCancelled(ConvertTask job);

        /**
         * cause is null when the queue simply ran out; jobs is a copy of the batch list taken
         * before it is cleared.
         */
        void onAllJobsFinished(Exception cause, List<ConvertTask> jobs);

    }
}
