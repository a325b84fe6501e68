/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the connection topology.
 */
package com.google.android.gms.nearby.connection;

public final class Strategy {

    /**
     * Only P2P_STAR exists here, of Nearby's three strategies.
     */
    public static final Strategy P2P_STAR = new Strategy();

    private Strategy() {
    }
}
