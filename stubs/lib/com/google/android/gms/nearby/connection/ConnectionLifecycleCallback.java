/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * what an advertiser or requester hears about a connection.
 */
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {

    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    public abstract void onDisconnected(String endpointId);
}
