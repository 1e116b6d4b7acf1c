/*
 * Turns the server's JSON reply strings into response objects and account lists, and stores some
 * reply values in the app's preferences. The simple parsers copy code, status and message into a
 * ResponseDTO or PushResponseDTO. They catch every exception and return whatever was set before
 * the failure. The two push parsers build PushResponseDTO records; the pending-list parser marks
 * each one EXPIRED or PUSH_FETCHED against a server-adjusted clock. The registration and sync
 * parsers share the static count, preferences and prefEditor. Each builds the same ordered list:
 * organisation accounts, then one placeholder, then the user's other accounts, re-keyed by the
 * reply's reEncode and AccEncrypt flags.
 */
package com.elvalio.revetwofa.server.response;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.security.Encryption;
import com.elvalio.revetwofa.security.PasswordHash;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.Utility;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static parsers; because the account parsers reset and reuse the static fields below,
 * two of them running at once would number and save accounts through the same counter.
 */
public class ParseResponse {
    public final static String TAG = "parse_response";
    /**
     * Reply code that parseMatchDetailMessage and parsePushFetchResponseMessage treat as success;
     * parseCheckResponse and parseOTPMessage decide on the status text instead.
     */
    public static final int SUCCESS = 0;
    /**
     * Next account number to hand out; both account parsers set it to 0 on entry and save its
     * final value under the accounts.prefs key.
     */
    static int count;
    /**
     * Rebuilt from the caller's Context at the start of each account parse, together with
     * prefEditor, which is taken from its prefsReveSecure store.
     */
    static AccountPreferences preferences;
    static SharedPreferences.Editor prefEditor;

    /**
     * Whether a raw reply's own "status" is "failure", read before any JSON parsing; the word
     * elsewhere in the body (a device or account name, say) does not count.
     */
    public static boolean isFailure(String response) {
        // The (?s) flag lets . cross line breaks, so a pretty-printed body still matches;
        // {"status" : "failure"} matches, while {"name":"failure"} does not because the word must
        // follow the status key.
        return response.matches("(?s).*\"status\"\\s*:\\s*\"failure\".*");
    }

