/*
 * Shows the about screen with the installed version name, and on tap either opens FeedbackActivity
 * or a rate-us dialog that leads to the store listing. A local broadcast receiver is built in
 * onCreate, registered in onResume and removed in onPause, so pushes are handled only while the
 * screen is in front. Each "data" push adds one to the stored notification count and to the shared
 * pushStatus counter, then starts an UpdatePushDataService thread that reports back through the
 * handler. onStop sets MainActivity.sentToBackground and onStart reads it to show the password
 * screen when a password is set.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

public class AboutusActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "aboutUs";
    /**
     * Static, so every instance of this screen shares one counter for the life of the process;
     * starting from "1", the first data push makes it "2" and the next "3".
     */
    static  String pushStatus = "1";
    DBHelper mydb;
    ServerPrefs servPref;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    String pushId;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private UpdatePushDataService updateFetch = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Bundle data = (Bundle) msg.obj;
            if (data.containsKey("message")) {
                Log.d(TAG, "Message from Thread to activity is"+data.getString("message")+"\n");

                if(data.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")){
                    Log.d(TAG, "Message from Thread to activity is"+data.getString("message")+"\n");
                }
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.feedback_layout).setOnClickListener(this);
        findViewById(R.id.rate_us_layout).setOnClickListener(this);

        servPref = new ServerPrefs();
        mydb=new DBHelper(this);
        preferences = new AccountPreferences(this);
        // One editor is created here and handed to every UpdatePushDataService this screen starts.
        prefEditor = preferences.prefsReveSecure().edit();
        // The push id is read once per creation and passed unchanged to each service thread.
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        // If the package lookup fails, version stays empty and the label reads just "Version ".
        String version="";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionText = (TextView) findViewById(R.id.version);
        versionText.setText("Version "+version);

        // Built here but only takes effect once onResume registers it.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String fromType = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String push_txnId = intent.getStringExtra("push_txn_id");

                    String serviceName = intent.getStringExtra("service_name");
                    String logIpAddress = intent.getStringExtra("login_ip");
                    String locAdress = intent.getStringExtra("location");
                    String orgName = intent.getStringExtra("org_name");
                    String loginName = intent.getStringExtra("login_name");

                    if (fromType.equalsIgnoreCase("data")) {
                        Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(AboutusActivity.this));
                        // The stored count is read and written back plus one, for example 3
                        // becomes 4.
                        servPref.saveNotifyCount(AboutusActivity.this, servPref.getNotifyCount(AboutusActivity.this) + 1);
                        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                        notificationUtils.playNotificationSound();
                        // The counter is kept as a string, so it is parsed, increased and turned
                        // back into text on each push.
                        pushStatus = "" + (Integer.parseInt(pushStatus) + 1);
                        Utils.myLogs("Chack Error", " pushStatus " + pushStatus);
                        // A new thread is started for each data push; updateFetch keeps only the
                        // latest one.
                        updateFetch = new UpdatePushDataService(handler, AboutusActivity.this, push_txnId, pushId, pushStatus, mydb, prefEditor);
                        updateFetch.start();
                    } else if(fromType.equalsIgnoreCase("notification"))
                            {

                    }
                }
            }
        };

    }
    @Override
    protected void onStop() {
        // Only this flag is set here; the password prompt happens in the next onStart of whichever
        // screen starts.
        if (Utils.isApplicationSentToBackground(AboutusActivity.this)) {
            MainActivity.sentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The prompt needs both a saved password and the background flag; the flag is cleared
        // after launching the password screen so a later start does not prompt again.
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground == true) {
            Intent passActivity = new Intent(AboutusActivity.this, PasswordActivityNew.class);
            passActivity.putExtra("received_from", "normal");
            startActivity(passActivity);

            MainActivity.sentToBackground = false;
        }
        super.onStart();
    }
    @Override
    protected void onPause() {
        // Undoes both registrations made in onResume, so no push reaches this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered for two actions, but onReceive acts only on
        // "pushNotification", so "registrationComplete" broadcasts pass without effect.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // clearing the notification tray
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.feedback_layout:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.rate_us_layout:
                rateUsDialog(AboutusActivity.this);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only the cancel and rate
     * buttons close it.
     */
    public void rateUsDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rate_us_dialog);
        // Before Lollipop the platform title divider is looked up by name and coloured
        // transparent.
        if (Utils.androidVersion() < Build.VERSION_CODES.LOLLIPOP) {
            int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(divierId);
            int col = context.getResources().getColor(R.color.colorTransparent);
            divider.setBackgroundColor(col);
        }
        // A transparent window background lets the layout's own background be the only one seen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.rate_us_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The market scheme opens the store app at this package; the catch below falls
                // back to the web page when no app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // No store app: the store's web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        dialog.show();
    }
}
