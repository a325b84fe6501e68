/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * what a discoverer hears about advertisers.
 */
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {

    /**
     * Nearby's callback also declares onEndpointLost; this stub has no lost event at all.
     */
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);
}
