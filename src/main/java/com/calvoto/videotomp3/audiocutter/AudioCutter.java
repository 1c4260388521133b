/*
 * Extracts the audio track of a media file into a temporary file in app-private storage by running
 * an ffmpeg command on a background task, and reports progress and the result to a CutCallback
 * through UiPoster. startCutting probes the input with InfoGrabber for its duration and an audio
 * stream, builds the command, runs it through MediaUtils.runCommand with the ffmpegCallback
 * observer, and then probes the output again. The observer keeps the running Process and turns
 * ffmpeg's time= output into a percentage. cancel sets a shared flag that each stage checks,
 * destroys the live process and deletes the output, and every posted runnable checks that flag
 * again before calling back.
 */
package com.calvoto.videotomp3.audiocutter;

import android.content.Context;

import com.storage.file.utils.FileUtils;
import com.calvoto.ffmpeg.MediaUtils;
import com.calvoto.ffmpeg.ShellObserver;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.helper.BackgroundTask;
import com.calvoto.videotomp3.helper.TaskHelper.UiPoster;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioCutter {
   private Context context;
   private File inputFile;
   private long durationMillis;
   /**
    * Progress is written on the ffmpeg output thread and read inside posted runnables;
    * lastProgress and lastProgressTime throttle how often it is posted.
    */
   private AtomicInteger progress = new AtomicInteger(0);
   private AtomicBoolean cancelled = new AtomicBoolean(false);
   /**
    * Volatile because the observer sets it on the ffmpeg side while cancel reads and clears it
    * from another thread.
    */
   private volatile Process process;
   private int lastProgress = -1;
   private long lastProgressTime;
   private CutCallback listener;
   private String outputPath;

   public AudioCutter(Context context, File file) {
      this.context = context;
      inputFile = file;
   }

   public static AudioCutter create(Context context, File file) {
      return new AudioCutter(context, file);
   }

   public static File getTempDir(Context context) {
      return context.getDir("cuttertmp", Context.MODE_PRIVATE);
   }

   /**
    * The name is made unique with System.nanoTime, and any file already at that path is deleted
    * before the path is returned.
    */
   private static String createTempOutputPath(Context context, String extension) {
      File folder = getTempDir(context);
      FileUtils.ensureDirectory(folder);
      File file = new File(folder, "cuttmp_" + System.nanoTime() + "." + extension);
      FileUtils.deleteFile(file.getAbsolutePath());
      return file.getAbsolutePath();
   }

   private void startCutting(CutCallback callback) {
      listener = callback;
      BackgroundTask.Callback task = new BackgroundTask.Callback() {
         @Override
         public void doInBackground() {
            if (cancelled.get()) return;
            if (InfoGrabber.init(inputFile) && InfoGrabber.hasAudioStream()) {
               progress.set(0);
               lastProgress = -1;
               // Seconds are converted to milliseconds and rounded, e.g. 12.3456 s gives 12345.6 +
               // 0.5, which truncates to 12346.
               durationMillis = (long) (InfoGrabber.getVideoDuration() * 1000 + 0.5);
               InfoGrabber.close();
               if (cancelled.get()) return;
               // Inputs of up to 30 minutes are extracted to wav, longer or unknown ones to m4a
               String extension = durationMillis <= 0 || durationMillis > 30 * 60 * 1000 ? "m4a" : "wav";
               outputPath = createTempOutputPath(context, extension);
               FfmpegCommand.CommandBuilder builder = new FfmpegCommand.CommandBuilder();
               builder.addFlag("-y");
               builder.addOption("-i", inputFile.getAbsolutePath());
               builder.addFlag("-vn");
               // WAV output is stored as 16-bit PCM, and M4A output is encoded at 128 kbit/s.
               if (outputPath.endsWith("wav")) {
                  builder.addOption("-acodec", "pcm_s16le");
               } else {
                  builder.addOption("-b:a", "128k");
               }
               builder.addOption("-strict", "experimental");
               builder.addDefaults().addArg(outputPath);
               if (cancelled.get()) return;
               lastProgressTime = System.currentTimeMillis();
               // An exit code of 0 is not enough on its own; the next step also requires the
               // written file to contain an audio stream.
               boolean succeed = MediaUtils.runCommand(context, builder.build(), ffmpegCallback) == 0;
               if (succeed) {
                  succeed = InfoGrabber.init(new File(outputPath)) && InfoGrabber.hasAudioStream();
               }
               InfoGrabber.close();
               // A cancel that arrives while ffmpeg runs leaves a partial file, so the file is
               // removed and no callback is posted.
               if (cancelled.get()) {
                  FileUtils.deleteFile(outputPath);
                  return;
               }
               if (succeed) {
                  UiPoster.post(new Runnable() {
                     @Override
                     public void run() {
                        if (callback != null && !cancelled.get()) {
                           callback.onConverted(inputFile, new File(outputPath));
                        }
                     }
                  });
               } else {
                  FileUtils.deleteFile(outputPath);
                  UiPoster.post(new Runnable() {
                     @Override
                     public void run() {
                        if (callback != null && !cancelled.get()) {
                           callback.onComplete();
                        }
                     }
                  });
               }
            } else {
               InfoGrabber.close();
               UiPoster.post(new Runnable() {
                  @Override
                  public void run() {
                     if (callback != null && !cancelled.get()) {
                        callback.onComplete();
                     }
                  }
               });
            }
         }

         // A failure thrown in the background removes any partial output and is reported to the
         // caller as a plain onComplete.
         @Override
         public void onError(Throwable exception) {
            FileUtils.deleteFile(outputPath);
            UiPoster.post(new Runnable() {
               @Override
               public void run() {
                  if (callback != null && !cancelled.get()) {
                     callback.onComplete();
                  }
               }
            });
         }
      };

      if (!cancelled.get()) {
         BackgroundTask.execute(task);
      }
   }

   /**
    * The cancel flag is reset first, so the same instance can run again after an earlier cancel.
    */
   public void cut(CutCallback callback) {
      cancelled.set(false);
      startCutting(callback);
   }

   /**
    * Cancel may come before ffmpeg has started; in that case onProcessStarted sees the flag and
    * destroys the process as soon as it exists.
    */
   public void cancel() {
      cancelled.set(true);
      Process running = process;
      if (isProcessAlive(running)) {
         running.destroy();
         process = null;
      }
      FileUtils.deleteFile(outputPath);
   }

   public String getOutputPath() {
      return outputPath;
   }

   /**
    * Process.exitValue throws IllegalThreadStateException while the process is still running, and
    * that exception is what marks the process as alive here.
    */
   private boolean isProcessAlive(Process process) {
      if (process == null) return false;
      try {
         process.exitValue();
         return false;
      } catch (IllegalThreadStateException e) {
         return true;
      }
   }

   private ShellObserver ffmpegCallback = new ShellObserver() {
      @Override
      public void onProcessStarted(Process process) {
         // The process is stored first so that cancel can reach it, and it is destroyed at once if
         // cancel already happened.
         AudioCutter.this.process = process;
         if (cancelled.get()) {
            if (isProcessAlive(process)) {
               process.destroy();
               AudioCutter.this.process = null;
            }
            FileUtils.deleteFile(outputPath);
         }
      }

      @Override
      public void onOutputLine(String line) {
         DebugLog.log("CutterAudioConverter", line);
         if (cancelled.get()) {
            Process running = process;
            if (isProcessAlive(running)) {
               running.destroy();
               process = null;
            }
            FileUtils.deleteFile(outputPath);
            return;
         }
         if (line == null) return;
         line = line.toLowerCase().trim();
         // Only ffmpeg status lines carry progress; the lookbehind captures the digits after
         // "time=", e.g. "00:01:30.50".
         if (!line.startsWith("frame=") && !line.startsWith("size=")) return;
         Matcher matcher = Pattern.compile("(?<=time=)[ ]*[\\d:.]*").matcher(line);
         if (!matcher.find()) return;
         double millis = parseTime(matcher.group().trim());
         if (millis < 0) return;
         // For example, 90500 ms of a 181000 ms input gives 50. A zero duration yields Infinity,
         // which is clamped to 100 on the next line; a negative duration gives a negative value
         // that the check below discards.
         progress.set((int) (millis / durationMillis * 100 + 0.5));
         if (progress.get() > 100) progress.set(100);
         if (progress.get() < 0) return;
         long time = System.currentTimeMillis();
         // A post is made only when the percentage has changed and more than 100 ms have passed
         // since the last post.
         if (progress.get() != lastProgress && time - lastProgressTime > 100) {
            lastProgress = progress.get();
            UiPoster.post(new Runnable() {
               @Override
               public void run() {
                  if (listener != null && !cancelled.get()) {
                     listener.onProgress(progress.get());
                  }
               }
            });
            lastProgressTime = time;
         }
      }

      // Parses an "hh:mm:ss.xx" time into milliseconds, -1 if it can't be read
      private double parseTime(String timeStr) {
         timeStr = (timeStr == null ? "" : timeStr);
         String[] parts = timeStr.split(":");
         // For example, "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500 ms; text with fewer
         // than three fields is rejected.
         if (parts.length < 3) return -1;
         double millis;
         try {
            millis =
               60 * 60 * 1000 * Double.parseDouble(parts[0]) +
               60 * 1000 * Double.parseDouble(parts[1]) +
               1000 * Double.parseDouble(parts[2]);
         } catch (NumberFormatException exception) {
            return -1;
         }
         return millis;
      }

      @Override
      public void onExitCode(int exitCode) {
         // Covers a cancel that arrives after the last output line, so no partial file is left
         // behind.
         if (cancelled.get()) FileUtils.deleteFile(outputPath);
      }
   };

   /**
    * Each method is invoked through UiPoster and only while not cancelled: onProgress receives 0
    * to 100, onComplete reports failure or input without audio, and onConverted receives the
    * temporary output file.
    */
   public interface CutCallback {
      void onProgress(int progress);

      void onComplete();

      void onConverted(File input, File output);
   }
}
