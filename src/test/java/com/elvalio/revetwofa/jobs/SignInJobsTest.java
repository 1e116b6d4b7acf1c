/*
 * These tests run the sign-in journeys from a cold launch. setUp gives each test a new AppHost;
 * the tests launch, advance three seconds of app time, and then work the login screens by view id.
 * PhoneAuthProvider.lastCode exposes the SMS code last sent, so a test can type the right code or
 * a wrong one. AppHost.server is set up beforehand with password users, failing replies or a
 * minimum version. Outcomes are read from the top activity's class, toasts, dialog text,
 * whole-window text and the server's stored backups.
 */
package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.login.OTPVerificationActivity;
import com.elvalio.revetwofa.login.RegisterPassVerification;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, sign-in by number, by SMS code and by password, and the forced update, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * One TOTP account labelled alice, used as the stored backup of the password users.
     */
    private static final String ACCOUNT = "otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&issuer=Example";

    private AppHost host;

    /**
     * A new host per test, so no screen state carries over.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /** Starts the app, types the number and taps Next. */
    private Activity enterNumber(String number) {
        host.launch();
        // Three seconds of scheduler time let the start screen move on to the login screen before
        // typing.
        host.advance(Duration.ofSeconds(3));
        host.type("numberfield", number);
        host.click("next_button");
        // Returns whichever screen the number led to, so callers can assert its class.
        return host.top();
    }

    private String screenText() {
        // All text in the top window, including inline error messages.
        return AppHost.text(host.top().getWindow().getDecorView());
    }

    private static String dialogText() {
        // Text of the latest dialog; this throws if no dialog has been shown.
        return AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void newNumberSignsInBySmsCodeAndNextStartOpensTheAccounts() throws Exception {
        assertEquals(MainActivity.class, host.signIn("9811100101").getClass());
        // Relaunching after sign-in must go straight to the accounts screen.
        host.launch();
        host.advance(Duration.ofSeconds(3));
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void numberIsCheckedBeforeItIsSent() throws Exception {
        // An empty number shows an inline message; a number that is too short (six digits) shows a
        // dialog instead.
        enterNumber("");
        assertTrue(screenText().contains("Please enter the mobile number"));
        host.type("numberfield", "123456");
        host.click("next_button");
        assertTrue(dialogText().contains("Please enter a valid mobile number"));
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void countryCodeIsCheckedBeforeItIsSent() {
        host.launch();
        host.advance(Duration.ofSeconds(3));
        // An emptied country code is caught before any request is sent.
        host.type("country_code", "");
        host.type("numberfield", "9876543210");
        host.click("next_button");
        assertTrue(dialogText().contains("Please enter a valid country code"));
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    @Config(qualifiers = "de")
    public void aDeviceInAnotherLanguageWithNoSimCountryStartsOnIndia() {
        host.launch();
        host.advance(Duration.ofSeconds(3));
        // Under a German locale with no SIM country, the default country is India, shown with its
        // German name.
        assertEquals("Indien", ((TextView) host.view("country_name")).getText().toString());
        assertEquals("+91", ((TextView) host.view("country_code")).getText().toString());
    }

    @Test
    public void countryPickedFromTheListGivesItsCode() {
        host.launch();
        host.advance(Duration.ofSeconds(3));
        host.click("country_name");
        // Filtering by "ban" puts Bangladesh in the first row of the list.
        host.type("searchBox", "ban");
        ((ListView) host.view("list")).getChildAt(0).performClick();
        // Lets the pick finish updating the name, code and flag.
        host.settle();
        assertEquals("Bangladesh", ((TextView) host.view("country_name")).getText().toString());
        assertEquals("+880", ((TextView) host.view("country_code")).getText().toString());
        // The flag follows: Bangladesh's (drawable/bgd).
        Resources res = host.top().getResources();
        int bgd = res.getIdentifier("bgd", "drawable", host.top().getPackageName());
        // Both drawables are cast to ColorDrawable, so the flag is identified by comparing their
        // colours.
        assertEquals(((ColorDrawable) res.getDrawable(bgd)).getColor(),
                ((ColorDrawable) host.view("country_flag").getBackground()).getColor());
    }

    @Test
    public void wrongSmsCodeIsRefusedAndResendSendsANewOne() throws Exception {
        assertEquals(OTPVerificationActivity.class, enterNumber("9811100102").getClass());
        String sent = PhoneAuthProvider.lastCode();
        // The wrong code is any six digits that differ from the sent code.
        host.type("pinview", sent.equals("000000") ? "111111" : "000000");
        assertTrue(ShadowToast.showedToast("Verification Failed, Invalid credentials."));
        assertEquals(OTPVerificationActivity.class, host.top().getClass());

        host.advance(Duration.ofSeconds(46));
        host.click("requestSMS");
        // Resending must produce a code that differs from the first one.
        assertNotEquals(sent, PhoneAuthProvider.lastCode());
        host.type("pinview", PhoneAuthProvider.lastCode());
        // One more second lets verification finish and open the accounts screen.
        host.advance(Duration.ofSeconds(1));
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void anUpdatedInstallWhoseSyncAtSignInFailsOpensTheAccountsItHas() throws Exception {
        // An install of version 11 syncs once at sign-in, after fetching the accounts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.elvalio.revetwofa").versionCode = 11;
        // The sync at the first sign-in fails with the given arguments, yet sign-in still lands on
        // the accounts screen.
        AppHost.server.failNext("v3/user/data/sync", 3, "Insufficient Data");
        assertEquals(MainActivity.class, host.signIn("9811100108").getClass());
        host.addByHand(2, "alice", "JBFHX9CSUMMI2IFV");
        // After reinstalling, the second sign-in's sync fails too; the account fetched before the
        // sync must still be listed.
        host.reinstall();
        AppHost.server.failNext("v3/user/data/sync");
        assertEquals(MainActivity.class, host.signIn("9811100108").getClass());
        assertTrue(ShadowToast.showedToast(" Sync Failed "));
        assertTrue(screenText().contains("alice"));
    }

    @Test
    public void passwordUserSignsInWithAccountsRestoredThenBySmsCode() throws Exception {
        AppHost.addPasswordUser(91, "9811100103", "s3cret", ACCOUNT);
        // A number with a password user is routed to password entry instead of an SMS code.
        assertEquals(RegisterPassVerification.class, enterNumber("9811100103").getClass());
        host.click("login_register");
        // Empty passwords and passwords containing a space are refused by toast before any check.
        assertEquals("Password can't be empty", ShadowToast.getTextOfLatestToast());
        host.type("enter_password", "s3 cret");
        host.click("login_register");
        assertEquals("Space not allowed in Password", ShadowToast.getTextOfLatestToast());
        host.type("enter_password", "s3cret");
        host.click("login_register");
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(screenText().contains("alice"));

        // The next start stays signed in: is_login is set on this path too.
        host.launch();
        host.advance(Duration.ofSeconds(3));
        assertEquals(MainActivity.class, host.top().getClass());

        // Re-encrypted under the app's key, the password is dropped: a new install signs in by SMS code.
        host.reinstall();
        assertEquals(MainActivity.class, host.signIn("9811100103").getClass());
        assertTrue(screenText().contains("alice"));
    }

    @Test
    public void wrongPasswordIsIncorrectCredential() throws Exception {
        AppHost.addPasswordUser(91, "9811100104", "s3cret", ACCOUNT);
        enterNumber("9811100104");
        host.type("enter_password", "wrong");
        host.click("login_register");
        // A wrong password shows the toast and returns to the login screen.
        assertEquals("Incorrect Credential ", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void resetAccountDeletesTheUser() throws Exception {
        AppHost.addPasswordUser(91, "9811100105", "s3cret", ACCOUNT);
        enterNumber("9811100105");
        host.click("delete_user");
        // Confirming the reset removes the user's backup on the server and goes back to login.
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, host.top().getClass());
        assertNull(AppHost.server.getBackup(91, "9811100105"));
    }

    @Test
    public void forcedUpdateAtNumberCheckOpensTheStorePage() throws Exception {
        // The server is shared across tests, so the raised minimum version is reset in finally
        // even if the step throws.
        AppHost.server.setMinimumVersion("99");
        try {
            enterNumber("9811100106");
        } finally {
            AppHost.server.setMinimumVersion(null);
        }
        assertTrue(dialogText().contains("Please update your app to continue using."));
        // The dialog button is clicked directly, and the next started activity must be the store
        // link.
        host.view("buttonYes").performClick();
        Intent store = shadowOf(host.top()).peekNextStartedActivity();
        assertEquals("market://details?id=com.elvalio.revetwofa", store.getDataString());
    }

    @Test
    public void forcedUpdateAtSignInShowsTheUpdateDialog() throws Exception {
        enterNumber("9811100107");
        // The minimum version is raised only after the number check, so only the SMS sign-in step
        // sees it.
        AppHost.server.setMinimumVersion("99");
        try {
            host.type("pinview", PhoneAuthProvider.lastCode());
        } finally {
            AppHost.server.setMinimumVersion(null);
        }
        assertTrue(dialogText().contains("Please update your app to continue using."));
        // The update dialog appears while the code screen stays on top.
        assertEquals(OTPVerificationActivity.class, host.top().getClass());
    }
}
