/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the options of discovery; in memory the strategy changes nothing.
 */
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions();
        }
    }
}
