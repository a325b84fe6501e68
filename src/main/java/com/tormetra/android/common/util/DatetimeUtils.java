/*
 * Time helpers: the current epoch time, and the start of a day on the device's calendar.
 */
package com.tormetra.android.common.util;

import java.util.Calendar;

public class DatetimeUtils {

    public static long currentTimeMillisUTC() {
        // Epoch milliseconds do not depend on the time zone, so no conversion is needed.
        return System.currentTimeMillis();
    }

    /** Midnight of the given instant's day in the device's time zone. */
    public static long getFirstMillisecondOfDay(long millis) {
        // Uses the default zone, so 14:30 local time on a day gives 00:00 of that same local day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
