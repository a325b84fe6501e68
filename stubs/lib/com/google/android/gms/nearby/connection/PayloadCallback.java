/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * receives the payloads of a connected endpoint.
 */
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {

    /**
     * Nearby's callback also requires onPayloadTransferUpdate, which this stub lacks and never
     * calls.
     */
    public abstract void onPayloadReceived(String endpointId, Payload payload);
}
