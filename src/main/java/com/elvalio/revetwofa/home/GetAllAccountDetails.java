/*
 * Fetches the user's token list from the server in the background with the stored session ID. It
 * saves the sync time, a hash of the login name and the salt in shared preferences, and writes
 * valid accounts to the database. onPreExecute prepares preferences, the database and the dialog.
 * doInBackground does the network call and the parsing. onPostExecute dismisses the dialog and
 * passes reEncode and AccEncrypt to the callback.
 */
package com.elvalio.revetwofa.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.login.TaskCallback;
import com.elvalio.revetwofa.security.PasswordHash;
import com.elvalio.revetwofa.server.HTTPGetTask;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.Utility;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllAccountDetails extends AsyncTask<Void, Void, String> {
    /**
     * Static, so it is shared by every instance; it is true only between onPreExecute and
     * onPostExecute.
     */
    static boolean isCalled = false;
    boolean networkErrorFlag;
    boolean showProgressDialog = false;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    String result = "";
    ProgressDialog progressDialog;
    Context context;
    ArrayList<AccountDTO> list;
    ArrayList<AccountDTO> oldAccounts = new ArrayList<>();
    static int count;
    String prefix = "otpauth://totp/";
    /**
     * Stays false unless the response holds a boolean AccEncrypt; it is handed to the callback as
     * is.
     */
    Boolean AccEncrypt = false;
    String loginName = "";
    /**
     * Stays null unless the response holds a reEncode string.
     */
    String reEncode = null;
    private DBHelper db;
    private TaskCallback mCallback;
    private static final String TAG = "GetAllAccounts";

    public GetAllAccountDetails(Context context, boolean showProgressDialog, TaskCallback callback, String loginName) {
        this.context = context;
        this.mCallback = callback;
        this.showProgressDialog = showProgressDialog;
        this.loginName = loginName;
    }

    @Override
    protected void onPreExecute() {
        isCalled = true;
        // These are built on the main thread before doInBackground reads them.
        preferences = new AccountPreferences(context);
        prefEditor = preferences.prefsReveSecure().edit();
        db = DBHelper.getInstance(context);
        list = new ArrayList<AccountDTO>();
        networkErrorFlag = false;
        if (showProgressDialog) {
            progressDialog = HTTPGetTask.createProgressBarDefault(context);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... v) {
        // This local shadows the result field, which stays empty; only the returned value reaches
        // onPostExecute.
        String result = null;
        try {
            String session_id = db.getSessionDetails().getSessionID();
            final String exactUrl = "https://dashboard.example/R2faREST/rest/v3/user/tokens";
            result = HTTPGetTask.httpConnection(context, exactUrl, session_id);
        } catch (Exception e) {
            e.printStackTrace();
            networkErrorFlag = true;
        }
        String salt = null, time = null;
        if (result != null) {
            result = Utility.formatResult(result);
            Utils.myLogs(TAG, "Response length : " + result.length());

            JSONObject jObject = null;
            try {
                jObject = new JSONObject(result);
                salt = jObject.getString("SaltToEncAcc");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the JSON parse failed, jObject is null and these reads throw, so reEncode falls
            // back to null and AccEncrypt to false.
            try {
                reEncode = jObject.getString("reEncode");
            } catch (Exception e) {
                reEncode = null;
            }
            try {
                AccEncrypt = jObject.getBoolean("AccEncrypt");
            } catch (Exception e) {
                AccEncrypt = false;
            }
            try {
                time = jObject.getString("lastSyncTime");
            } catch (Exception e) {

            }

            // Stored even when null, that is, when lastSyncTime is missing from the response.
            prefEditor.putString("com.elvalio.revetwofa.last_sync_time", time).apply();

            try {
                // Any exception in this block is ignored, and the hash and salt already stored are
                // then left as they were.
                String hashedPin = PasswordHash.createHash(loginName, salt);
                Utils.myLogs(TAG, "Hash created");
                prefEditor.putString("com.elvalio.revetwofa.hash_password", hashedPin).apply();

                // API levels above 18 (Jelly Bean MR2) store the salt encrypted by KeyHelper;
                // older levels store it as received.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //New Version
                    String en = KeyHelper.getInstance(context).encrypt(context, salt);
                    Utils.myLogs("EncryptedSalt=en=", en);
                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", en).apply();
                } else {
                    //Old method
                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode", salt).apply();
                }
            } catch (Exception e) {

            }

            list = ParseResponse.parseRegistertaionAccountResponse(result, context);
            if (list.size() != 0) {
                Utils.myLogs(TAG, "List Received");
            }


            for (AccountDTO acc : list) {
                // Only accounts that pass isValid are written; the others are dropped without
                // notice.
                if (acc.isValid()) {
                    Utils.myLogs(TAG, "" + acc.isValid());
                    db.insertAccountsDetails(acc);
                    Utils.myLogs(TAG, "DBHelper" + "-------------    isRegisterationAccount : " + acc.getIs_register_account());

                }
            }

            // Read into the static count, which is shared by all instances.
            count = preferences.getInt("com.elvalio.revetwofa.accounts.prefs");
            Utils.myLogs("GetAllAccounts", "old_accounts  :  " + MainActivity.old_accounts);
            try {
                Utils.myLogs("GetAllAccounts", "New Version Not upgraded");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        isCalled = false;
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Utils.myLogs(TAG, "result received : " + (result != null));
        // result may be null after a network failure; it is passed on unchanged.
        ParseResponse.parseSyncResponse(result, context);
        // The callback gets null and false when the response lacked these fields or never arrived.
        mCallback.GetAllAccountsTaskComplete(reEncode, AccEncrypt);
    }
}
