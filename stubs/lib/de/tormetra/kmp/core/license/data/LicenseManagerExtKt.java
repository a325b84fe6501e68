/*
 * Stand-in for the maker's licence library (not available). The licence server always refuses:
 * fetching stores nothing and reading gives no licence.
 */
package de.tormetra.kmp.core.license.data;

import android.util.Log;

import de.tormetra.kmp.core.license.domain.LicenseManager;
import de.tormetra.kmp.core.license.domain.model.License;

public final class LicenseManagerExtKt {

    public static void fetchLicense(LicenseManager licenseManager) {
        Log.w("License", "licence server refused the request");
    }

    public static License readLicense(LicenseManager licenseManager) {
        return null;
    }
}
