/*
 * Screen where a registered user types a password that the server checks for this device, after
 * which login is finished and account data is synced. A valid entry is posted to the match-details
 * endpoint with the stored session id, and the activity's own onPostExecute reads the reply: it
 * saves login state and the salt, starts the account fetch and starts a background hash thread.
 * The fetch reports through GetAllAccountsTaskComplete, which starts either a re-encode upload or
 * an account-encryption upload, and success on either opens MainActivity. When the delete,
 * re-encode or encryption request is answered with code 10, relogin renews the session with the
 * stored password and then repeats that request, chosen by a string tag.
 */
package com.elvalio.revetwofa.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.home.GetAllAccountDetails;
import com.elvalio.revetwofa.security.Create_Password_hash;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPGetTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Acts as the callback for three kinds of work. It is the HTTPCookieTask callback for the first
 * match-details request and the TaskCallback for the account fetch. Its inner callback classes
 * serve the other requests.
 */
public class RegisterPassVerification extends AppCompatActivity implements View.OnClickListener, HTTPCookieTask.HttpPostCookieCallback, TaskCallback {

    /**
     * Log tag for most messages written by this screen.
     */
    public static final String TAG = "Login_register_pass";
    ActionBar actionBar;
    /**
     * Static and set in each onCreate, so every instance reads the values captured by the most
     * recent creation. Request builders and login-row updates read them.
     */
    public static String deviceId, deviceMac;
    /**
     * pass_text keeps the trimmed password from the last call to validate.
     */
    String confrm_text = "", pass_text = "";
    AccountPreferences preferences;
    /**
     * A single editor over the secure preferences is reused for every write here. Writes that use
     * commit are stored synchronously, and those that use apply are stored in the background.
     */
    SharedPreferences.Editor prefEditor;
    TextView session, delete_user;
    DialogUpdatePlaystore dialog;
    /**
     * Holds the last body built by sendMatchDetailsRequest. Callbacks declare a local of the same
     * name, which hides this field.
     */
    JSONObject jsonObject = null;
    /**
     * Set to this activity in onCreate. It is passed as the Context to the HTTP tasks and to
     * KeyHelper.
     */
    Context context;

