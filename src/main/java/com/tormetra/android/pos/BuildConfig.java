package com.tormetra.android.pos;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BuildConfig {
    /** Set by tests that run the flows without the delays a device needs. */
    public static final AtomicBoolean IS_TESTING = new AtomicBoolean(false);
}
