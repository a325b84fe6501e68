/*
 * Guards a view's click handler against quick repeats, one second apart by default, using time
 * since boot so that clock changes do not matter.
 */
package com.tormetra.android.view;

import android.os.SystemClock;
import android.view.View;

/** Drops a click that comes within the interval after the last accepted one. */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private final long minClickIntervalMillis;
    private long lastClickTime;
    /**
     * Lets the first click pass even within the interval after boot, while lastClickTime is still
     * 0.
     */
    private boolean clicked;

    public OnSingleClickListener() {
        this(1000);
    }

    public OnSingleClickListener(long minClickIntervalMillis) {
        this.minClickIntervalMillis = minClickIntervalMillis;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < minClickIntervalMillis) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
