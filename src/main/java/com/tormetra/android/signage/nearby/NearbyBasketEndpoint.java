/*
 * Adapts a NearbyEndpoint to SignageEndpoint: a basket update goes out as a payload, and the name
 * is the Nearby endpoint id.
 */
package com.tormetra.android.signage.nearby;

import com.tormetra.android.signage.SignageEndpoint;

/** A second screen reached through Nearby; named by its endpoint id. */
public class NearbyBasketEndpoint implements SignageEndpoint {

    private final NearbyEndpoint endpoint;

    public NearbyBasketEndpoint(NearbyEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public void updateBasket(String basket) {
        endpoint.send(basket);
    }

    @Override
    public String getName() {
        return endpoint.getId();
    }
}
