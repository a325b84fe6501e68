/*
 * Lets an activity show the sync state in its menu. While the activity is resumed, a preference
 * listener asks for a menu rebuild whenever the last sync time or the sync error changes. The
 * activity then sets the icon through onCreateOptionsMenu.
 */
package com.tormetra.android.synclog.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import com.tormetra.android.synclog.SyncUtils;

/** Puts the sync state icon into the activity's menu and renews it while the activity runs and a sync ends. */
public class SyncActivityDelegate {

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly, and unregistering
     * needs the same instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public SyncActivityDelegate(Activity activity) {
        listener = (prefs, key) -> {
            if (SyncUtils.PREF_LAST_SYNC.equals(key) || SyncUtils.PREF_SYNC_ERROR.equals(key)) {
                activity.invalidateOptionsMenu();
            }
        };
    }

    public void onCreateOptionsMenu(Menu menu, int syncstateMenuItemId, int syncstateIconResourceId) {
        MenuItem item = menu.findItem(syncstateMenuItemId);
        if (item != null) {
            item.setIcon(syncstateIconResourceId);
        }
    }

    public void onResume(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(listener);
    }

    public void onPause(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
