/*
 * Stand-in for Google Play services Nearby Connections (play-services-nearby, not available):
 * a bytes payload.
 */
package com.google.android.gms.nearby.connection;

public final class Payload {

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * No payload id or type is kept here, unlike Nearby's Payload.
     */
    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public byte[] asBytes() {
        return bytes;
    }
}
