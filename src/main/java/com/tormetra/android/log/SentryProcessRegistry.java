/*
 * start opens a Sentry transaction and stores it under the caller's id in a map shared by all
 * threads; tag, info, warn and error then refer to it by that id, and finishOk or finishError
 * removes and finishes it. For an id that is not open, tag and the finish methods leave Sentry
 * transactions alone, while logging still writes the log line and adds a breadcrumb.
 */
package com.tormetra.android.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SpanStatus;

/**
 * Keeps the open processes (a Sentry transaction each) by id; their steps are logged and added as
 * breadcrumbs until the process finishes.
 */
public class SentryProcessRegistry {

    private static final Map<String, ITransaction> PROCESSES = new ConcurrentHashMap<>();

    /**
     * Null when the id is not open.
     */
    public static Object get(String processId) {
        return PROCESSES.get(processId);
    }

    public static void start(String processId, String processName) {
        // Starting an id that is already open replaces the stored transaction without finishing
        // the old one.
        PROCESSES.put(processId, Sentry.startTransaction(processName, "process"));
    }

    public static void tag(String processId, String key, String value) {
        ITransaction transaction = PROCESSES.get(processId);
        // A null value sets no tag.
        if (transaction != null && value != null) {
            transaction.setTag(key, value);
        }
    }

    public static void info(String processId, String format, Object... args) {
        log(processId, SentryLevel.INFO, format, args);
    }

    public static void warn(String processId, String format, Object... args) {
        log(processId, SentryLevel.WARNING, format, args);
    }

    public static void error(String processId, String format, Object... args) {
        log(processId, SentryLevel.ERROR, format, args);
    }

    public static void finishOk(String processId) {
        ITransaction transaction = PROCESSES.remove(processId);
        if (transaction != null) {
            transaction.finish(SpanStatus.OK);
        }
    }

    public static void finishError(String processId, Throwable error) {
        ITransaction transaction = PROCESSES.remove(processId);
        if (transaction != null) {
            transaction.setThrowable(error);
            transaction.finish(SpanStatus.INTERNAL_ERROR);
        }
        // The failure is logged and reported to Sentry even when no transaction was open for the
        // id.
        WiLog.e(processId, "process failed", error, true);
    }

    private static void log(String processId, SentryLevel level, String format, Object... args) {
        // String.format runs only with arguments, so a message with % and no arguments passes
        // unchanged.
        String message = args.length == 0 ? format : String.format(format, args);
        // The process id becomes the breadcrumb category.
        Sentry.addBreadcrumb(message, processId);
        if (level == SentryLevel.ERROR) {
            WiLog.e(processId, message);
        } else if (level == SentryLevel.WARNING) {
            WiLog.w(processId, message);
        } else {
            WiLog.i(processId, message);
        }
    }
}
