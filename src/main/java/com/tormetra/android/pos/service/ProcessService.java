/*
 * Keeps the logged-in user in two places: the default preferences under PREF_ACTIVE_USER_ID, and
 * the in-memory CashpointOrderHolder, which the register screen reads to name the user on the
 * customer display.
 */
package com.tormetra.android.pos.service;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.helper.CashpointOrderHolder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProcessService {

    public static final String PREF_ACTIVE_USER_ID = "pref_active_user_id";

    @Inject
    public ProcessService() {
    }

    /** Records who works at the register now. */
    public void onLoginSuccess(Activity activity, long userId) {
        // This is the same default store that WicashPreferencesRepository wraps, since the default
        // file does not depend on which context is passed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(PREF_ACTIVE_USER_ID, userId).apply();
        CashpointOrderHolder.getInstance().setActiveUserId(userId);
        WiLog.i("ProcessService", "user " + userId + " logged in");
    }
}
