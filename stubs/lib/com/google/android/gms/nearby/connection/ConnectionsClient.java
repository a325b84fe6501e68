/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the connections client. Each client is one endpoint; advertisers and discoverers of the same
 * application meet in memory, and callbacks and byte payloads reach the other side through the
 * main looper, as Play services delivers them.
 */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Nearby, where ConnectionsClient is an interface obtained from Nearby.getConnectionsClient
 * and every call returns a Task, this is a class built directly and its calls return nothing, so
 * no failure ever reaches the caller.
 */
public class ConnectionsClient {

    private static final int STATUS_CONNECTION_REJECTED = 8004;
    private static final List<ConnectionsClient> CLIENTS = new ArrayList<>();
    private static int lastId;

    private final Context app;
    private final String id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private String name;
    private String serviceId;
    private ConnectionLifecycleCallback advertising;
    private String discoveryServiceId;
    private EndpointDiscoveryCallback discovery;

    /** This client's side of a connection to a peer. */
    private static class Link {
        final ConnectionsClient peer;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;

        Link(ConnectionsClient peer, ConnectionLifecycleCallback lifecycle) {
            this.peer = peer;
            this.lifecycle = lifecycle;
        }
    }

    public ConnectionsClient(Context context) {
        app = context.getApplicationContext();
        synchronized (CLIENTS) {
            id = String.format("%04X", ++lastId);
            CLIENTS.add(this);
        }
    }

    private List<ConnectionsClient> peers() {
        List<ConnectionsClient> peers = new ArrayList<>();
        synchronized (CLIENTS) {
            for (ConnectionsClient c : CLIENTS)
                if (c != this && c.app == app) peers.add(c);
        }
        return peers;
    }

    public void startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        this.name = name;
        this.serviceId = serviceId;
        advertising = callback;
        for (ConnectionsClient c : peers()) c.found(this);
    }

    public void stopAdvertising() {
        advertising = null;
    }

    public void startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discoveryServiceId = serviceId;
        discovery = callback;
        for (ConnectionsClient c : peers()) found(c);
    }

    public void stopDiscovery() {
        discovery = null;
    }

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback cb = discovery;
        if (cb != null && advertiser.advertising != null && advertiser.serviceId.equals(discoveryServiceId)) {
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.name);
            main.post(() -> cb.onEndpointFound(advertiser.id, info));
        }
    }

    /** Asks an advertiser for a connection; both sides then accept or reject it. */
    public void requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        // An endpoint id that is unknown or not advertising is skipped without a word here, where
        // Nearby would fail the returned Task.
        for (ConnectionsClient peer : peers()) {
            ConnectionLifecycleCallback other = peer.advertising;
            if (peer.id.equals(endpointId) && other != null) {
                // The authentication digits come from a hash of the two ids here, not from
                // Nearby's encrypted handshake.
                String digits = String.format("%04d", Math.abs((id + peer.id).hashCode()) % 10000);
                links.put(peer.id, new Link(peer, callback));
                peer.links.put(id, new Link(this, other));
                String peerName = peer.name;
                main.post(() -> callback.onConnectionInitiated(peer.id, new ConnectionInfo(peerName, digits, false)));
                main.post(() -> other.onConnectionInitiated(id, new ConnectionInfo(name, digits, true)));
            }
        }
    }

    public void acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        Link link = links.get(endpointId);
        if (link == null) return;
        link.payloads = payloadCallback;
        Link back = link.peer.links.get(id);
        if (back != null && back.payloads != null) {
            resolve(link, new Status(0));
            resolve(back, new Status(0));
        }
    }

    public void rejectConnection(String endpointId) {
        Link link = links.remove(endpointId);
        if (link == null) return;
        Link back = link.peer.links.remove(id);
        resolve(link, new Status(STATUS_CONNECTION_REJECTED));
        if (back != null) resolve(back, new Status(STATUS_CONNECTION_REJECTED));
    }

    private void resolve(Link link, Status status) {
        String peerId = link.peer.id;
        main.post(() -> link.lifecycle.onConnectionResult(peerId, new ConnectionResolution(status)));
    }

    /** Delivers the payload when the connection is accepted on both sides. */
    public void sendPayload(String endpointId, Payload payload) {
        // A payload for an endpoint not accepted on both sides is dropped without notice here,
        // where Nearby fails the Task.
        Link link = links.get(endpointId);
        Link back = link == null ? null : link.peer.links.get(id);
        if (link != null && link.payloads != null && back != null && back.payloads != null)
            main.post(() -> back.payloads.onPayloadReceived(id, payload));
    }

    /** Only the other side hears of the disconnection. */
    public void disconnectFromEndpoint(String endpointId) {
        Link link = links.remove(endpointId);
        Link back = link == null ? null : link.peer.links.remove(id);
        if (back != null) main.post(() -> back.lifecycle.onDisconnected(id));
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String endpointId : new ArrayList<>(links.keySet())) disconnectFromEndpoint(endpointId);
    }
}
