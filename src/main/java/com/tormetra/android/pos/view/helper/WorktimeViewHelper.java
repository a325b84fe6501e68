/*
 * Decides per booth whether a login is allowed now, by comparing the "HH:mm" text from
 * WicashDatetimeUtils.formatInOurTimeZone with a window read through SettingsDao; one shared
 * instance is injected.
 */
package com.tormetra.android.pos.view.helper;

import android.app.Activity;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.util.WicashDatetimeUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WorktimeViewHelper {

    private final SettingsDao settingsDao;

    @Inject
    public WorktimeViewHelper(SettingsDao settingsDao) {
        this.settingsDao = settingsDao;
    }

    /**
     * A booth with the setting "worktime_<booth id>" = "HH:mm-HH:mm" takes logins only within that
     * time (German time); outside it says so and refuses. Without the setting any time is fine.
     */
    public boolean checkLogin(Activity activity, long boothId) {
        String worktime = settingsDao.getValue("worktime_" + boothId);
        // A missing value, or one not in strict two-digit form such as "9:00-17:00", allows every
        // login.
        if (worktime == null || !worktime.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) {
            return true;
        }
        String now = WicashDatetimeUtils.formatInOurTimeZone(System.currentTimeMillis(), "HH:mm");
        // Zero-padded HH:mm strings sort like times, so text comparison works. With "08:00-18:00",
        // 07:59 is refused, 08:00 is allowed, and 18:00 is refused because the end is exclusive.
        if (now.compareTo(worktime.substring(0, 5)) >= 0 && now.compareTo(worktime.substring(6)) < 0) {
            return true;
        }
        Dialog.info(activity, "Außerhalb der Arbeitszeit", "An diesem Standort ist die Anmeldung von "
                + worktime.replace("-", " bis ") + " Uhr möglich.");
        return false;
    }
}
