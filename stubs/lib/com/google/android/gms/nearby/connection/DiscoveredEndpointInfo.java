/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * an advertiser as a discoverer sees it.
 */
package com.google.android.gms.nearby.connection;

/**
 * Unlike Nearby's class, this one carries only the endpoint name and no service id.
 */
public final class DiscoveredEndpointInfo {

    private final String endpointName;

    DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
