/*
 * Builds the JSON bodies for each kind of request and turns a database cursor of accounts into
 * AccountDTO objects. Each builder creates a new JSONObject and fills it with keys from
 * JSONConstants, or with literal keys in the Firebase OTP body. If a JSONException occurs, the
 * builder prints it and still returns the partly filled object. Because org.json's put drops a key
 * whose value is null, a null String argument leaves that field out of the body. createAccountDto
 * reads rows by fixed column index, and prepareSyncRequest turns such a list into the sync array.
 */
package com.elvalio.revetwofa.server;

import android.database.Cursor;

import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepareJSON {

    public static final String DNS = "";
    public static final String TAG = "prepare_json";
    TrustManager[] trustAllCerts;
    /**
     * Computed once, when the class is first loaded, and shared by every call.
     */
    private static String DEVICE_NAME = Utils.getDeviceName();
    private static String APP_VERSION = "1.0";

    /**
     * Produces a body with six string fields: PUSH_TXN_ID, SERVICE_NAME, ORG_NAME, LOCATION,
     * LOGIN_NAME and PUSH_STATUS. The parameter locaion is stored under LOCATION.
     */
    public static JSONObject preparePushResponse(String push_txid, String org_name, String service_name, String locaion, String login_name, String push_status) {

        Utils.myLogs(TAG, "PUSH_TXN_ID  : " + push_txid);
        Utils.myLogs(TAG, "SERVICE_NAME  :  " + service_name);
        Utils.myLogs(TAG, "ORG_NAME  :  " + org_name);
        Utils.myLogs(TAG, "LOCATION  :  " + locaion);
        Utils.myLogs(TAG, "LOGIN_NAME  :  " + login_name);
        Utils.myLogs(TAG, "PUSH_STATUS  :  " + push_status);

        JSONObject mainObj = new JSONObject();

        try {
            mainObj.put(JSONConstants.PUSH_TXN_ID, push_txid);
            mainObj.put(JSONConstants.SERVICE_NAME, service_name);
            mainObj.put(JSONConstants.ORG_NAME, org_name);
            mainObj.put(JSONConstants.LOCATION, locaion);
            mainObj.put(JSONConstants.LOGIN_NAME, login_name);
            mainObj.put(JSONConstants.PUSH_STATUS, push_status);
            Utils.myLogs(TAG, mainObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    /**
     * The platform is stored as a number under "platform", and the version goes under the
     * lower-case "appversion" key.
     */
    public static JSONObject prepareFeedbackJson(String feedback, String appVersion, int platform) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(JSONConstants.Feedback, feedback);
            mainObj.put(JSONConstants.AppVersion, appVersion);
            mainObj.put(JSONConstants.Platform, platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    /**
     * The keys here are literals, not JSONConstants entries. Both the country code and the mobile
     * number are sent as strings.
     */
    public static JSONObject prepareFirebaseOtpJson(String countryCode, String mobileNumber, String idToken, String uid){
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("cCode", countryCode);
            mainObj.put("mobNumber", mobileNumber);
            mainObj.put("authToken", idToken);
            mainObj.put("firebaseUid", uid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    /**
     * Puts twelve fields. modelemail is stored under modelName and push_id under "pushId". The
     * flags rooted, app_locked, phone_locked and disc_encryption are sent as the ints given, with
     * no conversion.
     */
    public static JSONObject prepareloginCheck(String device_id, int coutry_code, String mobile, int platform_type, int rooted, int platform_version, String modelemail, String push_id, String appVersion, int app_locked, int phone_locked, int disc_encryption) {
        Utils.myLogs(TAG, "deviceId :" + device_id + ", countryCode  : " + coutry_code + ", mobile : " + mobile + ", fcm_id : " + push_id + ")");
        Utils.myLogs(TAG, "mobile :" + mobile + ", platformType  : " + platform_type + ", isRooted : " + rooted + ", platformVersion : " + platform_version + ")");
        Utils.myLogs(TAG, "modelName :" + modelemail);

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(JSONConstants.DEVICE_ID, device_id);
            mainObj.put(JSONConstants.COUNTRY_CODE, coutry_code);
            mainObj.put(JSONConstants.MOBILE_NUMBER, mobile);
            mainObj.put(JSONConstants.PLATFORM_TYPE, platform_type);
            mainObj.put(JSONConstants.IS_ROOTED, rooted);
            mainObj.put(JSONConstants.PLATFORM_VERSION, platform_version);
            mainObj.put(JSONConstants.MODEL_NAME, modelemail);
            mainObj.put(JSONConstants.FCM_ID, push_id);
            mainObj.put(JSONConstants.APP_VERSION, appVersion);
            mainObj.put(JSONConstants.DiscEnkStatus, disc_encryption);
            mainObj.put(JSONConstants.PhoneLockStatus, phone_locked);
            mainObj.put(JSONConstants.AppLockStatus, app_locked);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    /**
     * Unlike the login body, this has no device id. The push id goes under "mobPushId", and two
     * fingerprint flags are added.
     */
    public static JSONObject prepareDeviceDetails(String mob_push_id, String appver, int app_locked,
                                                  int phone_locked, int disc_enc, int supports_finger, int fingerEnabled){
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(JSONConstants.MobPushId, mob_push_id);
            mainObj.put(JSONConstants.APP_VERSION, appver);
            mainObj.put(JSONConstants.DiscEnkStatus, disc_enc);
            mainObj.put(JSONConstants.PhoneLockStatus, phone_locked);
            mainObj.put(JSONConstants.AppLockStatus, app_locked);
            mainObj.put(JSONConstants.SupportsFingerprint, supports_finger);
            mainObj.put(JSONConstants.FingerPrintEnabled, fingerEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }


    /**
     * Produces a one-field body, {"password": password}.
     */
    public static JSONObject prepareloginCreateUser(String password) {

        Utils.myLogs(TAG, "prepareloginCreateUser()");
        JSONObject mainObj = new JSONObject();

        try {
            mainObj.put(JSONConstants.PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObj;
    }

    /**
     * The hash is stored under the same "password" key that prepareloginCreateUser uses for the
     * plain value, so the server tells the two apart only by the request.
     */
    public static JSONObject prepareloginMatchDetails(String deviceId, int platformType, String appVersion, String passwordHash) {


        Utils.myLogs(TAG, "prepareloginMatch( deviceId : " + deviceId + ")");

        JSONObject mainObj = new JSONObject();

        try {
            mainObj.put(JSONConstants.DEVICE_ID, deviceId);
            mainObj.put(JSONConstants.PASSWORD, passwordHash);
            mainObj.put(JSONConstants.PLATFORM_TYPE, platformType);
            mainObj.put(JSONConstants.APP_VERSION, appVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    /**
     * Keeps only accounts whose is_register_account is 0 and turns each into {EncAccountData,
     * CreationTime}. For example, flags 0, 1, 0 give an array of two objects. An empty list gives
     * an empty array. The return value is the flat array of account objects, not the outer
     * wrapper.
     */
    public static JSONArray prepareSyncRequest(ArrayList<AccountDTO> arrayList) {

        JSONArray jsonArray = new JSONArray();
        JSONArray jsonArray_account = new JSONArray();
        try {

            for (AccountDTO accountDTO : arrayList) {
                JSONObject accountObject = new JSONObject();
                Utils.myLogs(TAG, "Is Register Account : " + accountDTO.getIs_register_account());
                if (accountDTO.getIs_register_account() == 0) {
                    accountObject.put(JSONConstants.ENCRYPTION_ACCOUNT_DATA, accountDTO.getEncryption());
                    accountObject.put(JSONConstants.CREATION_TIME, accountDTO.getCreationTime());
                    Utils.myLogs(TAG, "EncAccountData  :  " + accountDTO.getEncryption() + "    CreationTime  :  " + accountDTO.getCreationTime());
                    jsonArray_account.put(accountObject);
                }


            }
            jsonArray.put(jsonArray_account);

        } catch (JSONException e) {
        }

        return jsonArray_account;
    }

    /**
     * Maps each row by column position, so any change to the table's column order must be mirrored
     * here. Column 10 is not read. A null cursor, or one with no rows, yields an empty list:
     * moveToFirst then leaves isAfterLast true.
     */
    public static ArrayList<AccountDTO> createAccountDto(Cursor c) {

        ArrayList<AccountDTO> arrayList = new ArrayList<>();

        if (c != null) {

            c.moveToFirst();
            while (!c.isAfterLast()) {
                AccountDTO accountDTO = new AccountDTO();
                accountDTO.setAccount_name(c.getString(1));
                accountDTO.setIssuer_name(c.getString(2));
                accountDTO.setSecret(c.getString(3));
                accountDTO.setDigits(c.getInt(6));
                accountDTO.setRow_id(c.getInt(0));
                accountDTO.setAlgo(c.getString(5));
                accountDTO.setQri(c.getString(8));
                accountDTO.setImage_number(c.getInt(7));
                // Integer.parseInt on columns 9 and 11 throws NumberFormatException for
                // non-numeric text, and that exception leaves this method uncaught.
                accountDTO.setAcc_number(Integer.parseInt(c.getString(9)));
                accountDTO.setEncryption(c.getString(12));
                accountDTO.setIs_register_account(Integer.parseInt(c.getString(11)));
                accountDTO.setCreationTime(c.getString(13));

                Utils.myLogs(TAG, c.getString(12) + "  " + c.getString(13) + " " + c.getInt(6) + " " + c.getInt(0));

                // The period comes from column 4. If it fails to parse, including when the column
                // is null, it falls back to 30. For example, "60" gives 60 and "" gives 30.
                try {
                    Utils.myLogs(TAG, c.getString(4));
                    accountDTO.setPeriod(Integer.parseInt(c.getString(4)));
                } catch (Exception e) {

                    Utils.myLogs(TAG, c.getString(4));
                    accountDTO.setPeriod(30);
                }

                arrayList.add(accountDTO);
                c.moveToNext();
            }

        }


        return arrayList;
    }

    /**
     * Produces three string fields: PUSH_TXN_ID, PUSH_ID and PUSH_STATUS. push_status is sent
     * exactly as passed.
     */
    public static JSONObject prepareFetchRequest(String push_txt_id, String push_id, String push_status) {
        Utils.myLogs(TAG, "prepareloginMatch( push_tx_id : " + push_txt_id + ", push_id : " + push_id + " push_status   :  " + push_status + ")");
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(JSONConstants.PUSH_TXN_ID, push_txt_id);
            mainObj.put(JSONConstants.PUSH_ID, push_id);
            mainObj.put(JSONConstants.PUSH_STATUS, push_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

}
