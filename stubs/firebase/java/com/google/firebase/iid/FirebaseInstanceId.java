/*
 * Stand-in for FirebaseInstanceId (firebase-iid, the pre-AndroidX generation), the client of
 * Google's instance-ID service, which can't be had here. On the app's first start it issues one
 * push token for this install, keeps it in the app's data (so it lasts until that is cleared) and
 * hands it to the app's two services as the real one does: the MESSAGING_EVENT service gets
 * onNewToken, the INSTANCE_ID_EVENT service gets onTokenRefresh.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    private SharedPreferences store() {
        return FirebaseInitProvider.getAppContext()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return store().getString("token", null);
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getToken()));
    }

    /** When the install got its token, in ms since the epoch. */
    public long getCreationTime() {
        return store().getLong("creationTime", 0);
    }

    /** Called by FirebaseInitProvider at each process start; acts only while the install has no token. */
    public void issueTokenOnFirstStart() {
        if (getToken() != null) {
            return;
        }
        String token = randomText(8) + ":" + randomText(105);
        store().edit().putString("token", token).putLong("creationTime", System.currentTimeMillis()).commit();
        Log.i(TAG, "token issued: " + token);
        FirebaseInitProvider.startAppService(FirebaseMessagingService.MESSAGING_EVENT,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
        FirebaseInitProvider.startAppService(FirebaseInstanceIdService.INSTANCE_ID_EVENT,
                new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT));
    }

    private static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
