package com.elvalio.revetwofa.utils;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.elvalio.revetwofa.security.DeCryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Wraps the account salt with an AES key that stays in the Android keystore, so the stored salt is
 * of no use off this device. AES/GCM as DeCryptor reads it; the wrapped text is
 * Base64(IV) + ":" + Base64(cipher text).
 */

public class KeyHelper {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ALIAS = "com.elvalio.revetwofa.salt_key";
    private static final String SEPARATOR = ":";

    private static KeyHelper instance;

    public static synchronized KeyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyHelper();
        }
        return instance;
    }

    /**
     * Null gives null. Keystore failures (no AES keys below API 23, a store that cannot be read,
     * a key it refuses) are thrown as NoSuchProviderException.
     */
    public String encrypt(Context context, String plain)
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        if (plain == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchProviderException("AES keys in the Android keystore need API 23");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            NoSuchProviderException wrapped = new NoSuchProviderException(ANDROID_KEY_STORE + ": " + e);
            wrapped.initCause(e);
            throw wrapped;
        }
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + SEPARATOR
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * A value that is not in the wrapped form (null, "", or a salt stored as received because
     * wrapping failed) is returned as it is.
     */
    public String decrypt(Context context, String wrapped) throws GeneralSecurityException, IOException {
        if (wrapped == null || !wrapped.contains(SEPARATOR)) {
            return wrapped;
        }
        String[] parts = wrapped.split(SEPARATOR);
        return new DeCryptor().decryptData(context, ALIAS, Base64.decode(parts[1], Base64.NO_WRAP),
                Base64.decode(parts[0], Base64.NO_WRAP));
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }
}