    /**
     * Reads code, status and message, then sessionId and forceUpdate only when status is success
     * in any letter case; a missing required key or malformed JSON ends the parse, and fields not
     * reached keep the DTO's defaults.
     */
    public static ResponseDTO parseCheckResponse(String response) {
        ResponseDTO dto = new ResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            int r_code = obj.getInt("code");

            dto.setCode(r_code);
            dto.setStatus("" + obj.getString("status"));
            dto.setMessage(obj.getString("message"));
            if (obj.getString("status").equalsIgnoreCase("success")) {
                dto.setSessionId(obj.getString("sessionId"));
                dto.setForceUpdate(obj.getInt("forceUpdate"));
            }
            // Only for code 12 is timeLeft copied; optString gives an empty string instead of
            // throwing when the key is absent.
            if (r_code == 12) {
                dto.setTimeleft(obj.optString("timeLeft"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dto;
    }

    //for otp message
    public static ResponseDTO parseOTPMessage(String response) {
        // Unlike parseCheckResponse, the success test here is case-sensitive, so "Success" skips
        // getUserPassword; optBoolean yields false when that key is missing.
        ResponseDTO dto = new ResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            dto.setCode(obj.getInt("code"));
            dto.setStatus("" + obj.getString("status"));
            dto.setMessage(obj.getString("message"));
            if (("" + obj.getString("status")).equals("success")) {
                dto.setGetUserPassword(obj.optBoolean("getUserPassword"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dto;
    }

    //for device name
    public static ResponseDTO parseDeviceNameResponse(String response) {
        // Logs the raw reply, then reads only code, status and message.
        Utils.myLogs(TAG, response);
        ResponseDTO dto = new ResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            dto.setCode(obj.getInt("code"));
            dto.setStatus("" + obj.getString("status"));
            dto.setMessage(obj.getString("message"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dto;
    }

    //for Match details
    public static ResponseDTO parseMatchDetailMessage(String response) {
        Utils.myLogs(TAG, response);
        ResponseDTO dto = new ResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            dto.setCode(obj.getInt("code"));
            dto.setStatus("" + obj.getString("status"));
            dto.setMessage(obj.getString("message"));
            // Success is judged by the numeric code here, not by the status text.
            if (obj.getInt("code") == SUCCESS) {
                dto.setSessionId(obj.getString("sessionId"));
                dto.setForceUpdate(obj.getInt("forceUpdate"));
                // The salt is optional: optString with a null fallback leaves it null when the
                // reply omits SaltToEncAcc.
                dto.setSaltToEncode(obj.optString("SaltToEncAcc", null));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return dto;
    }

    //For fetch request
    public static PushResponseDTO parsePushFetchResponseMessage(String response) {
        // The code field decides whether pushFetch is read; on failure only code and message are
        // set. Any missing required key inside pushFetch drops the remaining fields.
        PushResponseDTO dto = new PushResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            dto.setCode(obj.getInt("code"));
            dto.setMessage(obj.getString("message"));
            if (obj.getInt("code") == SUCCESS) {
                // pushFetch is taken as text and parsed again as its own object, so every field
                // below comes from this inner object.
                JSONObject job = new JSONObject(obj.getString("pushFetch"));


                dto.setPush_txn_id(job.getString("PUSH_TXN_ID"));
                dto.setOrg_name(job.getString("ORG_NAME"));
                dto.setService_name("" + job.getString("SERVICE_NAME"));
                dto.setLocation(job.getString("LOCATION"));
                dto.setLogin_name(job.getString("LOGIN_NAME"));
                dto.setLogin_ip(job.getString("LOGIN_IP"));
                dto.setRequest_time("" + job.getString("REQUEST_TIME"));
                dto.setExpire_time(job.getString("EXPIRE_TIME"));
                dto.setResponse_time(job.getString("EXPIRE_TIME"));
                // The fetched push is always marked PUSH_FETCHED here, with no expiry check,
                // unlike the pending list parser.
                dto.setServ_status("PUSH_FETCHED");

                // The presence test scans the whole raw reply text, not only the inner object. If
                // the key appears elsewhere but not in job, getString throws and the parse stops.
                if (response.contains("OS_NAME")) {
                    dto.setOs_name(job.getString("OS_NAME"));
                } else {
                    dto.setOs_name("");
                }
                if (response.contains("BROWSER_NAME")) {
                    dto.setBrowser_name(job.getString("BROWSER_NAME"));
                } else {
                    dto.setBrowser_name("");
                }
                if (response.contains("IS_MOBILE")) {
                    dto.setIs_molbile(job.getString("IS_MOBILE"));
                } else {
                    dto.setIs_molbile("");
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dto;
    }

    // Function used to parse the pending push requests
    public static ArrayList<PushResponseDTO> parseSendAllRequest(String response) {
        // Returns an empty list when the reply fails to parse or pendingNotify is an empty array;
        // if one element fails, the elements already added stay in the returned list and the rest
        // are skipped.
        ArrayList<PushResponseDTO> dtos = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(response);
            String jobString = obj.getString("pendingNotify").trim();
            // The value is discarded, but a reply without code throws here and yields an empty
            // list.
            obj.getInt("code");
            Utils.myLogs(TAG, "pending : " + jobString);
            if (jobString != null) {

                JSONArray job = new JSONArray(jobString);
                if (job.length() == 0) {

                } else {
                    for (int i = 0; i < job.length(); i++) {
                        JSONObject jobOBJECT = job.getJSONObject(i);
                        PushResponseDTO dto = new PushResponseDTO();
                        dto.setPush_txn_id(jobOBJECT.getString("PUSH_TXN_ID"));
                        dto.setOrg_name(jobOBJECT.getString("ORG_NAME"));
                        dto.setService_name("" + jobOBJECT.getString("SERVICE_NAME"));
                        dto.setLocation(jobOBJECT.getString("LOCATION"));
                        dto.setLogin_name(jobOBJECT.getString("LOGIN_NAME"));
                        dto.setLogin_ip(jobOBJECT.getString("LOGIN_IP"));
                        dto.setRequest_time("" + jobOBJECT.getString("REQUEST_TIME"));
                        dto.setExpire_time(jobOBJECT.getString("EXPIRE_TIME"));
                        dto.setResponse_time(jobOBJECT.getString("EXPIRE_TIME"));


                        // Estimates the server's current time in seconds: local milliseconds plus
                        // SplashScreen.time_difference, divided by 1000. E.g. 1700000000000 ms
                        // plus 5000 gives 1700000005 s, so an EXPIRE_TIME of 1700000000 is
                        // EXPIRED.
                        Long server_current_time = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000;
                        // EXPIRE_TIME must be numeric seconds; a non-numeric value throws and ends
                        // the loop at this element.
                        Long push_expire_time = Long.parseLong(jobOBJECT.getString("EXPIRE_TIME"));

                        // Strictly greater, so a push whose expiry equals the current second still
                        // counts as fetched.
                        if (server_current_time > push_expire_time) {
                            dto.setServ_status("EXPIRED");
                        } else {
                            dto.setServ_status("PUSH_FETCHED");
                        }
                        // The optional keys are looked up in this element's own text, so one
                        // entry's fields do not affect another's.
                        if (jobOBJECT.toString().contains("OS_NAME")) {
                            dto.setOs_name(jobOBJECT.getString("OS_NAME"));
                        } else {
                            dto.setOs_name("");
                        }
                        if (jobOBJECT.toString().contains("BROWSER_NAME")) {
                            dto.setBrowser_name(jobOBJECT.getString("BROWSER_NAME"));
                        } else {
                            dto.setBrowser_name("");
                        }
                        if (jobOBJECT.toString().contains("IS_MOBILE")) {
                            dto.setIs_molbile(jobOBJECT.getString("IS_MOBILE"));
                        } else {
                            dto.setIs_molbile("");
                        }
                        dtos.add(dto);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dtos;
    }

    //for Response
    public static PushResponseDTO parsePushResponseMessage(String response) {

        // Reads only code and message; the push parsers above handle payload fields.
        PushResponseDTO dto = new PushResponseDTO();
        try {
            JSONObject obj = new JSONObject(response);
            dto.setCode(obj.getInt("code"));
            dto.setMessage(obj.getString("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dto;
    }

    /**
     * Builds the account list at registration. Session password (oldkey), country code plus mobile
     * number (newKey) and stored hash_password (oldPassword) are read before the reply is parsed.
     * Output order: organisation accounts, placeholder, other accounts, numbered from 0 in that
     * order.
     */
    public static ArrayList<AccountDTO> parseRegistertaionAccountResponse(String response, Context con) {
        count = 0;
        ArrayList<AccountDTO> dtos = new ArrayList<>();
        AccountDTO dto = new AccountDTO();
        DBHelper dbh = new DBHelper(con);
        Boolean accEncrypt = false;
        String otherAccounts = null;
        String reEncode = null;
        String registerOrg = null;
        preferences = new AccountPreferences(con);
        prefEditor = preferences.prefsReveSecure().edit();

        Utils.myLogs(TAG, "s  :  " + response);
        String oldkey = dbh.getSessionDetails().getPassword();
        String newKey = dbh.getSessionDetails().getCountryCode() + dbh.getSessionDetails().getMobileNumber();
        // Taken from preferences as it stands; unlike parseSyncResponse, this method never
        // recomputes the hash.
        String oldPassword = preferences.getString("com.elvalio.revetwofa.hash_password");

        try {
            JSONObject obj = new JSONObject(response);
            // These four keys are read in order and are required: a missing one skips the rest of
            // this block, including saving the device name and salt. Fields assigned before the
            // failure are still used below.
            registerOrg = obj.getString("registerOrg").trim();
            otherAccounts = obj.getString("Accounts");
            String device_name = obj.getString("deviceName");
            String seed = obj.getString("SaltToEncAcc");

            try {
                // Only whether reEncode is present matters below; its value is never inspected.
                reEncode = obj.getString("reEncode");

            } catch (Exception e) {
                // reEncode is optional
            }
            try {
                accEncrypt = obj.getBoolean("AccEncrypt");
            } catch (Exception e) {
                accEncrypt = false;
            }

            Utils.myLogs(TAG, "******************* RESPONSE ***********************");
            Utils.myLogs(TAG, "registerOrg : " + registerOrg);
            Utils.myLogs(TAG, "Device Name : " + device_name);
            Utils.myLogs(TAG, "otherAccounts : " + otherAccounts);
            prefEditor.putString("com.elvalio.revetwofa.deviceName", device_name).apply();

            // On Android versions above 4.3 the salt is encrypted through KeyHelper before it is
            // saved; on older versions it is saved as received.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String encodedseed = KeyHelper.getInstance(con).encrypt(con, seed);
                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encodedseed).apply();
            } else {
                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", seed).apply();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        if (registerOrg != null) {
            try {
                JSONArray job = new JSONArray(registerOrg);
                if (job.length() == 0) {

                } else {
                    // Each organisation entry's qrCode is passed through formatResult and parsed
                    // with flag 1. It is encrypted under the stored hash and stamped with the
                    // current time in milliseconds.
                    for (int i = 0; i < job.length(); i++) {
                        JSONObject jobOBJECT = job.getJSONObject(i);
                        String qrCode = jobOBJECT.getString("qrCode");
                        String imgSrc = jobOBJECT.getString("imgSrc");
                        String decrypted = Utility.formatResult(qrCode);

                        Utils.myLogs(TAG, "imgSrc : " + imgSrc);
                        Utils.myLogs(TAG, "---------------------------------------------");
                        AccountDTO dto1 = Utility.parseQRUri(decrypted, 1);

                        dto1.setEncryption(Encryption.encryption_(decrypted, oldPassword));
                        dto1.setImageSrcUrl(Utility.formatResult(imgSrc));
                        dto1.setCreationTime("" + System.currentTimeMillis());
                        Utils.myLogs(TAG, "ImageNumber  : " + dto1.getImage_number() + "\n");
                        Utils.myLogs(TAG, "imgSrc  : " + dto1.getImageSrcUrl() + "\n");
                        dto1.setAcc_number(count);
                        Utils.myLogs(TAG, "Account Number Registeration acc_no  : " + count + "\n");
                        // Numbers follow list order: with two organisation accounts they get 0 and
                        // 1, the placeholder 2, and other accounts start at 3.
                        count = count + 1;
                        dtos.add(dto1);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The placeholder is always added, even when both arrays are empty, so the list is never
        // empty and count is at least 1 afterwards.
        dto = createInitialAccountDto(count);
        dtos.add(dto);
        count = count + 1;
        try {
            // Other accounts come after the placeholder; a parse failure here keeps the
            // organisation accounts and the placeholder already in the list.
            JSONArray job = new JSONArray(otherAccounts);

            String encrypted = "",  decrypted = "";
            if (job.length() == 0) {
            } else {
                for (int i = 0; i < job.length(); i++) {
                    JSONObject jobOBJECT = job.getJSONObject(i);
                    String encrytpeddata = jobOBJECT.getString("EncAccountData");
                    String creationTime = jobOBJECT.getString("CreationTime");
                    Utils.myLogs(TAG, "EncryptedAccountData : " + encrytpeddata + "     creationTime  : " + creationTime + "\n");
                    // Re-key the stored account data depending on what the server asks for
                    if (reEncode != null) {
                        // reEncode takes priority: data is decrypted with the session password and
                        // re-encrypted with country code plus mobile number. With AccEncrypt, it
                        // is decrypted with the session password, re-encrypted with the stored
                        // hash, and the v3 flag is saved. Otherwise it is decrypted with the hash
                        // and the stored ciphertext is kept.
                        decrypted = Encryption.decrytpion_(encrytpeddata, oldkey);
                        encrypted = Encryption.encryption_(decrypted, newKey);
                    } else if (accEncrypt) {
                        Utils.myLogs(TAG, "AccEncrypt is TRUE . Encrypting new Account ");
                        decrypted = Encryption.decrytpion_(encrytpeddata, oldkey);
                        prefEditor.putBoolean("com.elvalio.revetwofa.is_v3_encryption_done", true).apply();
                        encrypted = Encryption.encryption_(decrypted, oldPassword);
                    } else if(!accEncrypt){
                        decrypted = Encryption.decrytpion_(encrytpeddata, oldPassword);
                        encrypted = encrytpeddata;
                    }
                    Utils.myLogs(TAG, "***************************************");
                    Utils.myLogs(TAG, "Encryption : " + encrypted);
                    // Flag 0 here versus 1 for organisation accounts; the saved creation time is
                    // the server's, not the local clock.
                    dto = Utility.parseQRUri(decrypted, 0);
                    dto.setEncryption(encrypted);
                    dto.setCreationTime(creationTime);
                    dto.setImageSrcUrl("");
                    dto.setAcc_number(count);
                    Utils.myLogs(TAG, "Account Number Registeration acc_no  : " + count + "\n");
                    count = count + 1;
                    dtos.add(dto);
                }

            }
            // Inside the try, so the count is stored only when the Accounts array parses fully;
            // commit writes synchronously, unlike the apply calls elsewhere.
            prefEditor.putInt("com.elvalio.revetwofa.accounts.prefs", count).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dtos;
    }

    /**
     * Builds the empty placeholder account that sits between the organisation and other accounts.
     * Text fields are empty, digits, period and image number are -1, valid is true and
     * is_register_account is 2.
     */
    public static AccountDTO createInitialAccountDto(int acc_no) {
        AccountDTO dto = new AccountDTO();
        dto.setImageSrcUrl("");
        dto.setEncryption("");
        dto.setCreationTime("");
        dto.setAcc_number(acc_no);
        dto.setSecret("");
        dto.setIssuer_name("");
        dto.setAlgo("");
        dto.setDigits(-1);
        dto.setPeriod(-1);
        dto.setTid("");
        dto.setValid(true);
        dto.setImage_number(-1);
        dto.setIs_register_account(2);
        dto.setAccount_type("");
        dto.setQri("");
        dto.setAccount_name("");

        return dto;
    }

    //For account sync
    public static ArrayList<AccountDTO> parseSyncResponse(String response, Context con) {
        count = 0;
        ArrayList<AccountDTO> dtos = new ArrayList<>();
        AccountDTO dto = new AccountDTO();
        DBHelper dbh = new DBHelper(con);
        String otherAccounts = null, registerOrg = null;
        Boolean accEncrypt = false;
        String seed_to_encrypt = null;
        String reEncode = null;
        String newKey = null, oldPassword = null, oldkey = null;
        preferences = new AccountPreferences(con);
        prefEditor = preferences.prefsReveSecure().edit();
        oldkey = dbh.getSessionDetails().getPassword();
        newKey = dbh.getSessionDetails().getCountryCode() + dbh.getSessionDetails().getMobileNumber();

        try {
            JSONObject obj = new JSONObject(response);


            registerOrg = obj.getString("registerOrg").trim();
            Utils.sop("registerOrg==" + registerOrg);
            otherAccounts = obj.getString("Accounts");
            try {
                // When reEncode is absent the catch also clears accEncrypt and the salt; both are
                // then read again just below.
                reEncode = obj.getString("reEncode");
            } catch (Exception e) {
                accEncrypt = false;
                seed_to_encrypt = null;
                reEncode = null;
            }
            try {
                // AccEncrypt and the salt share one try, so AccEncrypt true with no SaltToEncAcc
                // resets accEncrypt to false and the hash is not rebuilt.
                accEncrypt = obj.getBoolean("AccEncrypt");

                seed_to_encrypt = obj.getString("SaltToEncAcc");
            } catch (Exception e) {
                accEncrypt = false;
                seed_to_encrypt = null;
            }
            if (accEncrypt) {
                try {
                    // Hashes country code plus mobile number with the received salt. If this or
                    // the KeyHelper step throws, the error is swallowed and the earlier stored
                    // hash stays in place.
                    oldPassword = PasswordHash.createHash(newKey, seed_to_encrypt);
                    prefEditor.putString("com.elvalio.revetwofa.hash_password", oldPassword).apply();

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        String encodedseed = KeyHelper.getInstance(con).encrypt(con, seed_to_encrypt);
                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encodedseed).apply();
                    } else {
                        prefEditor.putString("com.elvalio.revetwofa.saltToEncode", seed_to_encrypt).apply();
                    }
                } catch (Exception e) {

                }

            }
            // Re-read from preferences, so both the new hash and an earlier stored one reach the
            // encryption calls below through the same variable.
            oldPassword = preferences.getString("com.elvalio.revetwofa.hash_password");

            // deviceName and deviceList are required, but they come after registerOrg and
            // Accounts. Their absence still lets both account lists be parsed; only the saving and
            // logging below are skipped.
            String device_name = obj.getString("deviceName");

            Utils.myLogs(TAG, "******************* RESPONSE ***********************");
            Utils.myLogs(TAG, "registerOrg : " + registerOrg);
            Utils.myLogs(TAG, "deviceName : " + device_name);
            Utils.myLogs(TAG, "reEncode : " + reEncode);
            Utils.myLogs(TAG, "AccEncrypt : " + accEncrypt);
            Utils.myLogs(TAG, "otherAccounts : " + otherAccounts);

            prefEditor.putString("com.elvalio.revetwofa.deviceName", device_name).apply();
            prefEditor.putString("com.elvalio.revetwofa.deviceList", obj.getString("deviceList")).apply();
            Utils.sop("REVETWOFA_DEVICE_LIST=1=" + preferences.getString("com.elvalio.revetwofa.deviceList"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (registerOrg != null) {
            try {
                JSONArray job = new JSONArray(registerOrg);
                if (job.length() == 0) {
                } else {
                    // Same organisation-account handling as in registration: flag 1, encrypted
                    // under the stored hash, numbered from 0.
                    for (int i = 0; i < job.length(); i++) {
                        JSONObject jobOBJECT = job.getJSONObject(i);
                        String qrCode = jobOBJECT.getString("qrCode");
                        String imgSrc = jobOBJECT.getString("imgSrc");
                        String decrypted = Utility.formatResult(qrCode);

                        Utils.myLogs(TAG, "imgSrc : " + imgSrc);
                        Utils.myLogs(TAG, "---------------------------------------------");
                        AccountDTO dto1 = Utility.parseQRUri(decrypted, 1);

                        dto1.setEncryption(Encryption.encryption_(decrypted, oldPassword));
                        dto1.setImageSrcUrl(Utility.formatResult(imgSrc));
                        dto1.setCreationTime("" + System.currentTimeMillis());
                        Utils.myLogs(TAG, "ImageNumber  : " + dto1.getImage_number() + "\n");
                        Utils.myLogs(TAG, "imgSrc  : " + dto1.getImageSrcUrl() + "\n");
                        dto1.setAcc_number(count);
                        Utils.myLogs(TAG, "Account Number Registeration acc_no  : " + count + "\n");
                        count = count + 1;
                        dtos.add(dto1);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Placeholder always follows the organisation accounts and takes the next number.
        dto = createInitialAccountDto(count);
        dtos.add(dto);
        count = count + 1;
        try {
            JSONArray job = new JSONArray(otherAccounts);

            String encrypted = "", decrypted = "";
            if (job.length() == 0) {

            } else {
                for (int i = 0; i < job.length(); i++) {
                    JSONObject jobOBJECT = job.getJSONObject(i);
                    String encrytpeddata = jobOBJECT.getString("EncAccountData");
                    String creationTime = jobOBJECT.getString("CreationTime");
                    Utils.myLogs(TAG, "EncryptedAccountData : " + encrytpeddata + "     creationTime  : " + creationTime + "\n");
                    Utils.myLogs(TAG, "Reencode = " + reEncode);
                    // Re-key the stored account data depending on what the server asks for
                    if (reEncode != null) {
                        // Same priority as in registration. With AccEncrypt, this method decrypts
                        // with country code plus mobile number rather than the session password
                        // before re-encrypting with the freshly stored hash.
                        decrypted = Encryption.decrytpion_(encrytpeddata, oldkey);
                        encrypted = Encryption.encryption_(decrypted, newKey);
                    } else if (accEncrypt) {
                        Utils.myLogs(TAG, "AccEncrypt is TRUE . Encrypting new Account ");
                        prefEditor.putBoolean("com.elvalio.revetwofa.is_v3_encryption_done", true).apply();
                        decrypted = Encryption.decrytpion_(encrytpeddata, newKey);
                        encrypted = Encryption.encryption_(decrypted, oldPassword);
                    } else {
                        decrypted = Encryption.decrytpion_(encrytpeddata, oldPassword);
                        encrypted = encrytpeddata;
                    }

                    // Decrypted text is parsed with flag 0; the ciphertext chosen above is what
                    // gets stored on the account.
                    dto = Utility.parseQRUri(decrypted, 0);
                    Utils.sop("Add_Account=88555=" + dto.toString());
                    Utils.sop("Add_Account=88555=" + dto.getImage_number());

                    dto.setEncryption(encrypted);
                    dto.setImageSrcUrl("");
                    dto.setCreationTime(creationTime);
                    dto.setAcc_number(count);
                    count = count + 1;
                    dtos.add(dto);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside every try, so the count is saved even when the Accounts array failed. In that
        // case the count covers only the organisation accounts and the placeholder.
        prefEditor.putInt("com.elvalio.revetwofa.accounts.prefs", count).commit();
        return dtos;
    }
}
