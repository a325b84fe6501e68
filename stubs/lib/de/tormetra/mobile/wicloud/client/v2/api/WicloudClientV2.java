package de.tormetra.mobile.wicloud.client.v2.api;

import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stands in for the maker's wicloud client library (v2) and its cloud, which can't be had: an
 * in-process cloud that keeps its own state. So far: the TSE each cashdesk uses since when, and the
 * archive of each cashdesk's data by law.
 */
@Singleton
public class WicloudClientV2 {

    private static final String NOT_REGISTERED = "Das Gerät ist nicht bei der wicloud registriert";

    /** Per cashdesk serial: the reported TSE serials with their start times. */
    private final Map<String, List<Object[]>> tseUsings = new HashMap<>();
    private final Map<String, Map<String, String>> archives = new HashMap<>();

    @Inject
    public WicloudClientV2() {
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
