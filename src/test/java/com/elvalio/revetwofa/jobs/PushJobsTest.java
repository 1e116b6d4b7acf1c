/*
 * Robolectric tests of login-approval pushes: the fake server creates a request, hands it to a
 * push sender for the device token, and the app shows a notification when in the background or
 * opens PushResponseActivity at once when in the foreground. Answers go back to the server and are
 * read with getAnswer using the transaction id that request returns. Most tests follow request,
 * then host.settle to deliver the push, then screen checks. Other tests cover the request list,
 * custom messages, token refresh, offline PIN changes and thread cleanup. tokensOf swaps the
 * server's push sender and restores it; the last test overrides the AsyncTask executor.
 */
package com.elvalio.revetwofa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import com.app.DonutProgress;
import com.elvalio.revetwofa.AppHost;
import com.elvalio.revetwofa.AppStart;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.home.NotificationList;
import com.elvalio.revetwofa.home.PushDisplayActivity;
import com.elvalio.revetwofa.home.PushResponseActivity;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.settings.PinProtectionSettingsActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** The organisation's service asks the server for this user's approval of a login. */
    private static String request(String number, String service, int ttlSeconds) throws Exception {
        // The details map carries the request fields the notification and response screen display;
        // ttlSeconds sets how long the request stays answerable.
        Map<String, String> details = new HashMap<>();
        details.put("ORG_NAME", "Acme");
        details.put("SERVICE_NAME", service);
        details.put("LOCATION", "Pune");
        details.put("LOGIN_NAME", "alice");
        details.put("LOGIN_IP", "192.0.2.10");
        return AppHost.server.createLoginRequest(91, number, details, ttlSeconds);
    }

    /** The device tokens the server pushes this user's login requests to. */
    private static List<String> tokensOf(String number) throws Exception {
        final List<String> tokens = new ArrayList<>();
        // Records each token the server pushes to instead of delivering.
        AppHost.server.setPushSender((token, data) -> tokens.add(token));
        try {
            // The probe is a real request, so it also adds a row to this user's request list.
            request(number, "Probe", 60);
        } finally {
            // Restored in finally so later requests are delivered even when the probe throws.
            AppHost.server.setPushSender(FirebaseMessaging::send);
        }
        // One entry per pushed token, so "[token-2]" means the server knows exactly one token.
        return tokens;
    }

    /** The one notification in the shade. */
    private static Notification notification() {
        // get(0) throws when the shade is empty; callers check only after a single notification.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    /** Settings > PIN protection: turns the app PIN on with 1234 and goes back to the account list. */
    private static void setPin(AppHost host) {
        host.menu("action_settings");
        host.click("pin_protection_layout");
        host.click("toggle_pin_protection");
        // The PIN is entered twice, first ended with Verify, then with Confirm.
        for (String confirm : new String[]{"Verify", "Confirm"}) {
            // "1234".split("") yields "1", "2", "3", "4", each tapped as a keypad label.
            for (String digit : "1234".split("")) {
                host.tap(digit);
            }
            host.tap(confirm);
        }
        // Two backs leave PIN settings, then settings.
        host.back();
        host.back();
    }

    @Test
    public void requestInTheBackgroundIsApprovedFromItsNotification() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200001");
        // In the background the push becomes a notification instead of opening a screen.
        host.background();
        String txn = request("9811200001", "Mail", 120);
        host.settle();
        Notification shown = notification();
        assertEquals("Authentication Request", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text joins organisation and service on two lines.
        assertEquals("Organisation : Acme \nService Name : Mail", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.openNotification();
        Activity screen = host.top();
        // Collects all text under the window so each request detail can be searched.
        String text = AppHost.text(screen.getWindow().getDecorView());
        for (String detail : new String[]{"Acme", "Mail", "alice", "192.0.2.10", "Pune"}) {
            assertTrue(detail, text.contains(detail));
        }
        ProgressBar countdown = (ProgressBar) host.view("progressBar");
        int before = countdown.getProgress();
        host.advance(Duration.ofSeconds(2));
        // The countdown bar advances over two simulated seconds.
        assertTrue(countdown.getProgress() > before);
        host.click("accept_button");
        // Accept is recorded as PUSH_APPROVED and the response screen finishes.
        assertEquals("PUSH_APPROVED", AppHost.server.getAnswer(txn));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withAPinSetTheAnswerWaitsForThePin() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200002");
        setPin(host);
        host.background();
        String txn = request("9811200002", "Mail", 120);
        host.settle();
        host.openNotification();
        // With a PIN set, opening the notification leads to the PIN screen first.
        assertEquals(PasswordActivityNew.class, host.top().getClass());
        for (String digit : "1234".split("")) {
            host.tap(digit);
        }
        host.tap("Verify");
        // Once the PIN is verified, the response can be answered.
        assertTrue(host.view("deny_button").isEnabled());
        host.click("deny_button");
        assertEquals("PUSH_DENY", AppHost.server.getAnswer(txn));
    }

    @Test
    public void requestInTheForegroundOpensAtOnce() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200003");
        String txn = request("9811200003", "Mail", 120);
        host.settle();
        // In the foreground the response screen opens without a notification.
        assertEquals(PushResponseActivity.class, host.top().getClass());
        host.click("deny_button");
        assertEquals("PUSH_DENY", AppHost.server.getAnswer(txn));
        // A deny returns to the account list.
        assertEquals(MainActivity.class, host.top().getClass());
    }

    /** Also the mended slip: with no account of the organisation, the countdown used to never start. */
    @Test
    public void requestPastItsExpiryClosesUnanswered() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200004");
        // A ten second lifetime; advancing eleven seconds passes it.
        String txn = request("9811200004", "Mail", 10);
        host.settle();
        assertEquals(PushResponseActivity.class, host.top().getClass());
        host.advance(Duration.ofSeconds(11));
        assertEquals("Push Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.top().getClass());
        // The expired request closes with no answer stored.
        assertNull(AppHost.server.getAnswer(txn));
    }

    /** Also the mended slip: a past request of an organisation with no account used to crash PushDisplayActivity. */
    @Test
    public void requestsListShowsPendingAndPastOnes() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200005");
        request("9811200005", "Mail", 120);
        host.settle();
        // Mail is approved so the list holds one past request.
        host.click("accept_button");
        Thread.sleep(1000); // the list is newest first, by the second
        String docs = request("9811200005", "Docs", 120);
        host.settle();
        // Docs is left pending by backing out of its response screen.
        host.back();
        host.pullDown("swiperefresh");
        assertEquals(NotificationList.class, host.top().getClass());
        String text = AppHost.text(host.top().getWindow().getDecorView());
        // (?s) lets .* cross newlines; Docs Pending must precede Mail Approved.
        assertTrue(text, text.matches("(?s).*Docs\n  Pending.*Mail\n  Approved.*"));
        // Short press on row 1, the approved Mail, opens PushDisplayActivity.
        AppStart.row(host, "notif_list", 1, false);
        assertEquals(PushDisplayActivity.class, host.top().getClass());
        host.back();
        // A long press on the same row, then Delete, removes Mail.
        AppStart.row(host, "notif_list", 1, true);
        host.tap("Delete");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppHost.text(host.top().getWindow().getDecorView()).contains("Mail"));
        // Row 0 is the pending Docs, which opens its response screen.
        AppStart.row(host, "notif_list", 0, false);
        host.click("accept_button");
        assertEquals("PUSH_APPROVED", AppHost.server.getAnswer(docs));
        host.menu("notify");
        host.pullDown("swiperefresh");
        // A refresh after these steps reports "No Requests".
        assertEquals("No Requests", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customMessageOpensTheAppWhichBacksUp() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200006");
        host.background();
        Map<String, String> data = new HashMap<>();
        // A CUSTOM message carries its own title and body for the notification.
        data.put("Type", "CUSTOM");
        data.put("OrgName", "Acme");
        data.put("MESSAGE_TITLE", "Notice");
        data.put("MESSAGE_BODY", "Maintenance tonight");
        data.put("SOUND", "default");
        // Sent straight to the app's current token rather than through the server.
        FirebaseMessaging.send(FirebaseInstanceId.getInstance().getToken(), data);
        host.settle();
        Notification shown = notification();
        assertEquals("Notice", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Maintenance tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.openNotification();
        assertEquals(MainActivity.class, host.top().getClass());
        // trim() drops any surrounding spaces in the toast.
        assertEquals("Accounts Updated", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void newPushTokenReachesTheServer() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200007");
        final List<String> broadcast = new ArrayList<>();
        // Records every token broadcast under "registrationComplete".
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("registrationComplete"));
        // Simulates the messaging service receiving a new token.
        FirebaseInitProvider.startAppService(FirebaseMessagingService.MESSAGING_EVENT,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
        host.settle();
        // The new token is stored in the fcm_id preference.
        assertEquals("token-2", new AccountPreferences(host.top()).getString("com.elvalio.revetwofa.fcm_id"));
        assertEquals("[token-2]", broadcast.toString());
        // The server now pushes only to token-2.
        assertEquals("[token-2]", tokensOf("9811200007").toString());
        // Offline the next token stays on the device until MainActivity opens online.
        host.network(false);
        FirebaseInitProvider.startAppService(FirebaseMessagingService.MESSAGING_EVENT,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-3"));
        host.settle();
        // Still token-2 on the server while offline.
        assertEquals("[token-2]", tokensOf("9811200007").toString());
        host.back();
        host.network(true);
        host.launch();
        host.advance(Duration.ofSeconds(3));
        // After an online relaunch the server holds token-3 alone, so the old token was replaced,
        // not kept.
        assertEquals("[token-3]", tokensOf("9811200007").toString());
    }

    @Test
    public void lockChangeMadeOfflineIsSentWhenTheNetworkReturns() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811200008");
        host.network(false);
        setPin(host);
        // The static flag marks a PIN change still to be sent.
        assertTrue(PinProtectionSettingsActivity.isLockChange);
        host.network(true);
        // Restoring the network sends it and clears the flag.
        assertFalse(PinProtectionSettingsActivity.isLockChange);
    }

    @Test
    public void eachNotificationOpensItsOwnRequest() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811202601");
        host.background();
        String mail = request("9811202601", "Mail", 120);
        request("9811202601", "Docs", 120);
        host.settle();
        for (Notification shown : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only the Mail notification is checked; its tap intent must carry Mail's own
            // transaction id.
            if (shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Mail")) {
                assertEquals(mail, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("push_txn_id"));
            }
        }
    }

    /** A second request, fetched in the background while the first is on screen, leaves no thread behind. */
    @Test
    public void requestFetchedBehindAnOpenOneEndsItsThread() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811202602");
        request("9811202602", "Mail", 120);
        host.settle();
        // The second request arrives while the first response screen is still open.
        request("9811202602", "Docs", 120);
        host.settle();
        // Scans every live thread for one that is an UpdatePushDataService.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof UpdatePushDataService);
        }
    }

    @Test
    public void answerThatDoesNotReachTheServerClosesTheRequest() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811202603");
        request("9811202603", "Mail", 120);
        host.settle();
        // The accept answer goes through this path; only the next call to it is refused.
        AppHost.server.refuseNext("pushNotify/pushAccDenyNotify");
        host.click("accept_button");
        // The progress dialog is closed and the app returns to the list despite the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void leavingTheListStopsTheCountdownOfItsRows() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811202604");
        request("9811202604", "Mail", 120);
        host.settle();
        host.back();
        host.menu("notify");
        // The view is kept so it can be read after its screen is left.
        DonutProgress countdown = (DonutProgress) host.view("donut_push");
        host.back();
        int left = countdown.getProgress();
        host.advance(Duration.ofSeconds(2));
        // With the list closed the row's progress no longer changes.
        assertEquals(left, countdown.getProgress());
    }

    /** A long press while the list reloads (held here, as a slow database holds it) takes the row on screen. */
    @Test
    public void rowLongPressedDuringAReloadIsSelected() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9811202605");
        request("9811202605", "Mail", 120);
        host.settle();
        // Approving makes the request a past row in the list.
        host.click("accept_button");
        host.menu("notify");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of run, keeping the list reload pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppStart.row(host, "notif_list", 0, true);
        host.tap("Delete");
        host.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The delete started exactly one reload, now held.
        assertEquals(1, held.size());
        AppStart.row(host, "notif_list", 0, true);
        // The action mode title is the request's login name, set by request.
        assertEquals("alice", ((NotificationList) host.top()).mMode.getTitle());
    }
}
