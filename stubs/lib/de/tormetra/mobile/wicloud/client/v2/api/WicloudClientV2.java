/*
 * Stand-in for the maker's wicloud client library and its cloud (not available): an in-process
 * wicloud that keeps its own state (one per app).
 */
package de.tormetra.mobile.wicloud.client.v2.api;

import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;
import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;
import de.tormetra.mobile.wicloud.client.v2.models.device.DeviceResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WicloudClientV2 {

    /** device id -> customer tag */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** cashdesk serial number -> device id */
    private final Map<String, String> cashdesks = new ConcurrentHashMap<>();

    @Inject
    public WicloudClientV2() {
    }

    /** Registers a device for a customer; the answer carries the new device id. */
    public DeviceResponse registerDevice(String customerTag, String deviceName) {
        if (isBlank(customerTag)) {
            return new DeviceResponse(null, new WicloudError(400, "Kundenkennung fehlt"));
        }
        if (isBlank(deviceName)) {
            return new DeviceResponse(null, new WicloudError(400, "Gerätename fehlt"));
        }
        String id = UUID.randomUUID().toString();
        devices.put(id, customerTag);
        return new DeviceResponse(id, null);
    }

    public DeviceResponse getDevice(String deviceId) {
        if (deviceId == null || !devices.containsKey(deviceId)) {
            return new DeviceResponse(deviceId, new WicloudError(404, "Gerät unbekannt"));
        }
        return new DeviceResponse(deviceId, null);
    }

    /** Registers a cashdesk (by serial number) for a registered device; a second registration of the same device is accepted. */
    public RegisterCashdeskResponse registerCashdesk(String deviceId, String serialnumber) {
        if (deviceId == null || !devices.containsKey(deviceId)) {
            return new RegisterCashdeskResponse(new WicloudError(404, "Gerät unbekannt"));
        }
        if (isBlank(serialnumber)) {
            return new RegisterCashdeskResponse(new WicloudError(400, "Kassenseriennummer fehlt"));
        }
        String owner = cashdesks.putIfAbsent(serialnumber, deviceId);
        if (owner != null && !owner.equals(deviceId)) {
            return new RegisterCashdeskResponse(new WicloudError(409, "Kasse ist einem anderen Gerät zugeordnet"));
        }
        return new RegisterCashdeskResponse(null);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
