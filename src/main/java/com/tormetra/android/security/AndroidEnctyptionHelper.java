/*
 * Creates, finds, deletes and loads an EC key pair stored as two files in the app's files
 * directory. The directory lives in a static field that init sets; createNewKeys calls init
 * itself, while hasKeyset and getPublicKey treat an unset directory as no key. Keys are written in
 * their default encodings, PKCS#8 for the private key and X.509 for the public key, which is why
 * getPublicKey reads the public file with X509EncodedKeySpec.
 */
package com.tormetra.android.security;

import android.content.Context;

import com.tormetra.android.log.WiLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

/** The device's signing key pair (EC P-256), kept in the app's private storage. */
public class AndroidEnctyptionHelper {

    /**
     * Signature algorithm name matching this P-256 key for use with java.security.Signature.
     */
    public static final String ALGORITHM = "SHA256withECDSA";

    private static File dir;

    /** Names the app's private storage; called when the app's screens start. */
    public static void init(Context context) {
        dir = context.getApplicationContext().getFilesDir();
    }

    private static File file(String name) {
        return new File(dir, name);
    }

    public static boolean hasKeyset() {
        // Both files must exist; a pair with one file missing counts as no key set.
        return dir != null && file("signing.key").exists() && file("signing.pub").exists();
    }

    public static void createNewKeys(Context context) {
        init(context);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            // The private key is written first, so if the second write fails only signing.key
            // exists and hasKeyset stays false.
            Files.write(file("signing.key").toPath(), pair.getPrivate().getEncoded());
            Files.write(file("signing.pub").toPath(), pair.getPublic().getEncoded());
        } catch (GeneralSecurityException | IOException e) {
            // The method returns normally after a failure, so check hasKeyset afterwards to learn
            // whether keys exist.
            WiLog.e(new IllegalStateException("key pair not created", e));
        }
    }

    /** Drops the key pair, e.g. one whose public key could not be recorded. */
    public static void deleteKeys() {
        // The results of delete are ignored, so a file that is already missing causes no error.
        file("signing.key").delete();
        file("signing.pub").delete();
    }

    public static PublicKey getPublicKey() {
        try {
            // Gives null when no key set is present or the file cannot be read or parsed, instead
            // of throwing.
            return hasKeyset() ? KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(file("signing.pub").toPath()))) : null;
        } catch (GeneralSecurityException | IOException e) {
            WiLog.e(e);
            return null;
        }
    }
}
