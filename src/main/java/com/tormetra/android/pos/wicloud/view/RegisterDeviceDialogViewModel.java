/*
 * Runs the client's registerDevice off the main thread with the stored customer tag and the given
 * name. It then reports through two LiveData values: on an error it posts the message and then
 * false, and on success it stores the returned id as the device id and posts true. postValue is
 * used because the work runs on a pool thread, not the main thread.
 */
package com.tormetra.android.pos.wicloud.view;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tormetra.android.pos.repository.WicashPreferencesRepository;

import dagger.hilt.android.lifecycle.HiltViewModel;
import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import de.tormetra.mobile.wicloud.client.v2.models.device.DeviceResponse;
import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;

/** Registers this device at the wicloud for the shop's customer and saves the device id it gets. */
@HiltViewModel
public class RegisterDeviceDialogViewModel extends ViewModel {

    private final WicloudClientV2 client;
    private final WicashPreferencesRepository preferencesRepository;
    private final MutableLiveData<Boolean> onRegistrationDone = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    @Inject
    public RegisterDeviceDialogViewModel(WicloudClientV2 client, WicashPreferencesRepository preferencesRepository) {
        this.client = client;
        this.preferencesRepository = preferencesRepository;
    }

    public LiveData<Boolean> getOnRegistrationDone() {
        return onRegistrationDone;
    }

    public LiveData<String> getError() {
        return error;
    }

    /**
     * Each call starts a new request, so two taps send two registrations.
     */
    public void register(String deviceName) {
        CompletableFuture.runAsync(() -> {
            DeviceResponse response = client.registerDevice(preferencesRepository.getCustomerTag(), deviceName);
            if (response.getWicloudError() != null) {
                error.postValue(response.getWicloudError().getErrMsg());
                onRegistrationDone.postValue(false);
            } else {
                // Saved before true is posted, so an observer of getOnRegistrationDone can already
                // read the new id; WicloudApiServiceFactory uses this id when the licence has
                // none.
                preferencesRepository.setWicloud2DeviceID(response.getId());
                onRegistrationDone.postValue(true);
            }
        });
    }
}
