/*
 * Thin wrappers around android.util.Log that write each message at its level under the tag
 * "Recorder"; the two WithTag variants append an underscore and the given tag, so
 * logDebugWithTag("Net", msg) logs under "Recorder_Net".
 */
package com.ralneza.voicenote.util;

import android.util.Log;

public class Logger {
    private static boolean enabled = false;

    /** For error log */
    public static void logError(String text) {
        Log.e("Recorder", text);
    }

    /** For warning log */
    public static void logWarning(String text) {
        Log.w("Recorder", text);
    }

    /** For info log */
    public static void logInfo(String text) {
        Log.i("Recorder", text);
    }

    /** For debug log */
    public static void logDebug(String text) {
        Log.d("Recorder", text);
    }

    /** For trace log */
    public static void logVerbose(String text) {
        Log.v("Recorder", text);
    }

    public static void logErrorWithTag(String tag, String text) {
        Log.e("Recorder" + "_" + tag, text);
    }

    public static void logDebugWithTag(String tag, String text) {
        Log.d("Recorder" + "_" + tag, text);
    }
}
