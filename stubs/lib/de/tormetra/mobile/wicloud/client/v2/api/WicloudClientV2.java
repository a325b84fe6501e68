package de.tormetra.mobile.wicloud.client.v2.api;

import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;
import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;
import de.tormetra.mobile.wicloud.client.v2.models.device.DeviceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stands in for the maker's wicloud client library (v2) and its cloud, which can't be had: an
 * in-process cloud that keeps its own state. So far: the registered devices and cashdesks, the TSE
 * each cashdesk uses since when, and the archive of each cashdesk's data by law.
 */
@Singleton
public class WicloudClientV2 {

    private static final String NOT_REGISTERED = "Das Gerät ist nicht bei der wicloud registriert";

    /** Per cashdesk serial: the reported TSE serials with their start times. */
    private final Map<String, List<Object[]>> tseUsings = new HashMap<>();
    private final Map<String, Map<String, String>> archives = new HashMap<>();

    /** device id -> customer tag, and cashdesk serial number -> device id */
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> cashdesks = new HashMap<>();

    @Inject
    public WicloudClientV2() {
    }

    /** Registers a device for a customer; the answer carries the new device id. */
    public synchronized DeviceResponse registerDevice(String customerTag, String deviceName) {
        if (isBlank(customerTag)) {
            return new DeviceResponse(null, new WicloudError("Kundenkennung fehlt"));
        }
        if (isBlank(deviceName)) {
            return new DeviceResponse(null, new WicloudError("Gerätename fehlt"));
        }
        String id = UUID.randomUUID().toString();
        devices.put(id, customerTag);
        return new DeviceResponse(id, null);
    }

    public synchronized DeviceResponse getDevice(String deviceId) {
        return new DeviceResponse(deviceId, devices.containsKey(deviceId) ? null : new WicloudError(NOT_REGISTERED));
    }

    /** Registers a cashdesk (by serial number) for a registered device; registering it again is accepted. */
    public synchronized RegisterCashdeskResponse registerCashdesk(String deviceId, String serialnumber) {
        if (!devices.containsKey(deviceId)) {
            return new RegisterCashdeskResponse(new WicloudError(NOT_REGISTERED));
        }
        if (isBlank(serialnumber)) {
            return new RegisterCashdeskResponse(new WicloudError("Kassenseriennummer fehlt"));
        }
        String owner = cashdesks.putIfAbsent(serialnumber, deviceId);
        return new RegisterCashdeskResponse(owner == null || owner.equals(deviceId) ? null : new WicloudError("Kasse ist einem anderen Gerät zugeordnet"));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Reports that the cashdesk uses the TSE since the time (ms); null when the cloud accepts it. */
    public synchronized WicloudError addTseUsing(String deviceId, String cashdeskSerial, String tseSerial, long since) {
        if (deviceId == null || deviceId.isEmpty()) {
            return new WicloudError(NOT_REGISTERED);
        }
        List<Object[]> usings = tseUsings.computeIfAbsent(cashdeskSerial, k -> new ArrayList<>());
        for (Object[] using : usings) {
            if ((long) using[1] > since) {
                return new WicloudError("Für diese Kasse ist bereits eine spätere TSE-Nutzung gemeldet");
            } else if (using[0].equals(tseSerial) && (long) using[1] == since) {
                return null;
            }
        }
        usings.add(new Object[]{tseSerial, since});
        return null;
    }

    /** Adds the records (by key) to the cashdesk's archive; null when the cloud accepts them. */
    public synchronized WicloudError archiveDataByLaw(String deviceId, String cashdeskSerial, Map<String, String> records) {
        if (deviceId == null || deviceId.isEmpty()) {
            return new WicloudError(NOT_REGISTERED);
        }
        archives.computeIfAbsent(cashdeskSerial, k -> new HashMap<>()).putAll(records);
        return null;
    }

    /** The cashdesk's archived records by key; null for an unregistered device. */
    public synchronized Map<String, String> getArchivedDataByLaw(String deviceId, String cashdeskSerial) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        return new HashMap<>(archives.getOrDefault(cashdeskSerial, new HashMap<>()));
    }
}
