/*
 * Returns the name of the calling thread, for use in log lines.
 */
package com.tormetra.android.pos;

public class LogUtils {

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }
}
