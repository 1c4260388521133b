/*
 * Declares static native methods, backed by the "native" library, that extract a file or an asset
 * into a directory and report CPU details.
 */
package com.calvoto.ffmpeg.nativehelper;

import android.content.res.AssetManager;

public class NExtractor {

    // JNI binding
    static {
        // This runs once, when the class is first used; if the library is missing it throws
        // UnsatisfiedLinkError, and the methods below cannot be called.
        System.loadLibrary("native");
    }

    public static native int nExtract(String src, String outputDir);

    public static native int nExtractFromAssets(AssetManager am, String assetName, String outputDir);

    public static native String nCpu();

    public static native int nCores();

}
