/*
 * Shows the details of a scanned one-time-password account that arrive as Intent extras, lets the
 * user swap its logo and issuer, and on confirmation stores the account and registers it with
 * SecureWrapper. The stored row holds the key URI encrypted with the saved password hash, and a
 * sync then sends the whole local account table to the server through HTTPCookieTask. The sync
 * reply replaces the local table and may chain into a re-encode or account-encryption upload; a
 * session-expired reply triggers a relogin that retries the pending request. State passes between
 * these steps in shared fields: qrUri, updatedqrUri, newIssuer, pos, mydb and prefsEditor. While
 * the screen is resumed, a local broadcast receiver turns data pushes into UpdatePushDataService
 * runs.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.security.Encryption;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utility;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ok and new_logo clicks arrive through onClick; the network callbacks are inner classes, so
 * they can call finish and reach the shared fields.
 */
public class ConfirmAccountDialog extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Tag for most log lines here, including the Handler's messages.
     */
    public static final String TAG = "Confirm";

    /**
     * Filled from the launching Intent in getValues. qrUri may be rewritten there so that its
     * issuer reads Other.
     */
    String qrUri, accountNameValue, secretValue, issuerNameValue,
            periodValue, algorithmValue, digitsValue, imagePosition,
            pushId, deviceId;

    /**
     * Bound in initView and filled in setValues.
     */
    TextView accountName, issuerName, secret, period, algorithm, digits;

    MainActivity mainObj;

    /**
     * Account counter read from preferences, incremented, and stored with the new row in
     * UpdateDatabase.
     */
    int totalrec = 0;
    DBHelper mydb;

    /**
     * Walked row by row in create_Accounts.
     */
    Cursor cursor = null;

    AccountPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * dig is the parsed digit count. pos is the logo index into logo_icons and mIssuerList; 1000
     * means no logo, and setValues then shows the "other" drawable.
     */
    int dig, devicePlatformVersion, pos;
    TextView tid;
    /**
     * updatedqrUri is the URI that gets encrypted and inserted, and newIssuer is the issuer
     * written to the row. Both start as the scanned values and change only when a logo is picked.
     */
    String tidValue, updatedqrUri, newIssuer, issuer, fcmId, getModelName;
    ImageView imageIcon;
    /**
     * Indexed by pos with the same numbering as mIssuerList, so one index picks both the icon and
     * the issuer name.
     */
    private TypedArray logo_icons;
    DialogUpdatePlaystore dialog;
    String[] mIssuerList;
    ServerPrefs servPref;
    /**
     * Static string counter shared by every instance. It goes up by one for each data push and is
     * handed to UpdatePushDataService.
     */
    static String push_s = "1";

    private Context mContext;
    /**
     * Set in onStop when the whole app went to the background, and consumed in onStart to ask for
     * the app password again.
     */
    public boolean sentToBackground = false;

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sentinel defaults: pos and imagePosition start at 1000 (no logo) so that values missing
        // from the Intent leave the default icon.
        mainObj = new MainActivity();
        mydb = new DBHelper(this);
        prefs = new AccountPreferences(this);
        prefsEditor = prefs.prefsReveSecure().edit();
        pos = 1000;
        imagePosition = "1000";

        setContentView(R.layout.confirm_account_dialog);
        Resources resources = this.getApplicationContext().getResources();
        mContext = ConfirmAccountDialog.this.getApplicationContext();

        servPref = new ServerPrefs();
        mydb = new DBHelper(this);
        prefs = new AccountPreferences(this);
        prefsEditor = prefs.prefsReveSecure().edit();
        // Push id read from preferences and passed to every UpdatePushDataService run.
        pushId = prefs.getString("com.elvalio.revetwofa.fcm_id");
        deviceId = Utils.getUniqueDeviceID(mContext);
        devicePlatformVersion = Utils.androidVersion();
        getModelName = Utils.getDeviceName();
        logo_icons = resources.obtainTypedArray(R.array.logo_confirm_page_icons);
        // Order matters here: initView binds the views that setValues writes into, and getValues
        // must run first so the fields hold the Intent data.
        initView();
        getValues();
        setValues();
        // Starting these from the scanned values means confirming without picking a logo stores
        // the scan unchanged.
        newIssuer = issuerNameValue;
        // update change in QR_URI
        updatedqrUri = qrUri;
        mIssuerList = getResources().getStringArray(R.array.company_names_QR);
        // For a real logo index, issuer is the list name at that index; for example, imagePosition
        // "3" gives mIssuerList[3].
        if (Integer.parseInt(imagePosition) != 1000)
            issuer = mIssuerList[Integer.parseInt(imagePosition)];

        // Registered in onResume and removed in onPause, so pushes are handled only while this
        // screen is in the foreground.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    String typeOfRequest = intent.getStringExtra("from");
                    String statusMessage = intent.getStringExtra("message");
                    String txnId = intent.getStringExtra("push_txn_id");
                    String serviceName = intent.getStringExtra("service_name");
                    String loginIp = intent.getStringExtra("login_ip");
                    String location = intent.getStringExtra("location");
                    String orgName = intent.getStringExtra("org_name");
                    String loginName = intent.getStringExtra("login_name");
                    // A "data" push adds one to the stored notify count and to push_s, then starts
                    // a background UpdatePushDataService that reports back through handler. A
                    // "notification" push does nothing here.
                    if (typeOfRequest.equalsIgnoreCase("data")) {
                        Utils.myLogs("Tester", "servPref.getNotifyCount(AboutusActivity.this) : "
                                + servPref.getNotifyCount(ConfirmAccountDialog.this));
                        servPref.saveNotifyCount(ConfirmAccountDialog.this,
                                servPref.getNotifyCount(ConfirmAccountDialog.this) + 1);
                        // push_s holds a number as text, so "1" becomes "2".
                        push_s = "" + (Integer.parseInt(push_s) + 1);
                        Utils.myLogs("Chack Error", " push_s " + push_s);

                        updateFetch = new UpdatePushDataService(handler, ConfirmAccountDialog.this, txnId, pushId, push_s, mydb, prefsEditor);
                        updateFetch.start();

                    } else if (typeOfRequest.equalsIgnoreCase("notification")) {

                    }
                }
            }
        };
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private UpdatePushDataService updateFetch = null;

    @SuppressLint("HandlerLeak")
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

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no push reaches the activity while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver listens for two actions, but onReceive acts only on
        // "pushNotification". Pending system notifications are cleared each time the screen
        // resumes.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    public void initView() {
        accountName = (TextView) findViewById(R.id.cnfrm_ac_name);
        issuerName = (TextView) findViewById(R.id.cnfrm_issuer_name);
        secret = (TextView) findViewById(R.id.cnfrm_secret);
        period = (TextView) findViewById(R.id.cnfrm_period);
        algorithm = (TextView) findViewById(R.id.cnfrm_algo);
        digits = (TextView) findViewById(R.id.cnfrm_digits);
        tid = (TextView) findViewById(R.id.tid);
        imageIcon = (ImageView) findViewById(R.id.image_icon);
    }

    /**
     * Reads every Intent extra into the value fields. imagePosition, dig and pos are parsed in one
     * try block, so a bad digit string also leaves pos at its default of 1000. Any parse error is
     * dropped without a message.
     */
    public void getValues() {
        qrUri = getIntent().getStringExtra("result");
        accountNameValue = getIntent().getStringExtra("acc_name");
        secretValue = getIntent().getStringExtra("secret");
        issuerNameValue = getIntent().getStringExtra("issuer");
        Utils.myLogs("ConfirmTester", "issuer nmame :" + issuerNameValue);
        periodValue = getIntent().getStringExtra("period");
        digitsValue = getIntent().getStringExtra("digit");
        algorithmValue = getIntent().getStringExtra("algo");
        tidValue = getIntent().getStringExtra("tid");
        Utils.myLogs_3("tester", "Image Position : " + imagePosition);
        try {
            imagePosition = getIntent().getStringExtra("imagePosition");
            dig = Integer.parseInt(digitsValue);
            pos = Integer.parseInt(imagePosition);
        } catch (Exception e) {
        }
        Utils.myLogs_3("tester", "Image Position : " + imagePosition);
        Utils.myLogs_3("tester", "issuernameValue : " + issuerNameValue);
        Utils.myLogs_3("tester", " qrUri : " + qrUri);
        // Skipped only when the issuer already equals Other, ignoring case, and contains "ther".
        // With logo index 17, qrUri is rewritten to issuer Other, while issuerNameValue keeps the
        // scanned name for display.
        if (!issuerNameValue.equalsIgnoreCase("Other") || !issuerNameValue.contains("ther")) {
            if (pos == 17) {
                qrUri = updatetheChangesInQRUri(qrUri, issuerNameValue, "Other");
            }
        }
    }

    public String updatetheChangesInQRUri(String qrUri, String oldIssuer, String newIssuer) {
        String qrdata = qrUri;
        qrUri = qrUri.replace("&issuer=" + oldIssuer, "&issuer=" + newIssuer);
        if (qrdata.split("//")[1].contains(":"))
            qrUri = qrUri.replace("totp/" + oldIssuer + ":", "totp/" + newIssuer + ":");
        Utils.myLogs(TAG, qrUri);
        return qrUri;
    }

    /**
     * The "" + prefix shows a missing extra as the text "null" instead of failing. Period and
     * digits get unit suffixes; for example, "30" shows as "30 sec".
     */
    public void setValues() {
        accountName.setText("" + accountNameValue);
        algorithm.setText("" + algorithmValue);
        secret.setText("" + secretValue);
        issuerName.setText("" + issuerNameValue);
        period.setText(periodValue + " sec");
        digits.setText(digitsValue + " digits");
        tid.setText("" + tidValue);
        try {
            // An index outside the typed array throws, and the catch leaves the icon as the layout
            // set it.
            if (pos != 1000)
                imageIcon.setImageDrawable(logo_icons.getDrawable(pos));
            else
                imageIcon.setImageDrawable(getResources().getDrawable(R.drawable.other));
        } catch (Exception e) {
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                Utils.myLogs(TAG, "SplashScreen.app_code : " + SplashScreen.app_code);
                Utils.myLogs(TAG, "preferences.getBoolean(AccountPreferences.SYNC_BEFORE_ACOUNT_ADDING : " + prefs.getBoolean("com.elvalio.revetwofa.sync_before_acc_add"));
                // An issuer that is null, or that contains the text "null", is refused and the
                // screen closes without storing anything.
                if (issuerNameValue == null || issuerNameValue.contains("null")) {
                    Utils.myToast(ConfirmAccountDialog.this, "Issuer name cannot be null");
                    finish();
                } else {
                    // Flags MainActivity that the account list changed, even before the insert
                    // runs.
                    MainActivity.account_modified = true;
                    // With app code 11, the first add on the device syncs before inserting. The
                    // "ok" origin makes the sync callback start UpdateDatabase once the server
                    // table is loaded. The flag is set as soon as the request is sent, not when it
                    // succeeds, so this path runs once per flag value.
                    if (SplashScreen.app_code == 11 && !prefs.getBoolean("com.elvalio.revetwofa.sync_before_acc_add")) {
                        Utils.myLogs(TAG, "************************Syncing before adding**********************");
                        createSyncRequest("ok");
                        prefsEditor.putBoolean("com.elvalio.revetwofa.sync_before_acc_add", true).apply();
                    } else
                        new UpdateDatabase().execute();
                }
                break;

            // Opens the logo picker with request code 1, which onActivityResult expects.
            case R.id.new_logo:
                Intent intent = new Intent(ConfirmAccountDialog.this,
                        SelectLogo.class);
                intent.putExtra("sampleData", "This is Sample Data");
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.pull_up_from_bottom,
                        R.anim.pull_out_to_bottom);
                break;

            default:
                break;
        }
    }

    /**
     * Inserts the confirmed account off the main thread. insertAccountData returning -1 is read as
     * a duplicate. If an exception stops the insert, id stays 0 and onPostExecute reports an error
     * instead of creating the OTP user.
     */
    class UpdateDatabase extends AsyncTask<Void, Void, Void> {
        /**
         * Row id returned by the insert. It stays 0 when an exception skips the insert, and it is
         * -1 for a duplicate.
         */
        long id;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                try {
                    // Raises the stored account counter by one and commits it synchronously before
                    // the insert uses totalrec. A failure here is ignored and totalrec keeps its
                    // earlier value.
                    int res = prefs.getInt("com.elvalio.revetwofa.accounts.prefs");
                    totalrec = res + 1;
                    prefsEditor.putInt("com.elvalio.revetwofa.accounts.prefs",
                            totalrec);
                    prefsEditor.commit();
                    Utils.myLogs(TAG + " ", "totalrec  :  "
                            + totalrec);
                } catch (Exception e) {
                }

                String passwordPlain = mydb.getSessionDetails().getPassword();

                // The stored password hash is the key for encrypting the possibly rewritten URI,
                // so the encrypted copy matches the logo choice.
                String pass_encrypt = prefs.getString("com.elvalio.revetwofa.hash_password");
                String encrypt_data = Encryption.encryption_(
                        updatedqrUri, pass_encrypt);

                int period_new = Integer.parseInt(periodValue);
                Long creation_time = System.currentTimeMillis();
                Utils.myLogs("find", "encrypt_data  :  " + encrypt_data);
                // Inserts newIssuer, pos and updatedqrUri, so a picked logo changes the stored
                // issuer and the URI.
                id = mydb.insertAccountData(accountNameValue, newIssuer, secretValue, period_new, algorithmValue, dig, pos, updatedqrUri, totalrec, tidValue, 0, "", encrypt_data, creation_time.toString(), null);
                Utils.myLogs("find", "creation_time" + creation_time + " issuerNameValue" + issuerNameValue);

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidParameterSpecException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so it can show toasts and finish the
            // activity.
            int periodOTP = Integer.parseInt(periodValue);

            if (id == -1) {
                Toast.makeText(getApplicationContext(), "Account already exists. ", Toast.LENGTH_LONG).show();

                finish();
            } else {
                // The OTP user gets the scanned qrUri and issuerNameValue, while the database row
                // holds the updated ones. The secret is used to find the row id that was just
                // inserted.
                if (id > 0 && create_new_otp_User_Account(secretValue, qrUri, accountNameValue,
                        issuerNameValue, algorithmValue, dig, periodOTP) > 0) {
                    Utils.myLogs("confirm", "Account created");
                    // When online, the sync uses an empty origin, so a plain success ends in
                    // create_Accounts and finish. When offline, the sync is only marked as delayed
                    // for MainActivity and the screen closes.
                    if (Utils.isNetworkConnected(ConfirmAccountDialog.this))
                        createSyncRequest("");
                    else {
                        MainActivity.sync_delayed_due_internet = true;
                        finish();
                    }
                } else {
                    Toast.makeText(ConfirmAccountDialog.this,
                            "Errors in creating account", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }


        }
    }

    /**
     * Created on first use and reused by later calls, together with its base32DecodedSecret
     * buffer.
     */
    SecureWrapper newAccountWrapper = null;
    /**
     * Maps the algorithm name to the number createOtpUser expects. An unknown name gives 0. The
     * base32 secret is decoded into the wrapper's buffer, and the OTP user is then created under
     * the row id that matches the secret. The result is createOtpUser's value, or -1 when decoding
     * fails or any step throws.
     */
    public int create_new_otp_User_Account(String secret, String uri,
                                           String _name, String _issuer, String algo, int digits, int period) {
        // choose algo 1 for SHA1, 2 for SHA-256, 3 for SHA-512 and 4 for MD5
        int algo_num = 0;
        if (algo.contentEquals("SHA1"))
            algo_num = 1;
        else if (algo.contentEquals("SHA-256"))
            algo_num = 2;
        else if (algo.contentEquals("SHA-512"))
            algo_num = 3;
        else if (algo.contentEquals("MD5"))
            algo_num = 4;

        // -1 is the failure value that onPostExecute checks against 0.
        int ret = -1;
        if (newAccountWrapper == null)
            newAccountWrapper = new SecureWrapper();
        try {
            // The buffer length passed in is its capacity; the return value is the number of
            // decoded bytes, and it is negative on a decode error.
            int decodedLen = newAccountWrapper.base32Decode(secret.getBytes(), newAccountWrapper.base32DecodedSecret,
                    newAccountWrapper.base32DecodedSecret.length, secret.getBytes().length);

            if (decodedLen < 0) {
                Utils.myLogs("AP", "Errors In Secret Decoding.");
            } else {

                // The row id is looked up by secret, which is unique in the table.
                int primary_key = mydb.getAccountId(secret);
                try {
                    ret = newAccountWrapper.createOtpUser(primary_key, uri.getBytes(),
                            uri.length(), 0, _name.getBytes(),
                            _issuer.getBytes(), newAccountWrapper.base32DecodedSecret,
                            decodedLen, null, algo_num, digits, period, 0);
                } catch (Exception e) {
                    ret = -1;
                }
            }
        } catch (Exception e) {
            Utils.myLogs("Ap", "error in creating account");

        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onStop() {
        // Records only a move of the whole app to the background, not a switch to another screen
        // of the app.
        if (Utils.isApplicationSentToBackground(this)) {
            sentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // After a return from the background, the password screen is shown if an app password is
        // set. The flag is reset so that it is shown once per return.
        if (prefs.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && sentToBackground) {
            Intent intent = new Intent(this, PasswordActivityNew.class);
            intent.putExtra("received_from", "normal");
            startActivity(intent);
            sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker answers with result code 1, a value of its own rather than RESULT_OK,
        // together with request code 1 from the new_logo click.
        if (resultCode == 1 && requestCode == 1) {
            if (data.hasExtra("position")) {
                String position = data.getStringExtra("position");
                // The picked index is reused for the icon array and the issuer list; it also
                // becomes the pos stored by UpdateDatabase.
                pos = Integer.parseInt(position);
                imageIcon.setImageDrawable(logo_icons.getDrawable(pos));
                newIssuer = mIssuerList[pos];
                issuerName.setText("" + newIssuer);
                // The rewrite always starts from qrUri and the issuer it holds ("Other" when
                // getValues put it there), so picking a second logo replaces the first choice
                // instead of stacking on it.
                updatedqrUri = updatetheChangesInQRUri(qrUri, Utility.parseQRUri(qrUri, 0).getIssuer_name(), newIssuer);
            }
        }
    }


    /**
     * Sends every local account as a form body of the form "q=<json>", with the stored session id
     * as the cookie, while a progress dialog is shown. The origin string decides what the callback
     * does after a plain success.
     */
    public void createSyncRequest(final String from) {

        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, " ci_session  :   " + ci_session);
        ArrayList<AccountDTO> accountList = new ArrayList<>();
        Cursor c = mydb.getAccountDetails(this);
        accountList = PrepareJSON.createAccountDto(c);
        Utils.sop("Add_Account=8811=" + accountList);
        String q = "q=" + PrepareJSON.prepareSyncRequest(accountList);
        Utils.myLogs(TAG, "ci_session : " + ci_session);
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this,
                new CreateSyncRequestCallback(from), progressDialog, q, ci_session,
                "https://dashboard.authsuite.example/R2faREST/rest/v3/user/data/sync");
    }

    /**
     * Handles the sync reply. On success it replaces the local account table with the server's
     * list and then picks one follow-up step.
     */
    public class CreateSyncRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {

        String from = "";

        public CreateSyncRequestCallback(String from) {
            this.from = from;
        }

        @Override
        public void onPostExecute(boolean error, String result) {
            // Stays null only if the reply cannot be parsed as JSON. It is checked below to tell
            // that case apart from a parsed reply.
            Boolean accEncrypt = null;
            // A transport error marks the sync as delayed for MainActivity, but it keeps the
            // screen open.
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(ConfirmAccountDialog.this, " Sync Failed ");
                MainActivity.sync_delayed_due_internet = true;
            } else {
                if (result != null) {
                    Utils.myLogs(TAG, "result :  " + result);
                    // Code 10 with "Session Expired" starts a relogin that retries the sync with
                    // an empty origin.
                    if (ParseResponse.isFailure(result)) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            String message = obj.getString("message");
                            String status = obj.getString("status");
                            if (code == 10 && message.equalsIgnoreCase("Session Expired")
                                    && status.equalsIgnoreCase("failure")) {
                                Utils.myLogs(TAG, "initial session failure.Redirecting to login.");
                                relogin("Sync");
                            } else if (status.equalsIgnoreCase("failure")) {
                                // Codes 9, 2 and 3 mark the sync as delayed and close the screen.
                                // Code 10 with another message, and any other code, leave the
                                // screen open.
                                switch (code) {
                                    case 10:
                                        break;

                                    case 9:
                                    case 2:
                                    case 3:
                                        MainActivity.sync_delayed_due_internet = true;
                                        finish();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The server accounts are parsed before the local table is cleared further
                        // down.
                        ArrayList<AccountDTO> listofaccounts = ParseResponse
                                .parseSyncResponse(result, mContext);
                        String reEncode = null;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            try {
                                // reEncode is optional. When it is present, the accounts are
                                // uploaded again to the re-encode endpoint.
                                reEncode = jsonObject.getString("reEncode");
                            } catch (Exception e) {
                            }
                            try {
                                // A missing or non-boolean AccEncrypt counts as false.
                                accEncrypt = jsonObject.getBoolean("AccEncrypt");
                            } catch (Exception e) {
                                accEncrypt = false;
                            }

                            // A missing salt or sync time throws into the outer catch after
                            // accEncrypt is already set. In that case the local table is still
                            // replaced below, and the sync time is not saved.
                            String salt = jsonObject.getString("SaltToEncAcc");
                            String lastSyncTime = jsonObject.getString("lastSyncTime");
                            if (salt != null) {
                                // Above API 18 the salt is stored only after KeyHelper encrypts
                                // it; on older versions it is stored as received.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    String enSalt = KeyHelper.getInstance(ConfirmAccountDialog.this).encrypt(ConfirmAccountDialog.this, salt);
                                    prefsEditor.putString("com.elvalio.revetwofa.saltToEncode", enSalt).apply();
                                } else {
                                    prefsEditor.putString("com.elvalio.revetwofa.saltToEncode", salt).apply();
                                }
                            }
                            prefsEditor.putString("com.elvalio.revetwofa.last_sync_time", lastSyncTime).apply();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // A reply that is not JSON at all (accEncrypt never set) fails like a
                        // network error and leaves the local table as it is.
                        if (accEncrypt == null) {
                            Utils.myToast(ConfirmAccountDialog.this, " Sync Failed ");
                            MainActivity.sync_delayed_due_internet = true;
                            return;
                        }

                        // Wipes the local account table and refills it only with the server
                        // entries that pass isValid.
                        mydb.deleteAccountDetailsTable();
                        Utils.sop("Add_Account=8866=" + result);
                        for (AccountDTO account : listofaccounts) {
                            if (account.isValid())
                                mydb.insertAccountsDetails(account);
                        }
                        // Shown before any follow-up request is sent, so it appears even when that
                        // request fails later.
                        Utils.myToast(mContext, " Account Added ");
                        Utils.myLogs(TAG, "AccEncrypt : " + accEncrypt);
                        // Priority order: a re-encode request, then account encryption, then the
                        // delayed insert for the "ok" origin, and otherwise rebuilding all OTP
                        // users and closing the screen.
                        if (reEncode != null)
                            SendReEncodedData();
                        else if (accEncrypt) {
                            Utils.myLogs(TAG, "AccEncrypt : " + accEncrypt);
                            SendAccEncryptionData();
                        } else if (from.contains("ok"))
                            new UpdateDatabase().execute();
                        else {
                            create_Accounts();
                            finish();
                        }
                        // Reached after any of the branches above has started, so it does not wait
                        // for the follow-up request to finish.
                        MainActivity.sync_delayed_due_internet = false;

                    }
                }
            }

        }
    }

    /**
     * Registers an OTP user for every stored account row. Fields are read by column position: 0
     * id, 1 name, 2 issuer, 3 secret, 4 period, 5 algorithm, 6 digits and 8 URI. A failure in one
     * row is only logged, and any thrown exception ends the loop.
     */
    public void create_Accounts() {
        Utils.myLogs(TAG, "Accounts created");

        try {
            // Reads the rows through the shared DBHelper instance, not through mydb.
            cursor = DBHelper.getInstance(ConfirmAccountDialog.this).getAccountDetails(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        // Start iterating through cursor until the end and take one by one
        int accid;
        try {
            cursor.moveToFirst();
            String name, issuer, secret, algo;
            int digits, period;
            String uri;
            while (cursor.isAfterLast() == false) {
                name = cursor.getString(1);
                issuer = cursor.getString(2);
                secret = cursor.getString(3);
                digits = cursor.getInt(6);
                accid = cursor.getInt(0);
                algo = cursor.getString(5);
                uri = cursor.getString(8);
                Utils.myLogs(TAG, cursor.getInt(7) + "    " + name + "  " + issuer
                        + " " + digits + " " + accid + " " + algo);

                try {
                    // The period is stored as text. A value that does not parse falls back to 30
                    // seconds.
                    period = Integer.parseInt(cursor.getString(4));
                } catch (Exception r) {
                    period = 30;
                }
                Utils.myLogs(TAG, " acc Id:" + accid);
                // The row's own id is passed, so no lookup by secret is needed here.
                int r = create_Account_otp_User(secret, uri, name, issuer, algo, digits, period, accid);

                if (r > 0)
                    Utils.myLogs(TAG, "Acounts created");
                else
                    Utils.myLogs(TAG, "Acounts not created");
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as create_new_otp_User_Account, except that the caller supplies the row id.
     */
    public int create_Account_otp_User(String secret, String uri,
                                       String _name, String _issuer, String algo, int digits, int period, int accid) {
        // choose algo 1 for SHA1, 2 for SHA-256, 3 for SHA-512 and 4 for MD5
        int algo_num = 0;

        if (algo.contentEquals("SHA1"))
            algo_num = 1;
        else if (algo.contentEquals("SHA-256"))
            algo_num = 2;
        else if (algo.contentEquals("SHA-512"))
            algo_num = 3;
        else if (algo.contentEquals("MD5"))
            algo_num = 4;
        // Stays -1 when decoding fails or createOtpUser throws.
        int ret = -1;

        // This wrapper is separate from newAccountWrapper and is reused for every row, so its
        // decode buffer is overwritten on each call.
        if (secureWrapper == null)
            secureWrapper = new SecureWrapper();
        try {
            int decodedLen = secureWrapper.base32Decode(secret.getBytes(), secureWrapper.base32DecodedSecret,
                    secureWrapper.base32DecodedSecret.length, secret.getBytes().length);
            Utils.myLogs(TAG, "Secret Size" + decodedLen);
            if (decodedLen < 0)
                Utils.myLogs(TAG, "Errors In Secret Decoding400.");
            else {
                try {
                    ret = secureWrapper.createOtpUser(
                            accid, uri.getBytes(), uri.length(), 0, _name.getBytes(), _issuer.getBytes(),
                            secureWrapper.base32DecodedSecret, decodedLen, null, algo_num, digits, period, 0);

                } catch (Exception e) {
                    Utils.myLogs(TAG, "Errors In Secret Decoding397.");
                }
            }
        } catch (Exception e) {
            Utils.myLogs(TAG, "Errors in Secret Decoding403");
        }

        return ret;
    }

    SecureWrapper secureWrapper = null;

    /**
     * Logs in again with the password saved in the session row. from names the request to retry
     * after a new session is issued.
     */
    public void relogin(String from) {
        LoginDTO loginDTO = mydb.getSessionDetails();
        createMatchDetailsRequest(loginDTO.getPassword(), from);
    }

    /**
     * Sends the device id, platform, app version and password as JSON through HTTPPostTask, with a
     * progress dialog, to get a fresh session.
     */
    public void createMatchDetailsRequest(String password, String from) {
        ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        JSONObject json = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version,
                password + "");
        Utils.myLogs(TAG, "ci_session : " + ci_session);
        HTTPPostTask.executeTask(mContext,
                new MatchDetailCallBack(from),
                progressDialog, json, "https://dashboard.authsuite.example/R2faREST/rest/v4/login/matchDetails");
    }

    /**
     * Handles the relogin reply. It saves a new session id, forces an update, or reports the error
     * code.
     */
    public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {

        String from = null;

        public MatchDetailCallBack(String from) {
            this.from = from;
        }

        @Override
        public void onPostExecute(boolean error, String result) {
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
            } else {
                if (result != null) {
                    Utils.myLogs(TAG, "result : " + result);
                    ResponseDTO resposeDTO = ParseResponse.parseMatchDetailMessage(result);
                    // With code 0, no forced update and a session id, the login row is written
                    // again with the new id and all other fields kept. The id is then also saved
                    // in preferences, and the request named by from is retried.
                    if (resposeDTO.getCode() == 0) {
                        if (resposeDTO.getForceUpdate() == 0) {
                            if (resposeDTO.getSessionId() != null) {
                                LoginDTO loginDto = mydb.getSessionDetails();
                                mydb.insertLoginDetailTable(resposeDTO.getSessionId(),
                                        loginDto.getMobileNumber(),
                                        loginDto.getCountryCode(), loginDto.getLoginID(),
                                        loginDto.getLoginName(), loginDto.getDeviceMac(),
                                        loginDto.getPassword(),
                                        loginDto.getVerificationStatus());
                                mydb.updateSessionId(resposeDTO.getSessionId());
                                prefsEditor.putString("com.elvalio.revetwofa.session_id", ""
                                        + resposeDTO.getSessionId()).commit();
                                Utils.myLogs(TAG, "Registeration Successful");

                                // The sync callback passes "Sync", which matches here because the
                                // comparison ignores case.
                                if (from.equalsIgnoreCase("sync"))
                                    createSyncRequest("");
                                else if (from.equalsIgnoreCase("reEncode"))
                                    SendReEncodedData();
                                else if (from.equalsIgnoreCase("AccEncryption"))
                                    SendAccEncryptionData();
                            }
                        } else if (resposeDTO.getForceUpdate() == 1) {
                            // A forced update shows a dialog: Update opens the store page, and
                            // Cancel leaves the app.
                            dialog = new DialogUpdatePlaystore(
                                    ConfirmAccountDialog.this,
                                    "Please update your app to continue using.",
                                    "Update", "Cancel");
                            dialog.setYesClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String pkg_name = ConfirmAccountDialog.this
                                            .getPackageName();
                                    Utils.myLogs(TAG, "package is  "
                                            + pkg_name);
                                    try {
                                        Utils.myLogs(TAG, "Inside 1 ");
                                        // Tries the store app's market scheme first, and opens the
                                        // web store page if no app handles that scheme.
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id="
                                                        + pkg_name)));
                                    } catch (ActivityNotFoundException anfe) {
                                        Utils.myLogs(TAG, "Inside 2 ");
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + pkg_name)));
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.setNoClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Sends the user to the home screen, finishes this screen and
                                    // ends the process.
                                    Intent startMain = new Intent(
                                            Intent.ACTION_MAIN);
                                    startMain
                                            .addCategory(Intent.CATEGORY_HOME);
                                    startActivity(startMain);
                                    finish();
                                    System.exit(0);
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        // Every non-zero code marks the sync as delayed. Code 5 also wipes the
                        // login, account and push tables, resets preferences and returns to
                        // LoginActivity.
                        MainActivity.sync_delayed_due_internet = true;
                        switch (resposeDTO.getCode()) {
                            case 1:
                                Utils.myLogs(TAG, "Invalid Request");
                                Utils.myToast(ConfirmAccountDialog.this, "Invalid Request");
                                break;

                            case 2:
                                Utils.myLogs(TAG, "Internal Error");
                                Utils.myToast(ConfirmAccountDialog.this, "Internal Error");
                                break;
                            case 3:
                                Utils.myLogs(TAG, "Insufficient Data");
                                Utils.myToast(ConfirmAccountDialog.this, "Insufficient Data");
                                break;
                            case 9:
                                Utils.myLogs(TAG, "Incorrect Credential");
                                Utils.myToast(ConfirmAccountDialog.this, "Incorrect Credential");
                                break;
                            case 5:
                                mydb.deleteLoginTableEntry();
                                mydb.deleteAccountDetailsTable();
                                mydb.deletePushDetailsTable();
                                MainActivity.resetPreferences(prefsEditor);
                                Intent intent = new Intent(ConfirmAccountDialog.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                                Utils.myToast(ConfirmAccountDialog.this, "Unauthorised Access");
                                break;
                            default:
                                Utils.myLogs(TAG,
                                        "Error : " + Errors.findError(resposeDTO.getCode()));
                                break;
                        }
                    }

                }
            }

        }
    }

    /**
     * Sends the current local account list, in the same "q=" form as the sync, to the re-encode
     * endpoint. A fresh DBHelper is assigned to mydb before the accounts are read.
     */
    private void SendReEncodedData() {
        mydb = new DBHelper(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, " ci_session  :   " + ci_session);
        ArrayList<AccountDTO> accountList = new ArrayList<>();

        Cursor c = mydb.getAccountDetails(this);
        accountList = PrepareJSON.createAccountDto(c);
        String q = "q=" + PrepareJSON.prepareSyncRequest(accountList);
        Utils.myLogs(TAG, "ci_session : " + ci_session);
        Utils.myLogs(TAG, "REQUEST : " + q);
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this,
                new ReEncodeCallback(), progressDialog, q, ci_session,
                "https://dashboard.authsuite.example/R2faREST/rest/v3/user/reEncode");
    }

    /**
     * Same request as SendReEncodedData, but sent to the account-encryption endpoint and answered
     * by AccEncryptionCallback.
     */
    private void SendAccEncryptionData() {
        mydb = new DBHelper(this);
        String ci_session = mydb.getSessionDetails().getSessionID();
        Utils.myLogs(TAG, " ci_session  :   " + ci_session);

        ArrayList<AccountDTO> accountList = new ArrayList<>();

        Cursor c = mydb.getAccountDetails(this);
        accountList = PrepareJSON.createAccountDto(c);
        String q = "q=" + PrepareJSON.prepareSyncRequest(accountList);
        Utils.myLogs(TAG, "ci_session : " + ci_session);
        Utils.myLogs(TAG, "REQUEST : " + q);
        ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this,
                new AccEncryptionCallback(), progressDialog, q, ci_session,
                "https://dashboard.authsuite.example/R2faREST/rest/v3/user/EncAccount");
    }

    /**
     * The code arrives as text and is parsed to an int. Code 0 updates the login row, rebuilds the
     * OTP users and closes the screen; 2 reports a failed sync; 10 relogs in and retries the
     * re-encode. Any other code is ignored. If status or message is missing, a JSONException ends
     * handling with no effect.
     */
    public class ReEncodeCallback implements HTTPCookieTask.HttpPostCookieCallback {

        @Override
        public void onPostExecute(boolean error, String result) {
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(ConfirmAccountDialog.this, " Sync Failed ");

            } else {
                if (result != null) {
                    Utils.myLogs("ConfirmReSMSCallback", result);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);

                        int code = Integer.parseInt(jsonObject.getString("code"));
                        String statusfetched = jsonObject.getString("status");
                        String message = jsonObject.getString("message");

                        switch (code) {
                            case 0:
                                Utils.myLogs(TAG, "Account Updated");
                                // The mobile number passed on is the country code followed by the
                                // number; for example, "91" and "5550100" give "915550100".
                                String mobileNo = mydb.getMobileDetails()
                                        .getCountryCode()
                                        + mydb.getMobileDetails().getMobileNumber();
                                mydb.updateLoginDetailTable("00", mobileNo, SplashScreen.deviceMac,
                                        mobileNo, 1);
                                Utils.myToast(ConfirmAccountDialog.this, "Account Updated");
                                create_Accounts();
                                finish();
                                break;

                            case 2:
                                Utils.myLogs(TAG, "Internal Error");
                                Utils.myToast(ConfirmAccountDialog.this, "Sync Failed");
                                break;
                            case 10:
                                relogin("reEncode");
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Handles the encryption reply in the same way as ReEncodeCallback; on code 10 it relogs in
     * and resends the encryption upload.
     */
    public class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback {

        @Override
        public void onPostExecute(boolean error, String result) {
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(ConfirmAccountDialog.this, " Sync Failed ");

            } else {
                if (result != null) {
                    Utils.myLogs("ConfirmReSMSCallback", result);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);

                        int code = Integer.parseInt(jsonObject.getString("code"));
                        String statusfetched = jsonObject.getString("status");
                        String message = jsonObject.getString("message");

                        switch (code) {
                            case 0:
                                Utils.myLogs(TAG, "Account Updated");
                                String mobileNo = mydb.getMobileDetails()
                                        .getCountryCode()
                                        + mydb.getMobileDetails().getMobileNumber();
                                // Writes the same login row update as the re-encode success path,
                                // using the combined mobile number for both number fields.
                                mydb.updateLoginDetailTable("00", mobileNo, SplashScreen.deviceMac,
                                        mobileNo, 1);
                                Utils.myToast(ConfirmAccountDialog.this, "Account Updated");
                                create_Accounts();
                                finish();
                                break;

                            case 2:
                                Utils.myLogs(TAG, "Internal Error");
                                Utils.myToast(ConfirmAccountDialog.this, "Sync Failed");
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
    }
}
