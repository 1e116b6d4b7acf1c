package com.elvalio.revetwofa.security;

import android.content.SharedPreferences;

import com.elvalio.revetwofa.database.AccountPreferences;

/**
 * Class handling key encryption.
 *
 */

public class EnCryptor {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    // Initialization vector
    private byte[] iv;

    // Encrypted data
    private byte[] encryption;

    // Algorithm we use for encryption and decryption.
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;

    public static byte[] iv1;

    public byte[] getEncryption() {
        return encryption;
    }

    public byte[] getIv() {
        return iv;
    }

}
