/*
 * Robolectric tests drive the app through AppHost, a simulated device with a fake server in the
 * static AppHost.server, and check that account adds, edits and deletes reach the server backup
 * and return after a reinstall or a new sign-in. The helpers read both sides: the account table
 * through DBHelper and preferences through AccountPreferences on the app's context, and the
 * server's stored list decrypted with the app's hash_password preference. Each test signs in with
 * its own number and compares the two sides after a run of UI steps; syncInSettings and
 * passwordSignIn bundle the steps several tests share.
 */
package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.AppStart;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.security.Encryption;
import com.elvalio.revetwofa.server.response.ParseResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * Secret of the alice account and also of CAROL's URI, so assertShowsAlicesCode can check
     * either row.
     */
    private static final String ALICE = "JBSWY3DPEHPK3PXP";
    /** The account a password user has backed up under the password. */
    private static final String CAROL = "otpauth://totp/Bitbucket:carol?secret=" + ALICE + "&issuer=Bitbucket";
    /**
     * The helpers build DBHelper and AccountPreferences on this context to read what the app under
     * test has stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Settings, Sync, back to the list. */
    private static void syncInSettings(AppHost host) {
        host.menu("action_settings");
        host.click("button_backup");
        // Two simulated seconds let the sync finish before a caller reads the server.
        host.advance(Duration.ofSeconds(2));
        // The sync may already have returned to MainActivity; back is pressed only otherwise, so
        // every caller ends on the account list.
        if (!host.top().getClass().getSimpleName().equals("MainActivity")) {
            host.back();
        }
    }

    /** Number, Next, the password, Log in. */
    private static void passwordSignIn(AppHost host, String number) {
        host.launch();
        host.advance(Duration.ofSeconds(3));
        host.type("numberfield", number);
        host.click("next_button");
        // Same password the password tests register with addPasswordUser.
        host.type("enter_password", "pa+55&word");
        host.click("login_register");
        host.advance(Duration.ofSeconds(2));
    }

    /** Names of the app's accounts, registration ones included, in list order. */
    private List<String> appAccounts() {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even when a column read throws.
        try (Cursor c = new DBHelper(app).getAccountDetails(app)) {
            for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
                // Rows whose column 11 holds 2 are left out; column 1 is the account name.
                if (c.getInt(11) != 2) {
                    names.add(c.getString(1));
                }
            }
        }
        return names;
    }

    private String pref(String key) {
        // Keys are namespaced, e.g. pref("hash_password") reads
        // "com.elvalio.revetwofa.hash_password".
        return new AccountPreferences(app).getString("com.elvalio.revetwofa." + key);
    }

    /** The server's stored list of this user, each entry decrypted with the app's key. */
    private List<String> serverList(String number) throws Exception {
        JSONArray backup = AppHost.server.getBackup(91, number);
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < backup.length(); i++) {
            // Decrypting with the current hash_password only works while the server data is keyed
            // the same way; the re-encode test decrypts directly with another key instead.
            uris.add(Encryption.decrytpion_(backup.getJSONObject(i).getString("EncAccountData"), pref("hash_password")));
        }
        return uris;
    }

    /** Opens row n's code and checks it against RFC 6238 (SHA-1, 6 digits, 30 s) for ALICE at the app's clock. */
    private static void assertShowsAlicesCode(AppHost host, int n) throws Exception {
        // false opens the row's code screen; true is the long press the other tests follow with an
        // Edit or Delete tap.
        AppStart.row(host, "drag_list_view", n, false);
        // SHA-1 HMAC with a 30 second period.
        AccountJobsTest.assertShowsCode(host, "HmacSHA1", 30);
        host.back();
    }

    @Test
    public void addEditDeleteAndSyncBackUpTheListAndAnOfflineChangeGoesWithTheNext() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9813000101");
        host.addByHand(2, "alice", ALICE);
        host.addByHand(2, "bob", "GEZDGNBVGY3TQOJQ");
        // Long press row 1, bob, and confirm the delete.
        AppStart.row(host, "drag_list_view", 1, true);
        host.tap("Delete");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Row 0 is alice, renamed to alice2.
        AppStart.row(host, "drag_list_view", 0, true);
        host.tap("Edit");
        host.type("edit_account", "alice2");
        host.click("update");
        host.network(false);
        host.addByHand(2, "carol", "GEZDGNBVGY3TQOJR");
        // carol was added offline, so the server still holds only alice2.
        assertEquals(1, serverList("9813000101").size());
        host.network(true);
        // The next online sync carries the pending offline add along with it.
        syncInSettings(host);
        List<String> backup = serverList("9813000101");
        assertEquals(2, backup.size());
        assertTrue(backup.get(0).contains(":alice2?") && backup.get(1).contains(":carol?"));
        assertEquals(Arrays.asList("alice2", "carol"), appAccounts());
    }

    @Test
    public void theSameNumberOnAFreshInstallGetsItsAccountsBackWithTheSameCodes() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9813000102");
        host.addByHand(2, "alice", ALICE);
        // No issuer parameter: the issuer comes from the label.
        AppHost.server.addOrgAccount(91, "9813000102", "otpauth://totp/Org:staff?secret=GEZDGNBVGY3TQOJQ", "");
        host.reinstall();
        // The reinstall leaves the account table empty, so both rows below come from the server.
        assertEquals(0, new DBHelper(app).getAccountDetailsCount());
        host.signIn("9813000102");
        // The server-added staff comes first, then alice.
        assertEquals(Arrays.asList("staff", "alice"), appAccounts());
        try (Cursor c = new DBHelper(app).getAccountDetails(app)) {
            for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
                if (c.getString(1).equals("staff")) {
                    // Column 2 holds the issuer, taken from the label's "Org:" prefix.
                    assertEquals("Org", c.getString(2));
                }
            }
        }
        // Row 1 is alice after the restore.
        assertShowsAlicesCode(host, 1);
    }

    @Test
    public void aPasswordSignInReKeysTheAccountsAndLaterAddsAndRenamesKeepThemAll() throws Exception {
        AppHost host = new AppHost();
        AppHost.addPasswordUser(91, "9813000103", "pa+55&word", CAROL);
        passwordSignIn(host, "9813000103");
        // Signing in with the password stores a non-empty key.
        assertNotEquals("", pref("hash_password"));
        // The backed-up entry decrypts with the newly stored key to exactly CAROL, so the sign-in
        // has re-keyed it.
        assertEquals(Arrays.asList(CAROL), serverList("9813000103"));
        host.addByHand(2, "dan", "GEZDGNBVGY3TQOJQ");
        AppStart.row(host, "drag_list_view", 0, true);
        host.tap("Edit");
        host.type("edit_account", "carol2");
        host.click("update");
        syncInSettings(host);
        List<String> backup = serverList("9813000103");
        // Only the label changes in the synced URI; secret and issuer stay as they were.
        assertEquals(Arrays.asList(CAROL.replace(":carol?", ":carol2?")), backup.subList(0, 1));
        assertTrue(backup.get(1).contains(":dan?secret=GEZDGNBVGY3TQOJQ"));
        assertEquals(Arrays.asList("carol2", "dan"), appAccounts());
        // Row 0, now carol2, still holds ALICE's secret.
        assertShowsAlicesCode(host, 0);
    }

    @Test
    public void aPasswordSignInThatReEncodesMovesTheBackupToTheNumberAndTheNumberThenSignsInBySms() throws Exception {
        AppHost host = new AppHost();
        AppHost.addPasswordUser(91, "9813000106", "pa+55&word", CAROL);
        // Flags this user so the password sign-in must re-encode the backup.
        AppHost.server.requireReEncode(91, "9813000106");
        passwordSignIn(host, "9813000106");
        assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
        JSONArray reEncoded = AppHost.server.getBackup(91, "9813000106");
        // The re-encoded entry decrypts with 91 followed by the number, with no password involved.
        assertEquals(CAROL, Encryption.decrytpion_(reEncoded.getJSONObject(0).getString("EncAccountData"), "919813000106"));
        syncInSettings(host);
        // After a sync the same entry also decrypts with the app's hash_password.
        assertEquals(Arrays.asList(CAROL), serverList("9813000106"));
        host.addByHand(2, "dan", "GEZDGNBVGY3TQOJQ");
        assertEquals(2, serverList("9813000106").size());
        host.reinstall();
        // After the reinstall a plain sign-in with the number, no password, restores both
        // accounts.
        host.signIn("9813000106");
        assertEquals(Arrays.asList("carol", "dan"), appAccounts());
        assertShowsAlicesCode(host, 0);
    }

    @Test
    public void aReloginInTheMiddleOfABackupThenAFreshStartStillShowsTheCodes() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9813000104");
        host.addByHand(2, "alice", ALICE);
        // Sessions expire between two adds, so the second backup has to sign in again before it
        // can send.
        AppHost.server.expireSessions();
        host.addByHand(2, "bob", "GEZDGNBVGY3TQOJQ");
        // Both entries arrived despite the expired session.
        assertEquals(2, serverList("9813000104").size());
        host.back();
        // A relaunch followed by a sync still shows the same list and a correct code for alice.
        host.launch();
        host.advance(Duration.ofSeconds(3));
        syncInSettings(host);
        assertEquals(Arrays.asList("alice", "bob"), appAccounts());
        assertShowsAlicesCode(host, 0);
    }

    @Test
    public void logoutSendsThePendingBackupFirstThenClearsTheApp() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9813000105");
        // alice is added offline, so her backup is still pending when the exit is chosen.
        host.network(false);
        host.addByHand(2, "alice", ALICE);
        host.network(true);
        host.menu("action_exit");
        assertEquals(LoginActivity.class, host.top().getClass());
        // The pending entry reached the server before the app was cleared.
        assertEquals(1, AppHost.server.getBackup(91, "9813000105").length());
        // Both the account and the login tables are empty after logout.
        assertEquals(0, new DBHelper(app).getAccountDetailsCount() + new DBHelper(app).getLoginCount());
        assertEquals("", pref("hash_password"));
    }

    /** A sync answered with an error page, not JSON, after an add, an edit or a delete fails and keeps the accounts. */
    @Test
    public void aSyncReplyThatIsNoJsonFailsAndKeepsTheAccounts() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9813000108");
        host.addByHand(2, "alice", ALICE);
        // Only the next call to this sync path fails; later calls succeed.
        AppHost.server.failNext("v3/user/data/sync");
        host.addByHand(2, "bob", "GEZDGNBVGY3TQOJQ");
        // The toast text, surrounding spaces included, is compared exactly.
        assertEquals(" Sync Failed ", ShadowToast.getTextOfLatestToast());
        // The failed sync leaves the local add in place.
        assertEquals(Arrays.asList("alice", "bob"), appAccounts());
        host.back();

        AppHost.server.failNext("v3/user/data/sync");
        AppStart.row(host, "drag_list_view", 0, true);
        host.tap("Edit");
        host.type("edit_account", "alice2");
        host.click("update");
        assertEquals(" Sync Failed ", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("alice2", "bob"), appAccounts());
        host.back();

        AppHost.server.failNext("v3/user/data/sync");
        AppStart.row(host, "drag_list_view", 1, true);
        host.tap("Delete");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(" Sync Failed ", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("alice2"), appAccounts());
    }

    @Test
    public void reloginKeepsTheSaltTheServerSends() {
        // Parses a relogin reply and reads SaltToEncAcc back through getSaltToEncode.
        assertEquals("s4lt", ParseResponse.parseMatchDetailMessage("{\"code\":0,\"status\":\"success\",\"message\":\"Success\","
                + "\"sessionId\":\"1\",\"forceUpdate\":0,\"SaltToEncAcc\":\"s4lt\"}").getSaltToEncode());
    }
}
