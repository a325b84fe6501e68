/*
 * Wraps one lazily created Nearby ConnectionsClient for both ends of the second-screen link: one
 * side advertises, the other discovers and requests. Each request is recorded with the type taken
 * from the peer's name and offered to every registered callback, which must accept or reject it.
 * Only a successful result for a recorded request adds an endpoint, and a disconnect removes it.
 * Received payloads are decoded and passed to every callback.
 */
package com.tormetra.android.signage.nearby;

import android.content.Context;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.Strategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Nearby Connections for the customer displays. An endpoint announces itself as
 * "type:name"; requests go to the NearbyEndpointCallbacks, accepted connections into the
 * endpoint collection.
 */
public class NearbyInterface {

    /**
     * Advertising and discovery both use this id with the P2P_STAR strategy, so peers see each
     * other only when both match.
     */
    private static final String SERVICE_ID = "com.tormetra.android.signage";
    private final Context context;
    private ConnectionsClient client;
    private final List<NearbyEndpointCallback> callbacks = new ArrayList<>();
    /**
     * Types of peers with a connection in progress; it links onConnectionInitiated to
     * onConnectionResult, because the result carries no endpoint name.
     */
    private final Map<String, String> requestedTypes = new HashMap<>();
    private final NearbyEndpointCollection endpoints = new NearbyEndpointCollection();
    /**
     * Tracks only this object's own calls and is never read back from the client.
     */
    private boolean advertising;

    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // Expects a bytes payload like the one NearbyEndpoint.send produces and decodes it
            // with the same UTF-8.
            String data = new String(payload.asBytes(), StandardCharsets.UTF_8);
            // Iterates over a copy so a callback can remove itself while it is being notified.
            for (NearbyEndpointCallback cb : new ArrayList<>(callbacks)) cb.receivedData(endpointId, data);
        }
    };

    private final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            // The type is the text before the first colon, e.g. "secondscreen:wipos" gives
            // "secondscreen"; a name without a colon is taken whole as the type.
            String type = info.getEndpointName().split(":", 2)[0];
            requestedTypes.put(endpointId, type);
            // Every callback is asked, and accepting or rejecting is left to them through
            // acceptConnection or rejectConnection.
            for (NearbyEndpointCallback cb : new ArrayList<>(callbacks))
                cb.requestedConnection(endpointId, type, info.getAuthenticationDigits(), info.isIncomingConnection());
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            // The entry is removed whether or not the connection worked, so the map does not grow;
            // a result with no recorded type adds nothing.
            String type = requestedTypes.remove(endpointId);
            if (type != null && resolution.getStatus().isSuccess())
                endpoints.add(new NearbyEndpoint(client(), endpointId, type));
        }

        @Override
        public void onDisconnected(String endpointId) {
            endpoints.remove(endpointId);
        }
    };

    /** A service builds this before its context is attached, so the client comes on first use. */
    public NearbyInterface(Context context) {
        this.context = context;
    }

    private ConnectionsClient client() {
        if (client == null) client = Nearby.getConnectionsClient(context);
        return client;
    }

    public List<NearbyEndpoint> getAllEndpointsByType(String type) {
        return endpoints.getAllByType(type);
    }

    public void addCallback(NearbyEndpointCallback callback) {
        // Duplicate registrations are ignored, so one callback is never called twice for the same
        // event.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(NearbyEndpointCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public void startAdvertising(String name, String type) {
        // Announces the name as "type:name", the form that onConnectionInitiated splits and
        // connectTo matches.
        client().startAdvertising(type + ":" + name, SERVICE_ID, lifecycle,
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build());
        // Set as soon as the request is made, without waiting for the client to report whether
        // advertising started.
        advertising = true;
    }

    public void stopAdvertising() {
        client().stopAdvertising();
        advertising = false;
    }

    /** Looks for an endpoint advertising name and type and asks it to connect as ownType. */
    public void connectTo(String name, String type, String ownType) {
        // Discovery stops at the first endpoint whose name matches exactly, and other endpoints
        // are passed over.
        client().startDiscovery(SERVICE_ID, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                if (info.getEndpointName().equals(type + ":" + name)) {
                    client().stopDiscovery();
                    // The request names this side ownType:name, e.g. connectTo("wipos", "cashbox",
                    // "secondscreen") requests as "secondscreen:wipos", so the advertiser records
                    // this side's type as "secondscreen".
                    client().requestConnection(ownType + ":" + name, endpointId, lifecycle);
                }
            }
        }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build());
    }

    /** Stops advertising and discovery and leaves every connection. */
    public void close() {
        client().stopAllEndpoints();
        // Reset so that isAdvertising matches the client, which has stopped advertising.
        advertising = false;
    }

    /** The page is loaded on each device with its own headers; none travel over Nearby. */
    public void setRequestHeaderProvider(RequestHeaderProvider requestHeaderProvider) {
    }

    public void acceptConnection(String endpoint) {
        // Payloads from this endpoint go to payloadCallback, but the endpoint joins the collection
        // only when onConnectionResult reports success.
        client().acceptConnection(endpoint, payloadCallback);
    }

    public void rejectConnection(String endpoint) {
        // onConnectionResult then gets a failure, which clears the recorded type without adding an
        // endpoint.
        client().rejectConnection(endpoint);
    }

    public void addEndpointListener(NearbyEndpointCollection.Listener listener) {
        // A listener hears only about endpoints added after it registers; endpoints already
        // present are not replayed.
        endpoints.addListener(listener);
    }

    public void removeEndpointListener(NearbyEndpointCollection.Listener listener) {
        endpoints.removeListener(listener);
    }
}
