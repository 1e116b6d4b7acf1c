/*
 * Runs the phone-number login screen: it picks a default country, checks the entered dialing code
 * and mobile number, posts a login check to the server and moves to the next screen based on the
 * reply. onCreate either forwards an already logged-in user to MainActivity or clears stored login
 * and account rows, then gathers device details into static fields that smsRequestCheckUser later
 * packs into the JSON request. The next button and the SMS permission callback both call
 * smsRequestCheckUser. HTTPPostTask hands the reply to onPostExecute, which stores the session id
 * and then shows a forced-update dialog, opens the password or OTP screen, or shows an error
 * message.
 */
package com.elvalio.revetwofa.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PermissionClass;
import com.elvalio.revetwofa.PermissionModel;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.DetectRoot;
import com.elvalio.revetwofa.utils.NotifyCallback;
import com.elvalio.revetwofa.utils.Utility;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements NotifyCallback, HTTPPostTask.HttpPostCallback {

    /**
     * Filled in onCreate and read by smsRequestCheckUser when the login check request is built.
     */
    public static int devicePlatformVersion;
    public static String getModelName, deviceId;
    public static final String TAG = "Login";
    public static final String TAG1 = "Test11";
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;

    TextView countryView;

    Locale loc;
    String simCountry = "";
    String code = "";

    String version = "";
    private EditText codeField, numberField;
    DBHelper myDB;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Country names with their dialing codes from CountryUtils; onCreate looks up the default
     * country's code here.
     */
    static ArrayList<HashMap<String, Object>> countryList;
    Handler handler = new Handler();
    String phoneNo = "";
    ImageView country_flag;
    /**
     * Loaded from preferences in onCreate and set again by the instance-id listener, but the
     * next-button click reloads it from preferences, so the value sent is the stored one at click
     * time.
     */
    static String fcmId = "";
    Context context;
    ActionBar actionBar;
    /**
     * The last clicked view, kept so the permission callback and later error replies can anchor
     * snackbars on it.
     */
    View view;
    PermissionClass permissionClass;
    Dialog d;
    DialogUpdatePlaystore dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        actionBar = getSupportActionBar();
        actionBar.hide();

        // Tapping anywhere on the background closes the keyboard.
        findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(LoginActivity.this);
            }
        });

        preferences = new AccountPreferences(this);
        // Editor on the same preferences; used only to record whether SMS permission was granted.
        prefEditor = preferences.prefsReveSecure().edit();

        countryView = findViewById(R.id.country_name);
        codeField = findViewById(R.id.country_code);

        numberField = findViewById(R.id.numberfield);


        myDB = DBHelper.getInstance(this);

        deviceId = Utils.getUniqueDeviceID(this);

        Utils.sop("Device_Id=="+deviceId+",UUID=="+Utils.getUniqueDeviceUUID(this));

        devicePlatformVersion = Utils.androidVersion();

        getModelName = Utils.getDeviceName();

        country_flag = findViewById(R.id.country_flag);

        fcmId = preferences.getString("com.elvalio.revetwofa.fcm_id");

        Utils.myLogs("LoginActivity  :  ","preferences.getBoolean(AccountPreferences.REVETWOFA_IS_LOGIN) : "+preferences.getBoolean("com.elvalio.revetwofa.is_login"));

        // finish() does not return from onCreate, so the setup below still runs for a logged-in
        // user before the activity closes.
        if (preferences.getBoolean("com.elvalio.revetwofa.is_login")) {
            Intent intent = new Intent(this,MainActivity.class);
            intent.putExtra("from_Push",false);
            startActivity(intent);
            finish();

        }else {
            // Without the login flag, leftover rows are wiped so a new login starts empty; account
            // details are cleared both with the login rows and on their own.
            Utils.myLogs(TAG, "Number of Entries : " + myDB.getLoginCount());
            if (myDB.getLoginCount() > 0) {
                myDB.deleteLoginTableEntry();
                myDB.deleteAccountDetailsTable();
            }
            Utils.myLogs(TAG, "Number of Entries getAccountDetailsCount : " + myDB.getAccountDetailsCount());
            if (myDB.getAccountDetailsCount()>0){
                myDB.deleteAccountDetailsTable();
            }
        }


        // Fetches the instance-id token in the background; passing the activity ties the listener
        // to its lifecycle.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this,  new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        fcmId=newToken;
                    }
                });



        // The version name is sent to the server in the login check; it stays empty if the package
        // lookup fails.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
            e.printStackTrace();
        }

        FirebaseInstanceId.getInstance().getCreationTime();

        // On the "registrationComplete" action, takes the token extra as the FCM id and subscribes
        // to the "global" topic.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    // fcm successfully registered
                    fcmId = intent.getExtras().getString("token");
                    Utils.myLogs(TAG, "FCM Id received.. !!!!");
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                }
            }
        };


        context = this;

        // A null TelephonyManager or an absent SIM falls straight back to India.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            if (telephony != null && telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                // getUserCountry can return null, and Locale then throws, so the catch falls back
                // to India. The display country is in the device language, as are the names of the
                // country list, and it is the key used for the dialing-code lookup below.
                loc = new Locale("", getUserCountry(LoginActivity.this));
                Utils.myLogs(TAG, "User country is:" + loc.getDisplayCountry());
                simCountry = loc.getDisplayCountry();
            } else {
                simCountry = new Locale("", "IN").getDisplayCountry();
            }
        } catch (Exception e) {
            simCountry = new Locale("", "IN").getDisplayCountry();
        }

        // The lookup key is the display country name, so it must match the names in countryList
        // exactly.
        countryList = CountryUtils.countryMap();

        code = CountryUtils.getCountryCode(countryList, simCountry);

        countryView.setText(simCountry);

        codeField.setText(code);

        Utils.sop("ISO Number="+code+","+simCountry);
        // The dialing code is turned into an ISO code whose lowercase form names the flag
        // drawable.
        String iso = Utility.getISOFromNumber(code);
        Utils.sop("ISO Number=1="+iso);
        setCountryFlag(iso);

        // Root detection runs on its own thread; the static DetectRoot.isRooted is read when the
        // request is built.
        DetectRoot rootDetection = new DetectRoot();
        new Thread(rootDetection).start();

    }



    /**
     * Returns the SIM's two-letter ISO code in lowercase, e.g. "IN" gives "in". If that is missing
     * or not two letters, it uses the network ISO code unless the phone is CDMA. Any other case,
     * or any exception, returns null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Dispatches taps by view id. The country name opens CountryListActivity with request code 1,
     * which onActivityResult answers; the next button runs the login check.
     */
    public void onClick(View view) {

        switch (view.getId()) {


            case R.id.country_name:


                Utils.hideSoftKeyboard(LoginActivity.this);

                Intent intent = new Intent(this, CountryListActivity.class);

                startActivityForResult(intent,1);

                break;



            case R.id.next_button:

                Utils.hideSoftKeyboard(LoginActivity.this);

                // Reloads the FCM id from preferences so the request uses the stored token.
                fcmId = preferences.getString("com.elvalio.revetwofa.fcm_id");
                Utils.myLogs(TAG, "FCM ID : "+fcmId);

                this.view = view;
                smsRequestCheckUser(view);

                break;


            default:


                break;
        }
    }

    /**
     * For REQUEST_SMS, only a single granted result counts as granted; a cancelled request gives
     * empty arrays and stores false. The check then runs again with the view stored by the click.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionModel.REQUEST_SMS:

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    prefEditor.putBoolean("com.elvalio.revetwofa.sms_request_granted", true).apply();

                } else {

                    prefEditor.putBoolean("com.elvalio.revetwofa.sms_request_granted", false).apply();

                }

                smsRequestCheckUser(view);
                break;

            default:
                break;

        }
    }


    /**
     * Checks run in order and the first failure stops: empty number shows a snackbar, six digits
     * or fewer (e.g. "123456") shows a dialog, a code that is not "+" and digits shows a dialog,
     * and no network shows a snackbar. Only when all pass is the request sent.
     */
    public void smsRequestCheckUser(View view) {

        if (numberField.getText().toString().equals("")) {
            Utils.showInfoSnackBar(this, view,"Please enter the mobile number");
        }

        else if (numberField.getText().length() <=6){
            Utils.infoDialog(this,"Alert","Please enter a valid mobile number");
        }

        else if (!codeField.getText().toString().matches("\\+\\d+")){
            Utils.infoDialog(this,"Alert","Please enter a valid country code");
        }

        else if (Utils.isNetworkConnected(this)) {

            // The password, encryption and screen-lock states are sent as 1 or 0 integers.
            boolean isPasswordSet = preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet");
            int appPasswordIsSet = isPasswordSet ? 1 : 0;
            int isEncryption = Utils.isEncrypted(this) ? 1 : 0;
            int isPassCodeIsSet = 0;
            // API 23 and up uses isDeviceSecured, API 16 to 22 uses doesDeviceHaveSecuritySetup,
            // and older versions keep 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.isDeviceSecured(this)) {
                    isPassCodeIsSet = 1;
                } else {
                    isPassCodeIsSet = 0;
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Utils.doesDeviceHaveSecuritySetup(this)) {
                    isPassCodeIsSet = 1;
                } else {
                    isPassCodeIsSet = 0;
                }
            }

            // The code field holds "+" followed by digits, as checked above: "+91" sends 91.
            Utils.sop("fcm=id=="+deviceId+" , "+fcmId);

            // leading zeros of the number are stripped, a lone "0" is kept
            JSONObject loginCheckObj = PrepareJSON.prepareloginCheck(deviceId, Integer.parseInt(codeField.getText().toString().substring(1)), numberField.getText()
                    .toString().replaceFirst("^0+(?!$)", ""), JSONConstants.ANDROID, DetectRoot.isRooted, devicePlatformVersion,
                    getModelName, fcmId, version, appPasswordIsSet, isPassCodeIsSet, isEncryption);
            // This activity is passed as the HttpPostCallback, so the reply arrives in
            // onPostExecute.
            ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(this);
            HTTPPostTask.executeTask(context, this, progressDialog, loginCheckObj, "https://dashboard.example/R2faREST/rest/v4/login/check");

        } else {
            Utils.showInfoSnackBar(this, view,"No internet Connection");
        }
    }


    /**
     * Only request code 1 with RESULT_OK is handled. The country name and dialing code from
     * CountryListActivity replace the shown values. The listed names are matched by substring in
     * order, the first match wins and each sets a fixed three-letter code; all other countries get
     * their ISO code from the dialing code, e.g. "Canada" gives "CAN" and drawable "can".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                String country_name = data.getStringExtra("country");
                countryView.setText(country_name);

                // This local hides the code field, so the field keeps the value set in onCreate.
                String code = data.getStringExtra("code");
                codeField.setText(code);
                if (country_name.contains("Canada")){
                    setCountryFlag("CAN");
                }else if (country_name.contains("Antarctica")){
                    setCountryFlag("ATA");
                }else if (country_name.contains("Christmas Island")){
                    setCountryFlag("CXR");
                }else if (country_name.contains("Kazakhstan")){
                    setCountryFlag("KAZ");
                }else if (country_name.contains("Guernsey")){
                    setCountryFlag("GGY");
                }else if (country_name.contains("Jersey")){
                    setCountryFlag("JEY");
                }else if (country_name.contains("Mayotte")){
                    setCountryFlag("MYT");
                }else if (country_name.contains("Saint Barthelemy")){
                    setCountryFlag("BLM");
                }else if (country_name.contains("Saint Martin")){
                    setCountryFlag("MAF");
                }else if (country_name.contains("Vatican City")){
                    setCountryFlag("VAT");
                }else if (country_name.contains("Puerto Rico")){
                    setCountryFlag("PRI");
                }

                else {

                    String iso = Utility.getISOFromNumber(code);
                    Utils.sop("ISO Number=3="+code+","+iso);
                    setCountryFlag(iso);
                }

            }
        }
    }

    /**
     * The view is made visible even when no drawable matches; a lookup result of 0 means none was
     * found and the old background stays. For example, "IND" looks up "drawable/ind" in the main
     * package.
     */
    public void setCountryFlag(String ISOCode){
        country_flag.setVisibility(View.VISIBLE);

        String imageName = "drawable/"+getCountryFlag(ISOCode);

        int imageResource = getResources().getIdentifier(imageName, null, Utility.getMainPackageName(getApplicationContext()));

        if(imageResource != 0){

            country_flag.setBackgroundResource(imageResource);

        }
    }

    /**
     * A fixed locale keeps the lowercase mapping the same in every device language, e.g. Turkish,
     * where "I" would not become "i".
     */
    public static String getCountryFlag(String ISOCode) {
        return ISOCode.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Case 0 closes the dialog and opens the phone settings; case 1 only closes it; other values
     * do nothing.
     */
    @Override
    public void onNotify(int from) {

        switch (from){
            case 0:
                d.dismiss();
                PermissionModel.openPhoneSettings(this);
                break;
            case 1:
                d.dismiss();
                break;
            default:break;
        }
    }

    /**
     * A network error is only logged and the user sees nothing. Otherwise the reply is parsed and
     * handled by status, force-update flag and code.
     */
    @Override
    public void onPostExecute(boolean fromError, String result) {
        Utils.sop("Result OTPVerification:Login= "+result);
        if (fromError) {
            Utils.myLogs(TAG, "Network Errors.");
        } else if (result != null) {

            ResponseDTO responseDTO = ParseResponse.parseCheckResponse(result);


            // Any exception in the handling below, such as a missing status or a non-numeric
            // timeleft, only logs the raw reply.
            try {

                if(responseDTO.getStatus().equals("success")){

                    // The session id is stored before the update check, so it is saved even when
                    // the update dialog then closes the screen.
                    if (responseDTO.getSessionId() != null){

                        myDB.insertSessionID(responseDTO.getSessionId());

                    }

                    // Update opens the store app through the market URI and falls back to the web
                    // page when no app handles it; Cancel closes the dialog and the login screen.
                    if(responseDTO.getForceUpdate() == 1){

                        dialog = new DialogUpdatePlaystore(this, "Please update your app to continue using.", "Update", "Cancel");

                        dialog.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.show();


                    }else if(responseDTO.getForceUpdate() == 0){

                        // Both handled codes save the dialing code without "+" and the number
                        // without leading zeros. Code 8 opens RegisterPassVerification and code 4
                        // opens the OTP screen with the code still carrying "+"; any other code
                        // does nothing.
                        switch (responseDTO.getCode()) {
                            case 8:
                                myDB.updateMobileNumber(codeField.getText().toString().substring(1), numberField.getText()
                                        .toString().replaceFirst("^0+(?!$)", ""));
                                startActivity(new Intent(this, RegisterPassVerification.class));
                                finish();
                                break;

                            case 4:
                                myDB.updateMobileNumber(codeField.getText().toString().substring(1), numberField.getText()
                                        .toString().replaceFirst("^0+(?!$)", ""));
                                Intent intent = new Intent(this, OTPVerificationActivity.class);
                                intent.putExtra("code",codeField.getText().toString());
                                intent.putExtra("number",numberField.getText()
                                        .toString().replaceFirst("^0+(?!$)", ""));
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }

                } else {

                    switch (responseDTO.getCode()){

                        case 12:

                            // timeleft is in minutes. Whole hours win and the remaining minutes
                            // are dropped: 135 gives 2 hours and 15 minutes, shown as "2 hour.";
                            // 45 gives "45 minute.".
                            int intMinute = Integer.parseInt(responseDTO.getTimeleft());

                            int intHour = intMinute / 60;

                            intMinute = intMinute % 60;

                            String timeLeft;

                            if (intHour > 0) {

                                timeLeft = intHour + " hour.";

                            } else {

                                timeLeft = intMinute + " minute.";

                            }

                            Utils.sop("Too many SMS sent== "+responseDTO.getTimeleft() + "," + intHour + "," + intMinute + "," + timeLeft);
                            Utils.myToast(this, "Too many SMS sent. Please try after " + timeLeft);
                            break;

                        // Codes 13 and 14 reload the FCM id and then show an internal-error or
                        // no-connection message depending on the network state.
                        case 13:
                        case 14:

                            fcmId = preferences.getString("com.elvalio.revetwofa.fcm_id");

                            if (Utils.isNetworkConnected(this)) {
                                Utils.showInfoSnackBar(this, view,"Internal Error. Try Restarting app.");
                            } else {
                                Utils.showInfoSnackBar(this, view,"No internet Connection");
                            }

                            break;
                    }
                }

            } catch (Exception e){
                Utils.myLogs(TAG,result);
            }
        }
    }
}
