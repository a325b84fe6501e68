/*
 * Offers an update check for an activity; checkUpdate returns at once and does nothing.
 */
package com.tormetra.android.pos.helper;

import android.app.Activity;

/** The login screen's field of this type is never assigned, so no update check is ever reached. */
public class WicashUpdateHelper {

    public void checkUpdate(Activity activity) {
    }
}
