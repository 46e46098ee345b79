/*
 * Thin wrappers over android.util.Log at info, warn and error levels; each passes the message on
 * only while the private DEBUG flag is true, and no code here clears it.
 */
package com.teltario.soundrecorder.utils.common;

import android.util.Log;

public final class AppLog {
    private static boolean DEBUG = true;
    public static void info(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }
    public static void warn(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }
    public static void error(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }
}
