/* Stand-in for the maker's wicloud client library (not available): a device as the wicloud knows it. */
package de.tormetra.mobile.wicloud.client.v2.models.device;

import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;

public class DeviceResponse {

    private final String id;
    private final WicloudError wicloudError;

    public DeviceResponse(String id, WicloudError wicloudError) {
        this.id = id;
        this.wicloudError = wicloudError;
    }

    public String getId() {
        return id;
    }

    /** Null when the device is known. */
    public WicloudError getWicloudError() {
        return wicloudError;
    }
}
