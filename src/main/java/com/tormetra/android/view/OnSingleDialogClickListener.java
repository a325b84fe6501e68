/*
 * Debounces a dialog's clicks across all its buttons. After a click accepted at 5000 ms, one at
 * 5600 ms is dropped and one at 6000 ms passes.
 */
package com.tormetra.android.view;

import android.content.DialogInterface;
import android.os.SystemClock;

/** Drops a dialog button click that comes within a second after the last accepted one. */
public abstract class OnSingleDialogClickListener implements DialogInterface.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime;
    /**
     * Without this flag, a click in the first second after boot would be dropped.
     */
    private boolean clicked;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onSingleDialogClick(dialog, which);
    }

    public abstract void onSingleDialogClick(DialogInterface dialogInterface, int which);
}
