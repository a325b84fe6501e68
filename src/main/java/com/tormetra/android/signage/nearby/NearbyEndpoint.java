/*
 * Wraps one connected peer together with the client that reaches it, and send turns text into a
 * byte payload. The package-private constructor keeps creation inside this package, where
 * NearbyInterface builds one for each successful connection.
 */
package com.tormetra.android.signage.nearby;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.Payload;

import java.nio.charset.StandardCharsets;

/** A connected endpoint: its Nearby id and the type it announced. */
public class NearbyEndpoint {

    private final ConnectionsClient client;
    private final String id;
    private final String type;

    NearbyEndpoint(ConnectionsClient client, String id, String type) {
        this.client = client;
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void send(String data) {
        // Encoded as UTF-8 to match NearbyInterface, which decodes received bytes the same way.
        client.sendPayload(id, Payload.fromBytes(data.getBytes(StandardCharsets.UTF_8)));
    }
}
