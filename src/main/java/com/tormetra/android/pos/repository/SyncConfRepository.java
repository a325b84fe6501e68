/*
 * Exposes the device uid kept in WicashPreferencesRepository under PREF_DEVICE_UID, so its callers
 * get this one accessor instead of the whole preferences class.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;
import javax.inject.Singleton;

/** What the sync knows of this device. */
@Singleton
public class SyncConfRepository {

    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public SyncConfRepository(WicashPreferencesRepository preferencesRepository) {
        this.preferencesRepository = preferencesRepository;
    }

    /** The id the sync server gave this device at its registration; null before. */
    public String getDeviceUid() {
        return preferencesRepository.getDeviceUID();
    }
}
