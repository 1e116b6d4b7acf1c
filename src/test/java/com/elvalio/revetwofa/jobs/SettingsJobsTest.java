/*
 * These tests drive the settings, PIN lock, devices, feedback, about, rate-us and
 * camera-permission screens end to end under Robolectric through AppHost. AppHost signs a number
 * in, opens menu items, clicks and types into views by id name, moves the app to the background
 * and foreground, and records in leftApp the intent that took the user out of the app.
 * AppHost.server answers the app's calls and can report what it stored. Each test uses its own
 * mobile number. The host field is shared by the helpers: openSettings reuses a host the test has
 * already prepared, while addAccount always builds a new one.
 */
package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.app.qrscanner.CaptureActivity;
import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.settings.PinProtectionSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The Robolectric application, used for system services, package info and the content
     * resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same stored preferences the app writes, so tests can check the keys it saved.
     */
    private final AccountPreferences prefs = new AccountPreferences(app);
    /**
     * Null until a test or openSettings creates it; every helper acts on this instance.
     */
    private AppHost host;

    @Test
    public void settingsShowTheNumberBackUpAndSyncTheClock() throws Exception {
        openSettings("9815100001");
        assertEquals("+91 - 9815100001", text("register_number"));
        // Before any backup the last sync time reads "Never"; the click below must change it.
        assertEquals("Never", text("last_sync_time"));
        host.click("sync_backup");
        assertNotEquals("Never", text("last_sync_time"));
        host.click("time_sync");
        assertTrue(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Time Synced"));
        // The clock offset is stored as a string preference and also held in
        // SplashScreen.time_difference, and the two must agree.
        long offset = Long.parseLong(prefs.getString("com.elvalio.revetwofa.time_sync"));
        assertEquals(offset, SplashScreen.time_difference);
        assertTrue(Math.abs(offset) < 2000); // the SNTP stand-in answers with this machine's clock
    }

    @Test
    public void aSyncReplyThatIsNotJsonFailsAndKeepsTheAccounts() throws Exception {
        // A new host is built here instead of calling openSettings because an account must be
        // added before settings open.
        host = new AppHost();
        host.signIn("9815100009");
        host.addByHand(2, "alice", "JBSWY3DPEHPK3PXP");
        // The count is taken before the failing sync so the test can show that a failed sync
        // leaves the local account table as it was.
        int accounts = new DBHelper(app).getAccountDetailsCount();
        host.menu("action_settings");
        // Makes the server fail its next reply on this path, so the sync click that follows
        // receives the failure.
        AppHost.server.failNext("v3/user/data/sync");
        host.click("sync_backup");
        assertEquals("Sync Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(accounts, new DBHelper(app).getAccountDetailsCount());
    }

    @Test
    public void pinLocksTheAppOnReturnAndStartUntilTheRightPin() throws Exception {
        openSettings("9815100002");
        host.click("pin_protection_layout");
        host.click("toggle_pin_protection");
        // Turning the lock on takes the PIN twice, first on the Verify key and then on the Confirm
        // key.
        pin("1234", "Verify");
        pin("1234", "Confirm");
        // The server records the lock per country code and number: 1 while the PIN lock is on, 0
        // once it is off.
        assertEquals(1, AppHost.server.getAppLockStatus(91, "9815100002"));
        // Coming back from the background must put PasswordActivityNew on top.
        host.background();
        host.foreground();
        pin("1111", "Verify");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN leaves the lock screen on top.
        assertEquals(PasswordActivityNew.class, host.top().getClass());
        pin("1234", "Verify");
        // After unlocking, back returns to the settings screen, where the toggle must still be on.
        host.back();
        assertTrue(((CompoundButton) host.view("toggle_pin_protection")).isChecked());
        // A fresh launch also has to open the lock screen.
        host.launch();
        assertEquals(PasswordActivityNew.class, host.top().getClass());
        pin("1234", "Verify");
        host.menu("action_settings");
        host.click("pin_protection_layout");
        // Turning the lock off asks for the current PIN once, then clears the local flag and the
        // server status.
        host.click("toggle_pin_protection");
        pin("1234", "Verify");
        assertFalse(prefs.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet"));
        assertEquals(0, AppHost.server.getAppLockStatus(91, "9815100002"));
    }

    @Test
    public void pinSettingsChangeThePinAndItsLengthScrambleTheKeysAndExplainFingerprint() throws Exception {
        // This device has a fingerprint sensor and no fingerprint enrolled; an installed app holds
        // its normal permissions. The screen keeps "has a sensor" in a static across the JVM's devices.
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // The host is built before openSettings so the fingerprint permission is granted on it;
        // openSettings then reuses it.
        host = new AppHost();
        host.grant(Manifest.permission.USE_FINGERPRINT);
        // Set directly so this screen sees a sensor whatever value earlier tests in the same JVM
        // left in the static.
        ReflectionHelpers.setStaticField(PinProtectionSettingsActivity.class, "fingerprint_hardware", true);
        openSettings("9815100003");
        host.click("pin_protection_layout");
        host.click("toggle_pin_protection");
        pin("1234", "Verify");
        pin("1234", "Confirm");
        // With a sensor but no enrolled fingerprint, the toggle only explains, and fingerprint
        // unlocking stays off.
        host.click("toggle_pin_fingerPrint");
        assertTrue(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Register at least one fingerprint in Settings"));
        host.tap("OK");
        assertFalse(prefs.getBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking"));
        host.click("toggle_pin_scramble_keyboard");
        // Spinner position 1 is the six-digit length, as the pin_length assertion below shows.
        host.select("pin_length_spinner", 1);
        // The old PIN is checked first, and a wrong one is refused with a toast.
        host.type("password", "9999");
        host.click("submit");
        assertEquals("Incorrect Old Password", ShadowToast.getTextOfLatestToast());
        host.type("password", "1234");
        host.click("submit");
        host.type("new_edit_password", "135790");
        host.type("reenter_new_password", "135790");
        // Saving the six-digit PIN also stores 6 as the PIN length.
        host.click("save_button");
        assertEquals(6, prefs.getInt("com.elvalio.revetwofa.pin_length"));
        host.background();
        host.foreground();
        // The key labels are read in id order t9_key_0 to t9_key_9; with scrambling on, they must
        // not read 0123456789.
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i <= 9; i++) {
            keys.append(((TextView) host.view("t9_key_" + i)).getText());
        }
        assertNotEquals("0123456789", keys.toString());
        // The new six-digit PIN unlocks and returns to the PIN settings screen.
        pin("135790", "Verify");
        assertEquals(PinProtectionSettingsActivity.class, host.top().getClass());
        // The PIN length row shows its title and then 6.
        assertTrue(AppHost.text(host.view("pin_length_layout")).startsWith("  PIN length\n  6\n"));
    }

    @Test
    public void devicesListTheOtherPhoneAndRenameThisOne() throws Exception {
        openSettings("9815100004"); // the other phone, which backs up once
        host.click("sync_backup");
        // Reinstalling and then changing ANDROID_ID makes the next sign-in of the same number
        // register as a second device.
        host.reinstall();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "second-phone");
        openSettings("9815100004");
        host.click("sync_backup");
        host.click("account_setting");
        String other = AppHost.text(host.view("other_device_list"));
        // The first phone is listed by name with an IP address, and because it backed up, its sync
        // time is not "Never".
        assertTrue(other, other.contains("Device Name : Robolectric") && other.matches("(?s).*Location IP +: [0-9.]+\\s.*")
                && !other.contains("Never"));
        host.click("edit_layout");
        // A blank name is refused with a toast and is not saved.
        host.type("current_device_name", " ");
        host.click("edit_layout");
        assertEquals("Device Name can't be empty", ShadowToast.getTextOfLatestToast());
        // A name containing & and +, which carry meaning in a form-encoded body, must be saved as
        // typed.
        host.type("current_device_name", "Work & home+1");
        host.click("edit_layout");
        assertEquals("Device Name Updated.", ShadowToast.getTextOfLatestToast());
        host.back();
        // The settings screen then shows the new name.
        assertEquals("Work & home+1", text("device_name"));
    }

    @Test
    public void aDeviceNamedWithTheWordFailureStillSyncsTheAccountsAdded() throws Exception {
        openSettings("9815100011");
        host.click("account_setting");
        host.click("edit_layout");
        // The name contains the word "failure"; adding an account afterwards must still report
        // success.
        host.type("current_device_name", "failure-proof");
        host.click("edit_layout");
        host.back();
        host.back();
        host.addByHand(0, "bob", "JBSWY3DPEHPK3PXP");
        assertEquals(" Account Added ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsSentAndTheFieldClears() throws Exception {
        host = new AppHost();
        host.signIn("9815100005");
        host.menu("action_about_us");
        host.click("feedback_layout");
        // Submitting empty feedback is refused with a toast.
        host.click("submit");
        assertEquals("Please write Feedback.", ShadowToast.getTextOfLatestToast());
        host.type("feedback", "Works well");
        host.click("submit");
        assertEquals("Feedback submitted successfully.", ShadowToast.getTextOfLatestToast());
        // After a successful submit the feedback field is emptied.
        assertEquals("", text("feedback"));
    }

    @Test
    public void aboutShowsTheVersionAndRateUsOpensTheStore() throws Exception {
        host = new AppHost();
        host.signIn("9815100006");
        host.menu("action_about_us");
        // The expected text is built from the installed package's versionName.
        assertEquals("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text("version"));
        host.click("rate_us_layout");
        host.click("rate_us_btn");
        // leftApp is the intent that took the user out of the app; here it is the store's market
        // link.
        assertEquals("market://details?id=com.elvalio.revetwofa", host.leftApp.getDataString());
    }

    /** No app takes the store's link (only a browser its web page): Rate now opens the web page. */
    @Test
    public void rateUsWithNoStoreAppOpensTheStoresWebPage() throws Exception {
        host = new AppHost();
        host.signIn("9815100010");
        host.menu("action_about_us");
        host.click("rate_us_layout");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elvalio.revetwofa"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.BrowserActivity";
        // Only the https page has a resolving activity, a browser; nothing handles the market
        // link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With this on, Robolectric throws for an intent that no activity resolves, so the market
        // link fails and the app has to fall back to the web page.
        shadowOf((Application) app).checkActivities(true);
        host.click("rate_us_btn");
        assertEquals(web.getDataString(), host.leftApp.getDataString());
    }

    @Test
    public void scanAsksForTheCameraThenExplainsThenOffersAppSettings() throws Exception {
        addAccount("9815100007");
        host.click("btnScan");
        // The first scan tap requests the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
        // After a denial with the second flag false, the next tap shows an explanation whose
        // button is Allow.
        host.answerPermission(false, false);
        host.click("btnScan");
        assertEquals(app.getString(com.elvalio.revetwofa.R.string.allow), text("buttonYes"));
        host.click("buttonYes");
        // After a denial with the second flag true, the next tap offers App settings, which opens
        // the app's details page.
        host.answerPermission(false, true);
        host.click("btnScan");
        assertEquals(app.getString(com.elvalio.revetwofa.R.string.app_settings), text("buttonYes"));
        host.click("buttonYes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.leftApp.getAction());
    }

    @Test
    public void allowingTheCameraOpensTheScanner() throws Exception {
        addAccount("9815100008");
        host.click("btnScan");
        // Granting the permission opens the scanner activity.
        host.answerPermission(true, false);
        assertEquals(CaptureActivity.class, host.top().getClass());
    }

    private void openSettings(String number) throws Exception {
        // Keeps a host the test has already prepared, such as one with a permission granted.
        host = host == null ? new AppHost() : host;
        host.signIn(number);
        host.menu("action_settings");
    }

    private void addAccount(String number) throws Exception {
        // Always a new host, so any host state from earlier in the test is dropped.
        host = new AppHost();
        host.signIn(number);
        host.menu("action_add_account");
    }

    /** Taps the PIN on the keypad, then the confirming key. */
    private void pin(String digits, String confirm) {
        // Each digit is tapped by its label, so this also works when the keypad is scrambled.
        for (char digit : digits.toCharArray()) {
            host.tap(String.valueOf(digit));
        }
        host.tap(confirm);
    }

    private String text(String idName) {
        // The view must be a TextView; any other view fails with a ClassCastException.
        return ((TextView) host.view(idName)).getText().toString();
    }
}
