/*
 * Base for listeners registered with NearbyInterface; subclasses must handle connection requests
 * and may override receivedData, which does nothing by default.
 */
package com.tormetra.android.signage.nearby;

/** Hears of connection requests and of data from connected endpoints. */
public abstract class NearbyEndpointCallback {

    /** incoming is false for a connection this side requested. */
    public abstract void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming);

    public void receivedData(String endpoint, String data) {
    }
}
