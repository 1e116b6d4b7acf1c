/*
 * Runs the phone-verification step of login and the account setup that follows it. onCreate starts
 * Firebase phone verification and a 45-second countdown. The code arrives either through automatic
 * verification (onVerificationCompleted) or as six digits typed into the Pinview, and both routes
 * end in verifyOtp. A successful Firebase sign-in yields an ID token, which is posted with the
 * country code, number and Firebase uid to the checkOTP endpoint; the reply lands in this
 * activity's onPostExecute and leads to the password screen or to the matchDetails request.
 * MatchDetailsCallback stores the session and salt and runs GetAllAccountDetails, whose
 * GetAllAccountsTaskComplete chooses between the encryption upload, a one-time full sync and
 * opening MainActivity.
 */
package com.elvalio.revetwofa.login;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.gsm.SmsMessage;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.goodiebag.pinview.Pinview;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SntpClient;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.home.GetAllAccountDetails;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPGetTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.AppUtils;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback for two calls: HttpPostCookieCallback receives the checkOTP
 * reply in onPostExecute, and TaskCallback receives GetAllAccountsTaskComplete from
 * GetAllAccountDetails. The other requests use the inner callback classes below. Firebase state
 * (mVerificationId, resendingToken) is held in fields between the asynchronous callbacks, so the
 * order in which they arrive matters.
 */
public class OTPVerificationActivity extends AppCompatActivity implements View.OnClickListener, HTTPCookieTask.HttpPostCookieCallback, TaskCallback, HTTPPostTask.HttpPostCallback {

    public static final String TAG = "OTPVErification";
    DBHelper db;
    PackageInfo pInfo;
    Button requestSMS, validateButton, requestCall;
    String mobileNumber, deviceId, deviceMac;
    TextView infoText, updateInfoMessage, timer;
    EditText otpCodeText;
    LinearLayout enableButtonLayout, timer_layout;
    Context context;
    boolean status = false;
    private SMSListener mSMSreceiver;
    private IntentFilter mIntentFilter;
    CountDownTimer smsTimer;
    /**
     * Read only by smsTimer.onFinish: while false, the resend options appear when the countdown
     * ends.
     */
    private boolean isMsgReceived = false;
    private boolean isCallReceived = false;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;

    ActionBar actionBar;
    ProgressDialog progressDialog;

    DialogUpdatePlaystore dialog;

    Handler handler = new Handler();
    int requestAutomaticCall;

    private FirebaseAuth mAuth;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Null until onCodeSent supplies a token; ResendOTPRequest passes it so Firebase treats the
     * request as a resend.
     */
    private PhoneAuthProvider.ForceResendingToken resendingToken;
    private Toast mLockedToast;
    CountDownTimer callTimer;

    /**
     * code and number come from the launching intent. phoneNo joins them with no separator for
     * Firebase, while checkOTP is sent the two parts separately.
     */
    String phoneNo = "", code = "", number = "";
    /**
     * Empty until onCodeSent runs; sendOTPVerificationRequest builds the credential from whatever
     * value it holds at that moment.
     */
    String mVerificationId = "";
    /**
     * Holds the last matchDetails request body built by sendMatchDetailsRequest.
     */
    JSONObject jsonObject = null;

    Pinview pinview;



