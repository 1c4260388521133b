/*
 * A listener that copies each ConvertService callback it cares about into public lists, in arrival
 * order, for tests to inspect afterwards. The callbacks for queued, queue-started and updated
 * events are accepted and ignored. The finished list doubles as the end signal: it stays null
 * until onAllJobsFinished, and waitFinished polls for exactly that. The static helpers shell out
 * to ffmpeg and ffprobe on the machine running the tests, independent of the app's own engine.
 */
package com.calvoto.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvoto.ffmpeg.audio.ConvertTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support: records what ConvertService tells its listeners, runs the main looper until a
 * condition holds, makes media with ffmpeg and reads it back with ffprobe.
 */
public class ConvertRun implements ConvertService.ConvertListener {

    /**
     * The progress and percents lists grow together, so the same index gives the job and its
     * percent.
     */
    public final List<ConvertTask> progress = new ArrayList<>();
    public final List<Integer> percents = new ArrayList<>();
    /**
     * The started and startedPrev lists also grow in step: startedPrev at index i is the prev
     * passed with started's entry i.
     */
    public final List<ConvertTask> started = new ArrayList<>();
    public final List<ConvertTask> startedPrev = new ArrayList<>();
    public final List<ConvertTask> cancelled = new ArrayList<>();
    /**
     * Null until the whole batch ends; waitFinished relies on that.
     */
    public List<ConvertTask> finished;
    public Exception cause;

    /**
     * Polls for up to 60 s of wall time. Each round runs every task queued on Robolectric's main
     * looper and then sleeps 10 ms so worker threads can progress. An exception thrown by the
     * condition ends the wait at once.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            // Fails with "timed out" only when the condition is still false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public void waitFinished() throws Exception {
        idleUntil(() -> finished != null);
    }

    /** Runs ffmpeg with args, output last; returns the output. */
    public static File ffmpeg(File out, String... args) throws Exception {
        // The output must have a parent folder, which is made here if missing.
        out.getParentFile().mkdirs();
        // The -y flag overwrites an existing output, and "-loglevel error" keeps the log quiet.
        // The caller's args go in between, and the output path is always last.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** "codec_name=…" lines of the streams, then "duration=…" of the file. */
    public static String probe(File file) throws Exception {
        // default=nw=1 drops the [STREAM]/[FORMAT] wrappers and leaves plain key=value lines.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name:format=duration", "-of", "default=nw=1", file.getPath()).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The whole output is read before waitFor, so the pipe is drained. ffprobe's exit code is
        // not checked.
        for (String line; (line = reader.readLine()) != null; )
            out.append(line).append('\n');
        p.waitFor();
        return out.toString();
    }

    public static double duration(String probe) {
        // Keeps only the number after the last "duration=". For example,
        // "codec_name=mp3\nduration=2.000000\n" gives 2.0. Text with no such entry is left whole,
        // and parseDouble then throws NumberFormatException.
        return Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
    }

    @Override
    public void onJobsQueued(List<ConvertTask> jobs) {
    }

    @Override
    public void onQueueStarted(List<ConvertTask> jobs) {
    }

    @Override
    public void onJobStarted(ConvertTask prev, ConvertTask current) {
        startedPrev.add(prev);
        started.add(current);
    }

    @Override
    public void onJobProgress(ConvertTask job, int percent) {
        progress.add(job);
        percents.add(percent);
    }

    @Override
    public void onJobUpdated(ConvertTask job) {
    }

    @Override
    public void onJobCancelled(ConvertTask job) {
        cancelled.add(job);
    }

    @Override
    public void onAllJobsFinished(Exception cause, List<ConvertTask> jobs) {
        // cause is stored before finished, the field waiters poll.
        this.cause = cause;
        finished = jobs;
    }
}
