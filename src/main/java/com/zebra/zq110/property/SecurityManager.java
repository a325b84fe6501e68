/*
 * Returns a new zero-length array on every call, so writing it adds no bytes.
 */
package com.zebra.zq110.property;

public final class SecurityManager {

    /**
     * The prefix ZQ110 puts before text and barcodes in standard mode. Standard ESC/POS needs
     * none, so it is empty.
     */
    public static byte[] getSecurityCode() {
        return new byte[0];
    }

    private SecurityManager() {
    }
}
