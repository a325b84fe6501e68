/*
 * Runs one server sync on a new background thread while a progress dialog shows. It skips the sync
 * when the last sync time in the default shared preferences falls within the interval. The dialog
 * is shown on the calling thread and dismissed through a main-looper handler once the sync
 * returns, whatever the result.
 */
package com.tormetra.android.pos;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.synclog.SyncUtils;

/**
 * Syncs with the server in the background while the dialog shows, unless the last sync is younger
 * than the interval (seconds).
 */
public class SyncNowTask {

    private final ProgressDialog progressDialog;
    private final int intervalSeconds;
    private final Context context;

    public SyncNowTask(ProgressDialog progressDialog, int intervalSeconds, Context context) {
        this.progressDialog = progressDialog;
        this.intervalSeconds = intervalSeconds;
        this.context = context;
    }

    public void execute() {
        long lastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong(SyncUtils.PREF_LAST_SYNC, 0);
        // Example: with interval 300 and a last sync 200000 ms ago, 200000 < 300000, so nothing
        // runs. A missing preference reads as 0, so a first sync goes ahead.
        if (System.currentTimeMillis() - lastSync < intervalSeconds * 1000L) {
            return;
        }
        progressDialog.show();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = SyncUtils.sync(context);
            WiLog.d("SyncNowTask", "sync done: " + ok);
            main.post(progressDialog::dismiss);
        }).start();
    }
}
