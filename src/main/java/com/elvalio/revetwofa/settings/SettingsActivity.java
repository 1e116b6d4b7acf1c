/*
 * Runs the settings screen of a one-time-password app. It shows the registered number, the device
 * name, the last sync time and the PIN state, and lets the user sync accounts, sync the clock over
 * NTP and rename the device. A sync posts every local account row with the session cookie. The
 * reply replaces the local account table, then either posts a re-encode request, posts an
 * account-encryption request or rebuilds the native OTP users. Any reply reporting an expired
 * session calls relogin with a tag; MatchDetailCallBack stores the new session and replays the
 * request that tag names. All writes share prefEditor, mydb and the sync_backup row's enabled
 * state.
 */
package com.elvalio.revetwofa.settings;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.PermissionClass;
import com.elvalio.revetwofa.PreferenceDialog;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SecureWrapper;
import com.elvalio.revetwofa.SntpClient;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.AppUtils;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity{
    /**
     * Log tag passed to Utils.myLogs and Log.d by this activity and its inner callbacks.
     */
    public static final String TAG = "SettingsActivity";

    final String PREFS_NAME = "MyPrefsFile";

    LinearLayout pin_protection_layout, deviceName_layout;
    TextView register_number, device_name;
    PreferenceDialog dialog;
    SecureWrapper secureWrapper;
    Cursor cursor;
    String getModelName, fcmId, deviceId, deviceMac;
    int devicePlatformVersion;
    LinearLayout time_sync, sync_backup;
    Button button_backup;
    TextView last_sync_time;
    static boolean dialog_visibilty;
    DialogUpdatePlaystore dialog1;
    ToggleButton togglePinProtection;
    ActionBar actionBar;
    Context context;
    SharedPreferences settings;
    SharedPreferences.Editor prefEditor;
    DBHelper mydb;
    /**
     * Last device name taken from the rename dialog. UpdateDeviceNameCallbacks shows and stores it
     * on success, and the relogin replay resends it, so it must still hold the sent name when the
     * reply arrives.
     */
    String text_in_user_dialog="";
    ServerPrefs servPref;
    PermissionClass permissionClass = null;
    AccountPreferences preferences;
    FingerprintManager fingerprintManager;
    KeyguardManager keyguardManager;
    /**
     * Push counter kept as decimal text and handed to UpdatePushDataService. It is static, so
     * every instance of this activity shares it. Starting from "1", the first data push sends "2".
     */
    static String pushs = "1";
    /**
     * Receives messages from UpdatePushDataService threads on the thread that built the activity.
     * msg.obj is cast to Bundle, so senders must put a Bundle there; the handler only logs the
     * "message" entry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = (Bundle) msg.obj;
            if (bundle.containsKey("message")) {

                Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");
                if (bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
                    Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");

                }
            }
        }
    };
    /**
     * Most recent push-processing thread; each data push replaces it with a new one and earlier
     * threads are no longer referenced.
     */
    private UpdatePushDataService updateFetch = null;
    static boolean fingerprint_hardware = true;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so pushes reach this
     * screen only while it is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    static String msg = "";
    String pushId;
    PreferenceManager sharedpreferences;
    RelativeLayout accountSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The account row opens the device list screen.
        accountSetting=(RelativeLayout)findViewById(R.id.account_setting);
        accountSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DeviceListActivity.class));
            }
        });

        preferences = new AccountPreferences(this);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.settings_page);
        actionBar.setHomeButtonEnabled(true);

        context = getApplicationContext();

        preferences = new AccountPreferences(this);
        // Single editor from the secure preferences, shared by every preference write in this
        // activity and its callbacks.
        prefEditor = preferences.prefsReveSecure().edit();
        servPref = new ServerPrefs();
        mydb = new DBHelper(this);
        togglePinProtection = (ToggleButton) findViewById(R.id.toggle_pin_protection);

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        sync_backup = (LinearLayout) findViewById(R.id.sync_backup);
        button_backup = (Button) findViewById(R.id.button_backup);
        last_sync_time = (TextView) findViewById(R.id.last_sync_time);
        // deviceId goes into the match-details relogin request, and deviceMac into the login row
        // refreshed after a re-encode.
        deviceId = Utils.getUniqueDeviceID(context);
        deviceMac = Utils.getMACAddress(context);

        // The stored value is epoch milliseconds as text. Blank, empty or "0" shows "Never" with
        // the not-synced drawable; any other value must be all digits, because Long.parseLong
        // throws otherwise.
        String ts = preferences.getString("com.elvalio.revetwofa.last_sync_time");
        if (!ts.equalsIgnoreCase(" ") && ts != null && !ts.equalsIgnoreCase("") && !ts.equalsIgnoreCase("0")) {
            long yourmilliseconds = Long.parseLong(preferences.getString("com.elvalio.revetwofa.last_sync_time"));
            // Formats with the default locale and time zone, e.g. month abbreviation, day, year,
            // then 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            Date resultdate = new Date(yourmilliseconds);
            last_sync_time.setText(sdf.format(resultdate));
            button_backup.setBackgroundResource(R.drawable.synced);
        } else {
            last_sync_time.setText("Never");
            button_backup.setBackgroundResource(R.drawable.nosynced);
        }

        Utils.myLogs(TAG,"LAst Synced Time : "+last_sync_time);

        // FCM registration id passed to UpdatePushDataService for each data push.
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        deviceId = Utils.getUniqueDeviceID(context);
        devicePlatformVersion = Utils.androidVersion();
        getModelName = Utils.getDeviceName();

        pin_protection_layout = (LinearLayout) findViewById(R.id.pin_protection_layout);
        time_sync = (LinearLayout) findViewById(R.id.time_sync);

        // The button runs the same sync as the row below, but without disabling the row first.
        button_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSyncRequest();
            }
        });

        register_number = (TextView) findViewById(R.id.register_number);
        device_name = (TextView) findViewById(R.id.device_name);
        // Builds the shown number from the mobile details row, e.g. country code 44 and number
        // 7700900000 give "+44 - 7700900000".
        String registered_mobilenumber = "+" + mydb.getMobileDetails().getCountryCode() + " - " + mydb.getMobileDetails().getMobileNumber();

        register_number.setText(registered_mobilenumber);
        String deviceName = preferences.getString("com.elvalio.revetwofa.deviceName");
        device_name.setText(deviceName);

        // FingerprintManager exists only from API 23 (M); below that the field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        }

        sync_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row stays disabled until a sync response re-enables it, which prevents
                // overlapping sync requests. A reply or a network error turns it back on, except
                // an expired session, after which the relogin's reply or the repeated sync does.
                sync_backup.setEnabled(false);
                Utils.myLogs(TAG,"ync_backup not enabled");
                createSyncRequest();

            }
        });

        // Mirrors the stored password flag into the toggle; onResume repeats this so returning
        // from PinProtectionSettingsActivity shows the new state.
        setToggleButtons();

        pin_protection_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PinProtectionSettingsActivity.class);
                startActivity(intent);
            }
        });


        // NTP sync runs only when AppUtils reports a connection; otherwise an alert explains why
        // nothing happened.
        time_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isOnline(SettingsActivity.this)) {
                    new TimeSync(SettingsActivity.this).execute();
                } else {
                    Utils.infoDialog(SettingsActivity.this, "Alert", "Internet not Available.");
                }
            }
        });

        // For a "pushNotification" broadcast whose "from" is "data", this bumps the stored
        // notification count and the pushs counter, then starts an UpdatePushDataService thread
        // with the push transaction id. "notification" pushes and the "registrationComplete"
        // action reach this receiver but do nothing.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {

                    String from = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String push_txn_id = intent.getStringExtra("push_txn_id");
                    String service_name = intent.getStringExtra("service_name");
                    String login_ip = intent.getStringExtra("login_ip");
                    String location = intent.getStringExtra("location");
                    String org_name = intent.getStringExtra("org_name");
                    String login_name = intent.getStringExtra("login_name");

                    if (from.equalsIgnoreCase("data")) {
                        Utils.myLogs(TAG,"servPref.getNotifyCount(AboutusActivity.this) : "+servPref.getNotifyCount(SettingsActivity.this));
                        servPref.saveNotifyCount(SettingsActivity.this, servPref.getNotifyCount(SettingsActivity.this) + 1);
                        // Parses and increments the shared counter, e.g. "4" becomes "5".
                        pushs = "" + (Integer.parseInt(pushs) + 1);
                        updateFetch = new UpdatePushDataService(handler, SettingsActivity.this, push_txn_id, pushId, pushs, mydb, prefEditor);
                        updateFetch.start();
                    } else if (from.equalsIgnoreCase("notification")) {
                    }
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit finishes this screen; the settings and about ids are consumed with no action; any
        // other id, such as home, goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.action_about_us) {
            return true;
        }
        if (id == R.id.action_exit) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Marks the app as backgrounded only when Utils says no screen of the app is in front, so
        // the next onStart can ask for the app password.
        if (Utils.isApplicationSentToBackground(this))
            MainActivity.sentToBackground = true;

        super.onStop();
    }

    @Override
    protected void onStart() {
        // When a password is set and the app returns from the background, this opens the password
        // screen once and clears the flag so later starts don't prompt again.
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground) {
            Intent i = new Intent(SettingsActivity.this, PasswordActivityNew.class);
            i.putExtra("received_from", "normal");
            startActivity(i);
            MainActivity.sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Pairs with both registrations in onResume; one unregister call removes the receiver from
        // every filter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the toggle and device name, which other screens may have changed while this
        // one was paused.
        setToggleButtons();
        device_name.setText(preferences.getString("com.elvalio.revetwofa.deviceName"));
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies each cursor row into an AccountDTO by column index: 0 row id, 1 account, 2 issuer, 3
     * secret, 4 period, 5 algorithm, 6 digits, 8 qri, 9 account number, 11 register flag, 12
     * encryption, 13 creation time. Columns 9 and 11 go through Integer.parseInt, so non-numeric
     * text there throws out of the method. The caller owns the cursor and closes it.
     */
    public ArrayList<AccountDTO> createAccountDto(Cursor cursor) {

        ArrayList<AccountDTO> list = new ArrayList<>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            AccountDTO accountDTO = new AccountDTO();
            accountDTO.setAccount_name(cursor.getString(1));
            accountDTO.setIssuer_name(cursor.getString(2));
            accountDTO.setSecret(cursor.getString(3));

            accountDTO.setDigits(cursor.getInt(6));
            accountDTO.setRow_id(cursor.getInt(0));
            accountDTO.setAlgo(cursor.getString(5));
            accountDTO.setQri(cursor.getString(8));
            accountDTO.setAcc_number(Integer.parseInt(cursor.getString(9)));
            accountDTO.setEncryption(cursor.getString(12));
            accountDTO.setIs_register_account(Integer.parseInt(cursor.getString(11)));

            accountDTO.setCreationTime(cursor.getString(13));
            Utils.myLogs(TAG,cursor.getString(12)+"  "+  cursor.getString(13)+" "+   cursor.getInt(6)+" "+  cursor.getInt(0));


            try {
                Utils.myLogs(TAG,cursor.getString(4));
                // A non-numeric or null period, e.g. "abc", falls back to 30 seconds.
                accountDTO.setPeriod(Integer.parseInt(cursor.getString(4)));
            }catch(Exception ex){
                Utils.myLogs(TAG,cursor.getString(4));
                accountDTO.setPeriod(30);
            }
            list.add(accountDTO);
            cursor.moveToNext();
        }
        return list;
    }

    public void createSyncRequest() {
        // createSyncRequest gets its result asynchronously: HTTPCookieTask posts the body with the
        // stored session id as cookie and hands the reply to CreateSyncRequestCallback.
        String ci_session = mydb.getSessionDetails().getSessionID();

        Utils.myLogs(TAG, " ci_session set :   " + (ci_session != null));

        Cursor accounts = mydb.getAccountDetails(this);
        JSONArray obj = PrepareJSON.prepareSyncRequest(createAccountDto(accounts));
        // The cursor is closed right after conversion because the DTO list now holds every row.
        accounts.close();

        // The body is a form field: "q=" followed by the JSON array text, e.g. q=[{...},{...}].
        String entity = "q=" + obj;
        Utils.myLogs(TAG, "ci_session set : " + (ci_session != null));
        Utils.myLogs(TAG, "REQUEST length : " + entity.length());

        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        SettingsActivity.CreateSyncRequestCallback callback =new SettingsActivity.CreateSyncRequestCallback();

        String url = "https://dashboard.twofa.example/R2faREST/rest/v3/user/data/sync";
        HTTPCookieTask.executeTask(this, callback, progressDialog, entity, ci_session, url);
    }

    /**
     * Posts the same account payload as a sync, but to the account-encryption endpoint, with
     * AccEncryptionCallback handling the reply. It first replaces mydb with a fresh DBHelper and
     * builds the DTOs through PrepareJSON rather than this class's converter.
     */
    private void SendAccEncryptionData() {
        mydb = new DBHelper(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, " ci_session set :   " + (ci_session != null));
        JSONArray obj = PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(mydb.getAccountDetails(this)));
        String entity = "q=" + obj;
        Utils.myLogs(TAG, "ci_session set : " + (ci_session != null));
        Utils.myLogs(TAG, "REQUEST length : " + entity.length());
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        SettingsActivity.AccEncryptionCallback callback =new SettingsActivity.AccEncryptionCallback();
        String url = "https://dashboard.twofa.example/R2faREST/rest/v3/user/EncAccount";
        HTTPCookieTask.executeTask(this, callback, progressDialog, entity, ci_session, url);
    }

    /**
     * Posts the same account payload to the re-encode endpoint; ReEncodeCallback handles the reply
     * and can loop back here through relogin with the "reencode" tag.
     */
    private void SendReEncodedData() {
        mydb = new DBHelper(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, " ci_session set :   " + (ci_session != null));
        JSONArray obj = PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(mydb.getAccountDetails(this)));
        String entity = "q=" + obj;
        Utils.myLogs(TAG, "ci_session set : " + (ci_session != null));
        Utils.myLogs(TAG, "REQUEST length : " + entity.length());
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        SettingsActivity.ReEncodeCallback reEncodeCallback =new SettingsActivity.ReEncodeCallback();
        String url = "https://dashboard.twofa.example/R2faREST/rest/v3/user/reEncode";
        HTTPCookieTask.executeTask(this, reEncodeCallback, progressDialog, entity, ci_session, url);
    }

    /**
     * Registers every row of the account table with the native SecureWrapper through
     * create_Account_otp_User. A row that fails is only logged and the loop goes on; an exception
     * from the cursor itself ends the loop for the remaining rows. The cursor field is closed at
     * the end.
     */
    public void create_Accounts() {

        Utils.myLogs(TAG,"Accounts created");

        try {
            DBHelper dbHelper = DBHelper.getInstance(this);
            cursor = dbHelper.getAccountDetails(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String account_name = cursor.getString(1);
                String issuer_name = cursor.getString(2);
                String secret = cursor.getString(3);
                int Digits = cursor.getInt(6);
                int row_id = cursor.getInt(0);
                String algorithm = cursor.getString(5);
                String qri = cursor.getString(8);

                Utils.myLogs(TAG, account_name + "  " + issuer_name + " " + Digits + " " + row_id + " " + algorithm);

                // Period defaults to 30 seconds and keeps that value when column 4 is not a
                // number.
                int Period = 30;
                try {
                    Utils.myLogs(TAG,cursor.getString(4));

                    Period = Integer.parseInt(cursor.getString(4));

                } catch (Exception ex) {
                    Utils.myLogs(TAG,cursor.getString(4));

                    Period = 30;
                }

                Utils.myLogs(TAG," acc Id:"+row_id);
                // Only a positive result counts as created; -1 comes back when decoding or the
                // native call fails.
                int result = create_Account_otp_User(secret, qri, account_name, issuer_name, algorithm, Digits, Period, row_id);
                if (result>0) {
                    Utils.myLogs(TAG,"Acounts created");
                } else {
                    Utils.myLogs(TAG,"Acounts not created");
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            Utils.myLogs(TAG,"Catch 337");

            e.printStackTrace();
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Converts the algorithm name to the numeric id the native layer takes, base32-decodes the
     * secret into the wrapper's buffer, then calls createOtpUser keyed by the row id. Names match
     * case-sensitively, so "sha1" or an unknown name leaves algoID at 0. It returns -1 whenever
     * decoding fails or throws or createOtpUser throws; otherwise it returns the native result.
     */
    public  int create_Account_otp_User(String secret, String qri, String account_name, String issuer_name, String algorithm, int Digits, int Period, int _id) {
        // 1:SHA1 2:SHA-256 3:SHA-512 4:MD5
        int algoID = 0;
        if (algorithm.contentEquals("SHA1")) {
            algoID = 1;
        } else if (algorithm.contentEquals("SHA-256")) {
            algoID = 2;
        } else if (algorithm.contentEquals("SHA-512")) {
            algoID = 3;
        } else if (algorithm.contentEquals("MD5")) {
            algoID = 4;
        }

        int len_Secret_in_bytes = 0;
        int result = -1;
        // A new wrapper per call, so base32DecodedSecret is a fresh buffer for each account.
        secureWrapper = new SecureWrapper();

        Utils.myLogs(TAG,"MainActivity 258     " + SplashScreen.createObjOnce);
        try {
            // Decoding writes at most the buffer's length into base32DecodedSecret and returns the
            // byte count; a negative count skips the native call.
            len_Secret_in_bytes = secureWrapper.base32Decode(secret.getBytes(), secureWrapper.base32DecodedSecret, secureWrapper.base32DecodedSecret.length, secret.getBytes().length);
            Utils.myLogs(TAG,"Secret Size" + len_Secret_in_bytes);
            if (len_Secret_in_bytes >= 0) {
                byte[] dataQR = qri.getBytes();
                int qrlen = qri.length();
                // No key id (null, length 0) and counter 0 are passed along with the decoded
                // secret, digits and period.
                byte[] keyid = null;
                int keylen = 0;
                byte[] issuerName = issuer_name.getBytes();
                byte[] accountName = account_name.getBytes();
                int COUNTER = 0;
                try {
                    result = secureWrapper.createOtpUser(_id, dataQR, qrlen, keylen, accountName, issuerName,
                            secureWrapper.base32DecodedSecret, len_Secret_in_bytes, keyid, algoID, Digits, Period, COUNTER);
                } catch (Exception e) {
                    Utils.myLogs(TAG,"Errors In Secret Decoding397.");
                }

            } else {
                Utils.myLogs(TAG,"Errors In Secret Decoding400.");
            }

        } catch (Exception e) {
            Utils.myLogs(TAG,"Errors in Secret Decoding403");
        }
        return result;
    }

    /**
     * Dismisses any open dialog first so two don't stack, then shows one prefilled with the stored
     * name. OK accepts a trimmed name that is non-empty, at most 50 characters and free of ':'. An
     * empty name or one of 51 characters shows a toast; a name like "Phone:2" is ignored with the
     * dialog left open.
     */
    public void showDialogDeviceName() {
        String device_name = preferences.getString("com.elvalio.revetwofa.deviceName");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new PreferenceDialog(SettingsActivity.this, "Device Name", device_name, "OK", "CANCEL");

        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText a = (EditText) dialog.findViewById(R.id.edit_box_entry);
                // Assigned before the checks below, so a rejected entry also replaces the field's
                // previous value.
                text_in_user_dialog = a.getText().toString().trim();
                if (TextUtils.isEmpty(text_in_user_dialog)) {
                    Toast.makeText(SettingsActivity.this, "Device Name can't be empty", Toast.LENGTH_SHORT).show();
                } else if (text_in_user_dialog.length() > 50) {
                    Toast.makeText(SettingsActivity.this, "Maximum Length can be 50", Toast.LENGTH_SHORT).show();
                } else if (!text_in_user_dialog.contains(":")) {
                    // Only a valid name is sent, and the keyboard is hidden while the dialog still
                    // has its focused view, before the dialog is dismissed.
                    sendUpdateDeviceNameRequest(text_in_user_dialog.trim());
                    dismissSoftKeyboard();
                    dialog.dismiss();
                }
            }
        });

        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSoftKeyboard();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the form body "name=<deviceName>" with the session cookie; UpdateDeviceNameCallbacks
     * stores the name only after the server accepts it.
     */
    private void sendUpdateDeviceNameRequest(String deviceName) {
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, "ci_session set : " + (ci_session != null));
        String entity = "name" + "=" + deviceName;
        UpdateDeviceNameCallbacks callback = new UpdateDeviceNameCallbacks();
        String url = "https://dashboard.twofa.example/R2faREST/rest/v3/user/deviceName";
        HTTPCookieTask.executeTask(this, callback, progressDialog, entity, ci_session, url);
    }

    public void dismissSoftKeyboard() {
        // Uses the dialog's focused view for the window token; when nothing has focus the keyboard
        // is left as it is.
        View view = dialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) SettingsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fetches network time over SNTP off the main thread and stores how far the device clock is
     * from it. A non-cancelable progress dialog covers the request, and the outer context shows
     * the result dialog.
     */
    class TimeSync extends AsyncTask<Void, Void, Long> {
        private Exception exception;
        Context context = null;
        ProgressDialog pd;

        TimeSync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(SettingsActivity.this);
            pd.setMessage("Syncing time..");
            pd.setCancelable(false);
            try {
                // A failure to show the progress dialog is ignored and the sync still runs.
                if (!pd.isShowing())
                    pd.show();
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        /**
         * Adds the monotonic time elapsed since the reply to the NTP time, e.g. NTP 1,000,000 ms
         * received at elapsed 5,000 and now elapsed 5,200 give 1,000,200. It returns 0 when the
         * request fails or throws, and onPostExecute treats 0 as failure.
         */
        protected Long doInBackground(Void... urls) {
            long now = 0;
            try {
                SntpClient sntpClient = new SntpClient();
                if (sntpClient.requestTime("pool.ntp.org", 10000)) {
                    now = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
                }
            } catch (Exception e) {
                this.exception = e;
            }
            return now;
        }

        protected void onPostExecute(Long result) {
            if (pd.isShowing())
                pd.dismiss();

            // The offset is network minus device time, e.g. 1,000,200 against a device clock of
            // 1,000,000 stores "200"; a fast device clock gives a negative value.
            long diff = 0;
            if (result.longValue() != 0) {
                diff = result - System.currentTimeMillis();
                SplashScreen.time_set = false;
                Math.abs(diff);
                // commit writes synchronously, so the offset is saved before
                // SplashScreen.time_difference takes the same value and SplashScreen.time_set is
                // cleared.
                prefEditor.putString("com.elvalio.revetwofa.time_sync", "" + diff).commit();
                SplashScreen.time_difference = diff;
            }
            Utils.infoDialog(context, "", result.longValue() != 0 ? "Time Synced" : "Time Sync Failed");
        }
    }

    /**
     * Handles the sync reply. A network error shows a toast and re-enables the row. A success
     * reply is parsed into DTOs and read for its flags and salt before the local account table is
     * deleted and refilled, then exactly one follow-up runs.
     */
    public class CreateSyncRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean hasError, String results) {

            if (hasError) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(SettingsActivity.this, " Sync Failed ");
                sync_backup.setEnabled(true);
            } else if (results != null) {
                Utils.myLogs(TAG, "result length :  " + results.length());

                // A reply whose status is "failure" goes down the error path; everything else is
                // parsed as a success.
                if (ParseResponse.isFailure(results)) {
                    try {
                        JSONObject root = new JSONObject(results);
                        int errCode = root.getInt("code");
                        String msg = root.getString("message");
                        String status = root.getString("status");

                        // All three fields must match for relogin; code 10 with any other message
                        // falls to the default case. A failure reply missing code, message or
                        // status throws JSONException, which is only printed, and the row stays
                        // disabled.
                        if (errCode == 10 && msg.equalsIgnoreCase("Session Expired") && status.equalsIgnoreCase("failure")) {
                            Utils.myLogs(TAG, "initial session failure.Redirecting to login.");
                            relogin("Sync");
                        } else if (status.equalsIgnoreCase("failure")) {
                            // Codes 2, 3 and 9 mark the sync as delayed; every failure code
                            // re-enables the row.
                            switch (errCode) {
                                case 2:
                                    Utils.myToast(SettingsActivity.this, "Sync Failed");
                                    MainActivity.sync_delayed_due_internet = true;
                                    sync_backup.setEnabled(true);
                                    break;
                                case 3:
                                    Utils.myToast(SettingsActivity.this, "Sync Failed");
                                    MainActivity.sync_delayed_due_internet = true;
                                    sync_backup.setEnabled(true);
                                    break;
                                case 9:
                                    Utils.myToast(SettingsActivity.this, "Sync Failed");
                                    MainActivity.sync_delayed_due_internet = true;
                                    sync_backup.setEnabled(true);
                                    break;
                                default:
                                    sync_backup.setEnabled(true);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    sync_backup.setEnabled(true);
                    Utils.sop("Result received, length==" + results.length());

                    // The account list is parsed before the table is cleared below, so the new
                    // rows are ready before the old ones go.
                    ArrayList<AccountDTO> list_of_account_dto = ParseResponse.parseSyncResponse(results,context);
                    Utils.sop("REVETWOFA_DEVICE_LIST=2="+preferences.getString("com.elvalio.revetwofa.deviceList"));

                    Boolean value = null;
                    String reEncodeStaus = null;
                    String  saltToEncAcc="",lastSyncTime="";

                    try {
                        JSONObject object = new JSONObject(results);
                        try {
                            // Any "reEncode" value, even an empty one, selects the re-encode
                            // follow-up; when the key is missing the status stays null.
                            reEncodeStaus = object.getString("reEncode");
                        } catch (Exception ex) {
                        }
                        try {
                            // A missing or non-boolean AccEncrypt reads as false, so value is
                            // never null when it is tested below.
                            value = object.getBoolean("AccEncrypt");
                        } catch (Exception ex) {
                            value = false;
                        }
                        try {
                            // The salt is read first and both writes come after both reads, so a
                            // missing key skips both the salt and the sync time.
                            saltToEncAcc = object.getString("SaltToEncAcc");
                            lastSyncTime = object.getString("lastSyncTime");
                            if(saltToEncAcc!=null) {
                                // JELLY_BEAN_MR2 is API 18, so from API 19 the salt is encrypted
                                // through KeyHelper before storage; older releases store it as
                                // received.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    String encSalt = KeyHelper.getInstance(context).encrypt(context, saltToEncAcc);
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encSalt).apply();
                                } else {
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", saltToEncAcc).apply();
                                }
                            }

                            prefEditor.putString("com.elvalio.revetwofa.last_sync_time", lastSyncTime).apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        // Not a JSON object (an error page, say): the sync failed, so the local
                        // accounts stay and the sync waits, as on failure codes 2, 3 and 9.
                        ex.printStackTrace();
                        Utils.myToast(SettingsActivity.this, "Sync Failed");
                        MainActivity.sync_delayed_due_internet = true;
                        return;
                    }

                    // The old rows are dropped only now, after the reply parsed as a JSON object,
                    // and only DTOs passing isValid are inserted; invalid entries are left out.
                    mydb.deleteAccountDetailsTable();

                    for (AccountDTO accountDTO : list_of_account_dto) {
                        if (accountDTO.isValid()) {
                            Utils.myLogs(TAG,"Image Number-------------     : " + accountDTO.getImage_number());
                            mydb.insertAccountsDetails(accountDTO);
                        }
                    }
                    Utils.myToast(SettingsActivity.this, " Account sync Completed ");

                    Utils.myLogs(TAG,"SETTINGSACTIVITY : AccEncrypt :  " + value);

                    // Follow-ups are exclusive and ranked: re-encode first, then account
                    // encryption, otherwise the native OTP users are rebuilt from the new rows.
                    if (reEncodeStaus != null) {
                        SendReEncodedData();
                    } else {
                        if (value == true) {
                            Utils.myLogs(TAG,"SETTINGSACTIVITY : AccEncrypt :  " + value);
                            SendAccEncryptionData();
                        } else {
                            create_Accounts();
                        }
                    }

                    try {
                        // When the stored time is missing or not a number, the label and drawable
                        // keep their old state and account_modified is not set.
                        long yourmilliseconds = Long.parseLong(preferences.getString("com.elvalio.revetwofa.last_sync_time"));
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                        Date resultdate = new Date(yourmilliseconds);
                        last_sync_time.setText(sdf.format(resultdate));
                        button_backup.setBackgroundResource(R.drawable.synced);
                        MainActivity.account_modified=true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Handles the account-encryption reply, whose code arrives as text and is parsed to an int.
     * Code 0 refreshes the login row, rebuilds the native users and finishes this screen; 2 shows
     * a failure toast; 10 re-logs in and replays this request; any other code does nothing. A
     * network error only shows a toast.
     */
    public class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean hasError, String results) {
            if (hasError) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(SettingsActivity.this, " Sync Failed ");
            } else if (results != null) {
                Utils.myLogs(TAG + "ReSMSCallback", results);
                try {
                    JSONObject root = new JSONObject(results);
                    int errCode = Integer.parseInt(root.getString("code"));
                    String status = root.getString("status");
                    String msg = root.getString("message");

                    switch (errCode) {
                        case 0:
                            Utils.myLogs(TAG, "Account Updated");
                            // Country code and number are joined with no separator, e.g. "44" and
                            // "7700900000" give "447700900000".
                            String acc_name = mydb.getMobileDetails().getCountryCode() + mydb.getMobileDetails().getMobileNumber();
                            mydb.updateLoginDetailTable("00", acc_name, SplashScreen.deviceMac, acc_name, 1);
                            Utils.myToast(SettingsActivity.this, "Account Updated");
                            create_Accounts();
                            finish();
                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(SettingsActivity.this, "Sync Failed");
                            break;
                        case 10:
                            relogin("AccEncryption");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the re-encode reply like AccEncryptionCallback, except that code 0 uses this
     * activity's deviceMac and the screen stays open; code 2 is only logged.
     */
    public class ReEncodeCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean hasError, String results) {
            if (hasError) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(SettingsActivity.this, " Sync Failed ");
            } else if (results != null) {
                Utils.myLogs(TAG + "ReSMSCallback", results);
                try {
                    JSONObject root = new JSONObject(results);
                    int errCode = Integer.parseInt(root.getString("code"));
                    String status = root.getString("status");
                    String msg = root.getString("message");

                    switch (errCode) {
                        case 0:
                            Utils.myLogs(TAG, "Account Updated");
                            Utils.myToast(SettingsActivity.this, "Account Updated");
                            String acc_name = mydb.getMobileDetails().getCountryCode() + mydb.getMobileDetails().getMobileNumber();
                            mydb.updateLoginDetailTable("00", acc_name, deviceMac, acc_name, 1);
                            create_Accounts();
                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            break;
                        case 10:
                            relogin("reencode");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A network error is only logged. Code 0 shows and stores the name kept in
     * text_in_user_dialog; code 10 re-logs in and resends it; every other code shows the same
     * failure toast.
     */
    public class UpdateDeviceNameCallbacks implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean hasError, String results) {
            if (hasError) {
                Utils.myLogs("AppSettingFragment", "Network Errors.");
            } else if (results != null) {
                ResponseDTO rd = ParseResponse.parseDeviceNameResponse(results);
                Utils.myLogs(TAG, "" + results);
                if (rd.getCode() == 0) {
                    Utils.myToast(SettingsActivity.this, "Device Name Updated.");
                    device_name.setText(text_in_user_dialog);
                    prefEditor.putString("com.elvalio.revetwofa.deviceName", text_in_user_dialog.trim()).apply();
                } else {
                    switch (rd.getCode()) {
                        case 10:
                            Utils.myLogs(TAG, "initial session failure.Redirecting to login.");
                            relogin("updateDeviceName");
                            break;
                        case 2:
                            Utils.myToast(SettingsActivity.this, "Device Name Updation Failed");
                            break;
                        case 3:
                            Utils.myToast(SettingsActivity.this, "Device Name Updation Failed");
                            break;
                        default:
                            Utils.myToast(SettingsActivity.this, "Device Name Updation Failed");
                            break;
                    }

                }
            }
        }
    }

    private void setToggleButtons() {
        // Reads the flag onActivityResult writes, so the toggle only reflects state and never
        // writes it.
        boolean app_password_set = preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet");
        togglePinProtection.setChecked(app_password_set);
    }

    /**
     * Re-authenticates with the password stored in the session table; the tag tells
     * MatchDetailCallBack which request to repeat.
     */
    public void relogin(String from) {
        String password = mydb.getSessionDetails().getPassword();
        createMatchDetailsRequest(password, from);
    }

    /**
     * Unlike the other requests this uses HTTPPostTask with a JSON body and no session cookie;
     * ci_session is read only for the log. The body carries device id, platform constant, app
     * version and password.
     */
    public void createMatchDetailsRequest(String password, String from) {
        ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        JSONObject obj = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version, password + "");
        Utils.myLogs(TAG, "ci_session set : " + (ci_session != null));
        Utils.myLogs(TAG, "Password request prepared");

        MatchDetailCallBack callback = new MatchDetailCallBack(from);

        String url = "https://dashboard.twofa.example/R2faREST/rest/v4/login/matchDetails";
        HTTPPostTask.executeTask(this, callback, progressDialog, obj, url);
    }

    /**
     * Handles the relogin reply; the tag is matched case-insensitively against "reencode", "Sync",
     * "updateDeviceName" and "AccEncryption". Any other tag stores the new session and repeats
     * nothing.
     */
    public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {
        String from = "";

        MatchDetailCallBack(String from) {
            this.from = from;
        }

        @Override
        public void onPostExecute(boolean hasError, String results) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException {
            if (hasError) {
                Utils.myLogs(TAG, "Network Errors.");
            } else if (results != null) {
                Utils.myLogs(TAG, "result length : " + results.length());

                ResponseDTO rd = ParseResponse.parseMatchDetailMessage(results);
                // Code 0 with forceUpdate 0 and a session id inserts a login row copying the old
                // one with the new session, updates the session id, saves it and the salt, then
                // replays the tagged request. A null session id does nothing at all.
                if (rd.getCode() == 0) {

                    if (rd.getForceUpdate() == 0) {
                        if (rd.getSessionId() != null) {
                            LoginDTO loginDetailsData = mydb.getSessionDetails();

                            mydb.insertLoginDetailTable(rd.getSessionId(), loginDetailsData.getMobileNumber(), loginDetailsData.getCountryCode(), loginDetailsData.getLoginID(), loginDetailsData.getLoginName(), loginDetailsData.getDeviceMac(), loginDetailsData.getPassword(), loginDetailsData.getVerificationStatus());
                            mydb.updateSessionId(rd.getSessionId());
                            prefEditor.putString("com.elvalio.revetwofa.session_id", "" + rd.getSessionId()).commit();

                            // Same rule as the sync salt: encrypted through KeyHelper from API 19,
                            // stored as received below it.
                            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                String encSalt = KeyHelper.getInstance(context).encrypt(context, rd.getSaltToEncode());
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encSalt).apply();
                            }else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", rd.getSaltToEncode()).apply();
                            }

                            if (from.equalsIgnoreCase("reencode")) {
                                SendReEncodedData();
                            } else if (from.equalsIgnoreCase("Sync")) {
                                createSyncRequest();
                            } else if (from.equalsIgnoreCase("updateDeviceName")) {
                                sendUpdateDeviceNameRequest(text_in_user_dialog.trim());
                            } else if (from.equalsIgnoreCase("AccEncryption")) {
                                SendAccEncryptionData();
                            }
                        }
                    } else if (rd.getForceUpdate() == 1) {
                        // Force update: Update opens the store listing through the market scheme
                        // and falls back to the web page when no app handles it; Cancel goes to
                        // the home screen, finishes and ends the process.
                        dialog1 = new DialogUpdatePlaystore(SettingsActivity.this, "Please update your app to continue using.", "Update", "Cancel");

                        dialog1.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final String appName = getPackageName();
                                Utils.myLogs(TAG, "package is  " + appName);

                                try {
                                    Utils.myLogs(TAG, "Inside 1 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                } catch (ActivityNotFoundException anfe) {
                                    Utils.myLogs(TAG, "Inside 2 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                                }
                                dialog1.dismiss();
                            }
                        });


                        dialog1.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(intent);
                                finish();
                                System.exit(0);
                            }
                        });
                        dialog1.show();
                    }

                } else {
                    // Codes 1, 2, 3, 9 and unknown codes show or log an error and re-enable the
                    // row. Code 5 deletes the login, account and push tables, resets preferences
                    // and returns to LoginActivity.
                    int errorCode = rd.getCode();
                    switch (errorCode) {
                        case 1:
                            Utils.myLogs(TAG, "Invalid Request");
                            Utils.myToast(SettingsActivity.this, "Invalid Request");
                            sync_backup.setEnabled(true);
                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(SettingsActivity.this, "Internal Error");
                            sync_backup.setEnabled(true);
                            break;
                        case 5:
                            sync_backup.setEnabled(true);
                            mydb.deleteLoginTableEntry();
                            mydb.deleteAccountDetailsTable();
                            mydb.deletePushDetailsTable();
                            MainActivity.resetPreferences(prefEditor);
                            Intent in = new Intent(SettingsActivity.this, LoginActivity.class);
                            startActivity(in);
                            finish();
                            Utils.myToast(SettingsActivity.this, "Unauthorised Access");
                            break;
                        case 9:
                            sync_backup.setEnabled(true);
                            Utils.myLogs(TAG, "Incorrect Credential");
                            Utils.myToast(SettingsActivity.this, "Incorrect Credential");
                            break;
                        case 3:
                            Utils.myLogs(TAG, "Insufficient Data");
                            Utils.myToast(SettingsActivity.this, "Insufficient Data");
                            sync_backup.setEnabled(true);
                            break;
                        default:
                            sync_backup.setEnabled(true);
                            Utils.myLogs(TAG, "Error : " + Errors.findError(rd.getCode()));
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == 1 && requestCode == 1) {
            // A password_set of false unchecks the toggle and clears the flag; true sets the flag.
            if (intent.hasExtra("password_set")) {
                Boolean password_set = intent.getExtras().getBoolean("password_set");
                Utils.myLogs("Ap",""+password_set);
                if (password_set != true) {
                    togglePinProtection.setChecked(false);
                    prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", false);
                    prefEditor.commit();
                } else {
                    prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", true).commit();
                }
            }
            // A correct password clears the flag, turning protection off; a wrong one re-checks
            // the toggle and leaves the flag unchanged.
            if (intent.hasExtra("password_correct")) {
                if (intent.getExtras().getBoolean("password_correct") == true) {
                    prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", false);
                    prefEditor.commit();
                } else {
                    togglePinProtection.setChecked(true);
                }
            }
        }
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Prefixing "" turns a missing extra into the text "null"; the %3A and %40 escapes
                // are then turned back into ':' and '@' before the activity finishes.
                String contents = "" + intent.getStringExtra("SCAN_RESULT");

                if (contents.contains("%3A")) {
                    contents = contents.replace("%3A", ":");
                }

                if (contents.contains("%40")) {
                    contents = contents.replace("%40", "@");
                }

                if (contents.contains("%20")) {
                    contents.replace("%20", " ");
                }

                finish();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Scan Cancelled ", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
