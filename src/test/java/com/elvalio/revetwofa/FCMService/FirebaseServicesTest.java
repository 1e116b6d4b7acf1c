/*
 * Checks the app's Firebase wiring under Robolectric, where Host plays the OS. startProcess
 * creates the manifest's content providers, and runStartedServices runs each queued service
 * intent, which is where the token and data messages get handled. Each test registers its
 * local-broadcast listener before the code that broadcasts, then asserts on what the listener
 * collected.
 */
package com.elvalio.revetwofa.FCMService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.revetwofa.Host;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    /** Collects the given extra of each local broadcast with this action. */
    private static List<String> listen(String action, final String extra) {
        // The returned list is the one the receiver appends to, so it keeps filling after the
        // method returns. A receiver registered after a broadcast misses it.
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter(action));
        return got;
    }

    @Test
    public void firstStartHandsTheTokenToBothServices() throws Exception {
        List<String> tokens = listen("registrationComplete", "token");
        Host.startProcess();
        Host.runStartedServices();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        // Two registrationComplete broadcasts are expected, each carrying the token the instance
        // ID reports. The same token must also be saved as regId in the ah_firebase preferences.
        assertEquals(2, tokens.size());
        assertEquals(token, tokens.get(0));
        assertEquals(token, tokens.get(1));
        assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).getString("regId", null));
    }

    @Test
    public void dataMessageSentFromAServerThreadReachesOnMessageReceived() throws Exception {
        Host.startProcess();
        Host.runStartedServices();
        // The user is marked signed in before the message arrives.
        new AccountPreferences(RuntimeEnvironment.getApplication()).prefsReveSecure().edit()
                .putBoolean("com.elvalio.revetwofa.is_login", true).commit();
        List<String> pushes = listen("pushNotification", "push_txn_id");

        final Map<String, String> data = new HashMap<>();
        data.put("Type", "AUTH");
        data.put("SERVICE_NAME", "VPN");
        data.put("PUSH_TXN_ID", "txn-7");
        data.put("ORG_NAME", "Acme");
        // Times are in seconds: the request is dated now and expires 60 seconds later.
        data.put("EXPIRE_TIME", String.valueOf(System.currentTimeMillis() / 1000 + 60));
        data.put("REQUEST_TIME", String.valueOf(System.currentTimeMillis() / 1000));
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The message is sent from another thread, and joining that thread means send has returned
        // before runStartedServices handles what it queued. Exactly one pushNotification carrying
        // the message's PUSH_TXN_ID must follow.
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.send(token, data);
            }
        });
        server.start();
        server.join();
        Host.runStartedServices();

        assertEquals(1, pushes.size());
        assertEquals("txn-7", pushes.get(0));
    }
}
