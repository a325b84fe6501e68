/*
 * Reads the maximum session length from the default shared preferences under
 * PREF_MAX_SESSION_DURATION.
 */
package com.tormetra.android.session;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class SessionUtils {

    public static final String PREF_MAX_SESSION_DURATION = "pref_max_session_duration";

    /** The longest a session lasts in milliseconds, a setting; 0 means it never ends. */
    public static long getMaxSessionDuration(Context context) {
        // Read as a long; a missing setting gives the default 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_MAX_SESSION_DURATION, 0);
    }
}