    /**
     * Reads the dial code and number from the intent, wires up the views and the SMS receiver
     * objects, starts the 45-second countdown, and then starts Firebase verification.
     * verifyPhoneNumber is called last because mCallbacks must already exist when Firebase calls
     * back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otpverify);

        code = getIntent().getStringExtra("code");
        number = getIntent().getStringExtra("number");

        // Used for Firebase and in the resend label. The initial label (mobileNumber below) is
        // built from the stored mobile details with a hyphen instead.
        phoneNo = code + number;

        progressDialog = HTTPCookieTask.createProgressBarDefault(this);
        requestAutomaticCall = 0;
        db = DBHelper.getInstance(this);
        context = this;
        timer = (TextView) findViewById(R.id.timer);

        findViewById(R.id.parent_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(OTPVerificationActivity.this);
            }
        });

        pinview = (Pinview) findViewById(R.id.pinview);
        pinview.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
                Utils.sop("FireBaseCallbacks= pin value="+pinview.getValue());
                // Spaces are stripped before counting, so "123 456" counts as six digits and
                // submits. Shorter input does nothing, so the request fires only once the sixth
                // digit is entered.
                if(pinview.getValue().replace(" ", "").trim().length() == 6){
                    progressDialog.show();
                    sendOTPVerificationRequest(pinview.getValue());
                }
            }
        });

        timer_layout = (LinearLayout) findViewById(R.id.timer_layout);

        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        otpCodeText = (EditText) findViewById(R.id.otp_code);
        updateInfoMessage = (TextView) findViewById(R.id.updateStatusInfo);
        updateInfoMessage.setVisibility(View.GONE);

        enableButtonLayout = (LinearLayout) findViewById(R.id.buttonBar);
        enableButtonLayout.setVisibility(View.GONE);

        infoText = (TextView) findViewById(R.id.infoMsg);
        requestSMS = (Button) findViewById(R.id.requestSMS);
        validateButton = (Button) findViewById(R.id.validateButton);


        updateInfoMessage.setText(R.string.otp_by_sms_bottom);

        // Reads the stored country code and number, for example "+1" and "5550100", giving the
        // label "+1-5550100".
        mobileNumber = db.getMobileDetails().getCountryCode() + "-" + db.getMobileDetails().getMobileNumber();
        infoText.setText(getResources().getString(R.string.otp_by_sms_top) + " " + mobileNumber);
        preferences = new AccountPreferences(this);
        prefEditor = preferences.prefsReveSecure().edit();
        mSMSreceiver = new SMSListener();
        mIntentFilter = new IntentFilter();
        // deviceId is sent later in the matchDetails request; deviceMac is written into the login
        // table when matchDetails or the encryption upload succeeds.
        deviceId = Utils.getUniqueDeviceID(this);
        deviceMac = Utils.getMACAddress(this);
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Integer arithmetic gives 60000 / 4 * 3 = 45000 ms with a tick every 1000 ms. This
        // matches the 45-second timeout passed to verifyPhoneNumber, so the resend options appear
        // when Firebase's auto-retrieval window closes.
        smsTimer = new CountDownTimer(60 * 1000 / 4 * 3, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left: 44999 ms remaining displays as "  0:44".
                timer.setText("  0:" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Utils.myLogs("login", "requestAutomatic call" + requestAutomaticCall);
                if(!isMsgReceived){
                    smsTimer.cancel();
                    timer.setText("");
                    showResendOptions();
                }
            }
        };
        smsTimer.start();


        mAuth = FirebaseAuth.getInstance();
        initFireBaseCallbacks();

        // The 45-second timeout limits how long Firebase waits for automatic SMS retrieval.
        // Passing this activity ties the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNo,
                45,
                TimeUnit.SECONDS,
                this,
                mCallbacks);

    }

    /**
     * Builds the three Firebase phone-auth callbacks before any verifyPhoneNumber call uses
     * mCallbacks. A completed verification goes to verifyOtp, a failure only shows a toast, and a
     * sent code stores the id and resend token that sendOTPVerificationRequest and
     * ResendOTPRequest need.
     */
    void initFireBaseCallbacks(){

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(final PhoneAuthCredential credential) {
                Utils.sop("OTPVerification= FireBaseCallbacks=1="+credential.toString());

                // After a 500 ms delay, the dialog is shown only if it is not already visible,
                // then the auto-supplied credential is signed in through the same verifyOtp path a
                // typed code takes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!progressDialog.isShowing()) progressDialog.show();
                        verifyOtp(credential);
                    }
                }, 500);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Utils.sop("OTPVerification= FireBaseCallbacks=2="+e.getMessage()+","+e.toString());
                Toast.makeText(OTPVerificationActivity.this,
                        "Verification failed, please try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Utils.sop("OTPVerification= FireBaseCallbacks=3="+verificationId+",\n"+token.toString());
                // Needed by PhoneAuthProvider.getCredential when the user types the code; until
                // this runs, a typed code is paired with an empty id.
                mVerificationId = verificationId;
                resendingToken = token;
            }
        };

    }

    /**
     * Handles the reply to RequestCallRequest. A true result is the network-failure path and is
     * only logged. Otherwise the JSON "code" picks a toast: 0 requested, 2 internal error, 5
     * unauthorised, 22 too many requests. Any other code shows nothing.
     */
    public class RequestCALLCallback implements HTTPGetTask.HttpGetCallback {

        @Override
        public void onPostExecute(boolean result, String response) {
            if (result) {
                Utils.myLogs("OTPVErificationReSMSCallback ", "Network Errors.");
            } else {
                if (response != null) {
                    Utils.sop("check again= ReCallRequest==" + response);

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);

                        // code arrives as a string and is parsed; a non-numeric value would throw
                        // NumberFormatException, which this catch block does not cover.
                        int code = Integer.parseInt(obj.getString("code"));
                        String status = obj.getString("status");
                        String message = obj.getString("message");
                        switch (code) {
                            case 0:
                                Utils.myToast(OTPVerificationActivity.this, "Call Requested");
                                break;
                            case 2:
                                Utils.myToast(OTPVerificationActivity.this, "Internal Error");
                                break;
                            case 5:
                                Utils.myToast(OTPVerificationActivity.this, "Unauthorised Access.");
                                break;
                            case 22:
                                Utils.myToast(OTPVerificationActivity.this, "Too many call requests");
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
     * Same pattern as RequestCALLCallback, for an SMS resend reply: 0 sent, 5 unauthorised, 12 too
     * many requests. A true result is the failure path and is only logged.
     */
    public class ReSMSCallback implements HTTPGetTask.HttpGetCallback {

        @Override
        public void onPostExecute(boolean result, String response) {
            if (result) {
                Utils.myLogs("OTPVErificationReSMSCallback ", "Network Errors.");
            } else {
                if (response != null) {
                    Utils.sop("check again= ReSMSCallback==" + response);

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);

                        int code = Integer.parseInt(obj.getString("code"));
                        String status = obj.getString("status");
                        String message = obj.getString("message");
                        switch (code) {
                            case 0:
                                Utils.myToast(OTPVerificationActivity.this, "SMS Sent");
                                break;
                            case 5:
                                Utils.myToast(OTPVerificationActivity.this, "Unauthorised");
                                break;
                            case 12:
                                Utils.myToast(OTPVerificationActivity.this, "Too many SMS Requests.");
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
     * Receives the reply to SendAccEncryptionData, the last step when the server asked for account
     * encryption. The dialog is dismissed first because this reply ends the chain either way.
     */
    public class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback {

        @Override
        public void onPostExecute(boolean result, String response) {
            Utils.sop("OTPVerification= AccEncryptionCallback=" + result + ", " + response);
            if(progressDialog.isShowing()) progressDialog.dismiss();

            // A true result means the request failed, so the user stays on this screen with a
            // "Sync Failed" toast.
            if (result) {
                Utils.myToast(OTPVerificationActivity.this, " Sync Failed.");
            } else {


                if (response != null) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);

                        int code = Integer.parseInt(obj.getString("code"));
                        String status = obj.getString("status");
                        String message = obj.getString("message");
                        Utils.sop("OTPVerification= AccEncryptionCallback=code=" + code);
                        switch (code) {
                            case 0:
                                Utils.hideSoftKeyboard(OTPVerificationActivity.this);
                                String mobile = db.getMobileDetails().getCountryCode() + db.getMobileDetails().getMobileNumber();
                                // On code 0 the login row is updated with the joined country code
                                // and number (both with no separator) plus the device MAC before
                                // MainActivity opens. Code 2 only shows a toast and leaves the
                                // user here.
                                db.updateLoginDetailTable("00", mobile, deviceMac, mobile, 1);
                                Utils.myToast(OTPVerificationActivity.this, "Account Updated");

                                openAccountList();
                                break;
                            case 2:
                                Utils.myToast(OTPVerificationActivity.this, "Internal Error");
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
     * Receives the full-sync reply started by createSyncRequest. The failure branch covers an
     * expired session (to LoginActivity) and codes 2, 3 and 9 (delayed sync, then MainActivity);
     * other failure codes only dismiss the dialog. The success branch rebuilds the local account
     * table from the reply, stores the salt and last sync time, then either uploads for encryption
     * or opens MainActivity.
     */
    public class CreateSyncRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean result, String response) {
            Utils.sop("OTPVerification= CreateSyncRequestCallback==" + response);

            // A true result means the request itself failed; the user stays here.
            if (result) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                Utils.myToast(OTPVerificationActivity.this, " Sync Failed ");
            } else {
                if (response != null) {

                    if (ParseResponse.isFailure(response)) {

                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        Utils.sop("OTPVerification= CreateSyncRequestCallback==failure");
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(response);
                            int code = obj.getInt("code");
                            String message = obj.getString("message");
                            String status = obj.getString("status");
                            // An expired session (code 10) goes back to LoginActivity, which opens
                            // MainActivity for the user signed in by now.
                            if (code == 10 && message.equalsIgnoreCase("Session Expired") && status.equalsIgnoreCase("failure")) {
                                Utils.myLogs(TAG, "initial session failure.Redirecting to login.");
                                startActivity(new Intent(OTPVerificationActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                // Only a reply whose status is "failure" and whose code is 2, 3 or
                                // 9 leaves the screen; any other code keeps the user here with the
                                // dialog already dismissed.
                                if (status.equalsIgnoreCase("failure")) {
                                    switch (code) {
                                        case 2:
                                        case 3:
                                        case 9:
                                            Utils.myToast(OTPVerificationActivity.this, " Accounts Updated ");
                                            // Codes 2, 3 and 9 are treated as a delayed sync. The
                                            // flag tells MainActivity to sync later, and the user
                                            // moves on there.
                                            MainActivity.sync_delayed_due_internet = true;
                                            openAccountList();
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        ArrayList<AccountDTO> dtos;
                        // The account list is parsed before the flags are read, so dtos is ready
                        // whichever branch follows.
                        dtos = ParseResponse.parseSyncResponse(response, OTPVerificationActivity.this);
                        Utils.sop("OTPVerification= CreateSyncRequestCallback==success");


                        Boolean isAccEncrypt = null;
                        try {
                            JSONObject object = new JSONObject(response);
                            try {
                                object.getString("reEncode");
                            } catch (Exception e) {
                            }
                            // A missing or non-boolean AccEncrypt defaults to false. Because this
                            // happens before SaltToEncAcc is read, a reply without the salt still
                            // leaves isAccEncrypt set and the table rebuild goes ahead.
                            try {
                                isAccEncrypt = object.getBoolean("AccEncrypt");
                            } catch (Exception e) {
                                isAccEncrypt = false;
                            }
                            // If SaltToEncAcc or lastSyncTime is absent, getString throws and the
                            // outer catch skips both preference writes.
                            String key = object.getString("SaltToEncAcc");
                            String lastSyncTime = object.getString("lastSyncTime");
                            if (key != null) {
                                // On API 19 (KitKat) and above, the salt is encrypted through
                                // KeyHelper before it is stored; on API 18 and below it is stored
                                // as received, under the same key.
                                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2) {//KITKAT
                                    String encrypedText = KeyHelper.getInstance(context).encrypt(context, key);
                                    Utils.myLogs("EncryptedSalt=1=" , encrypedText);
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encrypedText).apply();
                                }else {
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", key).apply();
                                }
                            }
                            prefEditor.putString("com.elvalio.revetwofa.last_sync_time", lastSyncTime).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // isAccEncrypt stays null only when the reply is not a JSON object (an error
                        // page, say): the accounts just fetched stay, and the sync is delayed as on
                        // failure codes 2, 3 and 9.
                        if (isAccEncrypt == null) {
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                            Utils.myToast(OTPVerificationActivity.this, " Sync Failed ");
                            MainActivity.sync_delayed_due_internet = true;
                            openAccountList();
                            return;
                        }


                        // The table is cleared before inserting, so the server's list replaces
                        // local rows rather than merging with them. Entries failing isValid are
                        // dropped, and if none pass, the table ends up empty.
                        db.deleteAccountDetailsTable();
                        for (AccountDTO dto : dtos) {
                            if (dto.isValid()) {
                                Utils.myLogs(TAG, "Syncing account--- dto.getRow_id( ) : " + dto.getRow_id());
                                db.insertAccountsDetails(dto);
                                Utils.myLogs(TAG, "Syncing account--- Acc Id: " + db.getAccountId(dto.getSecret()));
                            }
                        }
                        // When true, the freshly inserted rows are read back and posted by
                        // SendAccEncryptionData, and AccEncryptionCallback opens MainActivity.
                        if (isAccEncrypt) {
                            Utils.sop("OTPVerification= CreateSyncRequestCallback==SendAccEncryptionData");
                            SendAccEncryptionData();
                        } else {

                            Utils.sop("OTPVerification= CreateSyncRequestCallback==Accounts Synced..MainActivity");
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                            Utils.hideSoftKeyboard(OTPVerificationActivity.this);
                            openAccountList();
                        }
                    }

                }
            }
        }
    }


    /**
     * Asks an NTP server for the current time and stores how far the device clock is from it.
     * doInBackground returns 0 when the request fails or throws, and onPostExecute treats 0 as no
     * result.
     */
    class TimeSync extends AsyncTask<Void, Void, Long> {
        private Exception exception;
        Context context;

        public TimeSync(Context activity) {
            this.context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... url) {
            long timeOffset = 0;
            try {

                SntpClient client = new SntpClient();
                if (client.requestTime("pool.ntp.org", 10000)) {
                    // Adds the time elapsed since the NTP reading (elapsedRealtime minus the
                    // reference) to the NTP time. The result is the current network time in epoch
                    // milliseconds, not a difference.
                    timeOffset = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                    Date date = new Date(timeOffset);
                    Time time = new Time(timeOffset);
                    Utils.myLogs(TAG, date.toString() + "    " + time.toString());
                    Utils.myLogs(TAG, "offset    :      " + timeOffset);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.exception = e;
            }
            return timeOffset;
        }

        @Override
        protected void onPostExecute(Long timeOffset) {
            if (timeOffset != 0) {
                SplashScreen.time_set = true;
                // This is the difference from the device clock. For example, network time
                // 1,000,050,000 and device time 1,000,020,000 give 30,000 ms; that exceeds the
                // 20,000 ms limit and logs "Time not set".
                long offset = timeOffset - System.currentTimeMillis();
                if (Math.abs(offset) > 20000L) {
                    Utils.myLogs(TAG, "Time not set . Difference : " + offset);
                } else {
                    Utils.myLogs("SplashScreen", "Time set ");
                }

                // The offset is stored and copied to SplashScreen.time_difference whether or not
                // it is under the 20-second limit; the comparison only changes the log line.
                // commit writes synchronously, so the log line after it reads the new value.
                prefEditor.putString("com.elvalio.revetwofa.time_sync", offset + "").commit();
                SplashScreen.time_difference = offset;
                Utils.myLogs(TAG, "AccountPreferences.PREF_REVETWOFA_TIME_SYNC_DIFFERENCE " + preferences.getString("com.elvalio.revetwofa.time_sync"));
                Utils.myLogs(TAG, "time_difference : " + SplashScreen.time_difference);
            }
        }
    }

    /**
     * Handles SMS_RECEIVED broadcasts matched by mIntentFilter. It reads the messages only when
     * the sms_request_granted preference is true.
     */
    private class SMSListener extends BroadcastReceiver {
        private final String TAG = this.getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.sop("FireBaseCallbacks= otp recieved");
            if (preferences.getBoolean("com.elvalio.revetwofa.sms_request_granted")) {
                Utils.myLogs("OTP", "***********OTP MESSAGE RECEIVED***********");
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                if (bundle != null) {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // One SmsMessage is built per PDU from the standard "pdus" extra; a long SMS
                    // arrives as several PDUs, and each is read on its own.
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                        String messageBody = msgs[i].getMessageBody().toString();
                        String number = msgs[i].getOriginatingAddress();


                        messageBody.contains("is your verification code for Acme Guard 2FA");

                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Utils.myLogs(TAG, " onDestroy");
        super.onDestroy();
        // Cancelling here stops onTick and onFinish from touching the views after the activity is
        // gone.
        if (smsTimer != null)
            smsTimer.cancel();
    }

    @Override
    protected void onStop() {
        Utils.myLogs(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onStart() {
        Utils.myLogs(TAG, "onStart");
        super.onStart();
    }


    @Override
    protected void onRestart() {

        Utils.myLogs(TAG, "onRestart");

        super.onRestart();
    }

    /**
     * Opens RegisterPassVerification and finishes this screen, so Back there does not return to
     * OTP entry.
     */
    private void RegisterPasswordVerification() {
        Intent intent = new Intent(this, RegisterPassVerification.class);
        startActivity(intent);
        finish();
    }

    /**
     * If the server asks for AccEncrypt, the accounts go on to the encryption upload. Otherwise, an
     * installed versionCode of 11 triggers one full sync. Every other case goes directly to
     * MainActivity.
     */
    @Override
    public void GetAllAccountsTaskComplete(String result, Boolean accountsEncryption) {
        // accountsEncryption true sends the stored accounts to the encryption endpoint, whatever
        // the app version.
        if (accountsEncryption) {
            Utils.sop("OTPVerification= GetAllAccountsTaskComplete== SendAccEncryptionData=" + accountsEncryption);
            SendAccEncryptionData();
        } else {
            // pInfo is the installed package read in onCreate; the sync-on-update check applies
            // only when versionCode equals 11.
            int ver = pInfo.versionCode;
            Utils.sop("OTPVerification= GetAllAccountsTaskComplete== verCode=" + ver);
            if (ver == 11) {
                Utils.myLogs(TAG, "preferences.getBoolean(AccountPreferences.SYNCED_ON_UPDATE): " + preferences.getBoolean("com.elvalio.revetwofa.synced_on_update"));

                if (!preferences.getBoolean("com.elvalio.revetwofa.synced_on_update")) {
                    Utils.sop("OTPVerification= GetAllAccountsTaskComplete== Syncing");

                    createSyncRequest();
                    // The flag is set right after the sync starts, before its reply arrives, so
                    // the version-11 sync runs once even if that request fails.
                    prefEditor.putBoolean("com.elvalio.revetwofa.synced_on_update", true).apply();
                } else {

                    Utils.sop("OTPVerification= GetAllAccountsTaskComplete== MainActivity");
                    if(progressDialog.isShowing()) progressDialog.dismiss();
                    Utils.hideSoftKeyboard(OTPVerificationActivity.this);
                    openAccountList();
                }

            } else {
                Utils.sop("OTPVerification= GetAllAccountsTaskComplete== MainActivity 2");
                if(progressDialog.isShowing()) progressDialog.dismiss();
                Utils.hideSoftKeyboard(OTPVerificationActivity.this);
                openAccountList();
            }

        }
    }

    /**
     * Super is not called, so the Back key does nothing on this screen and the user cannot leave
     * mid-verification.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Sends every stored account with the saved session id as the cookie;
     * CreateSyncRequestCallback handles the reply. It replaces the db field with a new DBHelper
     * before reading.
     */
    public void createSyncRequest() {
        db = new DBHelper(this);
        String ci_session = db.getSessionDetails().getSessionID();

        String request = "q=" + PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(db.getAccountDetails(this)));
        Utils.myLogs(TAG, "REQUEST : " + request);
        HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this, new CreateSyncRequestCallback(), null, request, ci_session,
                "https://dashboard.twofa.example/R2faREST/rest/v3/user/data/sync"
        );
    }

    /**
     * Entry point for a typed six-digit code. When online, the code is paired with mVerificationId
     * and signed in through verifyOtp. When offline, the countdown stops and the resend options
     * appear at once, since the code cannot be checked.
     */
    public void sendOTPVerificationRequest(String otpCode){
        if (AppUtils.isOnline(this)) {
            try {
                // The IllegalArgumentException catch covers getCredential rejecting its arguments,
                // for example before onCodeSent has stored an id; the dialog is dismissed so the
                // user can retry.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, otpCode);

                verifyOtp(credential);
            }catch (IllegalArgumentException e){
                if(progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(OTPVerificationActivity.this, "Invalid credentials, Please try again.", Toast.LENGTH_SHORT).show();
            }

        } else {
            Utils.myToast(OTPVerificationActivity.this, "Please check your Internet Connection.");

            if(progressDialog.isShowing()) progressDialog.dismiss();
            if(smsTimer != null) smsTimer.cancel();
            showResendOptions();
        }
    }

    /**
     * Signs in to Firebase with the credential, then fetches a fresh ID token (getIdToken(true)
     * forces a refresh) and posts it to checkOTP. Failure at either stage dismisses the dialog and
     * shows a toast. Only a FirebaseAuthInvalidCredentialsException gets its own message; other
     * unsuccessful tasks just close the dialog.
     */
    private void verifyOtp(final PhoneAuthCredential credential){

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        Utils.sop("OTPVerification= FireBaseCallbacks=4="+task.toString());
                        if (task.isSuccessful()) {

                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();
                                                Utils.sop("OTPVerification= FireBaseCallbacks=5=");
                                                Toast.makeText(OTPVerificationActivity.this, "Verification successful, Please wait a while.", Toast.LENGTH_SHORT).show();

                                                String ci_session = db.getSessionDetails().getSessionID();

                                                // code and number are sent as separate fields,
                                                // together with the token and the Firebase uid. The
                                                // server's reply comes back to this activity's
                                                // onPostExecute.
                                                String request = "q=" + PrepareJSON.prepareFirebaseOtpJson(code, number, idToken,
                                                        mAuth.getUid()
                                                );

                                                HTTPPostTask.createProgressBarDefault(OTPVerificationActivity.this);
                                                HTTPCookieTask.executeTask(context, OTPVerificationActivity.this, null, request,
                                                        ci_session, "https://dashboard.twofa.example/R2faREST/rest/v4/login/checkOTP");

                                            } else {
                                                if(progressDialog.isShowing()) progressDialog.dismiss();
                                                Toast.makeText(OTPVerificationActivity.this, "Verification Failed, Please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                        } else {
                            Utils.sop("OTPVerification= FireBaseCallbacks=6="+task.getException());
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Toast.makeText(OTPVerificationActivity.this, "Verification Failed, Invalid credentials.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Utils.sop("OTPVerification= FireBaseCallbacks=onFailure");
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(OTPVerificationActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Same request body as createSyncRequest (all stored accounts, session cookie) but sent to the
     * encryption endpoint; AccEncryptionCallback handles the reply.
     */
    private void SendAccEncryptionData() {
        db = new DBHelper(this);
        String ci_session = db.getSessionDetails().getSessionID();

        String request = "q=" + PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(db.getAccountDetails(this)));
        Utils.myLogs(TAG, "REQUEST : " + request);
        HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this, new AccEncryptionCallback(), null, request, ci_session,
                "https://dashboard.twofa.example/R2faREST/rest/v3/user/EncAccount"
        );
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            case R.id.requestSMS:
                // cancel before start resets the countdown to the full 45 seconds instead of
                // continuing the old run.
                smsTimer.cancel();
                smsTimer.start();
                timer_layout.setVisibility(View.VISIBLE);
                infoText.setText(getResources().getString(R.string.otp_by_sms_top) + " " + phoneNo);
                infoText.setVisibility(View.VISIBLE);
                hideResendOptions();
                // Sends a new verification request with the stored resend token; the new code or
                // credential comes through the same mCallbacks.
                ResendOTPRequest();
                break;

        }
    }

    /**
     * Handles the checkOTP reply. A true result is the failure path and only closes the dialog.
     * Code 0 leads to the password screen when the server asks for it, otherwise to matchDetails
     * with the dialog still showing. Codes 5 and 7 return to LoginActivity, code 6 clears the pin
     * for another try, and other codes show the mapped error and stay.
     */
    @Override
    public void onPostExecute(boolean result, String response) {

        Utils.sop("OTPVerification=FireBaseCallbacks== Result= " + response);

        if (result) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
        } else {
            if (response != null) {

                Utils.sop("OTPVerification= Result= " + response);

                ResponseDTO dto = ParseResponse.parseOTPMessage(response);
                Utils.myLogs(TAG, "" + response);

                if (dto.getCode() == 0) {
                    if (dto.isGetUserPassword()) {

                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        Utils.sop("OTPVerification= RegisterPasswordVerification= ");
                        RegisterPasswordVerification();

                    }else {

                        Utils.sop("OTPVerification= sendMatchDetailsRequest= ");
                        sendMatchDetailsRequest();

                    }

                }else {

                    if(progressDialog.isShowing()) progressDialog.dismiss();

                    Intent intent = new Intent(OTPVerificationActivity.this, LoginActivity.class);
                    Utils.sop("OTPVerification= dto.isGetUserPassword()=false "+dto.getCode());
                    switch (dto.getCode()) {

                        case 5:
                            Utils.myToast(OTPVerificationActivity.this, "Unauthorised Access");
                            startActivity(intent);
                            finish();
                            break;
                        case 6:
                            Utils.myToast(OTPVerificationActivity.this, "Incorrect OTP");
                            // Clearing the pin lets the user type a new six-digit code, which
                            // fires the Pinview listener again.
                            pinview.setValue("");
                            break;
                        case 7:
                            Utils.myToast(OTPVerificationActivity.this, "Too many attempts");
                            startActivity(intent);
                            finish();
                            break;

                        default:
                            Utils.myToast(OTPVerificationActivity.this, "Error : " + Errors.findError(dto.getCode()));
                            break;
                    }


                }

            }
        }



    }

    /**
     * Posts the device id, platform, app version and a password field to matchDetails using the
     * current session cookie; MatchDetailsCallback handles the reply.
     */
    private void sendMatchDetailsRequest(){

        HTTPCookieTask.createProgressBarDefault(this);
        String ci_session = db.getSessionDetails().getSessionID();
        // The password value is the session's country code joined to its mobile number, for
        // example "+1" and "5550100" giving "+15550100".
        String newPassword = db.getSessionDetails().getCountryCode()+db.getSessionDetails().getMobileNumber();
        jsonObject = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version,
                "" + newPassword.trim());
        String request = "q=" + jsonObject;
        Utils.myLogs(TAG, "newPassword : " + newPassword);
        Utils.myLogs(TAG, "Password : " + request);
        HTTPCookieTask.executeTask(context, new MatchDetailsCallback(), null, request, ci_session,
                "https://dashboard.twofa.example/R2faREST/rest/v4/login/matchDetails"
        );
    }

    /**
     * Strips every non-digit and joins what is left, so "Code: 123456" gives "123456", but digits
     * elsewhere in the text are joined in as well.
     */
    private String parseOTPMessage(String body) {
        String otp = body.replaceAll("\\D+", "");
        return otp;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.myLogs("verify", "onPause");
    }


    public void ResendOTPRequest(){

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNo,
                45,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                resendingToken);

    }

    /**
     * Uses a local dialog that is separate from the progressDialog field and hands it to
     * HTTPGetTask; RequestCALLCallback handles the reply.
     */
    public void RequestCallRequest() {
        String ci_session = db.getSessionDetails().getSessionID();
        ProgressDialog progressDialog = HTTPGetTask.createProgressBarDefault(this);

        HTTPGetTask.executeTask(context, new RequestCALLCallback(), progressDialog,
                ci_session, "https://dashboard.twofa.example/R2faREST/rest/v4/login/call");
    }


    /**
     * Handles the matchDetails reply. On code 0 with forceUpdate 0, it saves the login state,
     * session id and salt and then loads the accounts. forceUpdate 1 shows the update dialog
     * instead. Every non-zero code shows a toast and returns to LoginActivity.
     */
    public class MatchDetailsCallback implements HTTPCookieTask.HttpPostCookieCallback {

        @Override
        public void onPostExecute(boolean result, String response) throws NoSuchPaddingException,
                NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException {
            Utils.sop("OTPVerification= MatchDetailsCallback== "+result+", "+response);

            // A true result is the failure path: the dialog closes and the user stays here.
            if (result) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
            } else {
                if(response != null){

                    ResponseDTO dto = ParseResponse.parseMatchDetailMessage(response);
                    Utils.sop("OTPVerification= dto.getCode()== "+dto.getCode());
                    if(dto.getCode() == 0){

                        Utils.sop("OTPVerification= dto.getForceUpdate()== "+dto.getForceUpdate());
                        if(dto.getForceUpdate() == 0) {
                            String mobile = db.getMobileDetails().getCountryCode() + db.getMobileDetails().getMobileNumber();
                            db.updateLoginDetailTable("00", mobile, deviceMac, mobile, 1);
                            // The server issues a new session id here, and later requests read it
                            // back through getSessionDetails.
                            db.updateSessionId(dto.getSessionId());
                            prefEditor.putBoolean("com.elvalio.revetwofa.is_login", true).commit();

                                // A null salt is stored as an empty string, so the key is written
                                // in both cases; a non-null salt is encrypted on API 19 and above,
                                // as in CreateSyncRequestCallback.
                                if(dto.getSaltToEncode() != null){
                                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2) {//KITKAT
                                        String encrypedText = KeyHelper.getInstance(context).encrypt(context, dto.getSaltToEncode());
                                        Utils.myLogs("EncryptedSalt=3=" , encrypedText);
                                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encrypedText).apply();
                                    }else {
                                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", dto.getSaltToEncode()).apply();
                                    }
                                }else{
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", "").apply();
                                }

                            Utils.sop("OTPVerification= Registeration Successful== ");

                            // Loads the accounts in the background; completion arrives in
                            // GetAllAccountsTaskComplete on this activity, with the dialog still
                            // showing.
                            new GetAllAccountDetails(OTPVerificationActivity.this, false, OTPVerificationActivity.this, mobile).execute();
                        }else if(dto.getForceUpdate() == 1){
                            if(progressDialog.isShowing()) progressDialog.dismiss();

                            dialog = new DialogUpdatePlaystore(OTPVerificationActivity.this,
                                    "Please update your app to continue using.", "Update",
                                    "Cancel");
                            dialog.setYesClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String appPackageName = getPackageName();
                                    Utils.myLogs(TAG, "package is  " + appPackageName);
                                    try {
                                        Utils.myLogs(TAG, "Inside 1 ");
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        Utils.myLogs(TAG, "Inside 2 ");
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    dialog.dismiss();
                                }
                            });

                            dialog.setNoClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // Cancel sends the user to the home screen, finishes this
                                    // activity and ends the process with System.exit(0).
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    startActivity(intent);
                                    finish();
                                    System.exit(0);
                                }
                            });
                            dialog.show();
                        }

                    }else {
                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        Intent intent = new Intent(OTPVerificationActivity.this, LoginActivity.class);

                        switch (dto.getCode()){
                            case 1:
                                Utils.myToast(OTPVerificationActivity.this, "Invalid Request");
                                startActivity(intent);
                                finish();
                                break;
                            case 2:
                                Utils.myToast(OTPVerificationActivity.this, "Internal Error");
                                startActivity(intent);
                                finish();
                                break;
                            case 3:
                                Utils.myToast(OTPVerificationActivity.this, "Insufficient Data");
                                startActivity(intent);
                                finish();
                                break;
                            case 5:
                                Utils.myToast(OTPVerificationActivity.this, "Unauthorised");
                                startActivity(intent);
                                finish();
                                break;
                            case 9:
                                Utils.myToast(OTPVerificationActivity.this, "Incorrect Credential ");
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                Utils.myToast(OTPVerificationActivity.this, "Error : " + Errors.findError(dto.getCode()));
                                startActivity(intent);
                                finish();
                                break;
                        }

                    }
                }
            }
        }
    }

    /**
     * Shown when the countdown ends or the device is offline. It hides the info texts and timer
     * and slides up the button bar holding requestSMS.
     */
    private void showResendOptions(){
        infoText.setVisibility(View.GONE);
        updateInfoMessage.setVisibility(View.GONE);
        timer.setText("");

        Animation bottomUp = AnimationUtils.loadAnimation(this,
                R.anim.slide_up_dialog);
        enableButtonLayout.setVisibility(View.VISIBLE);
        enableButtonLayout.startAnimation(bottomUp);
        timer_layout.setVisibility(View.GONE);

    }

    /**
     * Opens the account list and closes this screen. NEW_TASK together with CLEAR_TASK replaces the
     * whole back stack, so back from MainActivity cannot return to the login screens.
     */
    private void openAccountList() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_Push", false);
        context.startActivity(intent);
        finish();
    }

    /**
     * Reverses showResendOptions when a resend starts, bringing back the timer row while the new
     * countdown runs.
     */
    private void hideResendOptions(){
        enableButtonLayout.setVisibility(View.GONE);
        timer_layout.setVisibility(View.VISIBLE);
    }

}
