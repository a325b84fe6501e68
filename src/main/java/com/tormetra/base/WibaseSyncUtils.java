/*
 * Derives the sync state shown to the user from the error and last sync time kept in preferences,
 * and from the count of rows waiting for upload.
 */
package com.tormetra.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.tormetra.android.pos.util.WicashDatetimeUtils;
import com.tormetra.android.synclog.SyncUtils;

/** The sync state: error when the last sync failed, pending while own rows wait for upload, else synced. */
public class WibaseSyncUtils {

    public static int getStateIconResourceId(Context context) {
        // The error is checked first, so a failed sync shows the error icon even while rows are
        // pending.
        if (getError(context) != null) {
            return android.R.drawable.stat_notify_error;
        }
        // Counting pending rows reads and serialises every uploaded table, so each call costs a
        // full scan.
        return SyncUtils.getPendingCount(SyncUtils.getSqlHelper(context)) > 0
                ? android.R.drawable.stat_notify_sync_noanim : android.R.drawable.stat_sys_upload_done;
    }

    public static void showStateDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSync = prefs.getLong(SyncUtils.PREF_LAST_SYNC, 0);
        // A stored time of 0, the default, means no sync has succeeded yet; any other time is
        // formatted in the app's time zone.
        String message = "Letzte Synchronisation: " + (lastSync == 0 ? "noch keine" : WicashDatetimeUtils.formatInOurTimeZone(lastSync, "dd.MM.yyyy HH:mm"))
                + "\nAusstehende Übertragungen: " + SyncUtils.getPendingCount(SyncUtils.getSqlHelper(context));
        if (getError(context) != null) {
            message += "\nFehler: " + getError(context);
        }
        new AlertDialog.Builder(context).setTitle("Synchronisation").setMessage(message).setPositiveButton("OK", null).show();
    }

    private static String getError(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SyncUtils.PREF_SYNC_ERROR, null);
    }
}
