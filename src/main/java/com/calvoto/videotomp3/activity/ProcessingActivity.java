/*
 * Drives the progress screen of ConvertService. ProcessBuilder packs jobs and a title into extras,
 * initContent shows the service's current jobs and starts the service only on a fresh launch, and
 * the ConvertListener events then replace, append or update the adapter's copies. A row click
 * opens ProcessingFinalOptionsSheet, whose choice comes back through a main-thread Handler to
 * onOptionSelected, which plays, shares, cuts, converts, renames, deletes or sets the file as a
 * sound.
 */
package com.calvoto.videotomp3.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.adapter.ProcessesAdapter;
import com.calvoto.videotomp3.dialog.MediaInfoDialog;
import com.calvoto.videotomp3.dialog.MusicPlayer;
import com.calvoto.videotomp3.dialog.ProcessingFinalOptionsSheet;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.calvoto.videotomp3.videoplayer.VideoPlayer;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a batch of ConvertService jobs and lists them. Opened from the progress notification
 * ("fromNotification"), it only shows the running batch.
 */
public class ProcessingActivity extends ToolbarActivity implements ConvertService.ConvertListener,
        ProcessesAdapter.ProcessClickListener, ProcessesAdapter.ProcessActionCallback {

    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Apps that the share options 7 to 13 of ProcessingFinalOptionsSheet send to, in id order.
     */
    private static final String[] SHARE_PACKAGES = {"com.google.android.gm", "com.android.email",
            "com.google.android.apps.docs", "com.dropbox.android", "com.google.android.youtube",
            "com.soundcloud.android", "com.whatsapp"};

    /**
     * Holds copies of the service's jobs, not the service's own objects; rename and delete edit
     * these copies directly.
     */
    private ProcessesAdapter adapter;

    /**
     * Collects the jobs of one batch. A job's duration is its length in ms (the progress divisor)
     * and its type the output type (1 video cut, 2 video to audio, 3 audio cut).
     */
    public static class ProcessBuilder {
        private final ArrayList<ConvertTask> processes = new ArrayList<>();
        /**
         * One title per batch: each addProcess overwrites it, so the last job's title wins.
         */
        private String title;

        public static ProcessBuilder create() {
            return new ProcessBuilder();
        }

        /**
         * Every job starts PENDING, and the order of calls is the order of the array handed to the
         * service.
         */
        public ProcessBuilder addProcess(FfmpegCommand command, String output, String title, int durationMs, int type) {
            ConvertTask process = new ConvertTask();
            process.command = command;
            process.output = output;
            process.duration = durationMs;
            process.type = type;
            process.status = ConvertTask.TaskStatus.PENDING;
            processes.add(process);
            this.title = title;
            return this;
        }

        /**
         * The extras that ConvertService takes, plus the screen title.
         */
        public Bundle build() {
            Bundle extras = new Bundle();
            // An empty builder gives an empty array and a null title.
            extras.putParcelableArray(ConvertService.ARG_PROCESS_LIST, processes.toArray(new ConvertTask[0]));
            extras.putString(ARG_TITLE, title);
            return extras;
        }
    }

    /**
     * parent is what the notification of the finished batch opens.
     */
    public static Intent createIntent(Context context, Class<?> parent, ProcessBuilder builder) {
        // build() runs here, so jobs added to the builder after this call are not in the intent.
        return new Intent(context, ProcessingActivity.class).putExtras(builder.build())
                .putExtra(ConvertService.ARG_PARENT_CLASS, parent);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_processing);
        String title = getIntent().getStringExtra(ARG_TITLE);
        // Without a title the toolbar keeps its default one.
        if (title != null)
            setToolbarTitle(title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Seeded from the service before any event arrives, so a screen reopened during a batch
        // shows the jobs already running.
        adapter = new ProcessesAdapter(this, copies(ConvertService.getProcesses()), this);
        adapter.setActionListener(this);
        ((ListView) findViewById(R.id.process_list)).setAdapter(adapter);

        // Starting only on first creation and not from the notification keeps a rotation or a
        // reopened screen from queueing the same batch again.
        if (savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false))
            ContextCompat.startForegroundService(this, ConvertService.createStartIntent(this, getIntent().getExtras()));
    }

    /**
     * ConvertService drops its listeners when a batch ends, so registering again here follows
     * the next batch too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ConvertService.addListener(this);
    }

    @Override
    protected void onDestroy() {
        // The listener stays registered through pause and stop, so the list keeps updating while
        // hidden, and is removed only here.
        ConvertService.removeListener(this);
        super.onDestroy();
    }

    /**
     * The service's jobs change on its threads; the list keeps copies that only its events update.
     */
    private static List<ConvertTask> copies(List<ConvertTask> jobs) {
        List<ConvertTask> copies = new ArrayList<>();
        for (ConvertTask job : jobs)
            copies.add(ConvertTask.copy(job));
        return copies;
    }

    @Override
    public void onJobsQueued(List<ConvertTask> jobs) {
        // Jobs added to a running batch are appended to the shown list.
        adapter.addProcesses(copies(jobs));
    }

    @Override
    public void onQueueStarted(List<ConvertTask> jobs) {
        // A new batch replaces the whole list.
        adapter.setProcesses(copies(jobs));
    }

    @Override
    public void onJobStarted(ConvertTask prev, ConvertTask current) {
        adapter.updateProcess(current);
    }

    @Override
    public void onJobProgress(ConvertTask job, int progress) {
        adapter.updateProcess(job);
    }

    @Override
    public void onJobUpdated(ConvertTask job) {
        adapter.updateProcess(job);
    }

    @Override
    public void onJobCancelled(ConvertTask job) {
        adapter.updateProcess(job);
    }

    @Override
    public void onAllJobsFinished(Exception cause, List<ConvertTask> jobs) {
        // A null cause means success and shows nothing. An IOException shows the
        // storage-permission message and any other failure the generic one; the application
        // context keeps the toast usable if this screen is closing.
        if (cause != null)
            CommonUtils.showToastFromResource(getApplicationContext(), cause instanceof IOException
                    ? R.string.permission_storage_not_granted : R.string.process_failed, true);
    }

    @Override
    public void onProcessCancel(ConvertTask process) {
        // The cancel goes to the service as an intent keyed by processId; the row is refreshed
        // when onJobCancelled comes back.
        startService(ConvertService.createCancelProcessIntent(this, process.processId));
    }

    @Override
    public void onProcessShare(ConvertTask process) {
        CommonUtils.shareFiles(this, FileUtils.getMimeType(process.output), process.output);
    }

    @Override
    public void onProcessOpen(ConvertTask process) {
        startActivity(CommonUtils.createViewFileIntent(this, process.output));
    }

    @Override
    public void onProcessClick(ConvertTask process) {
        // onOptionSelected reads msg.what as the option id, so the sheet must set what to the
        // chosen option before sending; obj carries the clicked job.
        ProcessingFinalOptionsSheet.show(this, process.output, Message.obtain(optionHandler, 0, process));
    }

    /**
     * Bound to the main looper, so the chosen option runs on the UI thread whichever thread sends
     * the message.
     */
    private final Handler optionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onOptionSelected(msg.what, (ConvertTask) msg.obj);
        }
    };

    /**
     * option is an id of ProcessingFinalOptionsSheet: 3 cuts a video, 17 an audio file.
     */
    private void onOptionSelected(int option, final ConvertTask process) {
        // output may already hold a new name from an earlier rename, since that option writes back
        // into this job.
        String path = process.output;
        Uri uri = Uri.fromFile(new File(path));
        switch (option) {
            case 1:
                // Video files go to the video player; any other type, audio included, opens the
                // music player.
                if (FileUtils.getFileType(path) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                    VideoPlayer.start(this, path, null);
                else
                    MusicPlayer.show(this, path);
                break;
            case 2:
                CommonUtils.shareFiles(this, FileUtils.getMimeType(path), path);
                break;
            case 3:
                startActivity(new VideoCutter.VideoCutterIntentBuilder().setContext(this).setData(uri).createIntent(false));
                break;
            case 4:
                startActivity(new Intent(this, ToAudioConverter.class).setData(uri));
                break;
            case 5:
            case 6:
                // Option 5 sets a ringtone, 6 a notification sound.
                setDefaultSound(path, option == 5);
                break;
            case 14:
                // RenameFileActivity keeps one static listener and clears it on finish, so it is
                // set right before each start. On OK the new path is written into this job's copy,
                // and later options act on the renamed file.
                RenameFileActivity.setResultListener(new RenameFileActivity.ResultListener() {
                    @Override
                    public void onResult(Message msg) {
                        if (msg.what != RESULT_OK || !(msg.obj instanceof Bundle))
                            return;
                        process.output = ((Bundle) msg.obj).getString("new_path");
                        adapter.notifyDataSetChanged();
                    }
                });
                RenameFileActivity.start(this, path);
                break;
            case 15:
                DeleteFileActivity.setFinishListener(new DeleteFileActivity.OnFinishListener() {
                    @Override
                    public void onFinished(Message message) {
                        if (message.what != RESULT_OK)
                            return;
                        // Only a confirmed delete marks this job DELETED; a cancelled one leaves
                        // the row as it was.
                        process.status = ConvertTask.TaskStatus.DELETED;
                        adapter.notifyDataSetChanged();
                    }
                });
                DeleteFileActivity.start(this, true, path);
                break;
            case 16:
                MediaInfoDialog.show(this, path, getString(R.string.more_info));
                break;
            case 17:
                startActivity(AudioCutterActivity.createIntent(this, path));
                break;
            default:
                // Ids 7 to 13 map to indexes 0 to 6 of SHARE_PACKAGES, so 9 picks the third
                // package; ids matching no case are ignored.
                if (option >= 7 && option <= 13) {
                    Intent share = CommonUtils.createShareIntent(this, path);
                    CommonUtils.setPreferredPackage(this, share, SHARE_PACKAGES[option - 7]);
                    startActivity(share);
                }
                break;
        }
    }

    /**
     * Without the write-settings permission its settings screen is opened instead; the user then
     * picks the option again.
     */
    private void setDefaultSound(String path, boolean ringtone) {
        // Checked first because both sounds need it; the toast names which kind of sound was being
        // set.
        if (!PermissionsRequestActivity.canWriteSettings(this)) {
            CommonUtils.showToastFromResource(this, ringtone ? R.string.msg_need_write_ringtone_settings
                    : R.string.msg_need_write_notification_settings, true);
            CommonUtils.openWriteSettingsForActivity(this, 0);
        } else if (ringtone) {
            // RingtoneHelper's boolean picks the success or the failure toast.
            CommonUtils.showToastFromResource(this, RingtoneHelper.setAsRingtone(this, path)
                    ? R.string.default_ringtone_success_message : R.string.failed_set_default_ringtone, true);
        } else {
            CommonUtils.showToastFromResource(this, RingtoneHelper.setAsNotification(this, path)
                    ? R.string.default_notification_success_message : R.string.failed_set_default_notification, true);
        }
    }
}
