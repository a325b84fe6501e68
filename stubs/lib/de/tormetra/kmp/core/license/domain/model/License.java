/*
 * Stand-in for the maker's licence library (not available): the licence model. No instance is ever
 * made, since the licence server stand-in always refuses.
 */
package de.tormetra.kmp.core.license.domain.model;

import java.util.List;

import kotlin.time.Instant;

public abstract class License {

    public abstract LicenseCustomer getCustomer();

    public abstract Instant getCacheAge();

    public abstract boolean isFromCache();

    public abstract List<String> getModules();

    public abstract String getWicloudDeviceId();
}
