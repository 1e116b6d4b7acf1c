/*
 * Collects a numeric PIN of a fixed length on an on-screen keypad in two stages, and saves it once
 * both entries match. The stage is kept in the confirm button's label: "Verify" means first entry,
 * and any other label means re-entry. The Verify click launches this same activity class, and
 * onNewIntent relabels the button and clears the field for the second entry. A matching re-entry
 * writes the PIN and its set flag to the secure preferences, clears the first-run flag and
 * finishes with result code 1. While resumed, the activity also listens for local push broadcasts
 * and starts a background update thread for data pushes.
 */
package com.elvalio.revetwofa.password;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetPasswordActivityNew extends AppCompatActivity implements View.OnClickListener {
    TextView passwordField,errorText,confirm,delete;
    private UpdatePushDataService updateFetch=null;
    String password = "",rePassword="";
    /**
     * Reported to the caller as the password_set extra; it becomes true only after a matching
     * re-entry is saved, so a back-press in the first stage reports false.
     */
    Boolean password_set = false;
    /**
     * Required PIN length from the pin_length extra; digit entry stops at this length, and both
     * stages accept only exactly this many characters.
     */
    int password_length;
    AccountPreferences preferences;
    SharedPreferences.Editor     prefEditor;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    String pushId;
    ServerPrefs servPref;
    DBHelper mydb;
    /**
     * Static, so the counter is shared by all instances for the life of the process; each data
     * push increments it as a decimal string, e.g. "1" becomes "2", before it is passed to
     * UpdatePushDataService.
     */
    static String pushStatus1 = "1";
    SharedPreferences settings;
    final String PREFS_NAME = "MyPrefsFile";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages from UpdatePushDataService carry a Bundle in obj; this handler only logs
            // them, including the DatabaseUpdationComplete notice, and changes no state.
            Bundle bundle = (Bundle) msg.obj;

            if (bundle.containsKey("message")) {
                Log.d("SetPwdNew", "Message from Thread to activity is"
                        + bundle.getString("message") + "\n");
                if (bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
                    Log.d("SetPwdNew", "Message from Thread to activity is"
                            + bundle.getString("message") + "\n");
                }

            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_keyboard_activity);

        // Bundle.getInt yields 0 when the key is absent, which would block every digit key and let
        // an empty entry pass the length check, so callers must supply pin_length.
        password_length = getIntent().getExtras().getInt("pin_length");
        preferences    = new AccountPreferences(SetPasswordActivityNew.this);
        prefEditor     = preferences.prefsReveSecure().edit();

        errorText = (TextView) findViewById(R.id.errorText);
        passwordField = (TextView) findViewById(R.id.password_field);
        confirm = (TextView) findViewById(R.id.t9_key_clear_all);
        delete = (TextView) findViewById(R.id.t9_key_exit);
        delete.setVisibility(View.VISIBLE);
        delete.setText("Delete");
        delete.setOnClickListener(this);

        // The keys' tags hold the Integers 0 to 9; onClick treats any view with a tag as a digit
        // key and appends the tag's string form.
        List<Object> buttons1 = new ArrayList<Object>();

        servPref = new ServerPrefs();

        mydb = new DBHelper(this);

        settings = getSharedPreferences(PREFS_NAME, 0);

        for(int i = 0 ; i <=9;i++){
            buttons1.add(i);
        }

        findViewById(R.id.t9_key_0).setTag(buttons1.get(0));
        findViewById(R.id.t9_key_1).setTag(buttons1.get(1));
        findViewById(R.id.t9_key_2).setTag(buttons1.get(2));
        findViewById(R.id.t9_key_3).setTag(buttons1.get(3));
        findViewById(R.id.t9_key_4).setTag(buttons1.get(4));
        findViewById(R.id.t9_key_5).setTag(buttons1.get(5));
        findViewById(R.id.t9_key_6).setTag(buttons1.get(6));
        findViewById(R.id.t9_key_7).setTag(buttons1.get(7));
        findViewById(R.id.t9_key_8).setTag(buttons1.get(8));
        findViewById(R.id.t9_key_9).setTag(buttons1.get(9));


        findViewById(R.id.t9_key_0).setOnClickListener(this);
        findViewById(R.id.t9_key_1).setOnClickListener(this);
        findViewById(R.id.t9_key_2).setOnClickListener(this);
        findViewById(R.id.t9_key_3).setOnClickListener(this);
        findViewById(R.id.t9_key_4).setOnClickListener(this);
        findViewById(R.id.t9_key_5).setOnClickListener(this);
        findViewById(R.id.t9_key_6).setOnClickListener(this);
        findViewById(R.id.t9_key_7).setOnClickListener(this);
        findViewById(R.id.t9_key_8).setOnClickListener(this);
        findViewById(R.id.t9_key_9).setOnClickListener(this);
        // Backspace and the Delete key get no tag, which is how onClick routes them to the switch
        // instead of to digit entry.
        findViewById(R.id.backspace).setOnClickListener(this);


        confirm.setText("Verify");
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button label is the only record of the stage, and onBackPressed and onClick
                // read it the same way.
                if (confirm.getText().toString().equalsIgnoreCase("Verify")){
                    password = passwordField.getText().toString().trim();
                    // Because onClick caps entry at password_length, a mismatch here can only mean
                    // too few digits.
                    if(password.length()!= password_length){
                        Toast.makeText(SetPasswordActivityNew.this,"Password length  small. Choose " + password_length + " digits password.",Toast.LENGTH_SHORT).show();
                    } else {
                        // Launching this class again is how the second stage begins; the switch to
                        // re-entry labels is done in onNewIntent.
                        Intent i=new Intent(SetPasswordActivityNew.this,SetPasswordActivityNew.class);
                        startActivity(i);
                    }
                }else{
                    rePassword = passwordField.getText().toString().trim();
                    if(rePassword.length()!= password_length){
                        Toast.makeText(SetPasswordActivityNew.this,"Password length  small. Choose " + password_length + " digits password.",Toast.LENGTH_SHORT).show();
                    } else {
                        // Compares against the first-stage value; a mismatch only shows a toast
                        // and leaves the re-entered digits in the field.
                        if (rePassword.equalsIgnoreCase(password)){
                            prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet",true);
                            prefEditor.putString("com.elvalio.revetwofa.app.password",rePassword);
                            prefEditor.apply();
                            // Clears the first-run flag in the separate MyPrefsFile preferences,
                            // distinct from the secure preferences written above.
                            settings.edit().putBoolean("my_first_time",false).apply();
                            Toast.makeText(SetPasswordActivityNew.this,"PIN Set",Toast.LENGTH_SHORT).show();

                            password_set = true;
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("password_set",password_set);
                            // Result code 1 is used on both exit paths here, so callers must read
                            // the password_set extra, not the code, to learn whether a PIN was
                            // saved.
                            setResult(1,returnIntent);
                            finish();
                        }else{
                            Toast.makeText(SetPasswordActivityNew.this,"PIN don't match",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // FCM id read once at creation and passed to every update thread the receiver starts.
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                // The receiver is also registered for registrationComplete, but only
                // pushNotification broadcasts pass this check; others are ignored.
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String str = intent.getStringExtra("from");
                    String msg = intent.getStringExtra("message");
                    String txnId = intent.getStringExtra("push_txn_id");

                    String serviceName  = intent.getStringExtra("service_name");
                    String loginIp      = intent.getStringExtra("login_ip");
                    String loginCity    = intent.getStringExtra("location");
                    String orgName     = intent.getStringExtra("org_name");
                    String loginName = intent.getStringExtra("login_name");

                        // Only pushes whose from extra is data update the counters and start an
                        // update thread.
                        if (str.equalsIgnoreCase("data")) {
                            Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(SetPasswordActivityNew.this));
                            // Increments the stored notification count by one before the update
                            // thread starts.
                            servPref.saveNotifyCount(SetPasswordActivityNew.this, servPref.getNotifyCount(SetPasswordActivityNew.this) + 1);
                            pushStatus1 = "" + (Integer.parseInt(pushStatus1) + 1);


                            Utils.myLogs("Chack Error", " pushStatus " + pushStatus1);
                            // Each data push starts a new thread; the handler above receives its
                            // messages, and the activity's prefEditor is handed to it.
                            updateFetch = new UpdatePushDataService(
                                    handler,
                                    SetPasswordActivityNew.this,
                                    txnId,
                                    pushId,
                                    pushStatus1,
                                    mydb,
                                    prefEditor
                            );
                            updateFetch.start();

                        }
                }

            }
        };
    }

    @Override
    public void onBackPressed() {
        // In the first stage, back leaves with the current password_set; in the re-entry stage it
        // instead resets the screen and both values to the first stage without finishing.
        if (confirm.getText().toString().equalsIgnoreCase("Verify")){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("password_set",password_set);
            setResult(1, returnIntent);
            finish();
        } else {
            errorText.setText("Enter Password");
            confirm.setText("Verify");
            passwordField.setText("");
            password = "";
            rePassword = "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Utils.sop("onNewIntent="+ password_length);
        // Relabelling to Confirm switches every later click and back-press into re-entry handling.
        if(intent != null){
            passwordField.setText("");
            confirm.setText("Confirm");
            errorText.setText("Re-Enter Password");
        }
    }

    @Override
    protected void onPause() {
        // One unregister call removes both filter registrations made in onResume, so the receiver
        // runs only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        // The receiver is registered here and removed in onPause, pairing each register with an
        // unregister; notifications are cleared on every resume.
        super.onResume();
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // clear the notification area when the app is opened

        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        // Example with pin_length 4: field "123" plus tag 7 gives "1237", and further digit
        // presses are ignored until a character is removed.
        if (v.getTag()!= null){
            if(passwordField.getText().toString().trim().length()<password_length){
                passwordField.setText(passwordField.getText().toString()+v.getTag());
            }
        }else {
            switch (v.getId()) {
                case R.id.t9_key_exit:
                    // Delete empties the field and the value of the current stage only; the other
                    // stage's value is left as it was.
                    if (confirm.getText().toString().equalsIgnoreCase("Verify")) {
                        password = "";
                    } else {
                        rePassword = "";
                    }
                    passwordField.setText("");
                    break;

                case R.id.backspace:
                    if (passwordField.getText().toString().length() > 0) {
                        // Drops the last character, then copies the field into the current stage's
                        // value so it stays in step with the display.
                        passwordField.setText(passwordField.getText().toString().substring(0, passwordField.getText().toString().length() - 1));
                        if (confirm.getText().toString().equalsIgnoreCase("Verify")) {
                            password = passwordField.getText().toString();
                        } else {
                            rePassword = passwordField.getText().toString();
                        }
                    }
                    break;
            }
        }
    }
}
