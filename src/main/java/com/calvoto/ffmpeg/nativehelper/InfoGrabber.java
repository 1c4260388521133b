/*
 * Static front end over a native media-inspection library. init opens a file by its absolute path,
 * the getters read video and audio properties, and close ends the session. No handle is passed
 * around, so every call refers to whatever the native side last opened. Most getters forward one
 * native call unchanged; the rest convert results: int flags become booleans, a null resolution
 * becomes {0,1}, and a numerator and denominator pair becomes a double frame rate.
 */
package com.calvoto.ffmpeg.nativehelper;

import java.io.File;

public class InfoGrabber {

    static {
        // Runs on first use of the class, so any static call, init included, loads ijkffmpeg and
        // then ijkgrabinfo.
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("ijkgrabinfo");
    }

    // ========================================================================
    // Method Calls
    // ========================================================================
    public static boolean init(File input) {
        // True only when naInit returns exactly 1; any other code gives false. input must not be
        // null, since getAbsolutePath is called on it.
        return naInit(input.getAbsolutePath()) == 1;
    }

    public static void close() {
        naClose();
    }

    // ========================================================================
    // Technical Informations
    // ========================================================================

    // General
    public static String getVideoCodecName() {
        return naGetVideoCodecName();
    }

    public static String getVideoFormatName() {
        return naGetVideoFormatName();
    }

    // returns {0,1} if unknown
    public static int[] getVideoResolution() {
        final int res[] = naGetVideoResolution();
        // Only a null result is replaced; a non-null array is passed through without any check on
        // its length or values.
        return (res == null ? new int[]{0, 1} : res);
    }

    public static int getVideoWidth() {
        return naGetVideoWidth();
    }

    public static int getVideoHeight() {
        return naGetVideoHeight();
    }

    public static String getVideoRotation() {
        return naGetVideoRotation();
    }

    public static double getVideoDuration() {
        return naGetVideoDuration();
    }

    public static double getBitrate() {
        return naGetBitrate();
    }

    // Frames per Second as double value by the guess-rate method or 0.0 if unknown
    public static double getDFrameRate() {
        // get framerate as int-array {nums, denom}
        final int[] rateArr = naGuessFrameRate();

        // return Framerate as double value
        if (rateArr != null && rateArr[1] > 0) {
            // Both sides are cast to double so the fraction is kept: {30000, 1001} gives about
            // 29.97 and {25, 1} gives 25.0, where integer division would give 29 and 25.
            return (double) rateArr[0] / (double) rateArr[1];
        } else {
            // Reached for a null array or a denominator of 0 or less, so the result is never
            // Infinity, NaN or a negative rate.
            return 0;
        }
    }

    public static double getVideoBitrate() {
        return naGetVideoBitrate();
    }

    public static String getVideoMetadata() {
        return naGetVideoMetadata();
    }

    public static String getAudioMetadata() {
        return naGetAudioMetadata();
    }

    // Audio

    public static String getAudioCodecName() {
        return naGetAudioCodecName();
    }

    public static int getAudioChannels() {
        return naGetAudioChannels();
    }

    public static int getAudioSampleRate() {
        return naGetAudioSampleRate();
    }

    public static double getAudioBitrate() {
        return naGetAudioBitrate();
    }

    public static boolean hasVideoStream() {
        // A stream counts as present only when the native side returns 1.
        return naHasVideoStream() == 1;
    }

    public static boolean hasAudioStream() {
        // Same rule as hasVideoStream: true only for exactly 1.
        return naHasAudioStream() == 1;
    }

    // ========================================================================
    // JNI interface
    // ========================================================================
    private static native int naInit(final String file);

    private static native void naClose();

    private static native String naGetVideoCodecName();

    private static native String naGetVideoMetadata();

    private static native String naGetAudioMetadata();

    private static native String naGetVideoFormatName();

    private static native int[] naGetCodecFrameRate();

    private static native int[] naGetAvgFrameRate();

    private static native int[] naGetRFrameRate();

    private static native double naGetVideoBitrate();

    private static native int[] naGuessFrameRate();

    private static native double naGetBitrate();

    private static native double naGetVideoDuration();

    private static native String naGetAudioCodecName();

    private static native int naGetAudioChannels();

    private static native int naGetAudioSampleRate();

    private static native double naGetAudioBitrate();

    private static native int naGetVideoHeight();

    private static native int naGetVideoWidth();

    private static native int[] naGetVideoResolution();

    private static native String naGetVideoRotation();

    private static native int naHasAudioStream();

    private static native int naHasVideoStream();

    public static native int initFFmpeg();
}
