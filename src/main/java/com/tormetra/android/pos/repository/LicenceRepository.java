/*
 * Answers licence questions from the licence manager of the shared KMP UI core. fetchLicense asks
 * the library to load the licence. Every check reads it again through readLicense, so answers
 * follow whatever the library holds at that moment.
 */
package com.tormetra.android.pos.repository;

import de.tormetra.kmp.core.license.data.LicenseManagerExtKt;
import de.tormetra.kmp.core.license.domain.LicenseManager;
import de.tormetra.kmp.core.license.domain.model.License;
import de.tormetra.kmp.core.shared.ui.WiKMPUiCore;

import javax.inject.Inject;
import javax.inject.Singleton;

/** What the licence library knows; without a licence nothing is licensed. */
@Singleton
public class LicenceRepository {

    public static final String MODULE_WICLOUD = "wicloud";

    private final LicenseManager licenseManager = WiKMPUiCore.INSTANCE.getLicenseManager();

    @Inject
    public LicenceRepository() {
    }

    public void fetchLicense() {
        LicenseManagerExtKt.fetchLicense(licenseManager);
    }

    public License getLicense() {
        return LicenseManagerExtKt.readLicense(licenseManager);
    }

    public boolean isBaseLicenseActive() {
        return getLicense() != null;
    }

    public boolean isModuleLicensed(String module) {
        License license = getLicense();
        // A module counts only if a licence exists and its module list contains the exact name,
        // e.g. "wicloud" for isWicloudActive.
        return license != null && license.getModules().contains(module);
    }

    public boolean isWicloudActive() {
        return isModuleLicensed(MODULE_WICLOUD);
    }

    public String getWicloudDeviceId() {
        License license = getLicense();
        // Null when there is no licence; otherwise whatever device id the licence holds.
        return license == null ? null : license.getWicloudDeviceId();
    }
}
