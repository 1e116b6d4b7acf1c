/*
 * These tests check the key that opens the account backups. A URI encrypted by
 * Encryption.encryption_ under a hash is restored from a sync reply only while the stored
 * hash_password equals that hash. A salt that arrives in a sync reply is stored wrapped; once
 * unwrapped by KeyHelper, Create_Password_hash uses it to produce the same hash the parser saved.
 * AndroidKeyStoreStandIn.install runs before each test so that KeyHelper has a keystore to use.
 */
package com.elvalio.revetwofa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubkeystore.AndroidKeyStoreStandIn;

/** The key of the account backups: the URI encryption and the hash of login and stored salt. */
@RunWith(RobolectricTestRunner.class)
public class BackupKeyTest {

    private static final String SECRET = "JBFHX9CSUMMI2IFV";
    private static final String URI = "otpauth://totp/Example:alice?secret=" + SECRET + "&issuer=Example";

    private Context context;
    private AccountPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        prefs = new AccountPreferences(context);
    }

    /** A sync reply as the server sends it, with the given Accounts and extra header keys. */
    private static String syncReply(JSONArray accounts, String extra) throws Exception {
        // The extra text is placed inside the braces as JSON members:
        // "AccEncrypt:true,SaltToEncAcc:'s4lt'" gives AccEncrypt true and SaltToEncAcc "s4lt",
        // because org.json accepts unquoted keys and single quotes.
        JSONObject reply = new JSONObject("{" + extra + "}");
        return reply.put("registerOrg", "[]").put("Accounts", accounts).put("deviceName", "Phone")
                .put("deviceList", "[]").toString();
    }

    /**
     * True only if some parsed account decrypted to the known secret; a wrong key or an empty list
     * gives false.
     */
    private boolean restores(String reply) {
        for (AccountDTO dto : ParseResponse.parseSyncResponse(reply, context)) {
            if (SECRET.equals(dto.getSecret())) return true;
        }
        return false;
    }

    @Test
    public void backupOpensWithItsHashOnly() throws Exception {
        // ConfirmAccountDialog encrypts a new account's URI with the stored hash_password.
        String backup = Encryption.encryption_(URI, "hash-one");
        String reply = syncReply(new JSONArray().put(new JSONObject().put("EncAccountData", backup)
                .put("CreationTime", "1")), "");

        // commit writes synchronously, so the parser reads the new hash straight away.
        prefs.prefsReveSecure().edit().putString("com.elvalio.revetwofa.hash_password", "hash-one").commit();
        assertTrue(restores(reply));
        prefs.prefsReveSecure().edit().putString("com.elvalio.revetwofa.hash_password", "hash-two").commit();
        // The same reply under a different hash restores nothing.
        assertFalse(restores(reply));
    }

    @Test
    public void storedSaltGivesTheSameHashAgain() throws Exception {
        DBHelper db = new DBHelper(context);
        db.insertSessionID("sid");
        // Gives the parser a signed-in user with country code 91 and number 9876543210.
        db.insertLoginDetailTable("sid", "9876543210", 91, "id", "name", "mac", "pw", 1);
        ParseResponse.parseSyncResponse(syncReply(new JSONArray(), "AccEncrypt:true,SaltToEncAcc:'s4lt'"), context);
        String stored = prefs.getString("com.elvalio.revetwofa.saltToEncode");
        // The salt is not stored as received; it is wrapped first.
        assertNotEquals("s4lt", stored);

        // MainActivity's start: unwrap the stored salt and hash country code + mobile with it.
        final Bundle[] result = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            result[0] = (Bundle) msg.obj;
            return true;
        });
        String salt = KeyHelper.getInstance(context).decrypt(context, stored);
        // The input is the country code followed by the mobile number: 91 and 9876543210.
        Create_Password_hash hashing = new Create_Password_hash(handler, context, "hash", "919876543210", salt);
        // Another screen's hash, made meanwhile, keeps its own handler: this answer still comes here.
        new Create_Password_hash(new Handler(Looper.getMainLooper()), context, "other", "919876543211", salt);
        hashing.start();
        // Polls for up to ten seconds, idling the main looper, because the hash arrives as a
        // message posted there; if it never arrives, result[0] stays null and the next line
        // throws.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String hash = result[0].getString("hash");
        assertEquals(prefs.getString("com.elvalio.revetwofa.hash_password"), hash);
        // A different salt must give a different hash.
        assertNotEquals(hash, PasswordHash.createHash("919876543210", "other"));
    }
}
