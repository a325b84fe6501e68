/*
 * Builds a WicloudApiService bound to one device id, which is chosen when getWicloudApiService is
 * called. The returned lambda's getDevice runs the client's blocking getDevice call on the default
 * async executor. It then maps the response to a WicloudDevice and turns a reported error into a
 * one-message list.
 */
package com.tormetra.android.pos.wicloud.di;

import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.wicloud.api.WicloudApiService;
import com.tormetra.android.pos.wicloud.api.WicloudDevice;

import java.util.List;

import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import de.tormetra.mobile.wicloud.client.v2.models.device.DeviceResponse;
import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Gives the wicloud service for this device's wicloud id (the licence's before the one saved at registration). */
@Singleton
public class WicloudApiServiceFactory {

    private final WicloudClientV2 client;
    private final LicenceRepository licenceRepository;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public WicloudApiServiceFactory(WicloudClientV2 client, LicenceRepository licenceRepository, WicashPreferencesRepository preferencesRepository) {
        this.client = client;
        this.licenceRepository = licenceRepository;
        this.preferencesRepository = preferencesRepository;
    }

    public WicloudApiService getWicloudApiService() {
        String licenceDeviceId = licenceRepository.getWicloudDeviceId();
        // The id is read once per call to this method, not per request, so a service obtained
        // before registration keeps the old id; obtain a new service after the id changes.
        String deviceId = licenceDeviceId != null ? licenceDeviceId : preferencesRepository.getWicloud2DeviceID();
        return () -> CompletableFuture.supplyAsync(() -> {
            DeviceResponse response = client.getDevice(deviceId);
            // A null error gives an empty list, so hasErros is false for that device.
            return new WicloudDevice(response.getId(), response.getWicloudError() == null ? List.of() : List.of(response.getWicloudError().getErrMsg()));
        });
    }
}
