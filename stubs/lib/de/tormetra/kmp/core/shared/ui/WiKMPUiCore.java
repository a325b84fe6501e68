/*
 * Stand-in for the maker's shared library (not available): hands out its licence manager.
 */
package de.tormetra.kmp.core.shared.ui;

import de.tormetra.kmp.core.license.domain.LicenseManager;

public final class WiKMPUiCore {

    public static final WiKMPUiCore INSTANCE = new WiKMPUiCore();

    private final LicenseManager licenseManager = new LicenseManager() {
    };

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
