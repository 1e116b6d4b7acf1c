/*
 * Reacts to a Firebase Instance ID token refresh by saving the new token, telling local listeners
 * about it and, when a user session exists, registering the token with the server. onTokenRefresh
 * drives everything: it sets up the database helper and both preference handles, stores the token
 * through storeRegIdInPref, broadcasts a registrationComplete intent carrying the token, then
 * calls hitDeviceDetailRequest. The preference handles must be set before storeRegIdInPref runs,
 * because it writes through prefEditor. The server's reply reaches only onPostExecute, which logs
 * it.
 */
package com.elvalio.revetwofa.FCMService;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService  implements HTTPCookieTask.HttpPostCookieCallback {

    private static final String TAG = "FcmTokenLog";
    DBHelper mydb;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    String push_id;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Utils.sop("Refreshed Token:1= " + refreshedToken);

        mydb = DBHelper.getInstance(getApplicationContext());
        preferences = new AccountPreferences(getApplicationContext());
        prefEditor = preferences.prefsReveSecure().edit();

        // Writes the token under regId in the ah_firebase file and under the fcm_id key through
        // prefEditor; commit writes before returning.
        storeRegIdInPref(refreshedToken);
        push_id = preferences.getString("com.elvalio.revetwofa.fcm_id");
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        String sessionId = mydb.getSessionDetails().getSessionID();
        // The server call needs connectivity and a stored session id; a null or empty session id
        // skips it, leaving the token stored only locally here.
        if (Utils.isNetworkConnected(this) && sessionId != null && !sessionId.equalsIgnoreCase("")) {
            hitDeviceDetailRequest(sessionId);
        }

    }
    private void sendRegistrationToServer(String refreshedToken) {
        Utils.myLogs(TAG, "sendRegistrationToServer: " + refreshedToken);

    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();

        prefEditor.putString("com.elvalio.revetwofa.fcm_id", token).commit();


    }


    private void hitDeviceDetailRequest(String sessionId) {

        String pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        JSONObject json = new JSONObject();
        try {
            json.put("mobPushId", pushId);
            // The JSON is sent under q, so token abc gives q={"mobPushId":"abc"}; a null push id
            // makes JSONObject.put drop the key, giving q={}.
            String para = "q=" + json;
            Utils.sop("deviceDeatils=fcm=json="+json);
            HTTPCookieTask.executeTask(MyFirebaseInstanceIDService.this, this,
                    null, para, sessionId,
                    "https://dashboard.pushauth.example/R2faREST/rest/v3/user/deviceDetails");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The reply, success or failure, is only logged; nothing is retried or stored.
     */
    @Override
    public void onPostExecute(boolean error, String result) {
        Utils.sop("deviceDeatils=fcm=result="+error+","+result);
    }
}
