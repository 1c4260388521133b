/*
 * Wraps a native frame grabber. The constructor calls nSetup, nSetDataSource picks the input, and
 * the frame getters return Bitmaps decoded by native code. nRelease, or finalization through
 * nFinalize, ends it. The OPTION_ constants choose how a requested time maps to a frame.
 */
package com.calvoto.ffmpeg.nativehelper;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Grabber {
    private long mNativeContext;

    public Grabber() {
        nSetup();
    }

    public native int nSetDataSource(String path);

    public Bitmap getFrameAtTime(long timeUs, int option) {
        // Only 0 to 3 pass, which depends on the four OPTION_ values being consecutive.
        if (option < OPTION_PREVIOUS_SYNC ||
                option > OPTION_CLOSEST) {
            throw new IllegalArgumentException("Unsupported option: " + option);
        }
        return nGetFrameAtTime(timeUs, option);
    }

    public Bitmap getFrameAtTime(long timeUs) {
        // Goes straight to the native call with OPTION_CLOSEST_SYNC; the range check is skipped
        // because the option is fixed.
        return nGetFrameAtTime(timeUs, OPTION_CLOSEST_SYNC);
    }

    public Bitmap getFrameAtTime() {
        // Passes -1 as the time with OPTION_CLOSEST_SYNC.
        return getFrameAtTime(-1, OPTION_CLOSEST_SYNC);
    }

    public Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (option < OPTION_PREVIOUS_SYNC ||
                option > OPTION_CLOSEST) {
            throw new IllegalArgumentException("Unsupported option: " + option);
        }
        return nGetScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    public Bitmap getScaledFrameAtTime(long timeUs, int dstWidth, int dstHeight) {
        // Like the two-argument getFrameAtTime, this skips the option check and uses
        // OPTION_CLOSEST_SYNC.
        return nGetScaledFrameAtTime(timeUs, OPTION_CLOSEST_SYNC, dstWidth, dstHeight);
    }

    public static final int OPTION_PREVIOUS_SYNC = 0x00;
    public static final int OPTION_NEXT_SYNC = 0x01;
    public static final int OPTION_CLOSEST_SYNC = 0x02;
    public static final int OPTION_CLOSEST = 0x03;

    public native void nRelease();

    @SuppressWarnings("UnusedReturnValue")
    private native HashMap<String, String> nGetMetadata(
            boolean update, boolean apply, HashMap<String, String> existingMap);

    private native Bitmap nGetFrameAtTime(long timeUs, int option);

    public native Bitmap nGetAlbumArt();

    private native Bitmap nGetScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight);

    private native void nSetup();

    private native void nFinalize();

    @Override
    protected void finalize() throws Throwable {
        try {
            // nFinalize runs inside try so the finally block still calls super.finalize if it
            // throws.
            nFinalize();
        } finally {
            super.finalize();
        }
    }

    static {
        // Both libraries load when the class initializes, so they are present before the
        // constructor's nSetup runs.
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("ijkgrabber");
    }
}
