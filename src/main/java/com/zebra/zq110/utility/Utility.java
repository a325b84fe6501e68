/*
 * Formats bytes as spaced lowercase hex and copies array ranges; a null array prints as the text
 * null.
 */
package com.zebra.zq110.utility;

import java.util.Arrays;

public final class Utility {

    public static String toHexString(byte[] data) {
        return data == null ? "null" : toHexString(data, 0, data.length);
    }

    /** Two hex digits per byte, separated by spaces, e.g. "1b 40". */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // An empty range gives an empty string; a range past the array's end throws.
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) sb.append(' ');
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }

    private Utility() {
    }
}
