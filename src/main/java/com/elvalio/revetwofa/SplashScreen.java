/*
 * Shows a splash screen with a cycling secondary progress bar, then chooses the next screen and
 * hands over to it. Startup reads the stored push-messaging token and launch flags. If either flag
 * is set, appProgress runs launchDesiredActivity after two seconds; otherwise the activity waits
 * for a local "registrationComplete" broadcast, and a 30-second countdown finishes it if none
 * arrives first. A SafetyNet attestation path checks the signing-certificate hash and package
 * name, then posts the attestation for server verification or shows a blocking alert, while
 * TimeSync measures and stores the device clock's offset from network time. The volatile
 * isProgressShow flag, shared with the animation thread, is cleared on the launch and alert paths
 * and in onDestroy.
 */
package com.elvalio.revetwofa;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.DonutSplash;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.login.ApiInterface;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Time;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreen extends Activity {

    public static final String TAG = "splashscreen";
    /**
     * Signed offset in milliseconds, network time minus device clock, written by
     * TimeSync.onPostExecute; being static it outlives this activity instance.
     */
    public static long time_difference;
    /**
     * Set to true once a non-zero network time result has been applied, whether or not the offset
     * was within the 20-second tolerance.
     */
    public static boolean time_set;

    public static String deviceId;
    public static String deviceMac;
    public static String app_version;
    public static int app_code;
    /**
     * Guards the one-time native library load and SecureWrapper initialisation; 0 until the first
     * onCreate runs it, then 1 for the rest of the process, so recreating the splash skips that
     * work.
     */
    public static int createObjOnce;

    SharedPreferences.Editor prefEditor;

    GoogleApiClient mGoogleApiClient;

    ServerPrefs servPref;
    AccountPreferences preferences;
    DBHelper mydb;
    Handler handler;

    /**
     * One intent object is filled in by launchDesiredActivity with the target class and extras
     * just before it is started.
     */
    Intent launchIntent = new Intent();
    Class<?> launchActivity;

    boolean isNtwrkDialogOpen;
    NetworkLocalReceiver networkLocalReceiver;

    DonutSplash donut_progress;
    public boolean isLocationAskedFirstTime = false;

    String push_txn_id = null, service_name = null, org_name = null, expire_time = null, request_time = null;
    /**
     * fcm_received becomes true once a token is known, from preferences or from the broadcast; it
     * decides whether the timeout closes the activity and keeps the receiver from scheduling a
     * second launch.
     */
    boolean from_push, fcm_received = false;

    CountDownTimer timeout;
    DialogUpdatePlaystore dialog;

    ProgressBar progressWheel;

    ApiInterface apiInterface;
    Gson gson;
    /**
     * Supplies the 16 random bytes at the front of each attestation nonce.
     */
    private final Random mRandom = new SecureRandom();

    /**
     * Raw JWS string from the last successful attestation; it is decoded locally and also
     * forwarded unchanged to callApi.
     */
    String mResult = "";
    /**
     * Written on the main thread and read by the animation thread's loop; volatile makes the write
     * visible so the loop actually stops.
     */
    volatile boolean isProgressShow = true;
    int perc = 0;
    Dialog infoDialog = null;
    /**
     * Records which check raised the tampering alert: "1: " for a hash or package mismatch, "2: "
     * for a failed profile match, "3: " for a signature the server rejected.
     */
    String problemAlertOccur = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.myLogs_2("SplashScreen  : ", "Spalsh Screen");

        preferences = new AccountPreferences(SplashScreen.this);
        // All launch and token flags below go through this editor on the secure preference file,
        // so later launches read them back via preferences.getBoolean.
        prefEditor = preferences.prefsReveSecure().edit();
        setContentView(R.layout.activity_entry);
        donut_progress = (DonutSplash) findViewById(R.id.donut_progress);
        progressWheel = (ProgressBar) findViewById(R.id.progressWheel);

        // Cycles the secondary progress while the splash screen is shown
        new Thread(new Runnable() {

            public void run() {
                // Each pass adds 1 and wraps at 100 back to 0, sleeping 30 ms, so one full sweep
                // takes about 100 × 30 = 3000 ms; the loop ends only when isProgressShow turns
                // false.
                while (isProgressShow) {
                    perc ++;
                    Log.d("Percentage=",String.valueOf(perc));
                    progressWheel.setSecondaryProgress(perc);
                    if (perc == 100) {
                        perc = 0;
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        handler = new Handler();
        mydb = new DBHelper(this);
        from_push = false;
        deviceMac = Utils.getMACAddress(this);

        // A token already saved in the "ah_firebase" file under "regId" marks the token as
        // received, which lets the launch flags below skip waiting for the broadcast.
        SharedPreferences firebase = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = firebase.getString("regId", null);

        servPref = new ServerPrefs();
        if (regId != null && !TextUtils.isEmpty(regId)) {

            prefEditor.putBoolean("com.elvalio.revetwofa.fcm_id_received", true).apply();
            Utils.myLogs(TAG, "Not Empty");
            prefEditor.putString("com.elvalio.revetwofa.fcm_id", regId).commit();

            fcm_received = true;
        } else {

            Utils.myLogs(TAG, "Empty");
        }


        try
        {
            // On NameNotFoundException both fall back to "" and 0 rather than leaving stale values
            // from an earlier instance in the static fields.
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            app_version = ""; app_code = 0;
            e1.printStackTrace();
        }

        // Runs only while createObjOnce is 0, so the native library and SecureWrapper table are
        // set up once per process.
        if (createObjOnce == 0) {
            try {

                System.loadLibrary("SecureC");
                Utils.myLogs(TAG, "Loading Library");

            } catch (Exception e) {
                Toast.makeText(SplashScreen.this, "Errors Loading Library", Toast.LENGTH_SHORT).show();
            }

            SecureWrapper sw = new SecureWrapper();
            sw.initHashmap();

            createObjOnce = 1;
            Utils.myLogs(TAG, "CreateObjOnce " + createObjOnce);
        }

        // 30 000 ms total with 1 000 ms ticks; ticks do nothing, and onFinish closes the splash
        // only if no token has arrived by then, so a later receiver call or the first-launch path
        // must cancel it or set fcm_received first.
        timeout = new CountDownTimer(30000, 1000) {

            @Override
            public void onFinish() {

                if (!fcm_received) {
                    Toast.makeText(SplashScreen.this, "Check Your Internet Settings", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();

        // On "registrationComplete" the receiver subscribes to the "global" topic, logs the stored
        // token and, only if no token was known yet, schedules the launch; fcm_received is set
        // after that check so the check still sees the old value.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    Utils.myLogs(TAG, "fcm received");

                    displayFirebaseRegId();
                    // Both FCM services announce the same token: only the first launches the next screen.
                    if (!fcm_received) appProgress();

                    timeout.cancel();
                    fcm_received = true;

                    // Setting frst_launch here makes the next cold start take the immediate path
                    // in onCreate without waiting for a token.
                    prefEditor.putBoolean("com.elvalio.revetwofa.frst_launch", true).commit();
                    prefEditor.putBoolean("com.elvalio.revetwofa.fcm_id_received", true).commit();
                }
            }
        };


        Utils.myLogs(TAG, "REVETWOFA_NOT_FIRST_LAUNCH  :  " + preferences.getBoolean("com.elvalio.revetwofa.frst_launch"));

        // frst_launch true cancels the timeout and proceeds; otherwise fcm_id_received true
        // proceeds and leaves the timer running, harmless because fcm_received is then true; with
        // neither flag the activity waits for the broadcast or the timeout.
        if (preferences.getBoolean("com.elvalio.revetwofa.frst_launch")) {
            fcm_received = true;
            timeout.cancel();

            appProgress();
        } else if (preferences.getBoolean("com.elvalio.revetwofa.fcm_id_received")) {
            appProgress();

            fcm_received = true;
        }
    }

    private void thingsDoneInAdvance() {
        // Logs lock status by API level: 23 and up uses isDeviceSecured, 16 to 22 uses
        // doesDeviceHaveSecuritySetup, below 16 logs only the encryption state and stored password
        // flag.
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 23) {
            Utils.myLogs("LockDetection=1=", "" + Utils.isDeviceSecured(this));
        } else if (apiLevel >= 16) {
            Utils.myLogs("LockDetection=2=", "" + Utils.doesDeviceHaveSecuritySetup(this));
        }
        Utils.myLogs("LockDetection=3=", ": " + Utils.isEncrypted(this));
        Utils.myLogs("LockDetection=4=", ": " + preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet"));
    }

    /**
     * Posts to the main-thread handler with a 2000 ms delay; the runnable stops the animation
     * before launching, and each call schedules its own launch, which is why callers guard repeat
     * calls.
     */
    public void appProgress() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                isProgressShow = false;
                launchDesiredActivity();
            }
        }, 2 * 1000); // for setting up delay
    }

    @Override
    protected void onDestroy() {
        // Ends the progress thread however the splash closes (timeout, alert dialog, launch).
        isProgressShow = false;
        super.onDestroy();
    }

    // broadcast receiver to received fcm message ///////////

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onPause() {

        // Unregistered in onPause and registered again in onResume, so the token broadcast is
        // handled only while this activity is in the foreground.
        LocalBroadcastManager.getInstance(SplashScreen.this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register FCM registration complete receiver
        LocalBroadcastManager.getInstance(SplashScreen.this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // The null check keeps the connectivity receiver from being registered twice; onStop
        // unregisters it and resets the field to null so the next onResume registers a fresh one.
        if (networkLocalReceiver == null) {
            networkLocalReceiver = new NetworkLocalReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkLocalReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (networkLocalReceiver != null) {
            unregisterReceiver(networkLocalReceiver);
            networkLocalReceiver = null;
        }
    }

    /**
     * Resolves the chosen class by name and falls back to MainActivity if it cannot be found, adds
     * the three extras, then finishes so back navigation does not return to the splash.
     */
    public void launchDesiredActivity() {

        try {
            launchActivity = Class.forName(getScreenClassName());
        } catch (ClassNotFoundException e) {

            launchActivity = MainActivity.class;
        }

        launchIntent.setClass(getApplicationContext(), launchActivity);

        launchIntent.putExtra("displayButton", true);
        launchIntent.putExtra("from_entryActivity", true);
        launchIntent.putExtra("from_push", from_push);

        startActivity(launchIntent);

        finish();
    }

    /**
     * Fetching Firebase Registration Id from shared preferences
     */
    private void displayFirebaseRegId() {

        SharedPreferences firebase = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = firebase.getString("regId", null);

        if (!TextUtils.isEmpty(regId))
            Utils.myLogs(TAG, "Firebase Reg Id: " + regId);
        else
            Utils.myLogs(TAG, "Firebase Reg Id is not received yet! ");
    }

    /**
     * Picks MainActivity only when a session ID is stored and the is_login flag is true; a stored
     * session with is_login false, or no session at all, leads to LoginActivity.
     */
    private String getScreenClassName() {

        String className = LoginActivity.class.getName();
        Utils.myLogs(TAG, "Session ID "+mydb.getSessionDetails().getSessionID());
        Utils.myLogs(TAG, "VerificationStatus "+mydb.getMobileDetails().getVerificationStatus());
        Utils.myLogs(TAG, "AccountPreferences.REVETWOFA_IS_LOGIN   :   " + preferences.getBoolean("com.elvalio.revetwofa.is_login"));

        if (!(mydb.getSessionDetails().getSessionID() == null )) {
            if (preferences.getBoolean("com.elvalio.revetwofa.is_login") )
            {
                className = MainActivity.class.getName();
                Utils.myLogs(TAG, "Splashscreen 539" + LoginActivity.class.getSimpleName());
            }

            else
            {

                className = LoginActivity.class.getName();
                Utils.myLogs(TAG, "Splashscreen 544" + LoginActivity.class.getSimpleName());
            }

        }  else  {
            Utils.myLogs(TAG, "Splashscreen 528  : " + LoginActivity.class.getSimpleName());
            className = LoginActivity.class.getName();
        }
        return className;
    }


    private void sendSafetyNetRequest() {

        System.out.println("Safety Net Sending SafetyNet API request.");

        /*
         * Nonce is a number that is used only once. Use nonces to ensure that
         * the response from the SafetyNet API is not being reused.
         */

        String nonceData = "Safety Net Sample: " + System.currentTimeMillis();
        // The nonce is 16 random bytes followed by the text in the platform charset; for example,
        // "Safety Net Sample: " (19 characters) plus a 13-digit millisecond timestamp gives 16 +
        // 32 = 48 bytes.
        byte[] nonce = getRequestNonce(nonceData);

        SafetyNet.getClient(this).attest(nonce, getResources().getString(R.string.safety_net_api_key))
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.AttestationResponse response) {
                                // Indicates communication with the service was successful.

                                mResult = response.getJwsResult();

                                // Only the middle JWS part is decoded here; its signature is
                                // checked by the server in callApi.
                                String finalResult = decodeJws(mResult);

                                Utils.sop("Safety Net finalResult= " + finalResult);

                                try {
                                    JSONObject innerObject = new JSONObject(finalResult);

                                    // optBoolean yields false for a missing field, so an absent
                                    // ctsProfileMatch is treated the same as a failed profile
                                    // match.
                                    if (innerObject.optBoolean("ctsProfileMatch")) {

                                        JSONArray jsonArray = innerObject.getJSONArray("apkCertificateDigestSha256");
                                        // Only the first reported certificate digest is compared;
                                        // both sides are trimmed because Base64.DEFAULT ends its
                                        // output with a newline, and the package name must also
                                        // match, ignoring case.
                                        String saftyNetHash = jsonArray.get(0).toString().trim();
                                        String projectHash = getProjectHashKey(SplashScreen.this).trim();

                                        if (saftyNetHash.equalsIgnoreCase(projectHash) && getApplicationContext().getPackageName().equalsIgnoreCase(innerObject.optString("apkPackageName"))) {

                                            callApi(mResult);
                                        }
                                        else {

                                            progressWheel.setVisibility(View.GONE);
                                            problemAlertOccur = "1: ";
                                            infoDialog("Alert!", "Our app has detected as this device is tempered thus app is not compatible with your device.");
                                        }

                                    } else {

                                        progressWheel.setVisibility(View.GONE);
                                        problemAlertOccur = "2: ";
                                        infoDialog("Alert!", "Our app has detected as this device is tempered thus app is not compatible with your device.");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {


                        // Any failure of the attestation call is shown as a network problem, so
                        // the dialog's OK button opens system settings; the exact status code only
                        // goes to the log.
                        progressWheel.setVisibility(View.GONE);
                        infoDialog("Alert!", "Enable your network connection to proceed.");
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            Utils.sop("Safety Net Error: " + CommonStatusCodes.getStatusCodeString(
                                    apiException.getStatusCode()) + ": " + apiException.getStatusMessage());
                        } else {
                            Utils.sop("Safety Net ERROR! " + e.getMessage());                            // A different, unknown type of error occurred.
                        }
                    }
                })
                .addOnCanceledListener(this, new OnCanceledListener() {
                    @Override
                    public void onCanceled() {


                        progressWheel.setVisibility(View.GONE);
                        infoDialog("Alert!", "Something went wrong, Please restart the app again.");
                    }
                });
    }

    /**
     * Builds a non-cancelable dialog stored in infoDialog; a message containing "network
     * connection" also sets isNtwrkDialogOpen and makes OK open system settings (request 111)
     * while the dialog stays up, whereas any other message makes OK dismiss it and close the
     * splash.
     */
    public Dialog infoDialog(String headString, final String textOne) {

        if (textOne.contains("network connection")) {
            isNtwrkDialogOpen = true;
        }

        infoDialog = new Dialog(this);
        infoDialog.setCancelable(false);
        infoDialog.setContentView(R.layout.c_info_dialog);

        // Before Lollipop the platform dialog draws a title divider, which is looked up by its
        // system id and made transparent.
        if (Utils.androidVersion() < Build.VERSION_CODES.LOLLIPOP) {

            int dividerId = infoDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = infoDialog.findViewById(dividerId);
            divider.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        }

        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        infoDialog.show();

        // Views are looked up after show(), from the content layout set above.
        TextView head = (TextView) infoDialog.findViewById(R.id.head);
        TextView textTv = (TextView) infoDialog.findViewById(R.id.textOne);

        head.setText(headString);
        textTv.setText(textOne);

        Button ok = (Button) infoDialog.findViewById(R.id.cancel);
        ok.setText("Ok");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (textOne.contains("network connection")) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 111);
                } else {
                    infoDialog.dismiss();
                    SplashScreen.this.finish();
                }

            }
        });
        return infoDialog;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only delegates to the superclass, so returning from system settings leaves the network
        // dialog on screen.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Hashes each signing certificate with SHA-256 and Base64-encodes it; the loop overwrites hash
     * on each pass, so with several signatures the last one is returned, and "" is returned if the
     * package or algorithm lookup fails.
     */
    public static String getProjectHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
            String hash = "";
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA256");
                md.update(signature.toByteArray());
                hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
            return hash;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Wraps the JWS as {"signedAttestation": result} and posts it through apiInterface, passing
     * the safety_net_api_key string resource as the first argument; a true isValidSignature
     * launches the next screen, and false, a parse error or a network failure each show an alert
     * instead.
     */
    private void callApi(String result) {

        String url = getResources().getString(R.string.safety_net_api_key);

        try {

            JSONObject mainObject = new JSONObject();
            mainObject.put("signedAttestation", result);

                apiInterface.safetyNetApiCall(url, mainObject.toString()).enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                        Utils.sop("Safety Net onResponse:  "+response.toString());
                        try {

                            // Gson serialises the whole Retrofit Response object, and the server's
                            // JSON is then read from the "body" member of that serialised form.
                            JSONObject jsonObject = new JSONObject(gson.toJson(response));

                            if (jsonObject.optJSONObject("body").getBoolean("isValidSignature")) {

                                Utils.sop("Safety Net isValidSignature:  "+jsonObject.optJSONObject("body").getBoolean("isValidSignature"));
                                launchDesiredActivity();

                            } else {

                                // The non-launch paths clear isProgressShow themselves; the launch
                                // path leaves it set, and it is cleared in onDestroy once finish()
                                // completes.
                                isProgressShow = false;
                                problemAlertOccur = "3: ";
                                infoDialog("Alert!", "Our app has detected as this device is tempered thus app is not compatible with your device.");
                            }

                        } catch (JSONException e) {

                            Utils.sop("Safety Net Exception: "+ e.getMessage());
                            isProgressShow = false;
                            infoDialog("Alert!", "Something went wrong, Please restart the app again.");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {

                        Utils.sop("Safety Net onFailure: "+ t.getMessage());
                        isProgressShow = false;
                        infoDialog("Alert!", "Something went wrong, Please restart the app again.");
                    }
                });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null if writing to the in-memory stream throws, otherwise the random bytes followed
     * by the text's bytes.
     */
    private byte[] getRequestNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[16];
        mRandom.nextBytes(nonce);
        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    // Note that bytes must be valid UTF-8.
    public String decodeJws(String result) {
        if (result == null) {
            return null;
        }

        // The dot is escaped because split takes a regular expression; for "h.p.s" parts[1] is
        // "p", and any count other than three parts returns null.
        final String[] jwtParts = result.split("\\.");
        if (jwtParts.length == 3) {
            // The JWS has a valid structure.
            byte[] decodedPayloadBytes = Base64.decode(jwtParts[1], 0);
            // The bytes are turned into text with the platform default charset, which matches the
            // UTF-8 assumption noted above on Android.
            String decodedPayload = new String(decodedPayloadBytes);
            return decodedPayload;
        } else {
            // The JWS structure is not as expected.
            return null;
        }
    }


    /**
     * Fetches network time off the main thread and stores the device clock's offset from it; the
     * result is 0 when the request fails or throws, and onPostExecute ignores 0.
     */
    class TimeSync extends AsyncTask<Void, Void, Long> {
        Context context;

        public TimeSync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        private Exception exception;

        @Override
        protected Long doInBackground(Void... params) {

            long now = 0;
            try {

                SntpClient client = new SntpClient();

                // NTP call
                if (client.requestTime("pool.ntp.org", 10000)) {
                    // Advances the server time by the time elapsed since it was received: for
                    // example, server time 1 000 000, reference 5 000 and elapsedRealtime 5 300
                    // give 1 000 300.
                    now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();

                    Date date = new Date(now);
                    Time time = new Time(now);

                    Utils.myLogs(TAG, date.toString() + "    " + time.toString());
                    Utils.myLogs(TAG, "offset    :      " + now);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return now;
        }

        @Override
        protected void onPostExecute(Long result) {

            if (result != 0)
            {
                time_set = true;
                // Positive when the device clock is behind; for example, 1 000 300 against a
                // device time of 990 000 gives +10 300, within the 20 000 ms tolerance, so "Time
                // set" is logged.
                long difference = result - System.currentTimeMillis();

                if (Math.abs(difference) > 20000) {
                    Utils.myLogs(TAG, "Time not set . Difference : " + difference);
                } else {
                    Utils.myLogs(SplashScreen.class.getSimpleName(), "Time set ");
                }

                // The offset is stored and published whatever its size; the 20-second check above
                // only changes the log message.
                prefEditor.putString("com.elvalio.revetwofa.time_sync", "" + difference).commit();

                time_difference = difference;

                Utils.myLogs(TAG, "AccountPreferences.PREF_REVETWOFA_TIME_SYNC_DIFFERENCE " + preferences.getString("com.elvalio.revetwofa.time_sync"));
                Utils.myLogs(TAG, "time_difference : " + time_difference);
            }
        }
    }

    /**
     * onReceive is empty, so connectivity changes delivered to this receiver are not acted on.
     */
    private class NetworkLocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }

}
