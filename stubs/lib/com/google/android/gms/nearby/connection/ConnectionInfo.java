/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the other side of a connection being set up.
 */
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {

    private final String endpointName;
    private final String authenticationDigits;
    private final boolean incoming;

    ConnectionInfo(String endpointName, String authenticationDigits, boolean incoming) {
        this.endpointName = endpointName;
        this.authenticationDigits = authenticationDigits;
        this.incoming = incoming;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationDigits() {
        return authenticationDigits;
    }

    public boolean isIncomingConnection() {
        return incoming;
    }
}
