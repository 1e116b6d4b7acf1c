/*
 * Decrypts AES-GCM ciphertext with a secret key held in the Android Keystore under a given alias.
 * The keystore is opened once in the constructor. Each decryptData call looks up the key by alias,
 * sets up the cipher with the supplied IV and returns the plaintext as a UTF-8 string.
 */
package com.elvalio.revetwofa.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.utils.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Class handling key decryption.
 *
 */

public class DeCryptor {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    // A key store of our package
    private KeyStore keyStore;

    // Algorithm we use for encryption and decryption.
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;

    /**
     * Creates a new DeCryptor.

     */
    public DeCryptor() throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        // The AndroidKeyStore provider is opened by loading with a null parameter; it takes no
        // stream or password.
        initKeyStore();
    }

    /**
     * Initialize the key store.
     */
    private void initKeyStore() throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        // Get the reference to the key store
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // Load the key store contents
        keyStore.load(null);
    }

    /**
     * Decrypt data for the given alias.
     */
    public String decryptData(Context context, final String alias, final byte[] encrypted, final byte[] iv)
            throws UnrecoverableEntryException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, IOException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // The preferences and editor are rebuilt on every call from the passed context.
        preferences = new AccountPreferences(context);
        prefEditor = preferences.prefsReveSecure().edit();
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.getIV();

        // The logged IV is the stored preference value; decryption uses the iv argument, so the
        // caller must pass the same IV bytes that encryption produced.
        Utils.myLogs("KeyStore", "IV (DEcryptor)   :  "+preferences.getString("com.elvalio.revetwofa.iv"));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // GCMParameterSpec needs API 19, hence the version check; the tag length is 128 bits,
            // so the ciphertext must end with a 16-byte tag.
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            c.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec);
        }
        // GCM checks the tag in doFinal, so altered ciphertext, a wrong IV or a wrong key throws
        // AEADBadTagException, a BadPaddingException, instead of returning text.
        return new String(c.doFinal(encrypted), "UTF-8");
    }

    /**
     * Get the secret key for the given alias (tag).
     */
    private SecretKey getSecretKey(final String alias)
            throws NoSuchAlgorithmException, UnrecoverableEntryException,
            KeyStoreException {
        // KeyStore.getEntry returns null for an unknown alias, which makes this line throw
        // NullPointerException; an entry that is not a secret key throws ClassCastException.
        return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null))
                .getSecretKey();
    }
}
