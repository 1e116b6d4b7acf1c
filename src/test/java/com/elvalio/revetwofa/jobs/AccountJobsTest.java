/*
 * Drives the app's account screens end to end through AppHost, which runs the app against a
 * replacement server. The tests cover signing in, adding accounts by QR scan or by hand, opening
 * an account's code, copying, editing, deleting and reordering. Outcomes are read from the shown
 * views, toasts and dialogs, and from the server's backup, decrypted with the key the app stored
 * in its preferences. Expected codes are computed separately with javax.crypto, so a wrong secret,
 * algorithm or period on the code screen shows up as a mismatch.
 */
package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.DonutProgress;
import com.app.qrscanner.CaptureActivity;
import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.AppStart;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.security.Encryption;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * ALICE carries the secret that KEY holds decoded, so code() predicts only accounts made with
     * that secret. CAROL is used only for listing, order and deletion checks.
     */
    private static final String ALICE = "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example";
    private static final String CAROL = "otpauth://totp/Example:carol@example.com?secret=GEZDGNBVGY3TQOJQ&issuer=Example";
    /** JBSWY3DPEHPK3PXP, base32-decoded. */
    private static final byte[] KEY = "Hello!\u00de\u00ad\u00be\u00ef".getBytes(StandardCharsets.ISO_8859_1);

    /** A new number signed in, the camera allowed before. */
    private static AppHost signedIn(String number) throws Exception {
        // Most tests start here. The tests that create an AppHost directly either seed an
        // organisation account on the server first or answer the camera permission dialog
        // themselves.
        AppHost host = new AppHost();
        host.signIn(number);
        host.grant(Manifest.permission.CAMERA);
        return host;
    }

    /** Add account, Scan, the camera sees this QR code, OK on the confirm screen. */
    private static void scan(AppHost host, String qr) throws Exception {
        host.click("add_account");
        host.click("btnScan");
        host.showQrCode(qr);
        host.click("ok");
    }

    /** The otpauth URIs the server holds for this number, decrypted with the app's key. */
    private static List<String> backup(String number) throws Exception {
        // The country code is fixed at 91 for every test's number. Each entry's EncAccountData is
        // decrypted with the stored hash_password value and kept in server order.
        JSONArray stored = AppHost.server.getBackup(91, number);
        String key = new AccountPreferences(RuntimeEnvironment.getApplication()).getString("com.elvalio.revetwofa.hash_password");
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            uris.add(Encryption.decrytpion_(stored.getJSONObject(i).getString("EncAccountData"), key));
        }
        return uris;
    }

    private static String text(AppHost host, String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }

    private static String rowName(AppHost host, int n) {
        // drag_list_view holds the RecyclerView as its first child. The holder lookup returns null
        // for a row that is not laid out, so n must be an on-screen position.
        RecyclerView list = (RecyclerView) ((ViewGroup) host.view("drag_list_view")).getChildAt(0);
        return ((TextView) list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.text)).getText().toString();
    }

    private static String dialogText() {
        return AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** RFC 6238 for JBSWY3DPEHPK3PXP, 6 digits, at the device's time plus the stored offset. */
    private static String code(String hmac, int period) throws Exception {
        // The counter is the number of whole periods since the epoch on the app's corrected clock;
        // for example, period 30 and an adjusted time of 59000 ms give 59 / 30 = 1.
        long counter = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000 / period;
        Mac mac = Mac.getInstance(hmac);
        mac.init(new SecretKeySpec(KEY, hmac));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // This is dynamic truncation: the low four bits of the last HMAC byte pick where four
        // bytes are read. Masking the sign bit and taking the value mod 1000000 leaves six digits,
        // zero-padded so that 42 prints as 000042.
        int offset = h[h.length - 1] & 15;
        return String.format("%06d", (ByteBuffer.wrap(h, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /** The OTP screen shows the current code (allowing it a moment to catch a period's end). */
    static void assertShowsCode(AppHost host, String hmac, int period) throws Exception {
        // Polls up to ten times at 300 ms of host time, so a code that rolls over between
        // computing and reading still gets matched.
        for (int i = 0; i < 10 && !text(host, "otp").equals(code(hmac, period)); i++) {
            host.advance(Duration.ofMillis(300));
        }
        assertEquals(code(hmac, period), text(host, "otp"));
    }

    @Test
    public void listOpensTheCurrentCodeWhichRenewsAtThePeriodsEndAndCopies() throws Exception {
        AppHost host = new AppHost();
        // period=10 makes a rollover reachable within the test. The account reaches the app from
        // the server as an organisation's account.
        AppHost.server.addOrgAccount(91, "9812000101", ALICE + "&period=10", "");
        host.signIn("9812000101");
        AppStart.row(host, "drag_list_view", 0, false);
        assertShowsCode(host, "HmacSHA1", 10);

        String first = text(host, "otp");
        // Advances in 250 ms steps until the shown code changes, giving up after 12 s of clock
        // time, a little more than one period.
        for (long end = System.currentTimeMillis() + 12000; text(host, "otp").equals(first) && System.currentTimeMillis() < end; ) {
            host.advance(Duration.ofMillis(250));
        }
        assertShowsCode(host, "HmacSHA1", 10);
        String shown = ((DonutProgress) host.view("donut_progress")).getText();
        // This is the number of seconds left in the current 10-second period; for example, an
        // adjusted time of 1000003 s leaves 7. The donut's leading number must then be within 1 of
        // 6.
        long secondsLeft = 10 - (System.currentTimeMillis() + SplashScreen.time_difference) / 1000 % 10;
        assertTrue(shown, Math.abs(Integer.parseInt(shown.split(" ")[0]) - (secondsLeft - 1)) <= 1);

        // Copy must put exactly the shown code on the clipboard and announce it with a toast.
        host.click("clip_copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(host, "otp"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("OTP Copied", ShadowToast.getTextOfLatestToast());
    }

    /** Closed, the code screen's countdown timer (a Timer thread) ends with it. */
    @Test
    public void closingTheCodeScreenEndsItsCountdownTimer() throws Exception {
        AppHost host = signedIn("9812000113");
        host.addByHand(8, "bob", "JBFHX9CSUMMI2IFV");
        // Snapshotting the threads first lets the test pick out only the Timer- threads the code
        // screen started; exactly one is expected.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        AppStart.row(host, "drag_list_view", 0, false);
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        host.back();
        // Back closes the screen, and the timer thread must then end within two seconds.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void scannedAccountIsConfirmedSavedBackedUpAndListedWithItsCode() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9812000102");
        host.click("add_account");
        host.click("btnScan");
        // This host never granted the camera, so Scan raises the permission dialog; allowing it
        // must open CaptureActivity.
        host.answerPermission(true, false);
        assertEquals(CaptureActivity.class, host.top().getClass());
        host.showQrCode(ALICE);
        // The confirm screen shows the label after the issuer prefix, and the secret as scanned.
        assertEquals("alice@example.com", text(host, "cnfrm_ac_name"));
        assertEquals("JBFHX9CSUMMI2IFV", text(host, "cnfrm_secret"));
        host.click("ok");

        // OK both saves and backs up the account. The server must hold one entry with the scanned
        // label and secret, and the list's first row must show it.
        assertEquals(1, backup("9812000102").size());
        assertTrue(backup("9812000102").get(0).contains("alice@example.com?secret=JBFHX9CSUMMI2IFV"));
        assertEquals("alice@example.com", rowName(host, 0));
        AppStart.row(host, "drag_list_view", 0, false);
        assertShowsCode(host, "HmacSHA1", 30);
    }

    @Test
    public void qrCodeThatIsNoOtpauthUriIsRefused() throws Exception {
        AppHost host = signedIn("9812000103");
        host.click("add_account");
        host.click("btnScan");
        // A QR code that is not an otpauth URI gives a toast, returns to the main screen and backs
        // up nothing.
        host.showQrCode("https://example.com/alice");
        assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals(0, backup("9812000103").size());
    }

    /** A code the parser can't take (no query, no secret, digits not a number) is refused: no confirm screen. */
    @Test
    public void scannedCodeWithoutQueryOrSecretOrWithWordDigitsIsRefused() throws Exception {
        AppHost host = signedIn("9812000111");
        for (String qr : new String[]{"otpauth://totp/Example:alice", "otpauth://totp/Example:alice?issuer=Example",
                "otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&digits=six"}) {
            host.click("add_account");
            host.click("btnScan");
            host.showQrCode(qr);
            // The URI is the assert message, so a failure names the code that got through.
            assertEquals(qr, MainActivity.class, host.top().getClass());
            assertTrue(qr, ShadowToast.getTextOfLatestToast().startsWith("Invalid QR Code"));
        }
        assertEquals(0, backup("9812000111").size());
    }

    @Test
    public void accountEnteredByHandIsCheckedConfirmedSavedBackedUpWithItsCode() throws Exception {
        AppHost host = signedIn("9812000104");
        host.click("add_account");
        host.click("enter_manually");
        // Row 8 of the logo list is the one whose issuer the backup later shows as GitHub.
        AppStart.row(host, "list", 8, false);
        host.type("ac_name_fill", "bob");
        host.click("save");
        // Saving with a name but no secret is stopped with a toast, and the form stays open for
        // the secret.
        assertEquals("Secret can't be left blank", ShadowToast.getTextOfLatestToast());

        host.type("secret_fill", "JBFHX9CSUMMI2IFV");
        // Algorithm index 1 must come out as SHA-256, both on the confirm screen and in the URI.
        host.select("algorithm_fill", 1);
        host.type("period_fill", "20");
        host.type("tid_fill", "T123");
        host.click("save");
        assertEquals("SHA-256", text(host, "cnfrm_algo"));
        host.click("ok");

        // The whole URI is compared. The non-default algorithm and period are written, digits=6 is
        // written too, and tokenid carries the T123 that was entered.
        assertEquals("[otpauth://totp/GitHub:bob?secret=JBFHX9CSUMMI2IFV&issuer=GitHub&algorithm=SHA-256&digits=6"
                + "&period=20&tokenid=T123]", backup("9812000104").toString());
        AppStart.row(host, "drag_list_view", 0, false);
        assertShowsCode(host, "HmacSHA256", 20);
    }

    /** "No logo": the issuer starts empty, and the account (offline, so it keeps no logo) opens for edit. */
    @Test
    public void accountWithNoLogoStartsWithNoIssuerAndCanBeEdited() throws Exception {
        AppHost host = signedIn("9812000112");
        host.network(false);
        host.click("add_account");
        host.click("enter_manually");
        // Row 0 of the logo list is the no-logo choice, and its issuer field must start empty.
        AppStart.row(host, "list", 0, false);
        assertEquals("", text(host, "issuer_name_fill"));
        host.type("ac_name_fill", "bob");
        host.type("secret_fill", "JBFHX9CSUMMI2IFV");
        host.click("save");
        host.click("ok");
        // A long press starts the action bar, whose edit item renames the account in place.
        AppStart.row(host, "drag_list_view", 0, true);
        host.click("cab_action_edit");
        host.type("edit_account", "bob2");
        host.click("update");
        assertEquals("bob2", rowName(host, 0));
    }

    @Test
    public void logoChosenOnTheConfirmScreenReplacesIconAndIssuer() throws Exception {
        AppHost host = signedIn("9812000105");
        host.click("add_account");
        host.click("btnScan");
        host.showQrCode(ALICE);
        host.click("new_logo");
        // Picking logo row 2 on the confirm screen must set both the issuer text and the icon,
        // checked against index 2 of logo_confirm_page_icons.
        AppStart.row(host, "list", 2, false);
        assertEquals("Dropbox", text(host, "cnfrm_issuer_name"));
        TypedArray icons = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(R.array.logo_confirm_page_icons);
        assertEquals(icons.getResourceId(2, 0),
                shadowOf(((ImageView) host.view("image_icon")).getDrawable()).getCreatedFromResId());
        host.click("ok");

        // The chosen logo's issuer replaces Example in both the label prefix and the issuer
        // parameter.
        assertEquals("[otpauth://totp/Dropbox:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Dropbox]",
                backup("9812000105").toString());
    }

    @Test
    public void editRenamesTheAccountAndBacksItUp() throws Exception {
        AppHost host = signedIn("9812000106");
        scan(host, ALICE);
        AppStart.row(host, "drag_list_view", 0, true);
        host.click("cab_action_edit");
        host.type("edit_account", "alice2");
        host.click("update");

        assertEquals("alice2", rowName(host, 0));
        // The rename reaches the backup: the label becomes alice2 and the secret is unchanged.
        assertTrue(backup("9812000106").get(0).contains(":alice2?secret=JBFHX9CSUMMI2IFV"));

        // Added by hand with the GitHub logo: the edit finds the issuer the form wrote.
        host.addByHand(8, "bob", "GEZDGNBVGY3TQOJQ");
        AppStart.row(host, "drag_list_view", 1, true);
        host.click("cab_action_edit");
        host.type("edit_account", "bob2");
        host.click("update");
        assertEquals("bob2", rowName(host, 1));
        assertTrue(backup("9812000106").get(1).contains("GitHub:bob2?secret=GEZDGNBVGY3TQOJQ"));

        // No logo and an issuer of no listed logo: the edit rewrites the issuer the URI holds.
        host.addByHand(0, "carol", "Slack", "MFRGGZDFMZTWQ2LK");
        AppStart.row(host, "drag_list_view", 2, true);
        host.click("cab_action_edit");
        host.type("edit_account", "carol2");
        host.click("update");
        // This rename's backup is checked only after three seconds of host time have passed.
        host.advance(Duration.ofSeconds(3));
        assertTrue(backup("9812000106").get(2).contains("Slack:carol2?secret=MFRGGZDFMZTWQ2LK&issuer=Slack"));
        // Leaving and relaunching rebuilds the list, so the rename must have been stored, not just
        // shown.
        host.background();
        host.launch();
        host.advance(Duration.ofSeconds(3));
        assertEquals("carol2", rowName(host, 2));
    }

    @Test
    public void deleteAsksThenRemovesTheAccountAndItsBackup() throws Exception {
        AppHost host = signedIn("9812000107");
        scan(host, ALICE);
        scan(host, CAROL);
        AppStart.row(host, "drag_list_view", 0, true);
        host.click("cab_action_delete");
        // Delete asks first, and only the positive button removes the account.
        assertTrue(dialogText().contains("Are you sure you want to delete the account ?"));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // CAROL moves up to row 0 and is the only entry left on the server.
        assertEquals("carol@example.com", rowName(host, 0));
        assertEquals(1, backup("9812000107").size());
        assertTrue(backup("9812000107").get(0).contains("carol@example.com"));
    }

    @Test
    public void organisationsAccountIsRefusedEditAndDelete() throws Exception {
        AppHost host = new AppHost();
        // The organisation's account, labelled with the user's own number, is the registration
        // account, which the app refuses to edit or delete.
        AppHost.server.addOrgAccount(91, "9812000108", "otpauth://totp/Acme:9812000108?secret=GEZDGNBVGY3TQOJQ&issuer=Acme", "");
        host.signIn("9812000108");
        AppStart.row(host, "drag_list_view", 0, true);
        host.click("cab_action_edit");
        assertTrue(dialogText().contains("Cannot edit this account.This is the registration account"));
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);

        AppStart.row(host, "drag_list_view", 0, true);
        host.click("cab_action_delete");
        // For delete, the confirmation comes first; the refusal appears only after OK, and the row
        // stays.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Cannot delete this account.This is the registration account"));
        assertEquals("9812000108", rowName(host, 0));
    }

    @Test
    public void dragByTheHandleReordersAndTheNextBackupCarriesTheOrder() throws Exception {
        AppHost host = signedIn("9812000109");
        scan(host, ALICE);
        scan(host, CAROL);
        // Drags row 0 by its image2 handle over row 1, so CAROL becomes first.
        host.drag("drag_list_view", "image2", 0, 1);
        assertEquals("carol@example.com", rowName(host, 0));

        host.menu("action_settings");
        // A manual backup from settings must store the entries in the list's new order.
        host.click("button_backup");
        List<String> stored = backup("9812000109");
        assertTrue(stored.get(0).contains("carol@example.com"));
        assertTrue(stored.get(1).contains("alice@example.com"));

        // Up onto the top row, where the list scrolls while the row is held; the order stays.
        host.back();
        // Moves ALICE back to the top, and the relaunch then checks that this order was saved.
        host.drag("drag_list_view", "image2", 1, 0);
        host.background();
        host.launch();
        host.advance(Duration.ofSeconds(3));
        assertEquals("alice@example.com", rowName(host, 0));
    }

    /** Offline, nothing rebuilds the OTP users after the add: the one made on OK must be the row's. */
    @Test
    public void accountAddedOfflineShowsItsCodeAtOnce() throws Exception {
        AppHost host = signedIn("9812000110");
        host.network(false);
        host.click("add_account");
        host.click("enter_manually");
        AppStart.row(host, "list", 8, false);
        host.type("ac_name_fill", "bob");
        host.type("secret_fill", "JBFHX9CSUMMI2IFV");
        // Algorithm index 2 is checked below as HmacSHA512.
        host.select("algorithm_fill", 2);
        host.click("save");
        host.click("ok");

        // Opening the row straight after OK must already show the SHA-512 code.
        AppStart.row(host, "drag_list_view", 0, false);
        assertShowsCode(host, "HmacSHA512", 30);
    }
}
