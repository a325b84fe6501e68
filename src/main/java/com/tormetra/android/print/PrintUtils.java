/*
 * Small device helpers for printing. One checks whether the build's manufacturer string equals a
 * fixed name, ignoring case, and the other sends LCD text only to the log.
 */
package com.tormetra.android.print;

import android.content.Context;
import android.os.Build;

import com.tormetra.android.log.WiLog;

public class PrintUtils {

    public static boolean isSunmiDevice() {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Stand-in for the customer LCD of that device, whose service this app does not have: the
     * text is only logged.
     */
    public static void displayLCDText(Context context, String label, String value) {
        // Label and value are joined with no separator, e.g. "Total:" and "9.99" log as "LCD:
        // Total:9.99".
        WiLog.i("PrintUtils", "LCD: " + label + value);
    }
}
