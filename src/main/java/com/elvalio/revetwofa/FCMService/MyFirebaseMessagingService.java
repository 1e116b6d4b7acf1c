/*
 * Receives Firebase Cloud Messaging events: a new token is saved, broadcast locally and, when a
 * session exists, sent to the server's deviceDetails endpoint, while data messages become either a
 * local broadcast or a system notification. onCreate loads the account preferences that
 * onMessageReceived checks for a logged-in user; handleDataMessage then reads the message Type and
 * copies its fields into instance fields that handleNotification reads back. Authentication
 * messages are broadcast as pushNotification while the app is in the foreground and posted as
 * notifications opening PushResponseActivity otherwise; CUSTOM messages are posted as
 * notifications opening MainActivity.
 */
package com.elvalio.revetwofa.FCMService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.PushResponseActivity;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements HTTPCookieTask.HttpPostCookieCallback {

    private static final String TAG = "MyFirebaseMessagingService";
    /**
     * Every notification posted here goes to this one channel; on Android O and later the channel
     * is created under this id just before each notify, and creating a channel that already exists
     * keeps the existing one, so repeating it per message does no harm.
     */
    String channelId = "Reve_Secure-01";


    NotificationCompat.Builder builder;
    String channelName = "Channel_Reve_Secure";
    /**
     * Per-message values live in fields so handleDataMessage can set them and handleNotification
     * can read them for the same message; each new message overwrites them.
     */
    String notification_type, org_name, service_name, message_body, message_title, click_action, message_icon;
    String sound;
    private NotificationManager mNotificationManager;
    String push_txn_id, content_available, exp_time, req_time;


    private NotificationUtils notificationUtils;
    private UpdatePushDataService updateFetch;

    static String pS = "1";
    static String pushSta_serv = "1";
    String pushId,push_id="";
    /**
     * Set in onCreate before any message arrives, because onMessageReceived reads the login flag
     * from it; onNewToken replaces it with a new instance.
     */
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    ServerPrefs servPref;
    /**
     * mydb and prefEditor are assigned only in onNewToken, which is the only path that uses them.
     */
    DBHelper mydb;
    public boolean isRunning = false;

    /**
     * Handles a token change like the instance-ID service: prepare the database and preference
     * handles, store the token, broadcast registrationComplete, and register the token with the
     * server if a session is open.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        Utils.sop("NotificationsTest=====refreshedToken=" +refreshedToken);

        mydb = DBHelper.getInstance(getApplicationContext());
        preferences = new AccountPreferences(getApplicationContext());
        prefEditor = preferences.prefsReveSecure().edit();

        // Must follow the prefEditor assignment above, since storeRegIdInPref writes through it;
        // the value is then read back under the same fcm_id key.
        storeRegIdInPref(refreshedToken);
        push_id = preferences.getString("com.elvalio.revetwofa.fcm_id");
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        String sessionId = mydb.getSessionDetails().getSessionID();
        // The server call is skipped when offline or when the stored session id is null or empty,
        // so a token received before login is only kept locally here.
        if (Utils.isNetworkConnected(this) && sessionId != null && !sessionId.equalsIgnoreCase("")) {
            hitDeviceDetailRequest(sessionId);
        }

    }

    /**
     * Writes the token twice: under regId in the private ah_firebase file, and under the fcm_id
     * key via the account preferences editor; both use commit, which writes before returning.
     */
    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();

        prefEditor.putString("com.elvalio.revetwofa.fcm_id", token).commit();


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Utils.sop("NotificationsTest==remoteMessage.getData(). : " + remoteMessage.getData().toString()+","+remoteMessage.getData().size());

        // Messages with an empty data map, such as notification-only payloads, are ignored here.
        if(remoteMessage.getData().size() > 0 ) {
            // Data messages are only handled while a user is logged in
            if (!preferences.getBoolean("com.elvalio.revetwofa.is_login")) {
                return;
            }
            try {

                Utils.sop("NotificationsTest==From: " + remoteMessage.getData().toString());
                // Any exception from handling is caught and logged, so a malformed message ends
                // without a notification or broadcast instead of stopping the service.
                handleDataMessage(remoteMessage);
            } catch (Exception e) {
                Utils.sop("NotificationsTest==Exception57: " + e.getMessage());
            }
        }


    }

    /**
     * Posts the stored push id as q={"mobPushId":"<token>"} with the session id to the
     * deviceDetails endpoint; if the stored id is null, JSONObject.put drops the key and the body
     * becomes q={}.
     */
    private void hitDeviceDetailRequest(String sessionId) {

        String pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        Utils.sop("NotificationsTest=====hit api=" +pushId);

        JSONObject json = new JSONObject();
        try {
            json.put("mobPushId", pushId);
            String para = "q=" + json;
            Utils.sop("deviceDeatils=fcm=json="+json);
            HTTPCookieTask.executeTask(MyFirebaseMessagingService.this, this,
                    null, para, sessionId,
                    "https://dashboard.pushauth.example/R2faREST/rest/v3/user/deviceDetails");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Completion callback for the deviceDetails request; the reply is only logged, with nothing
     * retried or stored.
     */
    @Override
    public void onPostExecute(boolean error, String result) {
        Utils.sop("deviceDeatils=fcm=result="+error+","+result);

    }

    /**
     * A true status is logged as a network error; otherwise a non-null result is logged and a null
     * one is not.
     */
    public class FetchRequestCallback implements HTTPCookieTask.HttpPostCookieCallback
    {
        @Override
        public void onPostExecute(boolean status,
                                  String result) {
            if (status) {
                Utils.myLogs(TAG, "Network Errors.");
            } else {
                if (result != null) {
                    Utils.myLogs(TAG, "result : " + result);
                }
            }
        }
    }

    /**
     * Runs before any message callback, so preferences is ready when onMessageReceived reads the
     * login flag; the push id read here is only logged.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new AccountPreferences(this);

        push_id = preferences.getString("com.elvalio.revetwofa.fcm_id");

        Utils.sop("NotificationsTest=====onCreate="+push_id);
    }


    /**
     * Only logs the start; no message handling depends on it.
     */
    @Override
    public synchronized void onStart(Intent intent, final int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");

    }


    /**
     * Only logs the shutdown; the notification manager and builder fields are left as they are.
     */
    public synchronized void onDestroy() {
        super.onDestroy();
        Utils.myLogs(TAG, "MyFirebaseMessagingService:  onDestroy");

        Log.d(TAG, "onDestroy");
    }



    /**
     * Create and show a notification for the received FCM message.
     *
     * @param message FCM message received.
     */
    private void handleNotification(RemoteMessage message) {
        Utils.sop("NotificationsTest=isBg=" + NotificationUtils.isAppIsInBackground(getApplicationContext()));
        // The foreground branch relies on notification_type already set by handleDataMessage and
        // posts only for CUSTOM; foreground authentication messages are broadcast by
        // handleDataMessage instead, so a non-CUSTOM message arriving here in the foreground is
        // dropped.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Utils.sop("NotificationsTest=** CUSTOM FOREGROUND**"+notification_type);

            if(notification_type.equalsIgnoreCase("CUSTOM")){
                // On Android O and later a notification posted to a channel that does not exist is
                // not shown, so the channel is created first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);

                }

                //Creating and sending Notification
                org_name = message.getData().get("OrgName");
                // Map.get gives null for a missing key, and these values go to the builder as they
                // are, unlike the background CUSTOM branch, which calls toString() on them.
                message_title = message.getData().get("MESSAGE_TITLE");
                message_body = message.getData().get("MESSAGE_BODY");
                sound = message.getData().get("SOUND");

                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.putExtra("from", "custom_notification");
                Utils.sop("NotificationsTest= from : custom_notification");

                Uri notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every custom notification share
                // one PendingIntent whose extras are replaced each time; as the extras are always
                // from=custom_notification, all of them open MainActivity the same way.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap icon = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.revesecure_con);

                builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.revesecure_con)
                        .setLargeIcon(icon)
                        .setAutoCancel(true);
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

                bigText.bigText(message_body);

                builder.setStyle(bigText);
                builder.setSmallIcon(R.drawable.revesecure_con);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.revesecure_con));
                }
                builder.setContentTitle(message_title);
                builder.setContentText(message_body);
                builder.setContentIntent(contentIntent);
                builder.setSound(notificationsound);
                Notification notification = builder.build();
                // A random id gives each notification its own slot, so a new message does not
                // replace one still showing; two could only collide by chance.
                int random = (new Random()).nextInt();
                mNotificationManager.notify(random, notification);
            }

        }else{
            Utils.sop("NotificationsTest=BACKGROUND=Data Payload: " + message.getData().toString());

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Uri notificationsound;

            // Type is read again here; a missing Type makes equalsIgnoreCase throw, and the catch
            // in handleDataMessage logs it.
            notification_type = message.getData().get("Type");

            if(!notification_type.equalsIgnoreCase("CUSTOM")){

                Utils.sop("NotificationsTest==BACKGROUND=1=Authentication");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);

                }

                //Creating and sending Notification
                service_name = message.getData().get("SERVICE_NAME");
                message_title = message.getData().get("MESSAGE_TITLE");
                content_available = message.getData().get("CONTENT_AVAILABLE");
                exp_time = message.getData().get("EXPIRE_TIME");
                req_time = message.getData().get("REQUEST_TIME");
                sound = message.getData().get("SOUND");
                push_txn_id=message.getData().get("PUSH_TXN_ID");
                // The body is built from org_name before the next line reassigns it, but
                // handleDataMessage has already set org_name from ORG_NAME for this message, so
                // both hold the same value; e.g. ORG_NAME Org and SERVICE_NAME VPN give
                // Organisation : Org, then Service Name : VPN on a new line.
                message_body = "Organisation : " + org_name + " \nService Name : " + service_name;
                org_name = message.getData().get("ORG_NAME");
                message_icon=message.getData().get("MESSAGE_ICON");

                Utils.sop("NotificationsTest= from : spalshscreen");
                Utils.sop("NotificationsTest= push_txn_id : "+push_txn_id+", from : spalshscreen");

                // Tapping opens PushResponseActivity with the transaction's service, id,
                // organisation, request and expiry times, and from=splash_screen.
                Intent notificationIntent = new Intent(this, PushResponseActivity.class);
                notificationIntent.putExtra("service_name", service_name);
                notificationIntent.putExtra("push_txn_id", push_txn_id);
                notificationIntent.putExtra("from", "splash_screen");
                notificationIntent.putExtra("org_name", org_name);
                notificationIntent.putExtra("req_time", req_time);
                notificationIntent.putExtra("exp_time", exp_time);
                Utils.myLogs_2(TAG," from : splash_screen");

                notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Each request gets its own PendingIntent, by the notification's random id as the
                // request code, so tapping an older notification opens its own transaction.
                int random = (new Random()).nextInt();
                PendingIntent contentIntent = PendingIntent.getActivity(this, random,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap icon = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.revesecure_con);

                builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.revesecure_con)
                        .setLargeIcon(icon)
                        .setAutoCancel(true);
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

                bigText.bigText(message_body);

                builder.setStyle(bigText);
                builder.setSmallIcon(R.drawable.revesecure_con);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.revesecure_con));
                }
                // Authentication notifications always use this fixed title; the MESSAGE_TITLE read
                // above stays in its field.
                builder.setContentTitle("Authentication Request");
                builder.setContentText(message_body);
                builder.setContentIntent(contentIntent);
                builder.setSound(notificationsound);
                Notification notification = builder.build();
                mNotificationManager.notify(random, notification);
            }else{
                Utils.sop("NotificationsTest==isBg=CUSTOM");
                Intent notificationIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);

                }

                //Creating and sending Notification
                org_name = message.getData().get("OrgName").toString();
                // Here toString() is called on each value, so a missing OrgName, MESSAGE_TITLE,
                // MESSAGE_BODY or SOUND key throws NullPointerException; handleDataMessage catches
                // it and no notification is posted.
                message_title = message.getData().get("MESSAGE_TITLE").toString(); ;
                message_body = message.getData().get("MESSAGE_BODY").toString();;
                sound = message.getData().get("SOUND").toString();;

                notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.putExtra("from", "custom_notification");
                Utils.myLogs_2(TAG," from : custom_notification");

                notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap icon = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.revesecure_con);

                // This builder omits setAutoCancel, so unlike the other two branches the
                // notification stays in the shade after it is tapped.
                builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.revesecure_con)
                        .setLargeIcon(icon);
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

                bigText.bigText(message_body);

                builder.setStyle(bigText);
                builder.setSmallIcon(R.drawable.revesecure_con);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.revesecure_con));
                }
                builder.setContentTitle(message_title);
                builder.setContentText(message_body);
                builder.setContentIntent(contentIntent);
                builder.setSound(notificationsound);
                Notification notification = builder.build();
                // As in the other branches, the random id keeps each custom notification separate.
                int random = (new Random()).nextInt();
                mNotificationManager.notify(random, notification);
            }


        }




    }


    /**
     * Routes a data message by its Type, compared ignoring case: anything other than CUSTOM is an
     * authentication request whose fields are copied into the shared fields and then either
     * broadcast (foreground) or passed to handleNotification (background); CUSTOM goes to
     * handleNotification.
     */
    private void handleDataMessage(RemoteMessage message) {

        try {


            Utils.sop("NotificationsTest=Data Payload: " + message.getData().toString());

            // A message without a Type key gives null here, so the comparison below throws and the
            // catch at the end logs it; no notification or broadcast follows.
            notification_type = message.getData().get("Type");
            Utils.sop("NotificationsTest=handleDataMessage=1="+notification_type);
            Utils.sop("NotificationsTest=handleDataMessage=2="+NotificationUtils.isAppIsInBackground(getApplicationContext()));

            if (!notification_type.equalsIgnoreCase("CUSTOM")) {

                final Map<String, String> pushData = message.getData();
                Log.d(TAG, "From: " + pushData.toString());
                service_name = message.getData().get("SERVICE_NAME");
                push_txn_id=message.getData().get("PUSH_TXN_ID");
                org_name=message.getData().get("ORG_NAME");
                exp_time=message.getData().get("EXPIRE_TIME");
                req_time=message.getData().get("REQUEST_TIME");
                Utils.myLogs(TAG,"service_name  : "+service_name);
                Utils.myLogs(TAG,"req_time: "+req_time);
                Utils.myLogs(TAG,"exp_time : "+exp_time);
                Utils.myLogs(TAG,"push_txn_id  : "+push_txn_id);
                Utils.myLogs(TAG,"org_name  : "+org_name);


                // In the foreground nothing is posted to the notification shade: a sound is played
                // and a local pushNotification broadcast carries the transaction fields to any
                // registered receiver.
                if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {

                    // app is in foreground, broadcast the push message
                    NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                    notificationUtils.playNotificationSound();
                    Utils.sop("NotificationsTest=@@@@@@@@@@@*********FOREGROUND*******@@@@@@@@@@@@@@@@@@");

                    Utils.myLogs(TAG,"service_name  : "+service_name);
                    Utils.myLogs(TAG,"req_time: "+req_time);
                    Utils.myLogs(TAG,"exp_time : "+exp_time);
                    Utils.myLogs(TAG,"push_txn_id  : "+push_txn_id);
                    Utils.myLogs(TAG,"org_name  : "+org_name);


                    Intent pushNotification = new Intent("pushNotification");
                    pushNotification.putExtra("payload", message.getData().toString());
                    pushNotification.putExtra("service_name", service_name);
                    pushNotification.putExtra("req_time", req_time);
                    pushNotification.putExtra("exp_time", exp_time);
                    pushNotification.putExtra("push_txn_id", push_txn_id);
                    pushNotification.putExtra("org_name", org_name);

                    pushNotification.putExtra("from", "data");

                    // The message extra is the plain concatenation of three fields, e.g. VPN, 42
                    // and Org give VPN42Org; a missing field appears as the text null.
                    pushNotification.putExtra("message", service_name+push_txn_id+org_name);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                } else {
                    Utils.sop("NotificationsTest=@@@@@@@@@@@*********BACKGROUND*******@@@@@@@@@@@@@@@@@@");
                    handleNotification(message);
                }
            } else {
                Utils.sop("NotificationsTest=@@@@@@@@@@@*********CUSTOM NOTIFICATION*******@@@@@@@@@@@@@@@@@@");
                // CUSTOM messages reach handleNotification whether the app is in the foreground or
                // background; that method checks the state itself.
                handleNotification(message);
            }
        } catch (Exception ex) {
            Utils.sop("NotificationsTest=Exception: " + ex.getMessage());
        }
    }

}