    private EditText password, confrm_pass;
    private Button login_register;
    /**
     * Starts as the shared instance, but SendReEncodedData and SendAccEncryptionData replace it
     * with a new DBHelper.
     */
    DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_success);
        context = this;

        // The preferences and their editor are created before any request can run, because every
        // success path writes through prefEditor.
        preferences = new AccountPreferences(this);
        prefEditor = preferences.prefsReveSecure().edit();
        db = DBHelper.getInstance(this);
        login_register = (Button) findViewById(R.id.login_register);
        delete_user = (TextView) findViewById(R.id.delete_user);
        actionBar = getSupportActionBar();
        actionBar.hide();
        password = (EditText) findViewById(R.id.enter_password);
        // The keyboard shows a Done action, since the password is the only field on this screen.
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Captured once for each creation and read later when requests are built and when the
        // login row is written.
        deviceId = Utils.getUniqueDeviceID(this);
        deviceMac = Utils.getMACAddress(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.login_register:
                // validate shows its own toast and returns false on bad input, so no request is
                // sent in that case.
                if (validate()) {
                    sendMatchDetailsRequest();

                }

                break;

            case R.id.delete_user:

                // One listener serves both dialog buttons. Positive sends the delete request, and
                // negative only closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                sendDeleteUserRequest();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                // show() both builds and displays the confirmation dialog; no delete happens until
                // Positive is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your account will be reset ").setPositiveButton("ok",dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).setTitle("Are you sure ?").show();
        }
    }

    /**
     * Sends a GET with the current session id to the session-deletion endpoint.
     */
    private void sessionTimeOutRequest()
    {
        String session_id = db.getSessionDetails().getSessionID();
        ProgressDialog progressBarDialog = HTTPGetTask.createProgressBarDefault(RegisterPassVerification.this);
        HTTPGetTask.executeTask(context, new SessionTimeOutCallback(), progressBarDialog,session_id,
                "https://auth.example/R2faREST/rest/v4/login/deleteSession");
    }

    /**
     * The body is empty, so whatever the server returns has no effect.
     */
    public class SessionTimeOutCallback implements HTTPGetTask.HttpGetCallback{

        @Override
        public void onPostExecute(boolean error, String result) {

        }
    }


    /**
     * Sends the session id by GET to the user-deletion endpoint. It is called from the
     * confirmation dialog, and again from MatchDetailCallBack after relogin has renewed the
     * session.
     */
    public void sendDeleteUserRequest() {
        String session_id = db.getSessionDetails().getSessionID();
        ProgressDialog progressBarDialog = HTTPGetTask.createProgressBarDefault(RegisterPassVerification.this);
        HTTPGetTask.executeTask(this, new DeleteUserCallback(), progressBarDialog, session_id,
                "https://auth.example/R2faREST/rest/v4/login/deleteUser");
    }

    public class DeleteUserCallback implements HTTPGetTask.HttpGetCallback {
        @Override
        public void onPostExecute(boolean error, String result) {
            // A network error or a null result falls through with no message to the user.
            if (!error && result != null) {
                Utils.myLogs("Login_register_passReSMSCallback", result);


                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // The outcome is parsed from the string field code. For example, "10" becomes
                    // 10 and takes the relogin branch.
                    int loginStatus = Integer.parseInt(jsonObject.getString("code"));
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    switch (loginStatus) {
                        case 0:

                            // Code 0 means the account was reset. The screen returns to
                            // LoginActivity and calls finish so that Back cannot reopen it.
                            Intent intent = new Intent(RegisterPassVerification.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        case 2:
                            Utils.myToast(RegisterPassVerification.this, "Internal Error");
                            break;
                        case 10: // session timed out
                            // The tag tells MatchDetailCallBack to repeat this delete once the
                            // session has been renewed.
                            relogin("delete_user");
                            break;
                        default:
                            break;


                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed, and the screen stays as it is.
                    e.printStackTrace();
                }


            }


        }

    }

    /**
     * The trimmed password, device id, platform and app version are sent as one form field with
     * the session id. The reply arrives in this activity's onPostExecute.
     */
    public void sendMatchDetailsRequest() {
         ProgressDialog progressBarDialog = HTTPCookieTask.createProgressBarDefault(RegisterPassVerification.this);
        String session_id = db.getSessionDetails().getSessionID();
        jsonObject = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version, password.getText().toString().trim() + "");
        // The JSON is turned into text by concatenation, giving a body such as q={...}.
        String data = "q=" + jsonObject;
        Utils.myLogs(TAG, "Sending match details request");
        HTTPCookieTask.executeTask(context, this, progressBarDialog, data, session_id,
                "https://auth.example/R2faREST/rest/v4/login/matchDetails");

    }


    /**
     * Trimming runs first, so only inner spaces reach the space check. For example, " abc "
     * becomes "abc" and passes, while "a b" is rejected.
     */
    public boolean validate() {
        pass_text = password.getText().toString().trim();


        if (TextUtils.isEmpty(pass_text)) { // checking for empty string
            Toast.makeText(getApplicationContext(), "Password can't be empty", Toast.LENGTH_SHORT).show();
            return false;
        } else if (pass_text.contains(" ")) {
            Toast.makeText(getApplicationContext(), "Space not allowed in Password", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    @Override
    protected void onDestroy() {

        // Logs each field of the stored session row, calling getSessionDetails once per field,
        // before the activity is torn down.
        Utils.myLogs(TAG, "**********************LOGIN TABLE****************\n\n");
        Utils.myLogs(TAG, "Login ID   :  " + db.getSessionDetails().getLoginID());
        Utils.myLogs(TAG, "Sesssion ID   :  " + db.getSessionDetails().getSessionID());
        Utils.myLogs(TAG, "Login Name  :  " + db.getSessionDetails().getLoginName());
        Utils.myLogs(TAG, "Device MAC  :  " + db.getSessionDetails().getDeviceMac());
        Utils.myLogs(TAG, "Country Code   :  " + db.getSessionDetails().getCountryCode());
        Utils.myLogs(TAG, "Mobile Number   :  " + db.getSessionDetails().getMobileNumber());
        Utils.myLogs(TAG, "Verification Status   :  " + db.getSessionDetails().getVerificationStatus());
        Utils.myLogs(TAG, "**********************LOGIN TABLE****************\n\n");

        super.onDestroy();
    }


    /**
     * Handles the reply to sendMatchDetailsRequest. A network error is only logged. Code 0 with
     * forceUpdate 0 finishes login, forceUpdate 1 asks for an update, and any other code sends the
     * user back to LoginActivity.
     */
    @Override
    public void onPostExecute(boolean error, String result) throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, NoSuchProviderException,
            UnsupportedEncodingException {

        if (error) {
            Utils.myLogs(TAG, "Network Errors.");

        } else if (result != null) {
            Utils.myLogs(TAG, "result : " + result);
            // The parsed reply carries the code, the forceUpdate flag, the salt and the session id
            // that are read below.
            ResponseDTO responseDTO = ParseResponse.parseMatchDetailMessage(result);

            if (responseDTO.getCode() == 0) {

                    // Only the values 0 and 1 are handled. Any other forceUpdate value leaves the
                    // screen unchanged.
                    if (responseDTO.getForceUpdate() == 0) {

                    // The country code and the number are joined with no separator. For example,
                    // "1" and "5550100" give "15550100".
                    String mobile_num = db.getMobileDetails().getCountryCode() + db.getMobileDetails().getMobileNumber() + "";
                    db.updateLoginDetailTable("00", mobile_num, deviceMac, password.getText().toString().trim(), 1);
                    // commit writes synchronously, so the login flag is already stored before the
                    // account fetch starts.
                    prefEditor.putBoolean("com.elvalio.revetwofa.is_login", true).commit();

                    // This activity is passed in and implements TaskCallback, so
                    // GetAllAccountsTaskComplete receives the fetch result.
                    GetAllAccountDetails ob = new GetAllAccountDetails(this,true, this, mobile_num);
                    ob.execute();


                    //store encrypted key
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){


                        KeyHelper mKeyHelper = KeyHelper.getInstance(context);
                        String encryptedBytes = mKeyHelper.encrypt(context,responseDTO.getSaltToEncode());
                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encryptedBytes).apply();
                    }
                    else {
                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", responseDTO.getSaltToEncode()).apply();
                    }

                    // The hash thread starts only when a salt arrived. It is tagged with
                    // currentID, and the handler ignores replies that carry any other id.
                    if(responseDTO.getSaltToEncode() != null){
                        String saltToEncode = responseDTO.getSaltToEncode();
                        Create_Password_hash password_hash= new Create_Password_hash(handler,this,currentID,mobile_num,saltToEncode);
                        password_hash.start();
                        prefEditor.putBoolean("com.elvalio.revetwofa.receivedSalt", true).commit();
                    }


                    Utils.myLogs(TAG, "Registeration Successful");


                } else if (responseDTO.getForceUpdate() == 1 ) {
                    dialog = new DialogUpdatePlaystore(this, "Please update your app to continue using.","Update","Cancel"
                    );

                    dialog.setYesClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String packageName = getPackageName();
                            try {
                                // Tries the store app's market: link first. If no app can open it,
                                // ActivityNotFoundException leads to the web listing instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setNoClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            // Cancel sends the user to the home screen, finishes this activity and
                            // ends the process with System.exit.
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
            }
            else
            {


            // One intent is built for all error branches below. Each branch shows a toast, returns
            // to LoginActivity and finishes this screen.
            Intent intent = new Intent(RegisterPassVerification.this, LoginActivity.class);




            switch (responseDTO.getCode()) {
                case 1:
                    Utils.myToast(RegisterPassVerification.this, "Invalid Request");
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    Utils.myToast(RegisterPassVerification.this, "Internal Error");
                    startActivity(intent);
                    finish();
                    break;
                case 3:
                    Utils.myToast(RegisterPassVerification.this, "Insufficient Data");
                    startActivity(intent);
                    finish();
                    break;
                case 5:
                    Utils.myToast(RegisterPassVerification.this, "Unauthorised");
                    startActivity(intent);
                    finish();
                    break;
                case 9:
                    Utils.myToast(RegisterPassVerification.this, "Incorrect Credential ");
                    startActivity(intent);
                    finish();
                    break;
                default:
                    // Codes without their own case get their text from Errors.findError.
                    Utils.myToast(RegisterPassVerification.this, "Error : " + Errors.findError(responseDTO.getCode()));
                    startActivity(intent);
                    finish();
            }
            }
        }
    }

    /**
     * Leaving out the call to super is what keeps Back from closing the screen.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * The tag given to each hash thread and compared in the handler. Static, so every instance
     * uses the same "1".
     */
    static String currentID = "1";

    @Override
    public void GetAllAccountsTaskComplete(String result, Boolean accountsEncryption) {
        Utils.myLogs("ALEX RegisterPAs","AccEncrypt : "+ accountsEncryption);
        // reEncode comes first; a sync after it asks for AccEncrypt again, so only one request
        // here goes on to MainActivity.
        if (result != null) {
            SendReEncodedData();
        } else if (accountsEncryption){
            Utils.myLogs("ALEX RegisterPAs","AccEncrypt Inside : "+ accountsEncryption);
            SendAccEncryptionData();
        }


    }





    /**
     * Reads the session id and every stored account from a fresh DBHelper and wraps them in a sync
     * request. The request is posted as q= with the session id, and ReEncodeCallback handles the
     * reply. It runs from the account fetch and again after relogin.
     */
    private void SendReEncodedData() {
        db = new DBHelper(this);


        String session_id = db.getSessionDetails().getSessionID();
        String str = PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(db.getAccountDetails(RegisterPassVerification.this))).toString();

        String data = "q=" + str;
        ProgressDialog progressBarDialog = HTTPCookieTask.createProgressBarDefault(this);
        HTTPCookieTask.executeTask(this, new ReEncodeCallback(), progressBarDialog, data, session_id,
                "https://auth.example/R2faREST/rest/v3/user/reEncode");

    }


    /**
     * On code 0, rewrites the login row, shows a toast and opens MainActivity, then finishes this
     * screen. Code 2 shows an error, code 10 renews the session and repeats the upload, and other
     * codes do nothing.
     */
    public class ReEncodeCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean error, String result) {
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(RegisterPassVerification.this, " Sync Failed ");

            } else if (result != null) {
                Utils.myLogs("Login_register_passReSMSCallback", result);

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    int loginStatus = Integer.parseInt(jsonObject.getString("code"));
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    switch (loginStatus) {

                        case 0:
                            Utils.myLogs(TAG, "Account Updated");
                            String mobile_num = db.getMobileDetails().getCountryCode() + db.getMobileDetails().getMobileNumber() + "";
                            db.updateLoginDetailTable("00", mobile_num, deviceMac, mobile_num, 1);
                            Utils.myToast(RegisterPassVerification.this, "Account Updated");
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("from_Push", false);
                            context.startActivity(intent);
                            finish();
                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(RegisterPassVerification.this, "Internal Error");
                            break;


                        case 10: // session timed out
                            relogin("reEncode");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Renews the session with the password kept in the session row. from names the request to
     * repeat once the new session is stored.
     */
    public void relogin(String from) {

        String pass = db.getSessionDetails().getPassword();
        createMatchDetailsRequest(pass, from);
    }


    /**
     * Unlike sendMatchDetailsRequest, this sends the JSON object itself through HTTPPostTask. The
     * reply goes to a MatchDetailCallBack that remembers from.
     */
    public  void  createMatchDetailsRequest(String pass , String from)
    {

        ProgressDialog progressBarDialog = HTTPPostTask.createProgressBarDefault(RegisterPassVerification.this);
        String session_id = db.getSessionDetails().getSessionID();
        JSONObject jsonObject = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version, pass);
        HTTPPostTask.executeTask(this,new MatchDetailCallBack(from),progressBarDialog,jsonObject,
                "https://auth.example/R2faREST/rest/v4/login/matchDetails");

    }


    public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {

        /**
         * Holds a tag such as "delete_user", "reEncode" or "AccEncryption", supplied by the caller
         * of relogin.
         */
        String from = null;
        public MatchDetailCallBack(String from)
        {

            this.from = from;
        }

        @Override
        public void onPostExecute(boolean error, String result) throws NoSuchPaddingException, NoSuchAlgorithmException,
                IllegalBlockSizeException, BadPaddingException, NoSuchProviderException,
                UnsupportedEncodingException {
            if (!error && result != null) {
                Utils.myLogs(TAG, "result : " + result);
                ResponseDTO responseDTO = ParseResponse.parseMatchDetailMessage(result);
                if (responseDTO.getCode() == 0) {

                    if (responseDTO.getForceUpdate() == 0) {
                        // Without a new session id in the reply, nothing is stored and no request
                        // is repeated.
                        if (responseDTO.getSessionId() != null) {
                            LoginDTO loginDTO = db.getSessionDetails();
                            // Adds a login row that copies the current row's fields under the new
                            // session id, then updates the session id again through
                            // updateSessionId and in the preferences.
                            db.insertLoginDetailTable(responseDTO.getSessionId(), loginDTO.getMobileNumber(), loginDTO.getCountryCode(), loginDTO.getLoginID(), loginDTO.getLoginName(), loginDTO.getDeviceMac(), loginDTO.getPassword(), loginDTO.getVerificationStatus());
                            db.updateSessionId(responseDTO.getSessionId());


                            prefEditor.putString("com.elvalio.revetwofa.session_id", "" + responseDTO.getSessionId()).commit();

                            //store encrypted key
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){


                                // The salt is stored the same way as on first login: encrypted
                                // from API 19 up, and as received below that.
                                KeyHelper mKeyHelper = KeyHelper.getInstance(context);
                                String encryptedBytes = mKeyHelper.encrypt(context,responseDTO.getSaltToEncode());
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encryptedBytes).apply();
                            }
                            else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", responseDTO.getSaltToEncode()).apply();
                            }



                            // The tags below are compared ignoring case with the strings passed to
                            // relogin. A tag that matches none of them repeats nothing.
                            Utils.myLogs(TAG, "Registeration Successful");
                            // retry the request that failed with a timed-out session
                            if(from.equalsIgnoreCase("delete_user")) {

                                sendDeleteUserRequest();

                            }
                            else if(from.equalsIgnoreCase("reEncode")) {



                                SendReEncodedData();


                            } else if(from.equalsIgnoreCase("AccEncryption")){

                                SendAccEncryptionData();
                            }



                        }


                    } else if (responseDTO.getForceUpdate() == 1 ) {
                        // Same update prompt as on first login, with extra logging of which store
                        // link was tried.
                        dialog = new DialogUpdatePlaystore(RegisterPassVerification.this, "Please update your app to continue using.","Update","Cancel"
                        );

                        dialog.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String packageName = getPackageName();
                                Utils.myLogs(TAG,"package is  " + packageName);
                                try {
                                    Utils.myLogs(TAG,"Inside 1 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    Utils.myLogs(TAG,"Inside 2 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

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
                }

                else
                {


                    // Unlike the first login, errors here are only logged. No toast is shown and
                    // the user stays on this screen.
                    switch (responseDTO.getCode()) {
                        case 1:
                            Utils.myLogs(TAG,"Invalid Request");
                            break;
                        case 2:
                            Utils.myLogs(TAG,"Internal Error");
                            break;
                        case 3:
                            Utils.myLogs(TAG,"Insufficient Data");
                            break;
                        case 5:
                            Utils.myLogs(TAG,"Unauthorised");
                            break;
                        case 9:
                            Utils.myLogs(TAG,"Incorrect Credential");
                            break;
                        default:
                            Utils.myLogs(TAG,"Error : " + Errors.findError(responseDTO.getCode()));

                    }
                }
            }


        }
    }



    /**
     * Builds the same account payload as SendReEncodedData, but posts it to the account-encryption
     * endpoint and hands the reply to AccEncryptionCallback.
     */
    private void SendAccEncryptionData() {
        db = new DBHelper(this);


        String session_id = db.getSessionDetails().getSessionID();
        String str = PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(db.getAccountDetails(RegisterPassVerification.this))).toString();


        String data = "q=" + str;
        ProgressDialog progressBarDialog = HTTPCookieTask.createProgressBarDefault(RegisterPassVerification.this);
        HTTPCookieTask.executeTask(this, new AccEncryptionCallback(), progressBarDialog, data, session_id,
                "https://auth.example/R2faREST/rest/v3/user/EncAccount");

    }

    /**
     * Same handling as ReEncodeCallback, except that a timed-out session is retried under the tag
     * "AccEncryption".
     */
    public class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean error, String result) {
            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(RegisterPassVerification.this, " Sync Failed ");

            } else if (result != null) {
                Utils.myLogs("Login_register_passReSMSCallback", result);

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    int loginStatus = Integer.parseInt(jsonObject.getString("code"));
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    switch (loginStatus) {

                        case 0:
                            Utils.myLogs(TAG, "Account Updated");
                            String mobile_num = db.getMobileDetails().getCountryCode() + db.getMobileDetails().getMobileNumber() + "";
                            db.updateLoginDetailTable("00", mobile_num, deviceMac, mobile_num, 1);
                            Utils.myToast(RegisterPassVerification.this, "Account Updated");
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("from_Push", false);
                            context.startActivity(intent);
                            finish();
                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(RegisterPassVerification.this, "Internal Error");
                            break;


                        case 10: // session timed out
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
     * Created while the activity is being built on the main thread, so handleMessage also runs on
     * the main thread. It expects a Bundle in msg.obj holding "Id" and "hash".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            Bundle bundle = (Bundle) msg.obj;
            // With currentID set to "1", a reply whose Id is "1" is kept and any other Id is
            // logged and dropped.
            if (!bundle.getString("Id").equals(currentID)) {
                Utils.myLogs("RegisterPassVer", "Another Id Found. ID =" + bundle.getString("Id"));
                return;
            }
            String hash = bundle.getString("hash");


            // commit stores the received hash synchronously.
            prefEditor.putString("com.elvalio.revetwofa.hash_password",hash).commit();
            Utils.myLogs("HASHING","hash stored");

        }
    };



}
