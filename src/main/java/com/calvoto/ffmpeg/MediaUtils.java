/*
 * Static helpers that run ffmpeg commands, gather media details and grab video frames. runCommand
 * hands an FfmpegCommand to the shared FFmpegEngine and turns any failure into exit code 1.
 * loadMediaInfo shows a modal progress dialog, probes each URI on a worker thread (native
 * InfoGrabber first, FFmpegEngine.probe as fallback), and posts the outcome to a Callback on the
 * main thread. getThumbnail asks MediaMetadataRetriever for a frame and falls back to having
 * ffmpeg write a temporary JPEG. formatTime turns millisecond counts into clock strings for both
 * durations and seek positions.
 */
package com.calvoto.ffmpeg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.storage.file.utils.FileUtils;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.audio.MediaInfo;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MediaUtils {

    /**
     * Returns the engine's exit code. A null context, or any Throwable from getInstance or
     * runCommand, leads to the same result: the observer gets onExitCode(1) and 1 is returned.
     */
    public static int runCommand(Context context, FfmpegCommand cmd, ShellObserver observer) {

        if (context == null) {
            if (observer != null) {
                observer.onExitCode(1);
            }
            return 1;
        }
        try {
            FFmpegEngine instance = FFmpegEngine.getInstance(context);
            return instance.runCommand(cmd, observer);
        } catch (Throwable ignored) {

        }
        // Reached only when the engine threw; this reports the same failure as a null context
        // does.
        if (observer != null) {
            observer.onExitCode(1);
        }
        return 1;
    }

    /**
     * Throws IllegalArgumentException on a null activity or no URIs, before any dialog is shown.
     * The call returns at once. Results arrive later through callback, either onSuccess or
     * onFailure, unless the callback is null.
     */
    public static void loadMediaInfo(final Activity activity,
                                     String title,
                                     int theme,
                                     final Callback callback,
                                     final Uri... uris) {

        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }

        if (uris == null || uris.length == 0) {
            throw new IllegalArgumentException("uri should not be null or empty");
        }

        // Bound to the main looper, so every callback posted from the worker thread runs on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        final ProgressDialog progressDialog = new ProgressDialog(activity, theme);
        progressDialog.setMessage(title);
        // The user cannot close the dialog while the worker runs; the finally block of the worker
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(null);

        // The dialog is not shown when the activity is already being torn down.
        if (!activity.isDestroyed() &&
                !activity.isFinishing() &&
                !progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Filled only by the worker thread, then read by the runnable it posts afterwards.
        final List<MediaInfo> infos = new ArrayList<>();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // If the engine is missing and reinstalling fails, the worker reports
                    // onFailure and stops; the finally block still dismisses the dialog.
                    if (!FFmpegEngine.isInstalled(activity, true)) {
                        if (!FFmpegEngine.reinstall(activity)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            });
                            return;
                        }
                    }

                    for (Uri uri : uris) {
                        // URIs that cannot be resolved to a file path are skipped without any
                        // report.
                        String filePath = FileUtils.getPathFromUri(activity, uri);
                        if (filePath == null) {
                            continue;
                        }

                        MediaInfo grabberInfo = new MediaInfo(filePath);

                        if (InfoGrabber.init(new File(filePath))) {
                            // The grabber gives seconds as a double; adding 0.5 rounds to the
                            // nearest millisecond. For example, 12.3456 s becomes 12345.6 + 0.5,
                            // which truncates to 12346 ms and formats as "00:00:12.346".
                            grabberInfo.duration = (long)(InfoGrabber.getVideoDuration() * 1000 + 0.5);
                            grabberInfo.durationText = formatTime("HH:mm:ss.SSS", grabberInfo.duration);

                            grabberInfo.audioCodec = InfoGrabber.getAudioCodecName();
                            grabberInfo.audioBitrate = String.format(Locale.US,
                                    "%s kb/s",
                                    Double.toString(InfoGrabber.getAudioBitrate()));
                            grabberInfo.sampleRate = String.format(Locale.US,
                                    "%s hz",
                                    Integer.toString(InfoGrabber.getAudioSampleRate()));
                            // Any count other than 1 is labelled "stereo", including 6 channels.
                            grabberInfo.audioChannels = InfoGrabber.getAudioChannels() == 1 ?
                                    "mono" :
                                    "stereo";

                            grabberInfo.videoCodec = InfoGrabber.getVideoCodecName();
                            grabberInfo.videoBitrate = String.format(Locale.US,
                                    "%s kb/s",
                                    Double.toString(InfoGrabber.getVideoBitrate()));
                            grabberInfo.resolution = String.format(Locale.US,
                                    "%dx%d",
                                    InfoGrabber.getVideoWidth(),
                                    InfoGrabber.getVideoHeight());
                            grabberInfo.frameRate = String.format(Locale.US,
                                    "%s fps",
                                    Double.toString(InfoGrabber.getDFrameRate()));
                            grabberInfo.rotation = InfoGrabber.getVideoRotation();
                            grabberInfo.hasAudio = InfoGrabber.hasAudioStream();
                            // Here valid means the file has a video stream; audio-only files are
                            // kept through hasAudio instead.
                            grabberInfo.valid = InfoGrabber.hasVideoStream();

                            // The grabber is closed on both branches before the next URI is
                            // opened.
                            InfoGrabber.close();
                        }
                        else {
                            InfoGrabber.close();
                            FFmpegEngine instance = FFmpegEngine.getInstance(activity);
                            instance.probe(grabberInfo);
                            // In the fallback path, any non-empty audio field counts as audio, and
                            // a non-empty video codec or video bitrate counts as valid video.
                            grabberInfo.hasAudio = !TextUtils.isEmpty(grabberInfo.audioCodec) ||
                                    !TextUtils.isEmpty(grabberInfo.audioBitrate) ||
                                    !TextUtils.isEmpty(grabberInfo.sampleRate) ||
                                    !TextUtils.isEmpty(grabberInfo.audioChannels);
                            grabberInfo.valid = !TextUtils.isEmpty(grabberInfo.videoCodec) ||
                                    !TextUtils.isEmpty(grabberInfo.videoBitrate);
                        }

                        // An entry is kept only if it has video or audio and a positive duration.
                        // A zero-length or unreadable file is dropped.
                        if ((grabberInfo.isValid() || grabberInfo.hasAudio()) && grabberInfo.duration > 0) {
                            infos.add(grabberInfo);
                        }
                    }

                    // When nothing qualified, a single MediaInfo with an empty path is sent, so
                    // onSuccess never receives an empty array.
                    if (infos.isEmpty()) {
                        infos.add(new MediaInfo(""));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(infos.toArray(new MediaInfo[0]));
                            }
                        }
                    });
                }
                catch (Throwable e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                }
                finally {
                    // This runs on every exit path, including the early return after a failed
                    // reinstall.
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns null for a null or empty url. timeUs is in microseconds for the retriever; the
     * ffmpeg fallback takes milliseconds, so 2,500,000 µs becomes 2500 ms. The frame is then
     * scaled and centre-cropped to width × height.
     */
    public static Bitmap getThumbnail(Context context, String url, long timeUs, int width, int height) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap thumbnail = retrieveFrame(url, timeUs);
        if (thumbnail == null) {
            thumbnail = extractFrame(context, url, timeUs / 1000);
        }
        return ThumbnailUtils.extractThumbnail(thumbnail, width, height);
    }

    /**
     * ffmpeg writes one frame to a fixed JPEG in the app's files directory. The frame is decoded
     * from that file, and the file is removed afterwards.
     */
    private static Bitmap extractFrame(Context context, String url, long timeMs) {
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }

        String outputFile = new File(context.getFilesDir(), "vidthumb.jpg").getPath();

        FfmpegCommand.CommandBuilder builder = new FfmpegCommand.CommandBuilder();

        // -y overwrites any JPEG left behind by an earlier run instead of waiting for a prompt.
        builder.addFlag("-y");
        // Zero or negative times fall back to 1000 ms, which is formatted as "00:00:01.000".
        // Putting -ss before -i seeks the input.
        builder.addOption("-ss", formatTime("HH:mm:ss.SSS", (timeMs > 0 ? timeMs : 1000)) + "");

        builder.addOption("-i", url);

        builder.addOption("-vsync", "0");
        // Output stops after a single video frame.
        builder.addOption("-frames:v", "1");
        builder.addOption("-strict", "experimental");

        builder.addArg(outputFile);

        // The exit code is ignored. Success is judged only by whether the JPEG decodes; decodeFile
        // gives null when no file was written.
        runCommand(context, builder.build(), new ShellObserver());

        try {
            return BitmapFactory.decodeFile(outputFile);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            // The temporary JPEG is removed whether decoding succeeded or failed.
            new File(outputFile).delete();
        }
        return null;
    }

    /**
     * getFrameAtTime with no option returns the nearest sync frame to timeUs. A RuntimeException
     * from opening or reading the source yields null, so getThumbnail can fall back to ffmpeg.
     * Errors from release are swallowed so they cannot replace the result.
     */
    private static Bitmap retrieveFrame(String url, long timeUs) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(url);
            return mmr.getFrameAtTime(timeUs);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                mmr.release();
            }
            catch (RuntimeException ignored) { }
        }
    }

    /**
     * For example, 3723004 ms with "HH:mm:ss.SSS" gives "01:02:03.004". HH is the hour of the day,
     * so values of 24 hours or more wrap: 90000000 ms (25 h) gives "01:00:00.000".
     */
    private static String formatTime(String pattern, long milliseconds) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Format the value as a plain duration, independent of the local zone's offset
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(milliseconds);
    }

    /**
     * Returns true for a null, blank or missing path. A plain file returns its own delete result,
     * and something existing that is neither file nor directory returns false. For a directory,
     * children are deleted (subdirectories recursively) without checking their results. The final
     * result is whether the directory itself could be deleted, which fails if any child remained.
     */
    static boolean deleteRecursive(String path){
        if (path == null || path.trim().length() == 0) {
            return true;
        }

        File file = new File(path);
        if(!file.exists()){
            return true;
        }
        if(file.isFile()){
            return file.delete();
        }
        if(!file.isDirectory()){
            return false;
        }
        for(File f : file.listFiles()){
            if(f.isFile()){
                f.delete();
            }
            else if(f.isDirectory()){
                deleteRecursive(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * Both methods are invoked on the main thread, through the handler in loadMediaInfo.
     */
    public interface Callback {

        /**
         * Called when processing has finished successfully.
         *
         * @param infos The MediaInfo(s).
         */
        void onSuccess(MediaInfo... infos);

        /**
         * Called when processing finished with an error.
         */
        void onFailure();
    }
}
