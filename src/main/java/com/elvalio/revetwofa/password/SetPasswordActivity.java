/*
 * Runs the first-time PIN setup screen. The caller passes the required length as "pin_length", and
 * the user types the PIN twice. A matching, full-length pair is stored in the secure account
 * preferences together with a flag marking the PIN as set, and "my_first_time" is cleared in a
 * separate plain preferences file. Success returns result code 1 with "password_set" true. Backing
 * out returns the same code with the current flag and turns fingerprint unlocking off. Data pushes
 * arriving while the screen is resumed are counted and handed to UpdatePushDataService, the same
 * way ChangePasswordActivity does it.
 */
package com.elvalio.revetwofa.password;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

public class SetPasswordActivity extends Activity {
    public static final String TAG = "set_password";
    final String PREFS_NAME = "MyPrefsFile";
    /**
     * Starts false and becomes true only just before finish on a successful save, so onBackPressed
     * normally reports false.
     */
    Boolean password_set = false;
    EditText new_set_password;
    EditText renter_set_password;
    String set_password_received;
    String renter_set_password_received;
    SharedPreferences.Editor prefEditor;
    AccountPreferences preferences;
    ServerPrefs servPref;
    DBHelper mydb;
    /**
     * Static push counter kept as a decimal string, shared across instances of this activity in
     * the same process.
     */
    static String pushStatus1 = "1";
    String pushId;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    SharedPreferences settings;
    TextView enter_pin;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_password_activity);
        preferences = new AccountPreferences(this);

        prefEditor = preferences.prefsReveSecure().edit();

        settings = getSharedPreferences(PREFS_NAME, 0);
        servPref = new ServerPrefs();
        mydb=new DBHelper(SetPasswordActivity.this);
        // The stored FCM id is read once here and forwarded to every push service this screen
        // starts.
        pushId=preferences.getString("com.elvalio.revetwofa.fcm_id");

        Button submit_button = findViewById(R.id.submit);
        Button save_button = findViewById(R.id.save_button);
        // Read straight from the intent extras, which must be present; a missing int gives 0.
        int pin_length = getIntent().getExtras().getInt("pin_length");
        Utils.myLogs(TAG, "Password Length  :  " + pin_length);
        new_set_password = findViewById(R.id.set_edit_password);
        enter_pin = findViewById(R.id.enter_pin);
        renter_set_password = findViewById(R.id.reenter_password);
        new_set_password.setTypeface(Typeface.SANS_SERIF);
        renter_set_password.setTypeface(Typeface.SANS_SERIF);
        Utils.myLogs(TAG, "Password Length  :  " + pin_length);
        Utils.myLogs(TAG, "Password Length  renter_set_password:  " + pin_length);
        new_set_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pin_length)});
        renter_set_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pin_length)});
        enter_pin.setText("Enter " + pin_length + " digit PIN");
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSoftKeyboard();

                set_password_received = new_set_password.getText().toString();
                renter_set_password_received = renter_set_password.getText().toString();
                if (!set_password_received.equals("") && !renter_set_password_received.equals("")) {
                    // The filters cap both fields at pin_length, so passing this check means
                    // exactly pin_length characters; with 6, "12345" fails and "123456" passes.
                    if (set_password_received.length() >= pin_length && renter_set_password_received.length() >= pin_length) {
                        if (set_password_received.equals(renter_set_password_received)) {
                            // The set flag and the PIN go into one commit, so both are written
                            // together.
                            prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", true);
                            prefEditor.putString("com.elvalio.revetwofa.app.password", set_password_received);
                            prefEditor.commit();
                            // This flag lives in "MyPrefsFile", not in the secure preferences, and
                            // is committed on its own editor.
                            settings.edit().putBoolean("my_first_time", false).commit();
                            Toast.makeText(SetPasswordActivity.this, "PIN Set", Toast.LENGTH_SHORT).show();
                            password_set = true;
                            Intent result = new Intent();
                            result.putExtra("password_set", password_set);
                            // Result code 1 is used here rather than RESULT_OK, and the back path
                            // uses it too, so callers tell success apart by the "password_set"
                            // extra.
                            setResult(1, result);
                            finish();
                        } else {
                            Toast.makeText(SetPasswordActivity.this, "PIN don't match", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (renter_set_password_received.length() == 0)
                            Toast.makeText(SetPasswordActivity.this, "Re Enter the password.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SetPasswordActivity.this, "Password length  small. Choose " + pin_length + " digits password.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SetPasswordActivity.this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String from = intent.getStringExtra("from");
                    String push_txn_id = intent.getStringExtra("push_txn_id");


                    if (from.equalsIgnoreCase("data")) {

                        Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(SetPasswordActivity.this));

                        // Raises the persisted notification count by one through ServerPrefs.
                        servPref.saveNotifyCount(SetPasswordActivity.this, servPref.getNotifyCount(SetPasswordActivity.this) + 1);

                        // String counter parsed, incremented and stored back, e.g. "3" becomes
                        // "4".
                        pushStatus1 = (Integer.parseInt(pushStatus1) + 1) + "";
                        Utils.myLogs("Chack Error", " pushStatus "+pushStatus1);

                        // Starts a new service thread per data push; the field keeps only the most
                        // recent one.
                        updateFetch = new UpdatePushDataService(handler, SetPasswordActivity.this, push_txn_id, pushId,pushStatus1,mydb,prefEditor);
                        updateFetch.start();

                    } else if (from.equalsIgnoreCase("notification")) {

                    }

                }
            }

        };
    }

    @Override
    protected void onPause() {
        // One unregister call removes the receiver from both filters registered in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    private UpdatePushDataService updateFetch = null;
    /**
     * Built during field initialisation, so it runs on the main thread; msg.obj must be a Bundle,
     * and every branch only logs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle msgFromFetchUpdateService = (Bundle) msg.obj;
            if (msgFromFetchUpdateService.containsKey("message")) {

                Log.d(TAG, "Message from Thread to activity is" + msgFromFetchUpdateService.getString("message") + "\n");
                if (msgFromFetchUpdateService.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
                    Log.d(TAG, "Message from Thread to activity is" + msgFromFetchUpdateService.getString("message") + "\n");
                }
            }
        }
    };
    public void dismissSoftKeyboard() {
        // The confirm field's root view serves only as a source of a window token for hiding the
        // keyboard.
        View view = renter_set_password.getRootView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        dismissSoftKeyboard();
        // Returns the same result code as a successful save, carrying the current password_set
        // value.
        Intent result = new Intent();
        Utils.myLogs(TAG,"  password_set  : "+password_set);
        result.putExtra("password_set", password_set);
        setResult(1, result);
        // apply() writes in the background, and because the editor is shared, it also flushes any
        // other pending edits on it.
        prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking",false).apply();
        // Also clears the static flag on PasswordActivityNew, so the in-memory setting matches the
        // stored one.
        PasswordActivityNew.fingerprint_allowed=false;
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissSoftKeyboard();
        super.onDestroy();
    }
}
