/*
 * Keeps connected endpoints keyed by id in insertion order and tells listeners about each add and
 * each actual removal. NearbyInterface feeds it from its connection callbacks, and getAllByType
 * filters by the type each peer announced.
 */
package com.tormetra.android.signage.nearby;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The connected endpoints by id; listeners hear when one comes or goes. */
public class NearbyEndpointCollection {

    private final Map<String, NearbyEndpoint> endpoints = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void addEndpoint(NearbyEndpoint endpoint);

        void removeEndpoint(NearbyEndpoint endpoint);
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void add(NearbyEndpoint endpoint) {
        // A second add with the same id replaces the entry and notifies the listeners again.
        endpoints.put(endpoint.getId(), endpoint);
        // Iterates over a copy so a listener can add or remove listeners while being called
        // without a ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) l.addEndpoint(endpoint);
    }

    void remove(String id) {
        NearbyEndpoint endpoint = endpoints.remove(id);
        // An unknown id is ignored and no listener is called.
        if (endpoint != null)
            for (Listener l : new ArrayList<>(listeners)) l.removeEndpoint(endpoint);
    }

    List<NearbyEndpoint> getAllByType(String type) {
        List<NearbyEndpoint> result = new ArrayList<>();
        for (NearbyEndpoint ep : endpoints.values())
            if (ep.getType().equals(type)) result.add(ep);
        return result;
    }
}
