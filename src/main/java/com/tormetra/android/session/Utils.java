/*
 * Turns a password and salt into a 64-character lower-case hex SHA-256 digest.
 */
package com.tormetra.android.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /** SHA-256 of password followed by salt, as lower-case hex. */
    public static String createdSaltedPassword(String password, String salt) {
        try {
            // The salt is appended after the password and both are encoded as UTF-8; changing
            // either choice changes every resulting hash.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((password + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints negative bytes unsigned, so each of the 32
                // bytes gives two digits, e.g. 10 gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
