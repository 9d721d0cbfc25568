/*
 * Each tagged message goes to the android.util.Log call of the same level: debug, info, warning or
 * error. The three-argument error form also passes the throwable, so its stack trace is logged.
 */
package com.android.cloudgame.utils.log;

import android.util.Log;

/**
 * Logging front used by the recorder; every call goes to android.util.Log.
 */
public final class ALogUtil {

    private ALogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
