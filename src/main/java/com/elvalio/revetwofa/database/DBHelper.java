/*
 * Keeps the app's local SQLite data: two-factor accounts, login and session details, and push
 * approval records, built on Android's SQLiteOpenHelper. onCreate builds four tables together:
 * account_table_new, unique on secret; a login table with no key; a local account table, also
 * unique on secret; and a push table, unique on transaction id. Most methods use the helper's
 * cached connection from getReadableDatabase or getWritableDatabase. Methods that take a Context
 * open a second connection to the same database by name, and those that change rows close it and
 * then notify observers of ACCOUNT_URI. Account inserts, and deletes from account_table_new, read
 * the row count to set the static MainActivity.empty_list flag, and push deletes set
 * MainActivity.push_empty_list, so screen state follows table contents.
 */
package com.elvalio.revetwofa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
 * getWritableDatabase call. On that first open it calls onCreate for a new database, or onUpgrade
 * when the stored version is below DATABASE_VERSION.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";
    /**
     * The helper constructor and every openOrCreateDatabase call share this name, so both kinds of
     * connection reach the same database.
     */
    public static final String DATABASE_NAME = "MyDatabase.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and rebuilds the
     * account, login and push tables and so erases their rows.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Only getOldAccountDetails and deleteOldAccounts use this name; the create statements here
     * build account_table_new.
     */
    private static final String ACCOUNT_TABLE = "account_table";
    private static final String ACCOUNT_TABLE_NEW = "account_table_new";
    /**
     * The KEY_ constants declared further down can be used here because they are qualified with
     * DBHelper and are compile-time constants, which Java inlines whatever the declaration order.
     * UNIQUE(secret) means a second account with the same secret is rejected or ignored, depending
     * on the insert method. Period is declared TEXT although callers pass an int, so SQLite stores
     * 30 as '30' and getInt later reads it back as 30.
     */
    private static final String ACCOUNT_TABLE_CREATE =
            "CREATE TABLE if not exists " +
                    ACCOUNT_TABLE_NEW +
                    " (_id integer PRIMARY KEY autoincrement," +
                    DBHelper.KEY_ACCNAME + " TEXT DEFAULT null ," +
                    DBHelper.KEY_ISSUER_NAME + " TEXT DEFAULT null ," +
                    DBHelper.KEY_SECRET + " TEXT DEFAULT null ," +
                    DBHelper.KEY_PERIOD + " TEXT DEFAULT null ," +
                    DBHelper.KEY_ALGO + " TEXT DEFAULT null ," +
                    DBHelper.KEY_IMAGE_NUMBER + " integer ," +
                    DBHelper.KEY_DIGITS + " integer ," +
                    DBHelper.KEY_QRI + " TEXT DEFAULT null ," +
                    DBHelper.KEY_ACC_POSITION + " integer  ," +
                    DBHelper.KEY_TID + " TEXT DEFAULT null ," +
                    DBHelper.KEY_REGISTER_ACCOUNT + " integer ," +
                    DBHelper.TYPE_ACCOUNT + " TEXT DEFAULT null ," +
                    DBHelper.KEY_ENCRYPTION + " TEXT DEFAULT null ," +
                    DBHelper.KEY_CREATION_TIME + " TEXT DEFAULT null ," +
                    DBHelper.KEY_IMAGE_URL + " TEXT DEFAULT null , UNIQUE (" + DBHelper.KEY_SECRET + "));";

    /**
     * Cached helper handed out by getInstance; set on the first call and never cleared in this
     * class.
     */
    private static DBHelper instance;
    /**
     * Key passed to ContentResolver.notifyChange after account and push changes, so observers
     * registered on it can reload.
     */
    public static final Uri ACCOUNT_URI = Uri.parse("sqlite://com.elvalio.reveatwofa");
    /**
     * Account type column of account_table_new; both account insert methods write it and
     * getAccountDetailsinDTO reads it.
     */
    public static final String TYPE_ACCOUNT = "ac_type";
    //for account_table
    public static final String KEY_ACCOUNTID = "_id";
    public static final String KEY_ACCNAME = "acc_name";
    public static final String KEY_ISSUER_NAME = "issuer_name";
    /**
     * Both account tables make this column UNIQUE, and getAccountId, deleteAccounts,
     * deleteRegisterAccount and updateLocalAccountNumber use it to find a row.
     */
    public static final String KEY_SECRET = "secret";
    public static final String KEY_PERIOD = "period";
    public static final String KEY_ALGO = "algorithm";
    public static final String KEY_DIGITS = "digits";
    public static final String KEY_QRI = "qrUri";
    public static final String KEY_TID = "tid";
    /**
     * Stored as an integer. getRegisterationAccountsCount counts rows holding 1 and
     * getOtherAccountsCount rows holding 0, so any other value falls in neither count.
     */
    public static final String KEY_REGISTER_ACCOUNT = "is_reg_account";
    public static final String KEY_ENCRYPTION = "ac_encryption";
    public static final String KEY_CREATION_TIME = "ac_creation_time";

    //for image
    public static final String KEY_IMAGE_NUMBER = "image_position";
    /**
     * Display order of an account. getAccountDetails and getAccountDetailsinDTO sort ascending on
     * it, and updateAccountNumber and updateLocalAccountNumber rewrite it.
     */
    public static final String KEY_ACC_POSITION = "acc_number";
    public static final String KEY_IMAGE_URL = "image_src_url";

    //for Login
    public static final String CREATE_LOGIN_TABLE =
            "CREATE TABLE if not exists "
                    + DBHelper.LOGIN_DETAILS_TABLE +
                    "(" +
                    DBHelper.KEY_LOGIN_ID + " TEXT DEFAULT null ," +
                    DBHelper.KEY_SESSION_ID + " TEXT DEFAULT null," +
                    DBHelper.KEY_LOGIN_NAME + " TEXT DEFAULT null ," +
                    DBHelper.KEY_DEVICE_MAC + " TEXT DEFAULT null," +
                    DBHelper.KEY_FCM_ID + " TEXT DEFAULT null," +
                    DBHelper.KEY_COUNTRY_CODE + " INTEGER DEFAULT 0 ," +
                    DBHelper.KEY_MOBILE_NUMBER + " TEXT DEFAULT null ," +
                    DBHelper.KEY_VERIFICATION_STATUS + " INTEGER DEFAULT 0 ," +
                    DBHelper.KEY_PASSWORD + "  TEXT DEFAULT null" + ");";
    //For push notification Table
    public static final String CREATE_PUSH_TABLE = "CREATE TABLE if not exists "
            + DBHelper.PUSH_DETAIL_TABLE + "("
            + DBHelper.KEY_PUSH_ROW_ID + " INTEGER PRIMARY KEY autoincrement ,"
            + DBHelper.KEY_SERVICE_NAME + " TEXT DEFAULT null,"
            + DBHelper.KEY_LOCATION + " TEXT DEFAULT null ,"
            + DBHelper.KEY_ORG_NAME + " TEXT DEFAULT null,"
            + DBHelper.KEY_IS_MOBILE + " TEXT DEFAULT null,"
            + DBHelper.KEY_PUSH_TXN_ID + " TEXT DEFAULT null ,"
            + DBHelper.KEY_EXPIRE_TIME + " TEXT DEFAULT null ,"
            + DBHelper.KEY_REQUEST_TIME + " TEXT DEFAULT null ,"
            + DBHelper.KEY_BROWSER_NAME + "  TEXT DEFAULT null,"
            + DBHelper.KEY_LOGIN_IP + " TEXT DEFAULT null ,"
            + DBHelper.KEY_PUSH_LOGIN_NAME + " TEXT DEFAULT null,"
            + DBHelper.KEY_OS_NAME + " TEXT DEFAULT null,"
            + DBHelper.KEY_PUSH_STATUS + " INTEGER DEFAULT 0 , "
            + DBHelper.KEY_RESPONSE_TIME + " TEXT DEFAULT 0 ," + "UNIQUE (" + DBHelper.KEY_PUSH_TXN_ID + "));";
    //push_detail_tablee
    public static final String PUSH_DETAIL_TABLE = "push_detail_tablee";
    public static final String KEY_PUSHID = "_id";
    /**
     * Autoincrement key of the push table; insertPushDetailsTable returns it as the new row id,
     * and getPushNotificationDetails selects it.
     */
    public static final String KEY_PUSH_ROW_ID = "push_row_id";
    public static final String KEY_SERVICE_NAME = "push_service_name";
    public static final String KEY_LOCATION = "push_location";
    public static final String KEY_ORG_NAME = "push_org_name";
    public static final String KEY_IS_MOBILE = "push_is_mobile";
    /**
     * UNIQUE in the push table, so insertPushDetailsTable drops a repeated transaction id instead
     * of storing a second row. updatePushStatus, getPushStatus and deletePushDetails all find rows
     * by it.
     */
    public static final String KEY_PUSH_TXN_ID = "push_txn_id";
    public static final String KEY_EXPIRE_TIME = "push_expire_time";
    /**
     * Stored as TEXT, so the desc order in getPushNotificationDetails compares strings character
     * by character, and getPushDetails needs an exact match. Rows sort by time only when every
     * value shares one fixed-width format.
     */
    public static final String KEY_REQUEST_TIME = "push_request_time";
    public static final String KEY_BROWSER_NAME = "push_browser_name";
    public static final String KEY_LOGIN_IP = "push_login_ip";
    public static final String KEY_PUSH_LOGIN_NAME = "push_login_name";
    public static final String KEY_OS_NAME = "push_os_name";
    /**
     * Declared INTEGER but given status strings. SQLite's integer affinity keeps text that is not
     * a number as text, so comparisons with 'PUSH_FETCHED' still match.
     */
    public static final String KEY_PUSH_STATUS = "push_status";
    public static final String KEY_RESPONSE_TIME = "response_time";

    //For Login Table
    public static final String LOGIN_DETAILS_TABLE = "account_login_table";
    /**
     * The login table has no primary key or unique column. Updates with a null where clause
     * therefore change every row, and readers take either the first or the last row the query
     * returns.
     */
    public static final String KEY_LOGIN_ID = "login_id";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_LOGIN_NAME = "login_name";
    public static final String KEY_DEVICE_MAC = "device_mac";
    public static final String KEY_FCM_ID = "fcm_id";
    /**
     * INTEGER column. updateMobileNumber passes a String here, and readers use getInt.
     */
    public static final String KEY_COUNTRY_CODE = "otp_country_code";
    public static final String KEY_MOBILE_NUMBER = "otp_mobile";
    public static final String KEY_VERIFICATION_STATUS = "verify_stat";
    public static final String KEY_PASSWORD = "login_pass";

    ////////// for local account
    public static final String LOCAL_ACCOUNT_TABLE = "local_account_table";
    /**
     * Created only if missing and never dropped by onUpgrade, so its rows survive a version change
     * while the other three tables are rebuilt. Simple KEY_ names work here because those fields
     * are declared above.
     */
    private static final String LOCAL_ACCOUNT_TABLE_CREATE =
            "CREATE TABLE if not exists " +
                    LOCAL_ACCOUNT_TABLE +
                    " (_id integer PRIMARY KEY autoincrement," +
                    KEY_SECRET + " TEXT DEFAULT null ," +
                    KEY_IMAGE_NUMBER + " integer ," +
                    KEY_ACC_POSITION + " integer , UNIQUE (" + KEY_SECRET + "));";

    /**
     * A null CursorFactory makes queries return the framework's default cursor type.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database is first created and again from onUpgrade. Every statement uses IF
     * NOT EXISTS, so running it again only adds tables that are absent.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(ACCOUNT_TABLE_CREATE);
        db.execSQL(CREATE_LOGIN_TABLE);
        db.execSQL(LOCAL_ACCOUNT_TABLE_CREATE);
        db.execSQL(CREATE_PUSH_TABLE);
    }

    /**
     * This method will upgrade the database version.
     * Only be call when change the database version.
     *
     * @param oldVersion old database version(before updating the version and running the application).
     * @param newVersion new version of the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The local account table is not dropped, so onCreate's IF NOT EXISTS keeps its rows while
        // the other three come back empty. oldVersion and newVersion are not read, so every
        // upgrade takes this same path.
        db.execSQL("DROP TABLE IF EXISTS " + ACCOUNT_TABLE_NEW);
        db.execSQL("DROP TABLE IF EXISTS " + LOGIN_DETAILS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PUSH_DETAIL_TABLE);
        onCreate(db);
    }

    /**
     * Singleton method to get the DbHelper object.
     *
     * @return DbHelper Object.
     */
    public static DBHelper getInstance(Context context) {
        // The first Context passed is kept in the helper; later calls return the same object
        // whatever context they pass.
        if (instance == null) instance = new DBHelper(context);
        return instance;
    }

    /**
     * Builds one row from the arguments and inserts it into account_table_new. A secret that is
     * already stored breaks UNIQUE(secret); SQLiteDatabase.insert reports that by returning -1
     * rather than throwing, so callers should treat -1 as a duplicate or a failed insert.
     */
    public long insertAccountData(String accountName, String issuerName, String secretKey, int period, String algorithm,
                                  int digits, int image_number, String qrCode, int acc_number, String tid,
                                  int is_registeredAccount, String account_type, String encryption, String creationTime,
                                  String imageUrl) {

        long ret = -1;
        // Opened outside the try, so a failure to open reaches the caller instead of producing -1.
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ACCNAME, accountName);
            values.put(KEY_ISSUER_NAME, issuerName);
            values.put(KEY_SECRET, secretKey);
            values.put(KEY_PERIOD, period);
            values.put(KEY_ALGO, algorithm);
            values.put(KEY_DIGITS, digits);
            values.put(KEY_IMAGE_NUMBER, image_number);
            values.put(KEY_QRI, qrCode);
            values.put(KEY_ACC_POSITION, acc_number);
            values.put(KEY_TID, tid);
            values.put(KEY_REGISTER_ACCOUNT, is_registeredAccount);
            values.put(TYPE_ACCOUNT, account_type);
            values.put(KEY_ENCRYPTION, encryption);
            values.put(KEY_CREATION_TIME, creationTime);
            values.put(KEY_IMAGE_URL, imageUrl);

            ret = db.insert(ACCOUNT_TABLE_NEW, null, values);

        } catch (SQLiteConstraintException exception) {

            Utils.myLogs("Ap", "Duplicate Account added.");

        } catch (Exception e) {
            Utils.myLogs("Ap", "Duplicate Account added.");
            e.printStackTrace();
        } finally {

            // Runs even after a failed insert. A non-empty table clears MainActivity.empty_list;
            // an empty one leaves the flag as it was, because in this class only deletes set it to
            // true.
            if (getAccountCount() > 0) {
                MainActivity.empty_list = false;
            }
        }
        return ret;
    }

    /**
     * Writes the same row as insertAccountData, taken from an AccountDTO, but with
     * CONFLICT_IGNORE. A repeated secret leaves the stored row untouched and returns -1 without an
     * exception.
     */
    public long insertAccountsDetails(AccountDTO accountDTO) {
        long ret = -1;
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            values.put(KEY_ACCNAME, accountDTO.getAccount_name());
            values.put(KEY_ISSUER_NAME, accountDTO.getIssuer_name());
            values.put(KEY_SECRET, accountDTO.getSecret());
            values.put(KEY_PERIOD, accountDTO.getPeriod());
            values.put(KEY_ALGO, accountDTO.getAlgo());
            values.put(KEY_DIGITS, accountDTO.getDigits());
            values.put(KEY_IMAGE_NUMBER, accountDTO.getImage_number());
            values.put(KEY_QRI, accountDTO.getQri());
            values.put(KEY_ACC_POSITION, accountDTO.getAcc_number());
            values.put(KEY_TID, accountDTO.getTid());
            values.put(KEY_REGISTER_ACCOUNT, accountDTO.getIs_register_account());
            values.put(TYPE_ACCOUNT, accountDTO.getAccount_type());
            values.put(KEY_ENCRYPTION, accountDTO.getEncryption());
            values.put(KEY_CREATION_TIME, accountDTO.getCreationTime());
            values.put(KEY_IMAGE_URL, accountDTO.getImageSrcUrl());

            Utils.sop("Add_Account=8888=" + accountDTO.getImage_number() + "," + accountDTO.getAcc_number());
            ret = db.insertWithOnConflict(ACCOUNT_TABLE_NEW, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (SQLiteConstraintException exception) {
            Utils.myLogs("Ap", "Duplicate Account added.");

        } catch (Exception e) {
            Utils.myLogs("Ap", "Duplicate Account added.");
            e.printStackTrace();
        } finally {

            if (getAccountCount() > 0) {

                MainActivity.empty_list = false;
            }
        }
        return ret;
    }

    /**
     * Returns an open cursor over up to 1000 rows of the old account table, already on its first
     * row; the caller must close it. If the query throws, for example when no table by that name
     * exists, the exception is printed and null is returned.
     */
    public Cursor getOldAccountDetails() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            int limit = 1000;
            cursor = db.query(ACCOUNT_TABLE, new String[]{KEY_ACCOUNTID, KEY_ACCNAME, KEY_ISSUER_NAME, KEY_SECRET,
                    KEY_PERIOD, KEY_ALGO, KEY_DIGITS, KEY_IMAGE_NUMBER, KEY_QRI, KEY_ACC_POSITION, KEY_TID, KEY_REGISTER_ACCOUNT}, null, null,
                    null, null, null, "" + limit);
            if (cursor != null) {

                try {
                    // moveToFirst returns false on an empty result and that value is ignored, so
                    // callers must check the count before reading columns.
                    cursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return cursor;
    }

    /**
     * Counts the rows of account_table_new with a COUNT(*) query, giving the same number as
     * getAccountCount.
     */
    public long getDetails() {
        SQLiteDatabase db = getReadableDatabase();
        long cnt = DatabaseUtils.queryNumEntries(db, ACCOUNT_TABLE_NEW);

        return cnt;
    }

    /**
     * Opens its own connection by name instead of using the helper, and that connection is not
     * closed here. Returns up to 1000 accounts sorted by acc_number ascending, with the cursor on
     * the first row, or null if the query throws.
     */
    public Cursor getAccountDetails(Context context) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            int limit = 1000;
            cursor = db.query(ACCOUNT_TABLE_NEW, new String[]{KEY_ACCOUNTID, KEY_ACCNAME, KEY_ISSUER_NAME, KEY_SECRET,
                    KEY_PERIOD, KEY_ALGO, KEY_DIGITS, KEY_IMAGE_NUMBER, KEY_QRI, KEY_ACC_POSITION, KEY_TID, KEY_REGISTER_ACCOUNT,
                    KEY_ENCRYPTION, KEY_CREATION_TIME, KEY_IMAGE_URL}, null, null,
                    null, null, KEY_ACC_POSITION + " asc", "" + limit);
            if (cursor != null) {

                try {
                    cursor.moveToFirst();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return cursor;
    }

    /**
     * Queries every account ordered by acc_number but moves only to the last row. The list is
     * empty when the table is empty and otherwise holds one DTO, built from the row with the
     * highest position.
     */
    public ArrayList<AccountDTO> getAccountDetailsinDTO() {
        ArrayList<AccountDTO> accountList = new ArrayList<AccountDTO>();
        AccountDTO accountDTO;
        accountDTO = new AccountDTO();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM account_table_new ORDER BY acc_number", null);

        if (c != null) {


            if (c.moveToLast()) {
                accountDTO.setAccount_name(c.getString(c.getColumnIndex(DBHelper.KEY_ACCNAME)));
                accountDTO.setIssuer_name(c.getString(c.getColumnIndex(DBHelper.KEY_ISSUER_NAME)));
                accountDTO.setSecret(c.getString(c.getColumnIndex(DBHelper.KEY_SECRET)));
                // Period is stored as text; getInt turns '30' back into 30.
                accountDTO.setPeriod(c.getInt(c.getColumnIndex(DBHelper.KEY_PERIOD)));
                accountDTO.setAlgo(c.getString(c.getColumnIndex(DBHelper.KEY_ALGO)));
                accountDTO.setDigits(c.getInt(c.getColumnIndex(DBHelper.KEY_DIGITS)));
                accountDTO.setImage_number(c.getInt(c.getColumnIndex(DBHelper.KEY_IMAGE_NUMBER)));
                accountDTO.setQri(c.getString(c.getColumnIndex(DBHelper.KEY_QRI)));
                accountDTO.setAcc_number(c.getInt(c.getColumnIndex(DBHelper.KEY_ACC_POSITION)));
                accountDTO.setTid(c.getString(c.getColumnIndex(DBHelper.KEY_TID)));
                accountDTO.setIs_register_account(c.getInt(c.getColumnIndex(DBHelper.KEY_REGISTER_ACCOUNT)));
                accountDTO.setAccount_type(c.getString(c.getColumnIndex(DBHelper.TYPE_ACCOUNT)));
                accountDTO.setEncryption(c.getString(c.getColumnIndex(DBHelper.KEY_ENCRYPTION)));
                accountDTO.setCreationTime(c.getString(c.getColumnIndex(DBHelper.KEY_CREATION_TIME)));
                accountDTO.setImageSrcUrl(c.getString(c.getColumnIndex(DBHelper.KEY_IMAGE_URL)));

                accountList.add(accountDTO);
            }
            c.close();
        }

        return accountList;
    }

    /**
     * DatabaseUtils.queryNumEntries runs SELECT COUNT(*) on account_table_new. The insert and
     * delete methods read this count to set MainActivity.empty_list.
     */
    public long getAccountCount() {
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, ACCOUNT_TABLE_NEW);
        return count;
    }

    /**
     * Counts the rows of the push table; emptyPushNotificationDb and deletePushDetails use it.
     */
    public long getPushNotificationCount() {
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, PUSH_DETAIL_TABLE);
        return count;
    }

    public boolean emptyDb() {
        if (getAccountCount() <= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the push table has no rows.
     */
    public boolean emptyPushNotificationDb() {
        if (getPushNotificationCount() <= 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Looks up the _id of the account with this secret. Because secret is UNIQUE, at most one row
     * matches; -1 comes back when none does or the query throws. String.valueOf turns a null
     * secret into the text "null", so it matches a stored "null" string, not SQL NULL.
     */
    public int getAccountId(String secretKey) {
        int id = -1;
        SQLiteDatabase db = getReadableDatabase();
        try {
            String strSQL = "select " + KEY_ACCOUNTID + " from " + ACCOUNT_TABLE_NEW + " where " + KEY_SECRET + "=?";
            Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(secretKey)});
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNTID));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the image URL of the first row whose account name equals accName. Names are not
     * unique, so with duplicates the first row SQLite returns wins. Returns an empty string when
     * no row matches, and null when the matching row holds no URL.
     */
    public String getImageUrl(String accName) {
        String imageUrl = "";
        SQLiteDatabase db = getReadableDatabase();
        try {
            String strSQL = "select " + DBHelper.KEY_IMAGE_URL + " from " + DBHelper.ACCOUNT_TABLE_NEW + " where " + DBHelper.KEY_ACCNAME + "=?";
            Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(accName)});
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    imageUrl = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_IMAGE_URL));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * Deletes all rows, then drops and recreates the table empty. Dropping also discards its
     * AUTOINCREMENT counter, so new rows number from 1 again. Changes neither
     * MainActivity.empty_list nor observers of ACCOUNT_URI.
     */
    public void deleteAccountDetailsTable() {
        SQLiteDatabase db = getWritableDatabase();
        Utils.myLogs(TAG, "***************************Deleting Account Table************************************");
        try {
            db.delete(ACCOUNT_TABLE_NEW, null, null);
            db.execSQL("DROP TABLE IF EXISTS " + ACCOUNT_TABLE_NEW);
            // Recreated at once so later inserts and queries still find account_table_new.
            db.execSQL(ACCOUNT_TABLE_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the push table the same way: rows deleted, table dropped and rebuilt from
     * CREATE_PUSH_TABLE, with push_row_id numbering from 1 again.
     */
    public void deletePushDetailsTable() {
        SQLiteDatabase db = getWritableDatabase();
        Utils.myLogs(TAG, "***************************Deleting Account Table************************************");
        try {
            db.delete(PUSH_DETAIL_TABLE, null, null);
            db.execSQL("DROP TABLE IF EXISTS " + PUSH_DETAIL_TABLE);
            db.execSQL(CREATE_PUSH_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a push record holding only the transaction id, with every other field set to an empty
     * string; nothing is written here. If it is stored through insertPushDetailsTable,
     * UNIQUE(push_txn_id) makes a later insert with the same id be ignored. Its empty status also
     * keeps updatePushStatus from changing that row.
     */
    public PushResponseDTO createInsertInitialNotify(String push_txn_id) {
        PushResponseDTO pushResponseDTO = new PushResponseDTO();
        pushResponseDTO.setServ_status("");
        pushResponseDTO.setIs_molbile("");
        pushResponseDTO.setOs_name("");
        pushResponseDTO.setBrowser_name("");
        pushResponseDTO.setResponse_time("");
        pushResponseDTO.setRequest_time("");
        pushResponseDTO.setExpire_time("");
        pushResponseDTO.setLogin_name("");
        pushResponseDTO.setLocation("");
        pushResponseDTO.setLogin_ip("");
        pushResponseDTO.setService_name("");
        pushResponseDTO.setPush_txn_id(push_txn_id);
        pushResponseDTO.setOrg_name("");
        return pushResponseDTO;
    }

    /**
     * Deletes the account with this secret on a separate connection. Because secret is UNIQUE, at
     * most one row goes.
     */
    public void deleteAccounts(Context context, int id, String secretKey, String accName) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            db.delete(ACCOUNT_TABLE_NEW, KEY_SECRET + " = ?", new String[]{String.valueOf(secretKey)});
            // Closes only the connection opened above; the helper's cached connection stays open.
            db.close();
            // The delete commits on its own, so the count read through the helper's connection
            // already reflects it. An empty table sets MainActivity.empty_list to true.
            if (getAccountCount() <= 0) {
                MainActivity.empty_list = true;
            }
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts accounts whose is_reg_account is 0 by loading the matching rows and taking the cursor
     * size.
     */
    public int getOtherAccountsCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + ACCOUNT_TABLE_NEW + " WHERE " + KEY_REGISTER_ACCOUNT + " = " + 0;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Counts accounts whose is_reg_account is 1, the same way.
     */
    public int getRegisterationAccountsCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + ACCOUNT_TABLE_NEW + " WHERE " + KEY_REGISTER_ACCOUNT + " = " + 1;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Counts push rows whose status is exactly PUSH_FETCHED. These are the only rows
     * updatePushStatus and updatePushStatusSecondTime can change.
     */
    public int getFetchedNotificationCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + PUSH_DETAIL_TABLE + " WHERE " + KEY_PUSH_STATUS + " ='PUSH_FETCHED'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Counts push rows whose status is neither fetched marker. A row stored with an empty status,
     * like the record from createInsertInitialNotify, is counted. A NULL status is not, because
     * NOT IN against NULL gives NULL in SQL.
     */
    public int getOtherPushNotificationCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + PUSH_DETAIL_TABLE + " WHERE " + KEY_PUSH_STATUS + " NOT IN ('PUSH_FETCHED','PUSH_FETCHED1')";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }


    /**
     * Deletes rows from the old account table only where both secret and name match. Unlike
     * deleteAccounts it leaves MainActivity.empty_list alone, but it still notifies observers. A
     * missing table makes the delete throw, and the exception is printed.
     */
    public void deleteOldAccounts(Context context, String secretKey, String accName) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            db.delete(ACCOUNT_TABLE, KEY_SECRET + " = ? and " + KEY_ACCNAME + "= ?",
                    new String[]{String.valueOf(secretKey), String.valueOf(accName)});
            db.close();
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the account with this secret only when is_reg_account is 1. An account stored with 0
     * stays in place, and observers are still notified.
     */
    public void deleteRegisterAccount(Context context, String secretKey) {
        String strSQL1;

        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            strSQL1 = KEY_SECRET + "= ? and " + KEY_REGISTER_ACCOUNT + "= 1";
            db.delete(ACCOUNT_TABLE_NEW, strSQL1, new String[]{String.valueOf(secretKey)});
            db.close();

            if (getAccountCount() <= 0) {
                MainActivity.empty_list = true;
            }
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rewrites the display fields of the row with this _id on a separate connection. Returns false
     * only when the update throws; when no row has that id, update changes nothing and the method
     * still returns true.
     */
    public boolean updateAccountDetails(Context context, int id, String accountname, String issuername, int drawable_logo
            , String creationTime, String encMethod, String qri) {
        try {

            ContentValues values = new ContentValues();
            values.put(KEY_ACCNAME, issuername);
            values.put(KEY_ISSUER_NAME, accountname);
            values.put(KEY_IMAGE_NUMBER, drawable_logo);
            values.put(KEY_QRI, qri);
            values.put(KEY_ENCRYPTION, encMethod);
            values.put(KEY_CREATION_TIME, creationTime);

            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            // The int id is joined straight into the where clause; id 7 gives "_id=7".
            db.update(ACCOUNT_TABLE_NEW, values, KEY_ACCOUNTID + "=" + id, null);
            db.close();
            Utils.sop("Add_Account=8899=" + drawable_logo);
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);

        } catch (android.database.sqlite.SQLiteConstraintException exception) {
            Utils.sop("updateLogo=db3="+drawable_logo+","+accountname);
            exception.printStackTrace();
            return false;
        } catch (Exception e) {
            Utils.sop("updateLogo=db4="+drawable_logo+","+accountname);
            e.printStackTrace();
            return false;
        } finally {
            // Logged on every path, after a success and after either catch.
            Utils.sop("updateLogo=db5="+drawable_logo+","+accountname);
        }
        return true;
    }

    /**
     * Sets the position of one row, found by _id, to newCount; 4 and 12 give acc_number 4 for the
     * row with _id 12. Other rows are not shifted, so a reorder must update each moved row.
     */
    public void updateAccountNumber(Context context, int newCount, int currentId) {


        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ACC_POSITION, newCount);
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            db.update(ACCOUNT_TABLE_NEW, values, KEY_ACCOUNTID + "=" + currentId, null);
            db.close();

            Utils.myLogs(TAG + " ", "Position UpdatedKEY_ACC_POSITION   " + newCount + "  rowid" + currentId);
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores secret, image and position in the local account table. A repeated secret is ignored
     * and -1 is returned. The finally block counts account_table_new, not the local table, so
     * empty_list follows the main account count.
     */
    public long insertLocalAccountDetails(String secretKey, int image_number, int acc_number) {

        long ret = -1;
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SECRET, secretKey);
            values.put(KEY_IMAGE_NUMBER, image_number);
            values.put(KEY_ACC_POSITION, acc_number);

            ret = db.insertWithOnConflict(LOCAL_ACCOUNT_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (SQLiteConstraintException exception) {

            Utils.myLogs("Ap", "Duplicate Account added.");

        } catch (Exception e) {
            Utils.myLogs("Ap", "Duplicate Account added.");
            e.printStackTrace();
        } finally {

            if (getAccountCount() > 0) {

                MainActivity.empty_list = false;
            }
        }
        return ret;
    }

    /**
     * Sets the position of the local row whose secret matches. When no row has that secret,
     * nothing changes and no error is reported.
     */
    public void updateLocalAccountNumber(Context context, int ac_number, String acc_secret) {

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ACC_POSITION, ac_number);
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            db.update(LOCAL_ACCOUNT_TABLE, values, KEY_SECRET + "=?", new String[]{String.valueOf(acc_secret)});
            db.close();
            Utils.myLogs(TAG + " ", "Position UpdatedKEY_ACC_POSITION   " + ac_number);
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null where clause the update applies to every login row; on an empty table it changes
     * nothing, because there is no insert fallback. Returns true in every case, even when the
     * update throws.
     */
    public boolean updateLoginDetailTable(String loginId, String loginName, String mac, String password, int status) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_LOGIN_ID, loginId);
            values.put(KEY_LOGIN_NAME, loginName);
            values.put(KEY_DEVICE_MAC, mac);
            values.put(KEY_PASSWORD, password);
            values.put(KEY_VERIFICATION_STATUS, status);

            Utils.myLogs(TAG, "LoginId : " + loginId + " :  loginName : " + loginName + " mac : " + mac + " verificationStatus : " + status);

            db.update(LOGIN_DETAILS_TABLE, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes all eight login fields through update with a null where clause. It only fills rows
     * that already exist, such as one added by insertSessionID; on an empty table nothing is
     * stored. Returns true in every case.
     */
    public boolean insertLoginDetailTable(String sessionId, String mobileNumber, int countryCode, String loginId, String loginName, String mac, String password, int status) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SESSION_ID, sessionId);
            values.put(KEY_MOBILE_NUMBER, mobileNumber);
            values.put(KEY_COUNTRY_CODE, countryCode);
            values.put(KEY_LOGIN_ID, loginId);
            values.put(KEY_LOGIN_NAME, loginName);
            values.put(KEY_DEVICE_MAC, mac);
            values.put(KEY_PASSWORD, password);
            values.put(KEY_VERIFICATION_STATUS, status);

            Utils.myLogs(TAG, "LoginId : " + loginId + " :  loginName : " + loginName + " mac : " + mac + " verificationStatus : " + status);

            db.update(LOGIN_DETAILS_TABLE, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Walks every login row and overwrites the same DTO each pass, so the values come from the
     * last row returned. With no rows the DTO keeps its defaults.
     */
    public LoginDTO getMobileDetails() {

        LoginDTO loginDTO = new LoginDTO();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + LOGIN_DETAILS_TABLE, null);
        if (cursor.moveToFirst()) {
            do {

                loginDTO.setMobileNumber(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MOBILE_NUMBER)));
                loginDTO.setCountryCode(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_COUNTRY_CODE)));
                loginDTO.setVerificationStatus(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_VERIFICATION_STATUS)));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return loginDTO;
    }

    /**
     * Counts the login rows; more than one can exist because insertSessionID adds a row on each
     * call.
     */
    public int getLoginCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + LOGIN_DETAILS_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Counts account_table_new by loading every row and taking the cursor size; the result matches
     * getAccountCount.
     */
    public int getAccountDetailsCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + ACCOUNT_TABLE_NEW;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;

    }

    /**
     * Overwrites the session id on every login row. Returns -1 in every case, so the return value
     * carries no result.
     */
    public long updateSessionId(String sessionId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SESSION_ID, sessionId);
            db.update(LOGIN_DETAILS_TABLE, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Adds a login row holding only the session id; the other columns take their defaults, NULL or
     * 0 for country code and verification status. The login table has no unique column, so
     * CONFLICT_IGNORE never triggers and repeated calls add more rows. Returns the new rowid, or
     * -1 if the insert throws.
     */
    public long insertSessionID(String sessionId) {

        long ret = -1;
        SQLiteDatabase db = getWritableDatabase();

        try {
            Utils.myLogs(TAG, "*****************INSERTING Session ID");
            ContentValues values = new ContentValues();
            values.put(KEY_SESSION_ID, sessionId);
            ret = db.insertWithOnConflict(LOGIN_DETAILS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Updates country code and mobile number on every login row; the INTEGER affinity stores a
     * numeric string such as '44' as 44. Returns true in every case.
     */
    public boolean updateMobileNumber(String countryCode, String mobileNumber) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_COUNTRY_CODE, countryCode);
            values.put(KEY_MOBILE_NUMBER, mobileNumber);
            db.update(LOGIN_DETAILS_TABLE, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fills the DTO from the last row the query returns, which has no ORDER BY; an empty table
     * gives a DTO with its defaults.
     */
    public LoginDTO getSessionDetails() {

        LoginDTO loginDTO = new LoginDTO();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + LOGIN_DETAILS_TABLE, null);
        if (cursor != null) {

            if (cursor.moveToLast()) {
                loginDTO.setLoginID(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_LOGIN_ID)));
                loginDTO.setSessionID(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SESSION_ID)));
                loginDTO.setLoginName(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_LOGIN_NAME)));
                loginDTO.setDeviceMac(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_DEVICE_MAC)));
                loginDTO.setCountryCode(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_COUNTRY_CODE)));
                loginDTO.setMobileNumber(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MOBILE_NUMBER)));
                loginDTO.setVerificationStatus(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_VERIFICATION_STATUS)));
                loginDTO.setPassword(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_PASSWORD)));
            }
            cursor.close();
        }
        return loginDTO;
    }

    /**
     * Static, so it reads through a handle the caller already holds. Like getMobileDetails, it
     * loops over every row and keeps the last row's session id, MAC, login id and password.
     */
    public static LoginDTO getLoginSessionDetails(SQLiteDatabase db) {

        LoginDTO loginDTO = new LoginDTO();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + LOGIN_DETAILS_TABLE, null);
        if (cursor.moveToFirst()) {
            do {

                loginDTO.setSessionID(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SESSION_ID)));
                loginDTO.setDeviceMac(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_DEVICE_MAC)));
                loginDTO.setLoginID(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_LOGIN_ID)));
                loginDTO.setPassword(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_PASSWORD)));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return loginDTO;
    }

    /**
     * Removes every login row but keeps the table, so a later insertSessionID starts a fresh
     * single row.
     */
    public void deleteLoginTableEntry() {

        SQLiteDatabase db = getWritableDatabase();
        Utils.myLogs(TAG, "***************************Deleting Login Table************************************");

        try {
            db.delete(LOGIN_DETAILS_TABLE, null, null);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //For Push Notification
    public long insertPushDetailsTable(PushResponseDTO dto) {
        // Copies the DTO into a new push row and returns its push_row_id. A transaction id already
        // stored is ignored under UNIQUE(push_txn_id) and -1 comes back, so an earlier row for
        // that id keeps its fields.
        long ret = -1;

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SERVICE_NAME, dto.getService_name());
            values.put(KEY_LOCATION, dto.getLocation());
            values.put(KEY_ORG_NAME, dto.getOrg_name());
            values.put(KEY_IS_MOBILE, dto.getIs_molbile());
            values.put(KEY_PUSH_TXN_ID, dto.getPush_txn_id());
            values.put(KEY_EXPIRE_TIME, dto.getExpire_time());
            values.put(KEY_REQUEST_TIME, dto.getRequest_time());
            values.put(KEY_BROWSER_NAME, dto.getBrowser_name());
            values.put(KEY_LOGIN_IP, dto.getLogin_ip());
            values.put(KEY_PUSH_LOGIN_NAME, dto.getLogin_name());
            values.put(KEY_OS_NAME, dto.getOs_name());
            values.put(KEY_PUSH_STATUS, dto.getServ_status());
            values.put(KEY_RESPONSE_TIME, dto.getExpire_time());

            Utils.myLogs("Notification ", "// INSERTING PUSH_DATA ");
            Utils.myLogs("Notification ", "dto.getServ_status() : " + dto.getServ_status() + dto.getBrowser_name() + dto.getLocation() + dto.getPush_txn_id());
            ret = db.insertWithOnConflict(PUSH_DETAIL_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Changes status and response time only for the row with this transaction id whose status is
     * still PUSH_FETCHED. After the status moves to another value, a second call matches nothing.
     * Returns true even when no row matched or the update threw.
     */
    public boolean updatePushStatus(String push_status, String res_time, String txn_id) {

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PUSH_STATUS, push_status);
            values.put(KEY_RESPONSE_TIME, res_time);

            Utils.myLogs(TAG + " ", "KEY_PUSH_STATUS : " + push_status + "response_time : " + res_time + "  KEY_PUSH_TXN_ID :  " + txn_id);
            db.update(PUSH_DETAIL_TABLE, values, KEY_PUSH_TXN_ID + "= ? AND " + KEY_PUSH_STATUS + " = 'PUSH_FETCHED'",
                    new String[]{String.valueOf(txn_id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Uses the same PUSH_FETCHED filter as updatePushStatus, so it too changes a row only while
     * its status is PUSH_FETCHED.
     */
    public boolean updatePushStatusSecondTime(String push_status, String res_time, String txn_id) {

        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PUSH_STATUS, push_status);
            values.put(KEY_RESPONSE_TIME, res_time);
            Utils.myLogs(TAG + " ", "KEY_PUSH_STATUS : " + push_status + "response_time : " + res_time + "  KEY_PUSH_TXN_ID :  " + txn_id);

            db.update(PUSH_DETAIL_TABLE, values, KEY_PUSH_TXN_ID + "= ? AND " + KEY_PUSH_STATUS + " = 'PUSH_FETCHED'",
                    new String[]{String.valueOf(txn_id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns up to 25 push rows, newest request time first, as an open cursor on its first row,
     * or null if the query throws. The connection opened by name is not closed here.
     */
    public Cursor getPushNotificationDetails(Context context) {
        // makes sure the database exists and is up to date before opening it directly
        getReadableDatabase();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            // Rows beyond the 25 latest stay in the table but are not returned.
            int limit = 25;
            cursor = db.query(PUSH_DETAIL_TABLE, new String[]{KEY_PUSH_ROW_ID, KEY_SERVICE_NAME, KEY_LOCATION,
                            KEY_ORG_NAME, KEY_IS_MOBILE, KEY_PUSH_TXN_ID, KEY_EXPIRE_TIME, KEY_REQUEST_TIME, KEY_BROWSER_NAME,
                            KEY_LOGIN_IP, KEY_PUSH_LOGIN_NAME, KEY_OS_NAME, KEY_PUSH_STATUS, KEY_RESPONSE_TIME},
                    null, null, null, null, KEY_REQUEST_TIME + " desc", "" + limit);

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the stored status for this transaction id, or an empty string when no row has it.
     */
    public String getPushStatus(String txn_id) {
        String statusStr = "";
        String selectQuery = "SELECT push_status FROM " + PUSH_DETAIL_TABLE + " WHERE " + KEY_PUSH_TXN_ID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(txn_id)});

        if (c != null) {

            int count = c.getCount();
            if (count > 0) {
                if (c.moveToFirst()) {
                    statusStr = c.getString(c.getColumnIndex(KEY_PUSH_STATUS));
                }
            }

            c.close();
        }
        return statusStr;
    }

    /**
     * Finds the record by request time, not by transaction id. If several rows share that time,
     * the last one returned is used; with no match the DTO keeps its defaults.
     */
    public PushResponseDTO getPushDetails(String requestTime) {
        String selectQuery = "SELECT * FROM " + PUSH_DETAIL_TABLE + " WHERE " + KEY_REQUEST_TIME + " = ?";
        PushResponseDTO pushResponseDTO = new PushResponseDTO();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(requestTime)});


        if (c != null) {

            if (c.moveToLast()) {
                pushResponseDTO.setPush_txn_id(c.getString(c.getColumnIndex(DBHelper.KEY_PUSH_TXN_ID)));
                pushResponseDTO.setOrg_name(c.getString(c.getColumnIndex(DBHelper.KEY_ORG_NAME)));
                pushResponseDTO.setLogin_name(c.getString(c.getColumnIndex(DBHelper.KEY_PUSH_LOGIN_NAME)));
                pushResponseDTO.setLogin_ip(c.getString(c.getColumnIndex(DBHelper.KEY_LOGIN_IP)));
                pushResponseDTO.setLocation(c.getString(c.getColumnIndex(DBHelper.KEY_LOCATION)));
                pushResponseDTO.setService_name(c.getString(c.getColumnIndex(DBHelper.KEY_SERVICE_NAME)));
                pushResponseDTO.setRequest_time(c.getString(c.getColumnIndex(DBHelper.KEY_REQUEST_TIME)));
                pushResponseDTO.setResponse_time(c.getString(c.getColumnIndex(DBHelper.KEY_RESPONSE_TIME)));
                pushResponseDTO.setBrowser_name(c.getString(c.getColumnIndex(DBHelper.KEY_BROWSER_NAME)));
                pushResponseDTO.setOs_name(c.getString(c.getColumnIndex(DBHelper.KEY_OS_NAME)));
                pushResponseDTO.setExpire_time(c.getString(c.getColumnIndex(DBHelper.KEY_EXPIRE_TIME)));
                pushResponseDTO.setServ_status(c.getString(c.getColumnIndex(DBHelper.KEY_PUSH_STATUS)));

            }

            c.close();
        }

        return pushResponseDTO;
    }

    /**
     * Deletes the record with this transaction id on a separate connection and closes it. If the
     * push table is then empty it sets MainActivity.push_empty_list, and it notifies the same
     * ACCOUNT_URI used for account changes. Within this class, push_empty_list is set only here.
     */
    public void deletePushDetails(Context context, String Txn_id) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(
                    DATABASE_NAME,Context.MODE_PRIVATE,
                    null);
            db.delete(PUSH_DETAIL_TABLE, KEY_PUSH_TXN_ID + " = ?", new String[]{String.valueOf(Txn_id)});
            db.close();
            Utils.myLogs(TAG, "Push details deleted : " + Txn_id);
            if (getPushNotificationCount() <= 0) {
                MainActivity.push_empty_list = true;
            }
            context.getContentResolver().notifyChange(ACCOUNT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
