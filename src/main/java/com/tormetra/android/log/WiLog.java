/*
 * Thin wrappers over android.util.Log; only the overloads taking report also send the throwable to
 * Sentry. The overloads taking just a throwable log under the tag WiLog, with String.valueOf
 * turning a null message into the text null.
 */
package com.tormetra.android.log;

import android.util.Log;

import io.sentry.Sentry;

public class WiLog {

    private static final String TAG = "WiLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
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

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /** With report the error also goes to Sentry. */
    public static void e(String tag, String msg, Throwable t, boolean report) {
        Log.e(tag, msg, t);
        // With report but a null throwable, the message is only logged.
        if (report && t != null) {
            Sentry.captureException(t);
        }
    }

    public static void e(Throwable t) {
        e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void e(Throwable t, boolean report) {
        e(TAG, String.valueOf(t.getMessage()), t, report);
    }
}
