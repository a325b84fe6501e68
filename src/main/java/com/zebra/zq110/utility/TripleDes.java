/*
 * Builds a 24-byte triple DES key from hex text and decrypts whole 8-byte blocks in ECB mode
 * without padding; any failure returns null instead of throwing.
 */
package com.zebra.zq110.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts MSR track data encrypted by the printer with triple DES.
 */
public final class TripleDes {

    /**
     * No key is known for any printer model, so there is none to give: decryptTrackData then
     * returns null.
     */
    public static String getKey(int printerModel) {
        return null;
    }

    /**
     * @param key 16 (K1 K2, used as K1 K2 K1) or 24 key bytes as hex digits
     * @return the plain data, or null if the key or the data length (a multiple of 8) is wrong
     */
    public static byte[] decrypt(byte[] encrypted, String key) {
        try {
            byte[] k = new byte[24];
            int n = key.length() / 2;
            // n counts key bytes, so only 32 or 48 hex digits pass; a null key throws here and
            // also gives null.
            if (n != 16 && n != 24) return null;
            for (int i = 0; i < 24; i++) {
                // Byte i is key byte i % n, so a 16-byte key repeats bytes 0 to 7 as bytes 16 to
                // 23.
                k[i] = (byte) Integer.parseInt(key.substring(2 * (i % n), 2 * (i % n) + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    private TripleDes() {
    }
}
