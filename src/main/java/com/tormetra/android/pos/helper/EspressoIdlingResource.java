/*
 * Keeps a shared atomic count of pending work.
 */
package com.tormetra.android.pos.helper;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the checkout steps in flight while tests run (BuildConfig.IS_TESTING). */
public class EspressoIdlingResource {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static void increment() {
        COUNTER.incrementAndGet();
    }

    public static void incrementIfIdle() {
        // Moves 0 to 1 and nothing else, so a count already above 0 is left as it is.
        COUNTER.compareAndSet(0, 1);
    }

    public static void decrementIfNotIdle() {
        // Never goes below 0. Example: 0 stays 0, and 2 becomes 1.
        COUNTER.updateAndGet(count -> count > 0 ? count - 1 : 0);
    }
}
