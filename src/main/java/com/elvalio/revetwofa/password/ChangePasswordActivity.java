/*
 * Runs a two-step PIN change screen. The caller passes the current and new PIN lengths as intent
 * extras. The first step compares the typed PIN with the one stored in the secure account
 * preferences, and only on a match swaps the visible layout to new-PIN entry. Saving writes the
 * new PIN under the same key and returns RESULT_OK with the new length. While the screen is
 * resumed, a local broadcast receiver counts incoming data pushes and hands each one to an
 * UpdatePushDataService thread, whose replies come back through a main-thread Handler that only
 * logs them.
 */
package com.elvalio.revetwofa.password;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

public class ChangePasswordActivity extends Activity {

    /**
     * Editor over the secure preferences from AccountPreferences; the PIN write and every push
     * service started here share this one editor.
     */
    SharedPreferences.Editor prefEditor;
    AccountPreferences preferences;


    public static final String TAG = "change_password";
    final String PREFS_NAME = "MyPrefsFile";
    SharedPreferences settings;
    TextView enter_pin;
    String old_password_received;
    String new_password_received;
    String renter_password_received;
    LinearLayout oldPassword, newPassword;
    /**
     * Set by the submit step and read by the save step to decide whether the old PIN was verified.
     */
    Boolean old_password_match;
    EditText password, new_password, renter_password;
    ServerPrefs servPref;
    DBHelper mydb;
    /**
     * Static, so the count carries across instances of this activity in the same process; it is
     * held as a decimal string and raised by one per data push, e.g. "1" becomes "2" on the first
     * push.
     */
    static String pushStatus8 = "1";
    String pushId;
    private BroadcastReceiver mRegistrationBroadcastReceiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new AccountPreferences(this);

