/*
 * Copies shop settings read through SettingsDao into the app's preferences. Three strings go under
 * the customer keys, and the maximum session duration goes as a long under the SessionUtils key.
 * All writes go into one editor that is applied at the end.
 */
package com.tormetra.android.pos.util;

import android.content.SharedPreferences;

import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.session.SessionUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrefUtils {

    private final SettingsDao settingsDao;
    private final WicashPreferencesRepository preferences;

    @Inject
    public PrefUtils(SettingsDao settingsDao, WicashPreferencesRepository preferences) {
        this.settingsDao = settingsDao;
        this.preferences = preferences;
    }

    /**
     * Copies the customer, its tag and its country and the longest session from the shop's
     * settings; values the settings lack stay.
     */
    public void setCustomerInfos() {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        // Each pair maps a settings name to the preferences key it is copied to.
        String[][] names = {{"customer", WicashPreferencesRepository.PREF_CUSTOMER},
                {"customer_tag", WicashPreferencesRepository.PREF_CUSTOMER_TAG},
                {"customer_locale", WicashPreferencesRepository.PREF_CUSTOMER_LOCALE}};
        for (String[] name : names) {
            String value = settingsDao.getValue(name[0]);
            if (value != null) {
                editor.putString(name[1], value);
            }
        }
        String maxSessionDuration = settingsDao.getValue("max_session_duration");
        if (maxSessionDuration != null) {
            // A non-numeric duration makes parseLong throw before apply is reached, so none of the
            // values from this call are written.
            editor.putLong(SessionUtils.PREF_MAX_SESSION_DURATION, Long.parseLong(maxSessionDuration));
        }
        editor.apply();
    }
}
