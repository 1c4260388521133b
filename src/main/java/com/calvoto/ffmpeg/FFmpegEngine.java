/*
 * Finds, verifies, installs and runs a native ffmpeg executable. prepareBinary reuses the path
 * stored in package-named shared preferences when that file's SHA-1 equals one of two known values
 * and a -version run exits with 0. Otherwise it clears the stored keys, detects the CPU ABI and
 * retries extraction from the app's assets, saving the new path and, on success, the checksum.
 * runCommand prepends that stored path and -y to a command's arguments and runs it as a child
 * process, passing each stderr line to a ShellObserver. probe pairs this with OutputParser to fill
 * a MediaInfo. Construction does the whole setup on the calling thread, and an interrupt makes the
 * setup steps return null.
 */
package com.calvoto.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.audio.MediaInfo;
import com.calvoto.ffmpeg.nativehelper.NExtractor;
import com.calvoto.videotomp3.debug.DebugLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegEngine {

    /**
     * ABI names the extractor understands; detectAbi matches the native CPU string by prefix
     * against these, and extractBinary replaces any other name with armeabi-v7a.
     */
    private static final List<String> SUPPORTED_ABIS
            = Arrays.asList("armeabi-v7a", "arm64");

    /**
     * Absolute path of the executable, or null when installation failed or was cancelled; set once
     * by the constructor.
     */
    private String binaryPath;
    /**
     * Holds the NATIVE_PATH and CHKSUM keys that the static checks read too; assigned first thing
     * in prepareBinary, so it is set before runCommand reads it.
     */
    private SharedPreferences prefs;

    /**
     * Each call builds a new engine, which runs the full verify-or-install sequence before
     * returning, so this can block for several seconds.
     */
    public static FFmpegEngine getInstance(final Context context) {
        return new FFmpegEngine(context);
    }

    /**
     * Because CHKSUM is cleared first, isInstalled only reports true again once installBinary
     * stores a checksum; a throw during construction gives false.
     */
    public static boolean reinstall(final Context context) {
        final SharedPreferences pre = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the removal is visible before the constructor reads the
        // same preferences.
        pre.edit().remove("CHKSUM").commit();
        try {
            FFmpegEngine.getInstance(context);
        } catch (Throwable e) {
            return false;
        }
        return isInstalled(context, true);

    }

    /**
     * Decides from stored preferences without hashing the file: an empty CHKSUM means not
     * installed, and in every case the stored path must exist.
     */
    public static boolean isInstalled(final Context context, final boolean deepCheck) {
        final SharedPreferences pre = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        final String bPath = pre.getString("NATIVE_PATH", "");
        final String chksum = pre.getString("CHKSUM", "");
        if (TextUtils.isEmpty(chksum)) {
            return false;
        }
        // Without deepCheck any non-empty stored checksum passes; with it the value must be one of
        // the two known checksums.
        boolean valid = !deepCheck || ("a581d6f1154052ae54d073a8a768c37b4c6dd49d".equals(chksum)
                || "2fa02472dc81ac5823d511d627967fe70a7cd1d5".equalsIgnoreCase(chksum));

        return valid && new File(bPath).exists();
    }

    /**
     * Maps an ABI to the SHA-1 the extracted file must have; arm64 (any case, trimmed) gets its
     * own value, while null, armeabi-v7a and unknown names share the other.
     */
    private static String expectedChecksum(final String abi) {
        String _abi = abi == null ? "" : abi;
        switch (_abi.toLowerCase().trim()) {
            case "arm64":
                return "2fa02472dc81ac5823d511d627967fe70a7cd1d5";
            case "armeabi-v7a":
            default:
                return "a581d6f1154052ae54d073a8a768c37b4c6dd49d";
        }
    }

    private static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tries the native CPU string first, then Build.CPU_ABI, and falls back to armeabi-v7a when
     * neither names a supported ABI.
     */
    private static String detectAbi() {
        String abi = NExtractor.nCpu();
        if (abi == null) {
            abi = "";
        }

        for (String supAbi : SUPPORTED_ABIS) {
            // Prefix match: a native string of arm64-v8a returns arm64 here, while the
            // pre-Lollipop downgrade below applies only to the exact string arm64.
            if (abi.trim().startsWith(supAbi)) {
                if ("arm64".equals(abi) && !isLollipopOrNewer()) {
                    return "armeabi-v7a";
                }
                return supAbi;
            }
        }

        // Only reached when the native string matched nothing; arm64-v8a gives arm64 on Lollipop
        // or newer and armeabi-v7a before that, and anything containing armeabi gives armeabi-v7a.
        final String prop = Build.CPU_ABI;
        if (prop != null) {
            if (prop.toLowerCase().equals("arm64-v8a")) {
                if (!isLollipopOrNewer()) {
                    return  "armeabi-v7a";
                }
                return "arm64";
            }
            if (prop.toLowerCase().contains("armeabi")) {
                return "armeabi-v7a";
            }
        }

        return "armeabi-v7a";
    }

    /**
     * Streams the file through SHA-1 in 1 KB chunks and returns upper-case hex; an empty path,
     * missing file or any read or digest error gives null, which simply fails the callers'
     * equalsIgnoreCase comparisons.
     */
    private static String computeSha1(final String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
            try (InputStream fis = new BufferedInputStream(new FileInputStream(path))) {
                final byte[] buffer = new byte[1024];
                int n;
                while ((n = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            DebugLog.log("Sha1CheckSum1::", "null");
            return null;
        }
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first.
     */
    private static String toHex(final byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        final char[] hex = new char[bytes.length * 2];
        int i = 0;
        while (i < bytes.length) {
            // Masking turns signed bytes into 0..255: byte -1 becomes 255, giving FF; 0x3F is 63,
            // 63 >>> 4 = 3 and 63 & 15 = 15, giving 3F.
            final int v = bytes[i] & 0xFF;
            hex[i * 2] = hexArray[v >>> 4];
            hex[i * 2 + 1] = hexArray[v & 0x0F];
            i++;
        }
        return new String(hex);
    }

    /**
     * Treats the file as working only if a -version run exits with 0; I/O errors and interruption
     * both count as failure.
     */
    private static boolean testBinary(final String binPath) {
        try {
            Runtime.getRuntime().exec("chmod 777 " + binPath);
            Process process = new ProcessBuilder(binPath, " ",
                    "-version").start();
            int exitValue = process.waitFor();
            boolean success = exitValue == 0;
            DebugLog.log("testFFMPEG", "" + success);
            return success;
        } catch (InterruptedException | IOException defect) {
            return false;
        }
    }

    /**
     * Makes up to five attempts 200 ms apart, each one extracting, marking executable, checking
     * the SHA-1 and test-running; on success CHKSUM is stored and the path returned, otherwise
     * null.
     */
    private String installBinary(final Context ctx, final String fileName, String abi) {
        File bin = null;
        int retries = 0;
        do {
            // Cancellation is checked between the slow steps so an interrupted thread returns null
            // instead of completing all attempts.
            if (isCancelled()) {
                return null;
            }
            try {
                // after a few failed attempts fall back to the 32-bit binary
                if (retries > 2) {
                    if ("arm64".equals(abi)) {
                        abi = "armeabi-v7a";
                    }
                }
                // extractBinary wipes and recreates the bin folder first, so each attempt starts
                // from a fresh extraction.
                bin = extractBinary(ctx, abi, fileName);

                if (isCancelled()) {
                    return null;
                }

                if (bin != null) {
                    if (isCancelled()) {
                        return null;
                    }
                    // waitFor lets the permission change finish before the file is hashed and run.
                    Runtime.getRuntime()
                            .exec("chmod 777 " + bin.getAbsolutePath()).waitFor();
                    if (isCancelled()) {
                        return null;
                    }
                    final String hash = computeSha1(bin.getAbsolutePath());
                    // Computed from abi inside the loop, so after the fallback above the 32-bit
                    // checksum is expected.
                    final String expected = expectedChecksum(abi);
                    if (isCancelled()) {
                        return null;
                    }
                    // A matching hash alone is not enough: the binary must also run, or the
                    // attempt counts as failed.
                    if (expected.equalsIgnoreCase(hash) && testBinary(bin.getAbsolutePath())) {
                        prefs.edit()
                                .putString("CHKSUM", expected)
                                .commit();
                        return bin.getAbsolutePath();
                    }
                }
            } catch (Throwable e) {
                // Any throwable, including native extraction errors, is logged and turned into
                // another attempt instead of propagating.
                DebugLog.log("FFmpegEngine", "installBinary failed: " + e.getLocalizedMessage());
            }

            if (isCancelled()) {
                return null;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Sleep cleared the flag; set it again so isCancelled sees the interrupt.
                Thread.currentThread().interrupt();
            }
            if (isCancelled()) {
                return null;
            }
        } while (++retries < 5);

        // Reached after five failed attempts; prepareBinary stores this null as NATIVE_PATH.
        return null;
    }

    private FFmpegEngine(final Context context) {
        initialize(context);
    }

    private void initialize(final Context context) {
        binaryPath = prepareBinary(context);
    }

    /**
     * Binds prefs, then either reuses the stored binary or clears both keys, removes the old path,
     * detects the ABI and installs.
     */
    private String prepareBinary(final Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isCancelled()) {
            return null;
        }
        final String bPath = prefs.getString("NATIVE_PATH", "");
        // An empty or missing path hashes to null, so a first run goes straight to installation.
        final String dgst = computeSha1(bPath);
        // reuse the installed binary when its checksum is known and it runs
        if (("a581d6f1154052ae54d073a8a768c37b4c6dd49d".equalsIgnoreCase(dgst)
                || ("2fa02472dc81ac5823d511d627967fe70a7cd1d5".equalsIgnoreCase(dgst)))
                && (testBinary(new File(bPath).getAbsolutePath()))) {
            // Returned without rewriting CHKSUM, which keeps whatever value was stored before.
            return bPath;
        } else {
            // With both keys gone, isInstalled reports false for the whole reinstall.
            prefsEditor.remove("CHKSUM")
                    .remove("NATIVE_PATH")
                    .commit();

            MediaUtils.deleteRecursive(bPath);
        }
        final String cpuAbi = detectAbi();
        String installed = installBinary(context, "ffmpeg", cpuAbi);
        // Saved even when installed is null, so a failed or cancelled install leaves no usable
        // path for runCommand.
        prefsEditor.putString("NATIVE_PATH", installed);
        prefsEditor.commit();
        return installed;
    }

    /**
     * Re-applied before every command run.
     */
    private void makeExecutable() throws IOException {
        Runtime.getRuntime().exec("chmod 777 " + binaryPath);
    }

    /**
     * binaryPath must be non-null here, since new File(null) throws a NullPointerException.
     */
    private int execute(List<String> cmdChain, ShellObserver shellObserver)
            throws IOException {

        File ffmpegBinary = new File(binaryPath);
        File binFolder = ffmpegBinary.getParentFile();

        return executeInDirectory(cmdChain, shellObserver, binFolder);
    }

    private int executeInDirectory(List<String> cmdChain,
                                               ShellObserver shellObserver,
                                               File directory) throws IOException {
        makeExecutable();
        return runProcess(cmdChain, shellObserver, directory);
    }

    /**
     * Builds the argument array, reports the space-joined command line to the observer, starts the
     * process and reads stderr on a separate thread. It then waits for exit, gives the reader at
     * most 200 ms more, reports the exit code and returns it; a null or empty list throws
     * IllegalArgumentException.
     */
    private int runProcess(List<String> cmds, ShellObserver shellObserver, File directory)
            throws IOException {
        if (cmds == null || cmds.isEmpty()) {
            throw new IllegalArgumentException("cmds list is empty");
        }
        final String strCMD;
        final String[] cmdLine = new String[cmds.size()];
        int i = 0;
        final StringBuilder sb = new StringBuilder();
        while (i < cmds.size()) {
            // Formatting with %s turns each element into its string form, so a null argument
            // becomes the text null.
            cmdLine[i] = String.format(Locale.US, "%s", cmds.get(i));
            sb.append(cmdLine[i]).append(' ');
            i++;
        }
        // Upper-cased command line plus a trailing asterisk, passed only as the reader's name.
        strCMD = sb.toString().toUpperCase(Locale.ENGLISH);
        final ProcessBuilder processBuilder = new ProcessBuilder(cmdLine);
        if (shellObserver != null) {
            // This command line goes through onOutputLine too, so an OutputParser also matches its
            // keywords against the input path.
            shellObserver.onOutputLine(sb.toString());
        }
        final Process process = processBuilder.start();
        if (shellObserver != null) {
            shellObserver.onProcessStarted(process);
        }
        // ffmpeg writes its banner, stream details and progress to stderr, so that stream carries
        // the text the parsers need.
        final Thread errorReader = new ErrorStreamReader(strCMD + "*",
                process.getErrorStream(), shellObserver);
        errorReader.start();
        // Stays 1 when the wait is interrupted, so callers then see a non-zero code.
        int exitVal = 1;
        try {
            DebugLog.log("Shell::", "Wait for Process");
            exitVal = process.waitFor();
            DebugLog.log("Shell::", "Process finished");
        } catch (final InterruptedException interrupted) {
            try {
                errorReader.interrupt();
            } catch (Throwable ignored) {

            }
            DebugLog.log("Shell::", "Processed Interrupted: " + interrupted.getMessage());
        }
        try {
            long start = System.currentTimeMillis();
            DebugLog.log("Shell::", "Wait for shellObserver: " + start);
            // Bounded join: after 200 ms it returns even if the reader is still delivering lines,
            // so late lines can arrive after onExitCode.
            errorReader.join(200);
            DebugLog.log("Shell::", "shellObserver is Dead: " + System.currentTimeMillis()
                    + ":" + (start + 200));
        } catch (InterruptedException e1) {
            DebugLog.log("Shell::", "Failed Wait for shellObserver");
        }
        DebugLog.log("Shell::", "Result code: " + exitVal);
        if (shellObserver != null) {
            shellObserver.onExitCode(exitVal);
        }
        return exitVal;
    }

    /**
     * Prepends the stored executable path unless the first argument already equals it, then
     * inserts -y second, making ffmpeg overwrite outputs without asking. For example, [-i, /a.mp4]
     * with stored path /x/bin/ffmpeg becomes [/x/bin/ffmpeg, -y, -i, /a.mp4]. The list from
     * getArguments is changed with add, so it must be mutable.
     */
    public int runCommand(final FfmpegCommand command, final ShellObserver shellObserver)
            throws IOException {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }

        final List<String> commandChain = command.getArguments();
        if (commandChain == null || commandChain.isEmpty()) {
            throw new IllegalArgumentException("commandChain is null");
        }

        final String installed = prefs.getString("NATIVE_PATH", "");
        if (!commandChain.get(0).equals(installed)) {
            commandChain.add(0, installed);
        }

        // The check covers every argument, so a -y anywhere in the list prevents insertion.
        if (!commandChain.contains("-y")) {
            commandChain.add(1, "-y");
        }
        return execute(commandChain, shellObserver);
    }

    /**
     * Runs ffmpeg with only an input so it prints the stream details; the exit code is ignored and
     * the passed MediaInfo, filled by OutputParser, is returned.
     */
    public MediaInfo probe(final MediaInfo mediaInfo) throws IOException {

        FfmpegCommand.CommandBuilder command = new FfmpegCommand.CommandBuilder();
        command.addOption("-i", new File(mediaInfo.path)
                        .getAbsolutePath());

        final ShellObserver shellObserver = new OutputParser(mediaInfo);
        runCommand(command.build(), shellObserver);
        return mediaInfo;
    }

    /**
     * Wipes and recreates the bin folder under the app's private FFmpegEngine directory, has the
     * native extractor unpack the data.h asset there, then keeps only the entry named after the
     * ABI, renamed to fileName. Statuses 0 and 1 are treated as success, 2 (also set on any
     * exception) and 8 remove the folder, and any other status returns null leaving the folder as
     * is.
     */
    private File extractBinary(final Context context, String abi, String fileName) {

        if (isCancelled()) {
            return null;
        }

        // A null or unknown ABI becomes armeabi-v7a, so the name match below uses a supported
        // name.
        if (abi == null || !SUPPORTED_ABIS.contains(abi.trim().toLowerCase())) {
            abi = "armeabi-v7a";
        }

        DebugLog.log("Extract:ExtractArchive:", "Start...");

        final File nWorkingDir = context.getDir("FFmpegEngine", Context.MODE_PRIVATE);
        final File binFolder = new File(nWorkingDir, "bin");
        MediaUtils.deleteRecursive(binFolder.getPath());

        int status = -1;

        try {
            if (isCancelled()) {
                return null;
            }
            binFolder.mkdirs();
            status = NExtractor.nExtractFromAssets(context.getAssets(),
                    "data.h",
                    binFolder.getAbsolutePath());

        } catch (final Throwable e) {
            MediaUtils.deleteRecursive(binFolder.getPath());
            DebugLog.log("Extract:ExtractArchive:", "Failed: " + e.getMessage());
            status = 2;
        }

        if (isCancelled()) {
            return null;
        }
        DebugLog.log("Extractt:IsInterrupted", "" + isCancelled());
        DebugLog.log("Extract:ExtractArchive:", "Done with code: " + status);
        switch (status) {

            case 0:
            case 1:
                boolean ok = false;
                String path = new File(binFolder, fileName).getAbsolutePath();

                // keep only the binary for the chosen ABI, delete everything else
                for (final File target : binFolder.listFiles()) {
                    if (abi.equalsIgnoreCase(target.getName())) {
                        DebugLog.log("Extract:Target", abi + ", " + target.getName());
                        final File newPath = new File(path);
                        // When renaming fails the entry is used where it is; ok is then recomputed
                        // from the executable bit, so the rename result alone does not decide
                        // success.
                        ok = target.renameTo(newPath);
                        if (!ok) {
                            path = target.getAbsolutePath();
                        }
                        // setExecutable with ownerOnly false grants execute permission to all
                        // users.
                        ok = new File(path).canExecute()
                                || new File(path).setExecutable(true, false);
                        DebugLog.log("Extract:Target:Rename", "" + ok);
                    } else {
                        DebugLog.log("Extract:", abi + ", " + target.getName());
                        MediaUtils.deleteRecursive(target.getPath());
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // If no entry was named after the ABI, ok stays false and the folder is removed.
                if (ok) {
                    DebugLog.log("ExtractNative::", "finished...");
                    return new File(path);
                } else {
                    MediaUtils.deleteRecursive(binFolder.getPath());
                    DebugLog.log("ExtractNative::", "failed...");
                    // break leaves the switch here, so this path does not fall into case 2.
                    break;
                }
            case 2:
                MediaUtils.deleteRecursive(binFolder.getPath());
                break;
            case 8:
                MediaUtils.deleteRecursive(binFolder.getPath());
                break;
        }
        return null;
    }

    /**
     * True once the current thread's interrupt flag is set; isInterrupted does not clear it, so
     * every later check sees it as well.
     */
    private boolean isCancelled() {
        return Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive();
    }

    /**
     * Reads the probe text line by line and writes duration, stream details and rotation into one
     * MediaInfo. Lines are lower-cased before matching, so the stored text is lower-case.
     */
    private class OutputParser extends ShellObserver {

        private MediaInfo mediaInfo;

        OutputParser(final MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
        }

        // parses "hh:mm:ss.xx" into milliseconds, -1 when malformed
        private double parseDuration(String duration) {
            duration = duration == null ? "" : duration;
            final String[] parts = duration.split(":");
            final double dur;
            // A null or empty string splits into a single part, giving -1.
            if (parts.length < 3) {
                return -1;
            }
            try {
                // For 00:01:30.50: 0*3600 + 1*60 + 30.5 = 90.5 s, returned as 90500 ms; parts
                // beyond the third are ignored.
                dur = Double.parseDouble(parts[0]) * 60 * 60
                        + Double.parseDouble(parts[1]) * 60
                        + Double.parseDouble(parts[2]);
            } catch (NumberFormatException e) {
                return -1;
            }
            return dur * 1000;
        }

        @Override
        public void onProcessStarted(Process process) {
            super.onProcessStarted(process);
        }

        @Override
        public void onOutputLine(String line) {
            DebugLog.log("Shell::ClipInfo::", line);
            line = line == null ? "" : line;
            line = line.toLowerCase().trim();
            if (line.contains("duration:")) {
                String dur = extractDuration(line);
                // durationText receives the raw text. duration becomes -1 when that text cannot be
                // parsed, including when it is null.
                mediaInfo.durationText = dur;
                // The cast drops fractions, so 90500.0 becomes 90500 and -1 stays -1.
                mediaInfo.duration = (long) parseDuration(dur);
                DebugLog.log("Shell::VideoInfo::duration: ", (dur + ", " + mediaInfo.duration));
            } else if (line.contains(": video:")) {
                String videoInfo = parseVideoInfo(line);
                DebugLog.log("Shell::VideoInfo: ", videoInfo);
                if (videoInfo != null) {
                    // parseVideoInfo returns exactly four comma-separated parts, so indexes 0 to 3
                    // exist; a part it could not find arrives as the text null.
                    final String[] split = videoInfo.split(",");
                    mediaInfo.videoCodec = split[0];
                    mediaInfo.resolution = split[1];
                    mediaInfo.videoBitrate = split[2];
                    mediaInfo.frameRate = split[3];
                }
            } else if (line.contains(": audio:")) {
                String audioInfo = parseAudioInfo(line);
                DebugLog.log("Shell::AudioInfo: ", audioInfo);
                if (audioInfo != null) {
                    final String[] split = audioInfo.split(",");
                    mediaInfo.audioCodec = split[0];
                    mediaInfo.sampleRate = split[1];
                    mediaInfo.audioChannels = split[2];
                    mediaInfo.audioBitrate = split[3];
                }
            }
            // Checked on every line regardless of the branches above; rotate    : -90 loses its
            // spaces to become rotate:-90, so rotation is -90.
            final Pattern p = Pattern.compile("rotate[ ]*:[ ]*[\\d+-]*", Pattern.MULTILINE);
            final Matcher matcher = p.matcher(line);
            if (matcher.find()) {
                final String rotate = matcher.group(0).replaceAll(" ", "").trim();
                final String[] split1 = rotate.split(":");
                if (split1.length >= 2) {
                    mediaInfo.rotation = split1[1].trim();
                    DebugLog.log("Shell::VideoInfo::rotate: ", (mediaInfo.rotation));
                }
            }
        }

        /**
         * Takes the digits, colons and dots right after duration:, so duration: 00:01:30.50,
         * start: 0.000 gives 00:01:30.50; duration: n/a gives an empty string, which parseDuration
         * turns into -1.
         */
        private String extractDuration(final String line) {
            String duration = null;
            final String _line = line.toLowerCase().trim();
            if (TextUtils.isEmpty(_line)) {
                return duration;
            }
            if (!_line.contains("duration:")) {
                return duration;
            }

            final Matcher matcher = Pattern.compile("(?<=duration:)[ ]*[\\d:.]*",
                    Pattern.MULTILINE
            ).matcher(_line);

            if (matcher.find()) {
                duration = matcher.group(0)
                        .replace("duration:", "")
                        .trim();
            }
            return duration;
        }

        /**
         * Works on the text after the first audio:; the codec is the first word before a comma,
         * the sample rate the first number before hz, the channel stereo if that word appears and
         * mono otherwise, and the bitrate the first number before kb/s. For example, aac, 44100
         * hz, stereo, fltp, 128 kb/s gives aac,44100 hz,stereo,128 kb/s.
         */
        private String parseAudioInfo(String line) {
            String audioCodec = null;
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            if (!line.contains("audio:")) {
                return null;
            }

            if (line.length() < 6) {
                return null;
            }

            line = line.trim();
            int index = line.indexOf("audio:");
            // Adding 6 skips the characters of audio: itself.
            line = line.substring(index + 6).trim();


            audioCodec = line.split(",")[0].trim();
            audioCodec = audioCodec.split(" ")[0].trim();

            String sampleRate = null;
            Matcher matcher = Pattern.compile("([ ]*[\\d.]*[ ]*)(hz)",
                    Pattern.MULTILINE).matcher(line);
            if (matcher.find()) {
                sampleRate = matcher.group(0).trim();
            }

            String channel = null;
            if (line.toLowerCase().contains("stereo")) {
                channel = "stereo";
            } else channel = "mono";

            String bitRate = null;
            Matcher matcher2 = Pattern.compile("([ ]*[\\d.]*[ ]*)(kb\\/s)",
                    Pattern.MULTILINE).matcher(line);
            if (matcher2.find()) {
                bitRate = matcher2.group(0).toLowerCase().trim();
            }

            return audioCodec + "," + sampleRate + "," + channel + "," + bitRate;
        }

        /**
         * Same approach for video: the codec is the first word, the resolution a WxH token whose
         * sides each have two or more digits and do not start with 0, then the kb/s and fps
         * values. For example, h264 (high), yuv420p, 1920x1080, 4000 kb/s, 29.97 fps gives
         * h264,1920x1080,4000 kb/s,29.97 fps.
         */
        private String parseVideoInfo(String line) {
            String videoCodec = null;
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            if (!line.contains("video:")) {
                return null;
            }

            if (line.length() < 6) {
                return null;
            }
            int index = line.indexOf("video:");
            line = line.substring(index + 6).trim();


            videoCodec = line.split(",")[0].trim();
            videoCodec = videoCodec.split(" ")[0].trim();

            String resol = null;
            Matcher matcher = Pattern.compile("(\\b[^0]\\d+x[^0]\\d+\\b)",
                    Pattern.MULTILINE).matcher(line);
            if (matcher.find()) {
                resol = matcher.group(0).trim();
            }

            String videoBitRate = null;
            Matcher matcher2 = Pattern.compile("[ ]*[\\d.]*[ ]*(kb\\/s)",
                    Pattern.MULTILINE).matcher(line);
            if (matcher2.find()) {
                videoBitRate = matcher2.group(0).toLowerCase().trim();
            }

            String frameRate = null;
            Matcher matcher3 = Pattern.compile("([ ]*[\\d.]*[ ]*)(fps)",
                    Pattern.MULTILINE).matcher(line);
            if (matcher3.find()) {
                frameRate = matcher3.group(0).toLowerCase().trim();
            }
            return videoCodec + "," + resol + "," + videoBitRate + "," + frameRate;
        }

        /**
         * Exit code is ignored; only the parsed lines matter for probing.
         */
        @Override
        public void onExitCode(int exitCode) {

        }
    }

    /**
     * Implements the line callback by passing each line to the observer given at construction;
     * with a null observer the lines are dropped.
     */
    private static class ErrorStreamReader extends StreamReader implements StreamReader
            .LineListener {

        private ShellObserver observer;

        ErrorStreamReader(final String name, final InputStream in,
                                 ShellObserver shellObserver) {
            super(name, in);
            observer = shellObserver;
        }

        @Override
        public void onLine(final String line) {
            if (observer != null) {
                observer.onOutputLine(line);
            }
        }
    }
}