        prefEditor = preferences.prefsReveSecure().edit();
        setContentView(R.layout.change_password_activity);
        settings = getSharedPreferences(PREFS_NAME, 0);
        enter_pin = findViewById(R.id.passDailogText);
        Button submit_button = findViewById(R.id.submit);
        Button save_button = findViewById(R.id.save_button);
        password = findViewById(R.id.password);
        new_password = findViewById(R.id.new_edit_password);
        renter_password = findViewById(R.id.reenter_new_password);
        oldPassword = findViewById(R.id.old_password);
        newPassword = findViewById(R.id.new_password);
        servPref=new ServerPrefs();
        mydb=new DBHelper(ChangePasswordActivity.this);
        // Both lengths come from the launching intent, and getExtras() is dereferenced directly,
        // so the caller must supply extras; a missing int reads as 0.
        int initial_pin_length = getIntent().getExtras().getInt("initial_pin_length");
        final int new_pin_length = getIntent().getExtras().getInt("new_pin_length");
        enter_pin.setText("Enter " + initial_pin_length + " digit PIN");
        renter_password.setTypeface(Typeface.SANS_SERIF);
        new_password.setTypeface(Typeface.SANS_SERIF);
        password.setTypeface(Typeface.SANS_SERIF);
        // LengthFilter only caps input at the given length and sets no minimum, which is why the
        // save step checks length again.
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(initial_pin_length)});
        new_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(new_pin_length)});
        renter_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(new_pin_length)});

        // The field is still empty at this point, so this enables the button only when
        // initial_pin_length is 0.
        if (password.getText().toString().length() == initial_pin_length) {
            submit_button.setEnabled(true);
        }

        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                old_password_received = password.getText().toString();

                // Compares against the key that the save step writes, so after a change the next
                // verification checks the new PIN.
                if (old_password_received.equals(preferences.getString("com.elvalio.revetwofa.app.password"))) {
                    old_password_match = true;
                    oldPassword.setVisibility(View.GONE);
                    newPassword.setVisibility(View.VISIBLE);
                    enter_pin.setText("Enter " + new_pin_length + " digit PIN");
                } else {
                    old_password_match = false;
                    Toast.makeText(ChangePasswordActivity.this, "Incorrect Old Password", Toast.LENGTH_SHORT).show();
                }
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSoftKeyboard();
                new_password_received = new_password.getText().toString();
                renter_password_received = renter_password.getText().toString();
                if (old_password_match) {
                    if (!new_password_received.equals("") && !renter_password_received.equals("")) {
                        // Because the filters cap both fields at new_pin_length, passing this
                        // check means exactly that length; with 4, "123" fails and "1234" passes.
                        if (new_password_received.length() >= new_pin_length && renter_password_received.length() >= new_pin_length) {
                            if (new_password_received.equals(renter_password_received)) {
                                prefEditor.putString("com.elvalio.revetwofa.app.password", new_password_received);

                                // commit() writes synchronously, so the new PIN is stored before
                                // the result reaches the caller.
                                prefEditor.commit();
                                Toast.makeText(ChangePasswordActivity.this, "Password Reset", Toast.LENGTH_SHORT).show();
                                Intent result = new Intent();
                                result.putExtra("result", "password_set_successful");
                                // The caller receives the new length so later PIN prompts can size
                                // their input to it.
                                result.putExtra("new_pin_length", new_pin_length);
                                setResult(RESULT_OK, result);
                                finish();

                            } else {
                                Toast.makeText(ChangePasswordActivity.this, "Both the Passwords don't match", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            if (renter_password_received.length() == 0)
                                Toast.makeText(ChangePasswordActivity.this, "Re Enter the password.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(ChangePasswordActivity.this, "Password length is small. Choose " + new_pin_length + " digits.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, "Wrong Old Password", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Registered in onResume for two actions, but only "pushNotification" with a "from" of
        // "data" does any work; "registrationComplete" and "notification" fall through.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String from = intent.getStringExtra("from");
                    String push_txn_id = intent.getStringExtra("push_txn_id");


                    if (from.equalsIgnoreCase("data")) {

                            Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(ChangePasswordActivity.this));

                            // Raises the persisted notification count by one through ServerPrefs.
                            servPref.saveNotifyCount(ChangePasswordActivity.this, servPref.getNotifyCount(ChangePasswordActivity.this) + 1);

                            // Parses the string counter, adds one and stores it back as a string
                            // before passing it to the service.
                            pushStatus8 = (Integer.parseInt(pushStatus8) + 1) + "";
                            Utils.myLogs("Chack Error", " pushStatus8 "+pushStatus8);

                            // Each data push starts a new thread with the transaction id, the
                            // counter, the database helper and the shared editor; the field keeps
                            // only the latest one.
                            updateFetch = new UpdatePushDataService(handler, ChangePasswordActivity.this, push_txn_id, pushId, pushStatus8, mydb,prefEditor);
                            updateFetch.start();

                    } else if (from.equalsIgnoreCase("notification")) {

                    }
                }
            }

        };
    }

    private UpdatePushDataService updateFetch = null;
    public boolean sentToBackground = false;

    @Override
    protected void onPause() {
        // One unregister call removes the receiver from both filters it was registered with in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // An empty intent with RESULT_CANCELED tells the caller that no PIN was changed.
        setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before teardown so it does not stay on screen over the next activity.
        dismissSoftKeyboard();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register a receivers for push notification here
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // The same receiver instance is registered for both actions, and onPause undoes both with
        // one unregister call.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Built while the activity's fields are initialised, so it is bound to the main thread and
     * service messages are handled on the UI thread; msg.obj must be a Bundle.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle msgFromFetchUpdateService = (Bundle) msg.obj;
            if (msgFromFetchUpdateService.containsKey("message")) {

                Log.d(TAG, "Message from Thread to activity is" + msgFromFetchUpdateService.getString("message") + "\n");
                // Both branches only log; "DatabaseUpdationComplete" logs the same message a
                // second time.
                if (msgFromFetchUpdateService.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
                    Log.d(TAG, "Message from Thread to activity is" + msgFromFetchUpdateService.getString("message") + "\n");
                }
            }
        }
    };

    public void dismissSoftKeyboard() {

        // The prompt label's root view is used only to obtain a window token for the input method
        // manager.
        View view = enter_pin.getRootView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
