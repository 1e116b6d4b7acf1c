package com.elvalio.revetwofa.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Password-based encryption of an account (its otpauth URI) for the server backup. It depends on
 * the password only, so a backup made on one device opens on another. AES-256-CBC through
 * CryptLib: the key is the SHA-256 of the password (32 hex characters), and the output is hex
 * text, a fresh 16-character IV followed by the cipher text.
 */

public class Encryption {

    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    public static String encryption_(String plain, String password)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
            BadPaddingException, UnsupportedEncodingException, InvalidParameterSpecException,
            IllegalBlockSizeException {
        String iv = CryptLib.generateRandomIV(IV_LENGTH);
        try {
            return iv + new CryptLib().encrypt(plain, CryptLib.SHA256(password, KEY_LENGTH), iv);
        } catch (InvalidAlgorithmParameterException e) {
            InvalidParameterSpecException wrapped = new InvalidParameterSpecException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    public static String decrytpion_(String cipher, String password)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
            BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException {
        return new CryptLib().decrypt(cipher.substring(IV_LENGTH), CryptLib.SHA256(password, KEY_LENGTH),
                cipher.substring(0, IV_LENGTH));
    }
}
