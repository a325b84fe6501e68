/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * the options of advertising; in memory the strategy changes nothing.
 */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions();
        }
    }
}
