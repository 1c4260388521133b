/*
 * Holds logging settings, and log accepts a tag and message but does nothing with them.
 */
package com.calvoto.videotomp3.debug;

public class DebugLog {
    public static int logLevel = android.util.Log.DEBUG;
    private static final int maxTagLength = 11;

    public static void log(String tag, String msg) {
    }
}
