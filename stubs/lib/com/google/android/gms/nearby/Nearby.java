/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the entry point that hands out a connections client.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {

    /** Each client is one endpoint; clients of the same application meet in memory. */
    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient(context);
    }
}
