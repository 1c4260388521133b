/*
 * Runs real ffmpeg jobs through ConvertService as the app queues them. Each test adds commands to
 * a ProcessingActivity.ProcessBuilder and registers a ConvertRun as listener. It then starts the
 * service with the extras of ProcessingActivity's intent and waits for onAllJobsFinished. The
 * assertions cover progress clamping, the prev/current pairing between jobs, how jobs with no
 * usable output fail, and how cancelling works. Outputs land in an "out" folder on the emulated
 * external storage.
 */
package com.calvoto.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.ffmpeg.audio.ConvertTask.TaskStatus;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.videotomp3.activity.MainActivity;
import com.calvoto.videotomp3.activity.ProcessingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {

    private Application app;
    private File dir;
    /**
     * New per test, since JUnit makes a new instance of the class for each test method.
     */
    private final ConvertRun run = new ConvertRun();
    private final ProcessingActivity.ProcessBuilder jobs = ProcessingActivity.ProcessBuilder.create();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage must report mounted and writing must be allowed, or jobs under external storage
        // could not write their outputs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory(), "out");
    }

    /**
     * Adds one job whose command is args followed by the output path. totalMs is the job's full
     * length in ms; progress is measured against it, as the first test's progress of 1045 shows.
     */
    private File add(String name, int totalMs, String... args) {
        File out = new File(dir, name);
        FfmpegCommand.CommandBuilder command = new FfmpegCommand.CommandBuilder();
        for (String arg : args)
            command.addArg(arg);
        // The "t" and 2 arguments are passed as they stand in every job here.
        jobs.addProcess(command.addArg(out.getPath()).build(), out.getPath(), "t", totalMs, 2);
        return out;
    }

    /**
     * The listener is added before the service exists, so no early callback is missed.
     */
    private ConvertService start() {
        ConvertService.addListener(run);
        // create() then startCommand(0, 1) runs onCreate and one onStartCommand with start id 1.
        // The returned service lets a test send further commands.
        return Robolectric.buildService(ConvertService.class, ConvertService.createStartIntent(app,
                ProcessingActivity.createIntent(app, MainActivity.class, jobs).getExtras()))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void progressIsClampedToTheTotalAndASuccessIsThePreviousOfTheNextJob() throws Exception {
        // Read in real time, ffmpeg's clock runs to 2 s, past the 1045 ms given as the total.
        File first = add("first.mp3", 1045, "-re", "-f", "lavfi", "-i", "sine=duration=2");
        File second = add("second.mp3", 1000, "-f", "lavfi", "-i", "sine=duration=1");
        start();
        run.waitFinished();

        assertNull(run.cause);
        // The first job's clock goes past its total, yet the reported progress stops at 100 %. The
        // job recorded at that 100 % shows progress exactly equal to its 1045 ms total.
        assertTrue(run.percents.contains(100));
        ConvertTask atFull = run.progress.get(run.percents.indexOf(100));
        assertEquals(first.getPath(), atFull.output);
        assertEquals(1045, atFull.progress);
        assertEquals(2, run.started.size());
        // On the second start, the previous job handed over is the first one, already marked
        // SUCCESS.
        assertEquals(first.getPath(), run.startedPrev.get(1).output);
        assertEquals(TaskStatus.SUCCESS, run.startedPrev.get(1).status);
        assertEquals(TaskStatus.SUCCESS, run.finished.get(0).status);
        assertEquals(TaskStatus.SUCCESS, run.finished.get(1).status);
        assertTrue(first.exists() && second.exists());
    }

    @Test
    public void exitCodeZeroWithoutMediaAndAVideoWithoutAudioFailAndLeaveNoFile() throws Exception {
        // A video-only file made outside the service, to serve as input without an audio stream.
        File silent = ConvertRun.ffmpeg(new File(dir, "silent.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-c:v", "mpeg4");
        // "-f null" makes ffmpeg exit 0 without writing the .mp3. The service must still call the
        // job FAIL.
        File nothing = add("nothing.mp3", 1000, "-f", "lavfi", "-i", "sine=duration=1", "-f", "null");
        // -vn on a file with no audio leaves nothing to encode.
        File noAudio = add("silent.mp3", 1000, "-i", silent.getPath(), "-vn", "-acodec", "libmp3lame");
        start();
        run.waitFinished();

        assertEquals(TaskStatus.FAIL, run.finished.get(0).status);
        assertEquals(TaskStatus.FAIL, run.finished.get(1).status);
        assertFalse(nothing.exists());
        assertFalse(noAudio.exists());
    }

    @Test
    public void cancelledJobsEndCancelledAndTheRunningOnesOutputIsDeleted() throws Exception {
        // The -re flag makes this 30 s job run in real time, so it is still running when the
        // cancels arrive.
        final File running = add("running.mp3", 30000, "-re", "-f", "lavfi", "-i", "sine=duration=30");
        File pending = add("pending.mp3", 1000, "-f", "lavfi", "-i", "sine=duration=1");
        ConvertService service = start();
        // Waits until the running job has reported progress and its output file exists, so the
        // cancel below has a partial file to remove.
        ConvertRun.idleUntil(() -> !run.progress.isEmpty() && running.exists());

        // The two cancels carry the values 2 and then 1, each sent as its own command with the
        // next start ids, 2 and 3.
        service.onStartCommand(ConvertService.createCancelProcessIntent(app, 2), 0, 2);
        service.onStartCommand(ConvertService.createCancelProcessIntent(app, 1), 0, 3);
        run.waitFinished();

        assertNull(run.cause);
        // Both jobs report onJobCancelled; the batch ends with no cause, and neither output
        // remains.
        assertEquals(2, run.cancelled.size());
        assertEquals(TaskStatus.CANCEL, run.finished.get(0).status);
        assertEquals(TaskStatus.CANCEL, run.finished.get(1).status);
        assertFalse(running.exists());
        assertFalse(pending.exists());
    }
}
