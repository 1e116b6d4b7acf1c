package com.elvalio.revetwofa.security;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 hash of a password with a given salt. The same password and salt always give the same
 * hash: it is the key of every account backup, recomputed on each device.
 */

public class PasswordHash {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBKDF2_ITERATIONS = 1000;
    private static final int HASH_BITS = 256;

    /**
     * Hex text of the hash. The salt must not be null or empty.
     */
    public static String createHash(String password, String salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"),
                PBKDF2_ITERATIONS, HASH_BITS);
        byte[] hash = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
