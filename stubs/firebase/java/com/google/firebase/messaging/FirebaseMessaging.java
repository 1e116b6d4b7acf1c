/*
 * Stand-in for firebase-messaging's FirebaseMessaging (topic subscription), and for the FCM cloud
 * that delivers a data message to the install holding a token, which can't be had here:
 * send(token, data) is the cloud side, called by the replacement server's PushSender.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Map;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i(TAG, "subscribed to topic " + topic);
        return Tasks.forResult(null);
    }

    /**
     * The cloud side: delivers data to the app's MESSAGING_EVENT service if token is this
     * install's, from the main thread as FCM's receiver does. Any thread may call it.
     */
    public static void send(String token, Map<String, String> data) {
        if (!TextUtils.equals(token, FirebaseInstanceId.getInstance().getToken())) {
            Log.w(TAG, "no install holds token " + token + ", message dropped");
            return;
        }
        final Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseInitProvider.startAppService(FirebaseMessagingService.MESSAGING_EVENT, intent);
            }
        });
    }
}
