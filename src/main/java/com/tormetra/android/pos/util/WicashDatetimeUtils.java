/*
 * Adds day and formatting helpers on top of DatetimeUtils, with a fixed Berlin zone used for
 * formatting.
 */
package com.tormetra.android.pos.util;

import com.tormetra.android.common.util.DatetimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WicashDatetimeUtils extends DatetimeUtils {

    public static final TimeZone OUR_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

    public static long firstMsOfToday() {
        // Today's start comes from the inherited getFirstMillisecondOfDay, applied to the
        // inherited UTC current time.
        return getFirstMillisecondOfDay(currentTimeMillisUTC());
    }

    public static boolean isFromToday(long millis) {
        // Two times fall on the same day when getFirstMillisecondOfDay maps them to the same start
        // millisecond.
        return getFirstMillisecondOfDay(millis) == firstMsOfToday();
    }

    public static String formatInOurTimeZone(long millis, String pattern) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
        // German locale gives German month and day names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMANY);
        format.setTimeZone(OUR_TIME_ZONE);
        return format.format(new Date(millis));
    }
}
