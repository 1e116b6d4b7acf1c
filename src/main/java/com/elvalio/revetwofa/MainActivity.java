/*
 * Runs the app's main screen: it loads stored OTP accounts from the local database into a
 * draggable list, opens the OTP view on a tap, and offers edit and delete through a contextual
 * action mode on a long press. It also drives every server exchange started here: account sync,
 * re-encode, account encryption, push fetch, device details and logout. Each response callback
 * either finishes its step or starts the next one. A "Session Expired" reply goes to a
 * matchDetails re-login whose callback repeats the original request, chosen by a string tag.
 * Public static flags such as old_accounts, account_modified, sync_delayed_due_internet and
 * sentToBackground carry state between lifecycle callbacks and other screens. onCreate sets up
 * preferences, the database, the native library, the password hash, the lock screen, the time
 * offset and the list load, in that order.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.DataValues;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.dragList.DragItem;
import com.elvalio.revetwofa.dragList.DragListView;
import com.elvalio.revetwofa.home.NotificationList;
import com.elvalio.revetwofa.home.PushResponseActivity;
import com.elvalio.revetwofa.login.TaskCallback;
import com.elvalio.revetwofa.security.Create_Password_hash;
import com.elvalio.revetwofa.security.DeCryptor;
import com.elvalio.revetwofa.security.EnCryptor;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPGetTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.settings.NetWorkBroadCast;
import com.elvalio.revetwofa.settings.PinProtectionSettingsActivity;
import com.elvalio.revetwofa.settings.SettingsActivity;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.NotifyCallback;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, list item listener and notify callback. Its single
 * onPostExecute(boolean, String) serves as both the HTTPPostTask and HTTPCookieTask callback, and
 * the device-details request in hitDeviceDetailRequest uses it that way.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements View.OnClickListener,ItemAdapter.ClickListener,TaskCallback,NotifyCallback,HTTPPostTask.HttpPostCallback,HTTPCookieTask.HttpPostCookieCallback{

    /**
     * Registered for connectivity changes at the end of onCreate and unregistered in onDestroy, so
     * it lives for the whole activity lifetime.
     */
    private final NetWorkBroadCast netWorkBroadCast=new NetWorkBroadCast();
    public static final String TAG1="Test11";
    private static final String SAMPLE_ALIAS = "MYALIAS";
    public static final String TAG="MainActivity";
    boolean is_sync_before_logout=false;
    /**
     * Unique device ID filled in onCreate. Each matchDetails re-login request sends it.
     */
    public  static String deviceId;
    int device_platform_version;
    public  static String getModelName;
    /**
     * FCM token copied from preferences in onCreate. Push and device-details requests read the
     * preference again rather than this field.
     */
    public static String fcmId;
    /**
     * Holds the application context, not the activity. Static code such as resetPreferences and
     * the network tasks reach it without an activity reference, but it is null until the first
     * onCreate runs.
     */
    public static Context context;
    /**
     * Set only when still null, so it keeps the time of the first onCreate in the process, even
     * across activity re-creation.
     */
    public static String last_sync_time=null;
    /**
     * True when a sync could not reach the server (offline) or the server answered failure code 2,
     * 3 or 9. The exit menu item then runs a full sync before logging out instead of logging out
     * directly.
     */
    public static boolean sync_delayed_due_internet = false;
    /**
     * When true, the next onResume starts a sync (or marks it delayed if offline) and then clears
     * the flag, so the sync happens once per setting.
     */
    public static boolean old_accounts=false;
    /**
     * Filled by setUpView from DBHelper.emptyDb. Together with the registration-account count, it
     * decides whether the "no registered account" panel is shown.
     */
    public static boolean empty_list=true;
    public static boolean push_empty_list=true;
    /**
     * Set when another screen changed an account. onResume then reloads the list with
     * queryDB(false), which skips create_Accounts, and resets the flag.
     */
    public static boolean account_modified=false;
    // VARIABLES
    DBHelper mydb;
    /**
     * Offline alert shown by refreshItems. onNotify(0) dismisses it, so onNotify relies on
     * refreshItems having set it first.
     */
    Dialog d;
    /**
     * Shared cursor for create_Accounts, which closes it in its finally block. DBQuery opens its
     * own cursor instead.
     */
    Cursor cursor;
    Context cxt;
    /**
     * Logo drawables indexed by an account's image number. initViewElements loads it, and the
     * delete confirmation dialog uses it for its icon.
     */
    private TypedArray mIcons;
    private DragListView mDragListView;
    LinearLayout no_register_account,tap_to_refresh_main;
    SwipeRefreshLayout mySwipeRefreshLayout;
    boolean position_changed = false;
    int selectedItem=-1;
    /**
     * Contextual action mode started by a long press. A tap, a new long press and onResume each
     * finish it if it is present.
     */
    public ActionMode mMode;
    /**
     * Row view of the last long-pressed item. ModeCallback.onDestroyActionMode resets that row's
     * background when the mode ends.
     */
    View v;
    ActionBar actionBar;
    DialogUpdatePlaystore dialog;
    public static String app_version;
    FrameLayout container1;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    PackageInfo pInfo;
    Boolean loading_complete=false;
    Boolean loadingScreenVisible;
    boolean from_push;
    /**
     * Set in onStop when the whole app goes to the background. onStart reads it to show the lock
     * screen, then clears it.
     */
    public static boolean sentToBackground;
    /**
     * Identifier passed to the password-hash thread started in onCreate.
     */
    static String currentID="1";
    /**
     * Backing list for the account adapter; positions in click callbacks index straight into it.
     * DBQuery.onPreExecute swaps in a new list, and setupListRecyclerView builds a fresh adapter
     * around it.
     */
    private ArrayList<DataValues> mItemArray= new ArrayList<>();
    /**
     * Set after a confirmed delete. The next DBQuery.onPostExecute then starts a sync (or marks it
     * delayed) and clears the flag.
     */
    boolean accounted_deleted=false;
    /**
     * Static so that the static resetPreferences can zero the notification count. It is assigned
     * in onCreate, which must run before resetPreferences is called.
     */
    static ServerPrefs servPref;
    /**
     * Source of the unread notification count drawn on the bell menu icon.
     */
    ServerPrefs notifyPref;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    Button float_button;
    /**
     * Replaced with a new instance on every create_Account_otp_User call, so the decoded-secret
     * buffer belongs to that one call.
     */
    SecureWrapper secureWrapper;

    // PROPERTIES FOR FINGERPRINT
    private KeyguardManager keyguardManager;
    /**
     * Assigned only on API 23 and above. hitDeviceDetailRequest touches it only behind the same
     * version check, so it stays null on older devices.
     */
    private FingerprintManager fingerprintManager;

    // FINGERPRINT::: ends

    // Properties for encryption
    EnCryptor encryptor;
    /**
     * Stays null if the constructor throws one of the keystore or certificate exceptions caught in
     * onCreate.
     */
    DeCryptor decryptor;
    /**
     * Account of the last tap or long press. The action-mode edit and delete handlers read it
     * after the long press that set it.
     */
    DataValues clicked_dv ;

    /**
     * Rebuilt on every setupListRecyclerView call. onResume only calls notifyDataSetChanged on it
     * when it already exists.
     */
    ItemAdapter listAdapter ;
    /**
     * Sets up views, preferences, the database, the native helper and the encryption helpers, then
     * loads the account list and reports device details when online. The lock screen and the time
     * offset depend on values stored by earlier runs.
     */
    @SuppressLint("BatteryLife")
    @Override
    protected  void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        Utils.myLogs(TAG, "Library Loaded    onCreate");
        // Separate application-context copy used by refreshItems and the push-fetch request.
        cxt = getApplicationContext();
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();

        // SETTING FINGERPRINT AUTHENTICATION, IF MARSHMALLOW AND ABOVE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fingerprint system service exists only from API 23, hence the guard.
            fingerprintManager =
                    (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        keyguardManager =
                (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);


        // FINGERPRINT SETTINGS END

        tap_to_refresh_main=findViewById(R.id.tap_to_refresh_main);
        no_register_account=findViewById(R.id.no_register_account);
        // Static context is assigned here, before any network task or resetPreferences can use it.
        context= getApplicationContext();

        // Hidden during setup and shown again by displayMainLayout later in this method.
        actionBar.hide();

        notifyPref = new ServerPrefs();
        servPref = new ServerPrefs();

        loadingScreenVisible = true;


        preferences= new AccountPreferences(this);
        // Single editor reused for every preference write in this class. Some writes commit, which
        // is synchronous, and others apply, which is asynchronous.
        prefEditor=preferences.prefsReveSecure().edit();

        mydb = new DBHelper(this);

        fcmId=preferences.getString("com.elvalio.revetwofa.fcm_id");
        deviceId = Utils.getUniqueDeviceID(context);
        device_platform_version = Utils.androidVersion();
        getModelName = Utils.getDeviceName();

        // Only the first creation in the process records the time; later creations keep that
        // value.
        if (last_sync_time==null){
            last_sync_time = "" + System.currentTimeMillis();
        }

        try{
            System.loadLibrary("SecureC");
        }catch(Exception ex){
            Toast.makeText(MainActivity.this, "Errors Loading Library", Toast.LENGTH_SHORT).show();
        }


        // SplashScreen.createObjOnce guards initHashmap so it runs once per process. Setting it to
        // 1 stops repeated onCreate calls from running it again.
        if(SplashScreen.createObjOnce==0) {
            SecureWrapper obj = new SecureWrapper();
            obj.initHashmap();
            SplashScreen.createObjOnce = 1;
            Utils.myLogs(TAG, "Library Loaded    " + SplashScreen.createObjOnce);
        }

        try{
            // pInfo stays null if the package lookup fails. GetAllAccountsTaskComplete reads its
            // versionCode.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Utils.myLogs(TAG, "MainActivity     "+SplashScreen.createObjOnce);

        // INSTANTIATING ENCRYPTION CLASSES
        encryptor = new EnCryptor();
        try {
            // Construction can fail with keystore or certificate errors. These are only printed,
            // leaving decryptor null.
            decryptor = new DeCryptor();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            e.printStackTrace();
        }

        // INSTANTIATING ENCRYPTION CLASSES :::: ENDS

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            // Handles local broadcasts registered in onResume and removed in onPause, so it only
            // acts while the screen is in the foreground. The "registrationComplete" action it
            // also receives falls through with no effect.
            @Override
            public void onReceive(Context context, Intent intent) {

                    // new push notification is received
                    if (intent.getAction().equals("pushNotification")) {
                        String from = intent.getStringExtra("from");
                        String message = intent.getStringExtra("message");
                        String push_txn_id = intent.getStringExtra("push_txn_id");
                        String service_name = intent.getStringExtra("service_name");
                        String org_name=intent.getStringExtra("org_name");
                        String exp_time= intent.getStringExtra("exp_time");

                        Utils.myLogs(TAG, "push_txn_id  : "+push_txn_id);
                        // A "data" push opens PushResponseActivity with the transaction, service,
                        // organisation and expiry extras; a "notification" push does nothing here.
                        if (from.equalsIgnoreCase("data")){
                            Intent intent1=new Intent(MainActivity.this,PushResponseActivity.class);
                            intent1.putExtra("from", "main_activity");
                            intent1.putExtra("service_name", service_name);
                            intent1.putExtra("push_txn_id", push_txn_id);
                            intent1.putExtra("org_name", org_name);
                            intent1.putExtra("exp_time", exp_time);
                            MainActivity.this.startActivity(intent1);
                        }else if (from.equalsIgnoreCase("notification")){

                        }
                    }
                }



        };

        // Stays empty when decryption fails or the stored salt is missing; the hash is then built
        // from an empty salt.
        String saltToDecode="";
        // Recomputes the password hash on a background thread until the receivedSalt flag is set.
        // On API 19 and above the stored salt is KeyHelper-encrypted and is decrypted first, and
        // any decryption exception is swallowed. Older versions store it plain.
        if (!preferences.getBoolean("com.elvalio.revetwofa.receivedSalt")){
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                KeyHelper keyHelper=KeyHelper.getInstance(context);
                try {
                    saltToDecode= keyHelper.decrypt(MainActivity.this,preferences.getString("com.elvalio.revetwofa.saltToEncode"));
                    Utils.myLogs("EncryptedSalt=dec=",preferences.getString("com.elvalio.revetwofa.saltToEncode"));
                }catch(Exception e){

                }

            }else{
                saltToDecode= preferences.getString("com.elvalio.revetwofa.saltToEncode");
            }

            // Country code followed by mobile number, read in two separate getMobileDetails calls;
            // for example code "1" and number "5550100" give "15550100".
            String combinedID= mydb.getMobileDetails().getCountryCode()+mydb.getMobileDetails().getMobileNumber();
            // Receives the handler field as it is at this moment, the subclass whose handleMessage
            // stores the hash. initViewElements later replaces the field, but this thread already
            // holds the original reference.
            Create_Password_hash hashing=new Create_Password_hash(handler,MainActivity.this,currentID,combinedID,saltToDecode);
            hashing.start();

        }

        displayFirebaseRegId();


        // On clicking custom push notification notification
        // Extracting intent extra from intent send from push notification

        Intent intent=getIntent();
        Utils.myLogs(TAG,"custom_notification : "+intent.hasExtra("from"));



        // A launch from the app's own notification carries from=custom_notification and starts a
        // sync at once; any exception here is only printed.
        if (intent.hasExtra("from")){

            try {
                if ((intent.getStringExtra("from")).equalsIgnoreCase("custom_notification")){

                    createSyncRequest();

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // A missing extra returns false; the catch also covers unexpected failures while reading
        // the extras.
        try {
            from_push = intent.getBooleanExtra("from_push", false);

        }catch (Exception e){
            from_push = false;
        }

        // Opened from a push notification: finish this activity
        if (from_push){
          finish();
        }

        // setUpView must come first: it finds the list, refresh and container views that
        // DBQuery.onPostExecute and displayMainLayout later use.
        setUpView();
        displayMainLayout();

        // initViewElements loads the logo array that the delete dialog needs.
        initViewElements();

        // A set app password shows the lock screen on every fresh creation unless the launch came
        // from a push.
        if ((preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet")) && !from_push) {
            Utils.sop("LockScreen Appear=onCreate=="+sentToBackground);
            Intent i = new Intent(MainActivity.this, PasswordActivityNew.class);
            i.putExtra("received_from", "normal");
            startActivity(i);
        }

        if(!SplashScreen.time_set){

            Utils.myLogs(" Time Set",""+SplashScreen.time_set);

        }

        Utils.myLogs("Shared Time Difference",preferences.getString("com.elvalio.revetwofa.time_sync"));

        // Restores the NTP offset in milliseconds saved by TimeSync. A missing or non-numeric
        // value gives 0; for example "-1500" gives -1500, and "" gives 0.
        try {


            String get_string= preferences.getString("com.elvalio.revetwofa.time_sync").trim();
            SplashScreen.time_difference = Long.parseLong(get_string);
        }catch (Exception e){
            SplashScreen.time_difference = 0;
        }

        // true makes DBQuery.onPostExecute also call create_Accounts to register every account
        // with the native OTP engine.
        queryDB(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(netWorkBroadCast, intentFilter);

        // When offline, isLockChange is left true. The device-details callback sets it false after
        // the next report.
        if (Utils.isNetworkConnected(this)){
            hitDeviceDetailRequest();
        }else {
            PinProtectionSettingsActivity.isLockChange = true;
        }

    }

    /**
     * Finds the list, refresh layout and add button, wires their listeners and builds the first
     * (empty) adapter. It then shows or hides the "no registered account" panel.
     */
    private void setUpView() {

        container1 =  findViewById(R.id.container);
        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        setupListRecyclerView();

        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        // Dragging is the only way to reorder accounts; the start callback does nothing.
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int i) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // After a real move, every item is renumbered from its index in mItemArray, the
                // list handed to the adapter, and each number is written to the database. For
                // example, dragging the third of three items to the top stores 0, 1, 2 in the new
                // order.
                if (fromPosition != toPosition) {
                    position_changed = true;
                    for (int kj = 0; kj < mItemArray.size(); kj++) {
                        DataValues dataValues2 = mItemArray.get(kj);
                        dataValues2.setAcc_number(kj);
                        mydb.updateAccountNumber(MainActivity.this, dataValues2.getAcc_number(), dataValues2.getRow_id());
                    }
                }
            }
        });


        // Pull-to-refresh fetches pending push requests from the server rather than reloading
        // accounts.
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                        // This method performs the actual data-refresh operation.
                        refreshItems();
                    }
                }
        );

        float_button=findViewById(R.id.add_account);
        float_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openAddAccount();
            }
        });


        // Uses the DBHelper singleton, while the rest of the class mostly uses mydb.
        if (DBHelper.getInstance(this).emptyDb()){
            empty_list = true;
        }else{
            empty_list = false;

        }

        if (DBHelper.getInstance(this).emptyPushNotificationDb()){
            push_empty_list = true;
        }else {
            push_empty_list = false;
        }

        // The panel shows when the account table is empty or when it has no registration account;
        // the background resource is the same in every branch.
        if(empty_list){
            no_register_account.setVisibility(View.VISIBLE);
            container1.setBackgroundResource(R.drawable.app_bg);
        }else{
            if(mydb.getRegisterationAccountsCount()==0){
                no_register_account.setVisibility(View.VISIBLE);
                container1.setBackgroundResource(R.drawable.app_bg);
            }else{
                no_register_account.setVisibility(View.GONE);
                container1.setBackgroundResource(R.drawable.app_bg);
            }
        }
    }


    /**
     * When online, it fetches all pending pushes; an exception while sending shows an info alert.
     * When offline, it shows a notify dialog whose OK calls back onNotify(0) to close it and stop
     * the spinner.
     */
    void refreshItems() {
        if (Utils.isNetworkConnected(context)) {
            try {
                push_get_all_request();
            } catch (Exception e){
                Utils.infoDialog(context, "Alert", "Please check your internet connection.");
                e.printStackTrace();
            }
        }else{

            d = Utils.notifyDialog(this, "Alert", "Please check your internet connection. ", "", "OK", "",false,true, false,this);
        }

    }


    /**
     * Called after push results arrive, or from onNotify, so the swipe spinner does not keep
     * running.
     */
    void onItemsLoadComplete() {
        // Stop refresh animation
        mySwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Only caller 0, the offline dialog from refreshItems, is handled; it needs d to be set.
     */
    @Override
    public void onNotify(int caller) {
        if (caller == 0){
            d.dismiss();
            onItemsLoadComplete();
        }

    }

    /**
     * Builds a SEND_ALL fetch request with the stored FCM token, sends it prefixed with q= along
     * with the session cookie, and lets SendAllRequestCallback store the results.
     */
    public void push_get_all_request(){

            String fcmID = preferences.getString("com.elvalio.revetwofa.fcm_id");

            JSONObject pushGetAllRequestData = PrepareJSON.prepareFetchRequest("NULL", fcmID, "SEND_ALL");
            HTTPPostTask.createProgressBarDefault(this);
            LoginDTO sessionDetails = mydb.getSessionDetails();
            String cookie = sessionDetails.getSessionID();
            String cookieStr = "q="+pushGetAllRequestData;
            HTTPCookieTask.executeTask(context,new SendAllRequestCallback(), null,cookieStr,cookie, "https://dashboard.authserver.example/R2faREST/rest/pushNotify/pushSendAllNotify");

    }

    /**
     * Creates a new adapter over the current mItemArray for each call, passing the count of other
     * accounts. Any exception is only printed, which leaves the previous adapter in place.
     */
    private void setupListRecyclerView() {
        try {
            mDragListView.setLayoutManager(new LinearLayoutManager(this));

            final int otherAccountsCount = mydb.getOtherAccountsCount();

            Utils.myLogs("MainActivity", "otherAccountCount  :   "+otherAccountsCount);

            // Debug-only loop that logs each item's name and logo index.
            for (int w=0;w<mItemArray.size();w++) {
                DataValues dv = mItemArray.get(w);
                Utils.sop("updateLogo=adapter 100="+dv.getAccount_name()+","+dv.getImage_number());
            }
            listAdapter=new ItemAdapter(mItemArray, R.layout.account_row, R.id.image2,false,this,this,otherAccountsCount);

            mDragListView.setAdapter(listAdapter, true);



            mDragListView.setCanDragHorizontally(false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Only items with a non-empty account name open the OTP view. The row ID, name, period, digit
     * count, logo, image URL, registration flag and tid go along as extras.
     */
    @Override
    public void onItemClicked(View view, int position) {
        clicked_dv=mItemArray.get(position);
        if (clicked_dv.getAccount_name()!=null && !clicked_dv.getAccount_name().equals("")){
            Intent intent =new Intent(MainActivity.this,GenerateOTPViewActivity.class);
            intent.putExtra("accId",this.clicked_dv.getRow_id());
            intent.putExtra("account",this.clicked_dv.getAccount_name());
            // A missing or non-numeric period falls back to 30, as in create_Accounts.
            int period;
            try {
                period=Integer.parseInt(this.clicked_dv.getPeriod());
            } catch (Exception e) {
                period=30;
            }
            intent.putExtra("period",period);
            Utils.sop("Generate OTP period="+period);
            intent.putExtra("digit",this.clicked_dv.getDigits());
            Utils.sop("Generate OTP digit="+this.clicked_dv.getDigits());
            intent.putExtra("account_image",this.clicked_dv.getImage_number());
            intent.putExtra("getImage_src_url",this.clicked_dv.getImage_src_url());
            intent.putExtra("getIs_register_account",this.clicked_dv.getIs_register_account());
            intent.putExtra("tid",this.clicked_dv.getTid());
            startActivity(intent);
            overridePendingTransition(R.anim.pull_up_from_bottom_fast, R.anim.pull_no_where);
        }


        // A tap while the contextual mode is open clears the row highlight and closes the mode.
        if (mMode != null) {

            view.setBackgroundResource(R.color.transparent);

            mMode.finish();
        }
    }

    /**
     * The previous mode is finished before this.v is replaced, so its onDestroyActionMode clears
     * the old row. The new row, position and item are then stored for ModeCallback, and the new
     * row is highlighted. Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClicked(View v, int position) {
        if (mMode != null) {
            v.setBackgroundResource(R.color.transparent);

            mMode.finish();
        }
        this.v=v;
        DataValues item_clicked = mItemArray.get(position);
        this.selectedItem=position;

        this.clicked_dv=item_clicked;
        mMode=startSupportActionMode(new ModeCallback());
        mMode.setTitle(""+item_clicked.getAccount_name());
        v.setBackgroundResource(R.color.app_ripple_color);
        v.setSelected(true);
        return true;
    }

    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.list_item_background));
        }
    }

    /**
     * isApplicationSentToBackground tells leaving the app apart from moving to another of its own
     * screens. Only leaving the app marks the lock screen as due.
     */
    @Override
    protected void onStop() {
        Utils.myLogs(TAG,"onStop");

        if(Utils.isApplicationSentToBackground(this)){
            sentToBackground=true;
        }
        super.onStop();

    }

    /**
     * With an app password set, returning from the background shows the lock screen once. The flag
     * is cleared on every start so that moves inside the app do not trigger it.
     */
    @Override
    protected void onStart()
    {
        Utils.myLogs(TAG,"onStart");

        if(preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet")){
            Utils.sop("LockScreen Appear="+sentToBackground);
            if(sentToBackground){
                Intent i = new Intent(MainActivity.this, PasswordActivityNew.class);
                i.putExtra("received_from", "normal");
                startActivity(i);
            }
            sentToBackground=false;

        }

        super.onStart();

    }

    @Override
    protected void onRestart()
    {
        Utils.myLogs(TAG,"onRestart");
        super.onRestart();

    }

    @Override
    public void onBackPressed( ) {
        super.onBackPressed();
    }

    /**
     * On version code 15 it runs one sync, guarded by the synced_on_update preference, then starts
     * an NTP time check.
     */
    @Override
    public void GetAllAccountsTaskComplete(String result, Boolean error) {

        Utils.myLogs(TAG, "GetAllAccountsTaskComplete ");


        // The preference is written right after the request starts, so the one-time sync is not
        // repeated even if that request fails.
        if((pInfo.versionCode==15) && !preferences.getBoolean("com.elvalio.revetwofa.synced_on_update")){

          Utils.myLogs(TAG,"Syncing ");
          createSyncRequest();
            prefEditor.putBoolean("com.elvalio.revetwofa.synced_on_update",true).apply();
        }

        Utils.myLogs(TAG,"old_accounts "+old_accounts);

        // SYNCING WITH SYSTEM TIME

        new TimeSync(MainActivity.this).execute();

        // SYNCING WITH SYSTEM TIME ENDS

    }


    /**
     * Runs the account load off the UI thread; initial_create chooses whether the load ends by
     * re-registering accounts with the native OTP engine.
     */
    public  void queryDB(boolean initial_create){
        new DBQuery(this,initial_create).execute();
    }

    /**
     * Replaces the handler field with a plain Handler; the hash thread started earlier in onCreate
     * still holds the original subclass.
     */
    public void initViewElements( ) {
        handler = new Handler();
        mIcons = getResources().obtainTypedArray(R.array.logo_icons);

    }

    /**
     * Receives a Bundle from the password-hash thread and commits its "hash" string synchronously;
     * a message without a Bundle is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            final Bundle bundle = (Bundle) msg.obj;
            if (bundle!=null) {
                String hashed_password = bundle.getString("hash");
                prefEditor.putString("com.elvalio.revetwofa.hash_password",hashed_password).commit();
                Utils.myLogs("HASHING","hash stored");
            }



        }


    };


    /**
     * Walks every account row and registers it with the native OTP engine. It reads column 0 as
     * ID, 1 as account name, 2 as service, 3 as secret, 4 as period, 5 as algorithm, 6 as digits
     * and 8 as the QR URI. Errors end the walk early but are only logged, and the cursor is always
     * closed.
     */
    public void create_Accounts() {
        try {
            cursor = DBHelper.getInstance(this).getAccountDetails(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            cursor.moveToFirst();
            while (!(cursor.isAfterLast())) {
                String account_name = cursor.getString(1);
                String service_name = cursor.getString(2);
                String secret = cursor.getString(3);
                int digits = cursor.getInt(6);
                int id = cursor.getInt(0);
                String algo = cursor.getString(5);
                String qru=cursor.getString(8);
                Utils.myLogs(TAG, account_name + "  " + service_name + " " + digits + " " + id + " " + algo );
                // Period falls back to 30 seconds: "60" gives 60, while null or "abc" give 30.
                int p=30;
                try {
                    p=Integer.parseInt(cursor.getString(4));
                } catch (Exception e) {
                    p=30;
                }
                int checkUser = create_Account_otp_User(secret,qru,account_name,service_name,algo,digits,p,id);
                // A result above 0 counts as created; the default -1 or a native 0 counts as not
                // created.
                if(checkUser>0){
                    Utils.myLogs(TAG, "Acounts created");
                }
                else
                    Utils.myLogs(TAG, "Acounts not created");
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            Utils.myLogs(TAG, "Catch 337");
            ex.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Maps the algorithm name to a native code, base32-decodes the secret into the wrapper's
     * buffer and creates the native OTP user. It returns the native result, or -1 when decoding
     * fails or any call throws.
     */
    public int create_Account_otp_User(String secret, String qr, String userName, String domainName,String algo, int codeLength, int period, int id){
        int timeSync=0;
        int algoType=0;
        // The match is exact and case-sensitive: "SHA1" maps to 1, "SHA-256" to 2, "SHA-512" to 3,
        // "MD5" to 4, and anything else, including "sha1", maps to 0.
        if(algo.contentEquals("SHA1"))
            algoType=1;
        else if(algo.contentEquals("SHA-256"))
            algoType=2;
        else if(algo.contentEquals("SHA-512"))
            algoType=3;
        else if(algo.contentEquals("MD5"))
            algoType=4;
        else
            algoType=0;
        int result=-1;
        int  base32Decodesecretlen=0;
        secureWrapper =  new SecureWrapper();
        try {
            // Byte length in the platform default charset, which base32Decode uses as the input
            // size.
            int secretLength = secret.getBytes().length;
            base32Decodesecretlen = secureWrapper.base32Decode(secret.getBytes(),secureWrapper.base32DecodedSecret,secureWrapper.base32DecodedSecret.length,secretLength);
            Utils.myLogs(TAG, "Secret Size"+base32Decodesecretlen);
            // A negative decoded length means the decode failed, so creation is skipped and the
            // result stays -1; a length of 0 still proceeds.
            if (base32Decodesecretlen>=0){
                try {
                    result = secureWrapper.createOtpUser(id,qr.getBytes(),qr.length(),0,userName.getBytes(),domainName.getBytes(),secureWrapper.base32DecodedSecret,base32Decodesecretlen,null,algoType,codeLength,period,timeSync);
                } catch (Exception e) {
                    Utils.myLogs(TAG, "Errors In Secret Decoding397.");
                }

            }else {
                Utils.myLogs(TAG, "Errors In Secret Decoding400.");
            }
        } catch (Exception e) {
            Utils.myLogs(TAG, "Errors in Secret Decoding403");
        }
        return result;
    }





    /**
     * Only logs whether a Firebase registration ID is stored in the "ah_firebase" preferences;
     * nothing else reads the value here.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        if (!TextUtils.isEmpty(regId)) {
           Utils.myLogs(TAG, "Firebase Reg Id: " + regId);
        } else {
            Utils.myLogs(TAG, "Firebase Reg Id is not received yet! ");
        }
    }


    /**
     * Shows the action bar that onCreate hid, with the main page icon as both logo and icon and no
     * title.
     */
    public void displayMainLayout()
    {
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(getResources().getDrawable(R.drawable.main_page_icon));
        actionBar.setLogo(getResources().getDrawable(R.drawable.main_page_icon));
        actionBar.show();

    }

    /**
     * Set in onCreateOptionsMenu and read in onPrepareOptionsMenu, which the framework calls after
     * the menu is created.
     */
    private MenuItem bell = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        bell =  menu.findItem(R.id.notify);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utils.myLogs("APrna","bellIcon_support");
        // Redraws the bell with the current unread count each time the menu is prepared.
        // onResume's invalidateOptionsMenu makes this run again.
        bell.setIcon(buildCounterDrawable(notifyPref.getNotifyCount(this), R.drawable.notification));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item )
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The exit item syncs first when an earlier sync was delayed, and that sync's callback
        // then logs out. Otherwise it logs out straight away.
        if (id == R.id.notify) {
            openNotification();
            return true;
        }
        if (id == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.action_add_account) {
            openAddAccount();
            return true;
        }
        if (id == R.id.action_about_us) {
            openAboutUs();

            return true;
        }
        if (id == R.id.action_exit) {

            Utils.sop("LogOut= "+sync_delayed_due_internet);
            if (sync_delayed_due_internet){
                createSyncLogoutRequest();
            }else{
                logoutRequest();
            }


            return true;
        }


        return super.onOptionsItemSelected(item);
    }






    private void sessionTimeOutRequest(){
        LoginDTO sessionDetails= mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();
        ProgressDialog pDialog = HTTPGetTask.createProgressBarDefault(this);
        HTTPGetTask.executeTask(context,new SessionTimeOutCallback(),pDialog,cookie, "https://dashboard.authserver.example/R2faREST/rest/v4/login/deleteSession");
    }


    /**
     * Handles the matchDetails re-login reply. The from tag ("Sync", "reEncode", "AccEncryption",
     * "logout" or "send_all_request") picks which request to repeat once a new session is stored;
     * any other tag only refreshes the session.
     */
    public  class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback
    {
        String from;
        MatchDetailCallBack(String from){
            this.from = from;
        }
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs("MainActivity","Network Errors.");
            }else if (result!=null){
                Utils.myLogs("MainActivity","result received");


                ResponseDTO resp = ParseResponse.parseMatchDetailMessage(result);
                // Code 0 is success. Inside it, forceUpdate 0 continues normally and 1 forces the
                // update dialog; other forceUpdate values do nothing.
                if (resp.getCode()== 0){
                    if (resp.getForceUpdate()==0){
                        if (resp.getSessionId()!=null){
                            LoginDTO loginDTO = mydb.getSessionDetails();
                            // The new session is written both as a fresh login row copied from the
                            // old one and as an update. The same ID is then committed to
                            // preferences as a string.
                            mydb.insertLoginDetailTable(resp.getSessionId(), loginDTO.getMobileNumber(), loginDTO.getCountryCode(), loginDTO.getLoginID(), loginDTO.getLoginName(), loginDTO.getDeviceMac(), loginDTO.getPassword(), loginDTO.getVerificationStatus());
                            mydb.updateSessionId(resp.getSessionId());
                            prefEditor.putString("com.elvalio.revetwofa.session_id",resp.getSessionId()+"").commit();

                            // On API 19 and above the new salt is stored KeyHelper-encrypted. If
                            // encryption throws, the plain salt is stored instead, and older
                            // versions always store it plain.
                            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                                KeyHelper keyHelper=KeyHelper.getInstance(context);
                                String saltToEncodeEncrypted= null;
                                try {
                                    saltToEncodeEncrypted = keyHelper.encrypt(context,resp.getSaltToEncode());
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (NoSuchPaddingException e) {
                                    e.printStackTrace();
                                } catch (NoSuchProviderException e) {
                                    e.printStackTrace();
                                } catch (BadPaddingException e) {
                                    e.printStackTrace();
                                } catch (IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                if (saltToEncodeEncrypted!=null){
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncodeEncrypted).apply();
                                }else {
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode",resp.getSaltToEncode()).apply();
                                }
                            }else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode",resp.getSaltToEncode()).apply();
                            }
                            Utils.myLogs(TAG, "Registeration Successful");


                            if (from.equalsIgnoreCase("Sync")){
                                createSyncRequest();
                            }else if (from.equalsIgnoreCase("reEncode")){
                                SendReEncodedData("reEncode");
                            }else if (from.equalsIgnoreCase("AccEncryption")){
                                SendAccEncryptionData();
                            }else if (from.equalsIgnoreCase("logout")){
                                logoutRequest();
                            }else if (from.equalsIgnoreCase("send_all_request")){
                                push_get_all_request();
                            }

                        }


                    }else if (resp.getForceUpdate()==1){


                        // The update dialog's Update button opens the store page through a market
                        // URI and falls back to a web page when no app handles it. Cancel goes to
                        // the home screen, finishes and ends the process.
                        dialog =new DialogUpdatePlaystore(MainActivity.this, "Please update your app to continue using.", "Update", "Cancel");

                        dialog.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String packageName = getPackageName();
                                Utils.myLogs(TAG,"package is  "+packageName);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                }

                                catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }

                                dialog.dismiss();

                            }

                        });

                        dialog.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();


                                Intent startMain = new Intent();
                                startMain.setAction(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startActivity(startMain);
                                finish();
                                System.exit(0);
                            }
                        });


                        dialog.show();

                    }
                }else {
                    // Codes 1, 2, 3 and 9 show a toast. Code 5 wipes the login, account and push
                    // tables, resets preferences and restarts at the splash screen in a new
                    // cleared task. Other codes are only logged via Errors.findError.
                    switch (resp.getCode()){
                        case 1:
                            Utils.myLogs(TAG,"Invalid Request");
                            Utils.myToast(MainActivity.this, "Invalid Request");
                            break;
                        case 2:
                            Utils.myLogs(TAG,"Internal Error");
                            Utils.myToast(MainActivity.this, "Internal Error");
                            break;
                        case 9:
                            Utils.myLogs(TAG,"Incorrect Credential");
                            Utils.myToast(MainActivity.this, "Incorrect Credential");
                            break;
                        case 3:
                            Utils.myLogs(TAG,"Insufficient Data");
                            Utils.myToast(MainActivity.this, "Insufficient Data");
                            break;
                        case 5:
                            mydb.deleteLoginTableEntry();
                            mydb.deleteAccountDetailsTable();
                            mydb.deletePushDetailsTable();
                            resetPreferences(prefEditor);

                            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                            // set the new task and clear flags
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            Utils.myToast(MainActivity.this, "Unauthorised Access");
                            break;
                        default:
                            Utils.myLogs(TAG,"Error : "+Errors.findError(resp.getCode()));
                            break;


                    }
                }
            }
        }

    }

    public  class SessionTimeOutCallback implements HTTPGetTask.HttpGetCallback{
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs("MainActivityReSMSCallback ","Network Errors.");
            }else if (result!=null){
                Utils.myLogs("MainActivityReSMSCallback",result);

            }
        }
    }


    /**
     * Sends every local account, as a JSON array prefixed with q=, to the sync endpoint with the
     * session cookie. CreateSyncRequestCallback then applies the server's copy.
     */
    public  void createSyncRequest(){

        mydb= new DBHelper(this);


        LoginDTO sessionDetails = mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();

        ArrayList<AccountDTO> accountDTOs=new ArrayList<>();
        accountDTOs=PrepareJSON.createAccountDto(mydb.getAccountDetails(MainActivity.this));
        JSONArray obj=PrepareJSON.prepareSyncRequest(accountDTOs);
        String REQUEST="q="+obj;
        Utils.myLogs(TAG,"REQUEST : "+REQUEST);
        ProgressDialog pDialog1 = HTTPCookieTask.createProgressBarDefault(this);

        HTTPCookieTask.executeTask(MainActivity.this,new CreateSyncRequestCallback(), pDialog1,REQUEST,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/data/sync");

    }
    /**
     * Sends the same account payload as a sync to the re-encode endpoint. from is handed to
     * ReEncodeCallback, where "reEncodeBeforeLogout" leads to logout.
     */
    private void SendReEncodedData(String from){

        mydb= new DBHelper(this);

        LoginDTO sessionDetails = mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();

        ArrayList<AccountDTO> accountDTOs=new ArrayList<>();
        accountDTOs=PrepareJSON.createAccountDto(mydb.getAccountDetails(MainActivity.this));
        JSONArray obj=PrepareJSON.prepareSyncRequest(accountDTOs);
        String REQUEST="q="+obj;
        Utils.myLogs(TAG,"REQUEST : "+REQUEST);

        ProgressDialog pDialog =HTTPCookieTask.createProgressBarDefault(MainActivity.this);
        HTTPCookieTask.executeTask(MainActivity.this,new ReEncodeCallback(from), pDialog,REQUEST,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/reEncode");
    }

    /**
     * Applies a sync reply. A session-expired failure re-logs in and retries the sync. Failure
     * codes 2, 3 and 9 re-register the existing local accounts and mark the sync delayed. On
     * success the local table is replaced by the server's accounts, and the reply decides whether
     * a re-encode, an account encryption or a plain list reload follows.
     */
    public  class CreateSyncRequestCallback implements HTTPCookieTask.HttpPostCookieCallback{
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs(TAG,"Network Errors.");
                Utils.myToast(MainActivity.this, " Sync Failed ");
            }else if (result!=null){
                Utils.myLogs(TAG,"result received");


                    // A reply whose status is "failure" goes down the error path; everything else
                    // goes to the success path.
                    if (ParseResponse.isFailure(result)){
                        try {
                            JSONObject jsonObject= new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            String message=jsonObject.getString("message");
                            String status=jsonObject.getString("status");
                            // Only this exact code, message and status triggers the re-login;
                            // other code-10 replies fall to the switch and are ignored.
                            if (code== 10 && message.equalsIgnoreCase("Session Expired") && status.equalsIgnoreCase("failure")){
                                Utils.myLogs(TAG,"initial session failure.Redirecting to login.");
                                relogin("Sync");
                            }
                            else if (status.equalsIgnoreCase("failure")){

                                // Failure codes not listed here fall through with no action and no
                                // toast.
                                switch (code){
                                    case 9:
                                    case 2:
                                    case 3:
                                        Utils.myToast(MainActivity.this, " Accounts Updated ");
                                        create_Accounts();
                                        sync_delayed_due_internet=true;
                                        break;

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {

                        ArrayList<AccountDTO> accounts = new ArrayList<>();
                        // Parsed before the field checks below, so a reply missing reEncode or
                        // AccEncrypt still yields its account list.
                        accounts = ParseResponse.parseSyncResponse(result, MainActivity.this);


                        String reEncodeValue=null;
                        Boolean accEncrypt=null;
                        try {
                            JSONObject resp = new JSONObject(result);

                            try {
                                // An absent reEncode leaves the value null, which skips the
                                // re-encode step.
                                reEncodeValue = resp.getString("reEncode");
                            } catch (Exception e) {
                            }

                            try {
                                // An absent or non-boolean AccEncrypt becomes false, so any JSON
                                // reply has accEncrypt set before the salt is read.
                                accEncrypt = resp.getBoolean("AccEncrypt");
                            } catch (Exception e) {
                                try {
                                    accEncrypt = false;
                                } catch (Exception e1) {

                                }

                            }

                            // getString throws when these keys are absent. The catch then skips
                            // storing the salt and the sync time, but accEncrypt is already set,
                            // so the accounts are still replaced.
                            String saltToEncode = resp.getString("SaltToEncAcc");
                            String  lastSyncTime= resp.getString("lastSyncTime");

                            if (saltToEncode!=null){

                                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                                    KeyHelper keyHelper=KeyHelper.getInstance(context);
                                    String saltToEncodeEncrypted= keyHelper.encrypt(context,saltToEncode);
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncodeEncrypted).apply();
                                }else {
                                    prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncode).apply();
                                }
                            }

                            prefEditor.putString("com.elvalio.revetwofa.last_sync_time",lastSyncTime).apply();



                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A reply that is not JSON at all (accEncrypt never set) fails like a
                        // network error and leaves the local table as it is.
                        if (accEncrypt == null) {
                            Utils.myToast(MainActivity.this, " Sync Failed ");
                            return;
                        }

                        // The whole table is cleared before inserting, so only DTOs that pass
                        // isValid survive the sync.
                        mydb.deleteAccountDetailsTable();

                        for (AccountDTO dto:accounts){
                            if (dto.isValid()){
                                Utils.myLogs(TAG,"Syncing account--- dto.getRow_id( ) : "+dto.getRow_id());
                                mydb.insertAccountsDetails(dto);
                                Utils.myLogs(TAG,"Syncing account--- Acc Id: "+mydb.getAccountId(dto.getSecret() ));

                            }
                        }

                        old_accounts=false;
                        Utils.myLogs(TAG,"MAINACTIVITY : AccEncrypt :  "+accEncrypt);

                        // The order matters: re-encode wins over account encryption, and only when
                        // neither is requested does the list reload and the delayed flag clear.
                        if (reEncodeValue!=null){
                            SendReEncodedData("reEncode");
                        }else if (accEncrypt){
                            Utils.myLogs(TAG,"MAINACTIVITY : AccEncrypt :  "+accEncrypt);
                            SendAccEncryptionData();

                        }else {

                            Utils.myToast(MainActivity.this, " Accounts Updated ");
                            queryDB(true);
                            sync_delayed_due_internet = false;
                        }





                    }

                }

            }
        }







    /**
     * Sends the session cookie to the logout endpoint; LogoutCallback clears local state on
     * success.
     */
    private void logoutRequest( ){
        LoginDTO sessionDetails = mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();
        ProgressDialog pDialog =HTTPGetTask.createProgressBarDefault(this);
        HTTPGetTask.executeTask(MainActivity.this,new LogoutCallback(), pDialog,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/logout");
    }

    /**
     * Clears the login, app-password and fingerprint flags and blanks the stored sync time, salt
     * and password hash. It also zeroes the notification badge count, which needs onCreate to have
     * set servPref and context.
     */
    public static void resetPreferences(SharedPreferences.Editor prefEditor) {


        prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking",false).apply();
        prefEditor.putBoolean("com.elvalio.revetwofa.is_login",false).apply();
        prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet",false).apply();
        prefEditor.putString("com.elvalio.revetwofa.last_sync_time","").apply();
        prefEditor.putString("com.elvalio.revetwofa.saltToEncode","").apply();
        prefEditor.putString("com.elvalio.revetwofa.hash_password","").apply();

        servPref.saveNotifyCount(context,0);
    }

    private void openSettings(){
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openNotification(){
        startActivity(new Intent(this, NotificationList.class));
    }

    private void openAboutUs(){
        startActivity(new Intent(this, AboutusActivity.class));
    }

    /**
     * The add screen opens with its own enter and exit animations instead of the default
     * transition.
     */
    private void openAddAccount(){
        startActivity(new Intent(this, AddAccountActivity.class));
        overridePendingTransition(R.anim.pull_no_where, R.anim.pull_out_to_bottom);
    }

    /**
     * Code 0 wipes the login, account and push tables, resets preferences and restarts at the
     * splash screen. CLEAR_TASK with NEW_TASK removes this activity from the task. Code 2 shows a
     * toast, and code 10 re-logs in with the "logout" tag so the logout is repeated.
     */
    public  class LogoutCallback implements HTTPGetTask.HttpGetCallback{
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs("MainActivityReSMSCallback ","Network Errors.");
            }else if (result!=null){
                Utils.myLogs("MainActivityReSMSCallback",result);

                int code = -1;
                String message = null;
                String status = null;

                try {
                    JSONObject loginObj=new JSONObject(result);
                    // The code is read as a string and parsed, so the reply may carry it as text
                    // or as a number.
                    code= Integer.parseInt(loginObj.getString("code"));
                    status=loginObj.getString("status");
                    message=loginObj.getString("message");
                    switch (code){
                        case 0:
                            mydb.deleteLoginTableEntry();
                            mydb.deleteAccountDetailsTable();
                            mydb.deletePushDetailsTable();


                            resetPreferences(prefEditor);

                            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                            // set the new task and clear flags
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);


                            break;
                        case 2:
                            Utils.myToast(MainActivity.this,"Internal Error");
                            break;

                        case 10:
                            relogin("logout");
                            break;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }


    /**
     * Re-authenticates with the password stored in the session row; from tells MatchDetailCallBack
     * which request to repeat.
     */
    public void relogin(String from){
        createMatchDetailsRequest(mydb.getSessionDetails().getPassword(),from);

    }
    /**
     * Builds the matchDetails request from the device ID, the Android platform constant, the app
     * version and the password as text; a null password becomes the string "null".
     * MatchDetailCallBack(from) handles the reply.
     */
    public  void createMatchDetailsRequest(String password,String from){


        ProgressDialog pDialog = HTTPPostTask.createProgressBarDefault(this);

        String cookie=mydb.getSessionDetails().getSessionID();
        JSONObject obj = PrepareJSON.prepareloginMatchDetails(deviceId,JSONConstants.ANDROID,SplashScreen.app_version,""+password);

        HTTPPostTask.executeTask(context,new MatchDetailCallBack(from), pDialog,obj, "https://dashboard.authserver.example/R2faREST/rest/v4/login/matchDetails");
    }

    @Override
    protected void onDestroy() {
        Utils.myLogs(TAG,"onDestroy MainActivity");
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(netWorkBroadCast);
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        Utils.myLogs(TAG,"onPostResume MainActivity");
        super.onPostResume();
    }

    @Override
    protected void onPause() {

        Utils.myLogs(TAG,"onPause MainActivity");

        // One unregister removes both filters that onResume registered on this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Refreshes the menu badge, reloads the list if another screen changed an account and redraws
     * the adapter. It then registers the push receivers, closes any open contextual mode and runs
     * the one-time sync requested by old_accounts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Utils.sop("updateLogo=onResume="+account_modified);

        invalidateOptionsMenu();

        // false skips create_Accounts, so an account edit only reloads the list.
        if(account_modified){
            queryDB(false);
            account_modified=false;
        }

        if (listAdapter!=null){
            listAdapter.notifyDataSetChanged();
        }

        // Registering Broadcast Receiver to receiver fcm id which is saved in sharedPreference.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));

        // Registering Broadcast Receiver for push notifications.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        Utils.myLogs(TAG,"old_accounts (True/false)  :  "+old_accounts);

        if (mMode != null) {

            mMode.finish();
        }


        // When offline the sync is only marked delayed, and old_accounts is cleared either way, so
        // the next logout runs a sync first instead.
        if(old_accounts){
            Utils.myLogs(TAG,"Task Completed Sync Request and deleting old databse");
            if (Utils.isNetworkConnected(this)){
                createSyncRequest();
            }else {
                sync_delayed_due_internet=true;
            }

            old_accounts=false;

        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // Only the add-account button is handled; other view IDs are ignored.
        switch(v.getId()){

            case R.id.add_account:
                openAddAccount();
                break;

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the edit screen started from the action mode. A result of 1 with a
        // "password" extra other than "true" shows a wrong-password toast.
        if (resultCode == 1 && requestCode==1) {
            if(data.hasExtra("password")){
                if(!data.getStringExtra("password").equals("true")){
                    Toast.makeText(this,"Wrong Password",Toast.LENGTH_SHORT).show();
                }
            }

        }
    }







    /**
     * Loads account rows into mItemArray off the UI thread, then rebuilds the adapter and
     * follow-up actions on the UI thread.
     */
    class DBQuery extends AsyncTask<Void, Void, Void> {
        Context context;
        boolean initial_create;
        DBQuery(Context c,boolean initial_create){
            this.context=c;
            this.initial_create=initial_create;
        }
        @Override
        protected void onPreExecute(){

            // Runs on the UI thread before the load, so the adapter built later wraps this new
            // list.
            mItemArray = new ArrayList<>();

        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try
            {

                // A cursor of its own: create_Accounts uses the cursor field on the UI thread.
                Cursor cursor= DBHelper.getInstance(MainActivity.this).getAccountDetails(context);
                // A positive count of other accounts hides rows whose column 11 is 2. A count of 0
                // keeps every row, and a negative count adds none.
                final int otherAccountsCount = mydb.getOtherAccountsCount();
                Utils.myLogs(TAG, "otherAccountCount  :  "+otherAccountsCount);
                if (cursor.getCount() > 0) {
                    mItemArray.clear();
                    cursor.moveToFirst();
                    do {
                        // Column order for DataValues: 0 ID, 1 name, 2 service, 3 secret, 4
                        // period, 5 algorithm, 7, 6, 9, 8 QR URI, 10, 11 type and 14.
                        DataValues dataValues = new DataValues(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3),cursor.getString(4), cursor.getString(5), cursor.getInt(7),
                                cursor.getInt(6),cursor.getInt(9),cursor.getString(8),cursor.getString(10),cursor.getInt(11),cursor.getString(14));

                        if (otherAccountsCount==0){
                            mItemArray.add(dataValues);
                        }else if (otherAccountsCount>0) {
                            if (!(cursor.getInt(11) == 2)){
                                mItemArray.add(dataValues);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

            }catch (SQLException e) {
                e.printStackTrace();

            }
            return null;
        }
        /**
         * Sets the empty-state panel from empty_list as computed in setUpView and from the current
         * registration count. It then rebuilds the adapter and, if requested, re-registers the
         * accounts.
         */
        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);




            loading_complete=true;

            if (empty_list){
                no_register_account.setVisibility(View.VISIBLE);
                container1.setBackgroundResource(R.drawable.app_bg);
            }else{
                if(mydb.getRegisterationAccountsCount()==0){
                    no_register_account.setVisibility(View.VISIBLE);
                    container1.setBackgroundResource(R.drawable.app_bg);
                }else{
                    no_register_account.setVisibility(View.GONE);
                    container1.setBackgroundResource(R.drawable.app_bg);
                }
            }

            setupListRecyclerView();
            if (initial_create){
                create_Accounts();
            }

            // A delete made earlier triggers a sync now that the list is reloaded, or marks it
            // delayed when offline.
            if (accounted_deleted){
                if (Utils.isNetworkConnected(MainActivity.this)) {
                    createSyncRequest();
                }else {
                    sync_delayed_due_internet = true;
                }

                accounted_deleted = false;
            }

        }
    }





    // TIME SYNCING CODE

    class TimeSync extends AsyncTask<Void, Void, Long> {
        /**
         * Queries an NTP server and stores the difference between its time and the device clock.
         * The difference is used as the OTP time offset.
         */
        Context context;
        ProgressDialog progressDialog;
        public Exception exception;

        public TimeSync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected Long doInBackground(Void... urls) {


            long now = 0;
            try {
                SntpClient client = new SntpClient();

                // requestTime gives up after 10 000 ms. A false return or an exception leaves now
                // at 0, which onPostExecute treats as no result.
                if (client.requestTime("pool.ntp.org"
                        , 10000))
                {
                    // Server time at the reference point plus the time elapsed since then gives
                    // the current true time in milliseconds.
                    now = client.getNtpTime() + SystemClock.elapsedRealtime()
                            - client.getNtpTimeReference();



                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }

            return now;
        }

        protected void onPostExecute(Long now) {
            // A zero result changes nothing, so the offset saved earlier stays in effect.
            if (now != 0) {
                // A positive difference means the device clock is behind; for example, 30 000 ms
                // behind gives diff = 30000.
                long diff = now - System.currentTimeMillis();
                SplashScreen.time_set = true;

                // Differences over 20 seconds in either direction show a one-button notice; for
                // example, 30000 does, while -15000 does not.
                if (Math.abs(diff) > 20000) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setMessage("Your time is out of sync. We've automatically corrected it for you." +
                            "To avoid seeing this message in the future,turn on automatic time on your phone.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();


                }
                else {
                    Utils.myLogs(TAG, "Time set ");
                }

                          // The offset is stored for every successful check, large or small, and
                          // onCreate reads it back on the next launch.
                          prefEditor.putString("com.elvalio.revetwofa.time_sync",""+diff).commit();
                          SplashScreen.time_difference =  diff;


                Utils.myLogs(TAG,"AccountPreferences.PREF_REVETWOFA_TIME_SYNC_DIFFERENCE "+preferences.getString("com.elvalio.revetwofa.time_sync"));
                Utils.myLogs(TAG,"time_difference : "+SplashScreen.time_difference);



            }
        }
    }

    /**
     * Renders the bell layout off-screen into a bitmap so the menu item can show the count. The
     * count panel is hidden for 0, and otherwise the number is written in.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view =  inflater.inflate(R.layout.counter_menuitem_layout, null);
        view.setBackgroundResource(backgroundImageId);
        Utils.myLogs("APrna",""+count);
        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.count);
            textView.setText("" + count);
        }

        // UNSPECIFIED lets the view take its natural size, which layout then uses as its bounds
        // before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The copy is taken before the drawing cache is turned off, so the drawable does not
        // depend on the cache bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        return drawable;
    }

    /**
     * Reports device security as 0/1 flags with the FCM token and version name, only when a
     * session cookie is stored. This activity's onPostExecute handles the reply.
     */
    private void hitDeviceDetailRequest(){
        // 1 when the device has fingerprint hardware with enrolled fingerprints and permission
        int fingerprintAvailable;
        // Fingerprint counts as available (1) only on API 23 and above with the system feature,
        // detected hardware, USE_FINGERPRINT granted and at least one enrolled finger; any other
        // case gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPackageManager().hasSystemFeature("android.hardware.fingerprint")){
            if (!fingerprintManager.isHardwareDetected()){
                Utils.myLogs(TAG,"Hardware not detected");
                fingerprintAvailable = 0;
            }else if (ActivityCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager.hasEnrolledFingerprints()){
                fingerprintAvailable = 1;
            }else {
                fingerprintAvailable = 0;
            }
        }else {
            fingerprintAvailable = 0;
        }

        int fingerprintUnlocking = preferences.getBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking") ? 1 : 0;
        int passwordSet = preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") ? 1 : 0;
        int encrypted = Utils.isEncrypted(this) ? 1 : 0;
        // On API 23 and above it uses isDeviceSecured. On API 16 to 22 it uses
        // doesDeviceHaveSecuritySetup. Below API 16 the result is always 0.
        int deviceSecured = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Utils.isDeviceSecured(this)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Utils.doesDeviceHaveSecuritySetup(this)) ? 1 : 0;

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version name is sent if the package lookup fails.
            versionName = "";
        }

        String cookie = mydb.getSessionDetails().getSessionID();
        String REQUEST = "q=" + PrepareJSON.prepareDeviceDetails(preferences.getString("com.elvalio.revetwofa.fcm_id"),
                versionName, passwordSet, deviceSecured, encrypted, fingerprintAvailable, fingerprintUnlocking);
        Utils.sop("deviceDeatils=json="+REQUEST);

        // Without a stored session there is no request, so isLockChange keeps its current value.
        if (cookie!=null && !cookie.equalsIgnoreCase("")){
            HTTPCookieTask.executeTask(this,this, null,REQUEST,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/deviceDetails");
        }
    }

    /**
     * Handles the device-details reply: the result is only logged, and isLockChange is cleared
     * even on a network error.
     */
    @Override
    public void onPostExecute(boolean netWorkError, String result) {
        Utils.sop("deviceDeatils=result="+netWorkError+","+result);
        PinProtectionSettingsActivity.isLockChange = false;
    }

    /**
     * Handles the re-encode reply. Code 0 either logs out (for "reEncodeBeforeLogout") or
     * refreshes the login row, re-registers the accounts and clears the delayed flag. Code 2 shows
     * a toast, and code 10 re-logs in with the "reEncode" tag. Other codes do nothing.
     */
    public class ReEncodeCallback implements HTTPCookieTask.HttpPostCookieCallback {
        String from;
        ReEncodeCallback(String from){
            this.from=from;

        }

        @Override
        public void onPostExecute(boolean netWorkError, String result) {
            if (netWorkError) {
                Utils.myLogs(TAG,"Network Errors.");
                Utils.myToast(MainActivity.this, " Sync Failed ");

            }
            else if (result != null) {
                Utils.myLogs("MainActivityReSMSCallback",result);
                int code;
                String message, status;

                try {

                    JSONObject loginObj=new JSONObject(result);
                    code= Integer.parseInt(loginObj.getString("code"));
                    status=loginObj.getString("status");
                    message=loginObj.getString("message");

                    switch (code){
                        case 0:// Success
                            if (from.equalsIgnoreCase("reEncodeBeforeLogout")){
                                logoutRequest();
                            }else {


                                Utils.myLogs(TAG, "Account Updated");
                                // The combined ID is country code followed by mobile number, as in
                                // onCreate.
                                String combinedID=mydb.getMobileDetails().getCountryCode()+mydb.getMobileDetails().getMobileNumber();
                                mydb.updateLoginDetailTable("00", combinedID, SplashScreen.deviceMac, combinedID, 1);
                                Utils.myToast(MainActivity.this, " Accounts Updated ");
                                create_Accounts();
                                sync_delayed_due_internet = false;
                            }

                            break;
                        case 2:// Internal Error
                            Utils.myLogs(TAG,"Internal Error");
                            Utils.myToast(MainActivity.this,"Sync Failed");
                            break;

                        case 10:// Session Expired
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
     * Handles the push fetch reply. The code stays -1 when the JSON cannot be read, which falls to
     * default. Code 0 stores each push and opens the notification list, 10 re-logs in, 17 and 18
     * show "No Requests", and 2 is only logged.
     */
    public class SendAllRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {
        @Override
        public void onPostExecute(boolean netWorkError, String result) {
            int code=-1;

            String message;

            ArrayList<PushResponseDTO> arr_lst_push_response_items =new ArrayList<>();
            if (netWorkError)
            {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(MainActivity.this, " Sync Failed ");
            }
            else if (result != null) {


                Utils.myLogs(TAG, "result :  "+result);

                Utils.myLogs(TAG, "result : "+result);

                try {
                    JSONObject jsonObject= new JSONObject(result);

                    code=jsonObject.getInt("code");
                    message=jsonObject.getString("message");


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch(code)
                {
                    case 0:
                        arr_lst_push_response_items =ParseResponse.parseSendAllRequest(result);
                        // Each parsed push is inserted; nothing here clears the table first.
                        for (PushResponseDTO dto:arr_lst_push_response_items){

                            mydb.insertPushDetailsTable(dto);

                        }

                        Intent intent =new Intent(MainActivity.this,NotificationList.class);
                        startActivity(intent);

                        onItemsLoadComplete();

                        break;

                    case 10:
                        relogin("send_all_request");
                        break;

                    case 17:
                        Utils.myToast(MainActivity.this, "No Requests");
                        break;
                    case 2:
                        Utils.myLogs(TAG, "Internal Error");
                        break;

                    case 18:
                        Utils.myToast(MainActivity.this, "No Requests");
                        break;
                    default:
                        break;
                }


                // Runs for every non-network-error reply, so the spinner stops even for error
                // codes.
                onItemsLoadComplete();

            }
        }
    }


    /**
     * Contextual menu for the long-pressed account, using clicked_dv and v set in
     * onItemLongClicked.
     */
    private final class ModeCallback implements ActionMode.Callback{

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // inflate contextual menu
            getMenuInflater().inflate(R.menu.contextual_menu, menu);

            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clears the highlight on the row stored in v when the mode ends, whether by finish()
            // or by the user.
            v.setBackgroundResource(R.color.transparent);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {



            if (item.getItemId() == R.id.cab_action_edit) {

                // Only non-registration accounts (flag 0) can be edited. The edit screen starts
                // with request code 1, which onActivityResult checks.
                if ((clicked_dv.getIs_register_account()==0)){
                    Intent intent =new Intent(MainActivity.this,EditAccountActivity.class);
                    intent.putExtra("edit_qr_uri",clicked_dv.getQri());
                    intent.putExtra("edit_row_id",clicked_dv.getRow_id());
                    intent.putExtra("edit_account",clicked_dv.getAccount_name());
                    intent.putExtra("edit_secret",clicked_dv.getSecret());
                    intent.putExtra("edit_image_position",clicked_dv.getImage_number());
                    startActivityForResult(intent, 1);

                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            MainActivity.this);

                    builder.setMessage("Cannot edit this account.This is the registration account");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }

                //close mode
                if (mMode != null)
                    mMode.finish();

                return true;

            } else if (item.getItemId() == R.id.cab_action_delete ) {


                // On Yes, a non-registration account is deleted by its order number, secret and
                // name. The delete is flagged for a sync and the list is reloaded. A registration
                // account shows a refusal instead, and the mode closes either way.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:{

                                int position_to_delete=clicked_dv.getAcc_number();
                                String secret=clicked_dv.getSecret();
                                String accName=clicked_dv.getAccount_name();
                                if ((clicked_dv.getIs_register_account()==0)){
                                    mydb.deleteAccounts(MainActivity.this,position_to_delete,secret,accName);
                                    Utils.myLogs("AccountDeleted",clicked_dv
                                            .getAccount_name()+"");
                                    accounted_deleted = true;
                                    Utils.myLogs(TAG, "accounted_deleted = "+accounted_deleted);

                                    // Refreshing Account List
                                    queryDB(false);

                                }else {
                                    dialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            MainActivity.this);

                                    builder.setMessage("Cannot delete this account.This is the registration account");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();

                                }
                                mode.finish();


                                break;

                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Are you sure you want to delete the account ?")
                        .setPositiveButton("Yes",dialogClickListener)
                        .setNegativeButton("No",dialogClickListener)
                        .setTitle("Delete ?").setIcon(mIcons.getDrawable(clicked_dv.getImage_number())).show();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // false tells the framework the menu needs no update after creation.
            return false;
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Same handling as MatchDetailCallBack, but a successful re-login always continues with
     * logoutRequest. Exceptions from KeyHelper.encrypt leave through the throws clause instead of
     * falling back to the plain salt.
     */
    public  class MatchDetailLogoutCallBack implements HTTPPostTask.HttpPostCallback
    {
        @Override
        public void onPostExecute(boolean netWorkError, String result) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException {

            if (netWorkError)
            {
                Utils.myLogs("MainActivity","Network Errors.");
            }else if (result!=null){
                Utils.myLogs("MainActivity","result received");


                ResponseDTO resp = ParseResponse.parseMatchDetailMessage(result);
                if (resp.getCode()== 0){
                    if (resp.getForceUpdate()==0){
                        if (resp.getSessionId()!=null){
                            LoginDTO loginDTO = mydb.getSessionDetails();
                            mydb.insertLoginDetailTable(resp.getSessionId(), loginDTO.getMobileNumber(), loginDTO.getCountryCode(), loginDTO.getLoginID(), loginDTO.getLoginName(), loginDTO.getDeviceMac(), loginDTO.getPassword(), loginDTO.getVerificationStatus());
                            mydb.updateSessionId(resp.getSessionId());
                            prefEditor.putString("com.elvalio.revetwofa.session_id",resp.getSessionId()+"").commit();

                            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                                KeyHelper keyHelper=KeyHelper.getInstance(context);

                                String saltToEncodeEncrypted= keyHelper.encrypt(context,resp.getSaltToEncode());

                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncodeEncrypted).apply();
                            }else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode",resp.getSaltToEncode()).apply();
                            }
                            Utils.myLogs(TAG, "Registeration Successful");

                            logoutRequest();

                        }


                    }else if (resp.getForceUpdate()==1){


                        dialog =new DialogUpdatePlaystore(MainActivity.this, "Please update your app to continue using.", "Update", "Cancel");

                        dialog.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String packageName = getPackageName();
                                Utils.myLogs(TAG,"package is  "+packageName);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                }

                                catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }

                                dialog.dismiss();

                            }

                        });

                        dialog.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();


                                Intent startMain = new Intent();
                                startMain.setAction(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startActivity(startMain);
                                finish();
                                System.exit(0);
                            }
                        });


                        dialog.show();

                    }
                }else {
                    switch (resp.getCode()){
                        case 1:
                            Utils.myLogs(TAG,"Invalid Request");
                            Utils.myToast(MainActivity.this, "Invalid Request");
                            break;
                        case 2:
                            Utils.myLogs(TAG,"Internal Error");
                            Utils.myToast(MainActivity.this, "Internal Error");
                            break;
                        case 9:
                            Utils.myLogs(TAG,"Incorrect Credential");
                            Utils.myToast(MainActivity.this, "Incorrect Credential");
                            break;
                        case 3:
                            Utils.myLogs(TAG,"Insufficient Data");
                            Utils.myToast(MainActivity.this, "Insufficient Data");
                            break;
                        case 5:
                            mydb.deleteLoginTableEntry();
                            mydb.deleteAccountDetailsTable();
                            mydb.deletePushDetailsTable();
                            resetPreferences(prefEditor);

                            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                            // set the new task and clear flags
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            Utils.myToast(MainActivity.this, "Unauthorised Access");
                            break;
                        default:
                            Utils.myLogs(TAG,"Error : "+Errors.findError(resp.getCode()));
                            break;


                    }
                }
            }
        }

    }







    /**
     * Sends the same account payload as a sync to the account-encryption endpoint;
     * AccEncryptionCallback handles the reply.
     */
    private void SendAccEncryptionData(){

        mydb= new DBHelper(this);

        LoginDTO sessionDetails = mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();

        ArrayList<AccountDTO> accountDTOs=new ArrayList<>();
        accountDTOs=PrepareJSON.createAccountDto(mydb.getAccountDetails(MainActivity.this));
        JSONArray obj=PrepareJSON.prepareSyncRequest(accountDTOs);
        String REQUEST="q="+obj;
        Utils.myLogs(TAG,"REQUEST : "+REQUEST);

        ProgressDialog pDialog =HTTPCookieTask.createProgressBarDefault(MainActivity.this);
        HTTPCookieTask.executeTask(MainActivity.this,new AccEncryptionCallback(), pDialog,REQUEST,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/EncAccount");
    }

    /**
     * Code 0 refreshes the login row and re-registers the accounts, code 2 shows a toast, and code
     * 10 re-logs in with the "AccEncryption" tag. Other codes do nothing.
     */
    public  class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback{
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs(TAG,"Network Errors.");
                Utils.myToast(MainActivity.this, " Sync Failed ");
            }else if (result!=null){
                Utils.myLogs("MainActivityRESPONSE  :  ",result);

                int code;
                String message, status;

                try {

                    JSONObject loginObj = new JSONObject(result);
                    code = Integer.parseInt(loginObj.getString("code"));
                    status = loginObj.getString("status");
                    message = loginObj.getString("message");

                    switch (code) {
                        case 0:// Success
                            Utils.myLogs(TAG, "Account Updated");
                            String combinedID=mydb.getMobileDetails().getCountryCode()+mydb.getMobileDetails().getMobileNumber();
                            mydb.updateLoginDetailTable("00", combinedID, SplashScreen.deviceMac, combinedID, 1);
                            Utils.myToast(MainActivity.this, "Account Updated");
                            create_Accounts();
                            break;
                        case 2:// Internal Error
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(MainActivity.this,"Sync Failed");

                            break;

                        case 10:// Session Expired
                            relogin("AccEncryption");
                            break;
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }






    /**
     * Re-authenticates with the stored password; the MatchDetailLogoutCallBack reply ends in a
     * logout.
     */
    public void reloginLogout(){

        createMatchLogoutDetailsRequest(mydb.getSessionDetails().getPassword());

    }
    /**
     * Builds the same matchDetails request as createMatchDetailsRequest, but routes the reply to
     * MatchDetailLogoutCallBack.
     */
    public  void createMatchLogoutDetailsRequest(String password){


        ProgressDialog pDialog = HTTPPostTask.createProgressBarDefault(this);

        String cookie=mydb.getSessionDetails().getSessionID();
        JSONObject obj = PrepareJSON.prepareloginMatchDetails(deviceId,JSONConstants.ANDROID,SplashScreen.app_version,""+password);

        HTTPPostTask.executeTask(context,new MatchDetailLogoutCallBack(), pDialog,obj, "https://dashboard.authserver.example/R2faREST/rest/v4/login/matchDetails");
    }


    /**
     * Handles the sync that runs before logout. A session-expired failure re-logs in and then logs
     * out. Failure codes 2, 3 and 9 re-register accounts, keep the delayed flag and do not log
     * out. Success replaces the local accounts and continues with a re-encode or a logout.
     */
    public  class CreateSyncLogoutRequestCallback implements HTTPCookieTask.HttpPostCookieCallback{
        @Override
        public void onPostExecute(boolean netWorkError, String result) {

            if (netWorkError)
            {
                Utils.myLogs(TAG,"Network Errors.");
                Utils.myToast(MainActivity.this, " Sync Failed ");
            }else if (result!=null){
                Utils.myLogs(TAG,"result received");


                if (ParseResponse.isFailure(result)){
                    try {
                        JSONObject jsonObject= new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String message=jsonObject.getString("message");
                        String status=jsonObject.getString("status");
                        if (code== 10 && message.equalsIgnoreCase("Session Expired") && status.equalsIgnoreCase("failure")){
                            Utils.myLogs(TAG,"initial session failure.Redirecting to login.");
                            reloginLogout();
                        }
                        else if (status.equalsIgnoreCase("failure")){

                            switch (code){
                                case 9:
                                case 2:
                                case 3:
                                    Utils.myToast(MainActivity.this, " Accounts Updated ");
                                    create_Accounts();
                                    sync_delayed_due_internet=true;
                                    break;

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {

                    ArrayList<AccountDTO> accounts = new ArrayList<>();
                    accounts = ParseResponse.parseSyncResponse(result, MainActivity.this);


                    String reEncodeValue=null;
                    // Kept as a string here, unlike the boolean read in CreateSyncRequestCallback,
                    // so only its presence is tested.
                    String accEncrypt=null;
                    try {
                        JSONObject resp = new JSONObject(result);

                        // reEncode is only taken when AccEncrypt is present too
                        try {
                            String reEncode = resp.getString("reEncode");
                            accEncrypt = resp.getString("AccEncrypt");
                            reEncodeValue = reEncode;
                        } catch (Exception e) {
                            accEncrypt = null;
                        }

                        // As in the normal sync, a missing salt or sync time skips both writes,
                        // but the account list is still replaced.
                        String saltToEncode = resp.getString("SaltToEncAcc");
                        String  lastSyncTime= resp.getString("lastSyncTime");

                        if (saltToEncode!=null){

                            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                                KeyHelper keyHelper=KeyHelper.getInstance(context);
                                String saltToEncodeEncrypted= keyHelper.encrypt(context,saltToEncode);
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncodeEncrypted).apply();
                            }else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode",saltToEncode).apply();
                            }
                        }

                        prefEditor.putString("com.elvalio.revetwofa.last_sync_time",lastSyncTime).apply();



                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mydb.deleteAccountDetailsTable();

                    for (AccountDTO dto:accounts){
                        if (dto.isValid()){
                            Utils.myLogs(TAG,"Syncing account--- dto.getRow_id( ) : "+dto.getRow_id());
                            mydb.insertAccountsDetails(dto);
                            Utils.myLogs(TAG,"Syncing account--- Acc Id: "+mydb.getAccountId(dto.getSecret() ));

                        }
                    }


                    if (reEncodeValue!=null){
                        // The re-encode runs with the before-logout tag, so a successful
                        // ReEncodeCallback then calls logoutRequest.
                        SendReEncodedData("reEncodeBeforeLogout");
                    }else if (accEncrypt!=null){
                        SendAccEncryptionData();

                    }else {

                        logoutRequest();

                    }





                }

            }
        }
    }


    /**
     * Sends every local account to the sync endpoint before logout, with
     * CreateSyncLogoutRequestCallback handling the reply. The exit menu uses it when a sync was
     * delayed.
     */
    public void createSyncLogoutRequest(){
        mydb= new DBHelper(this);

        LoginDTO sessionDetails = mydb.getSessionDetails();
        String cookie=sessionDetails.getSessionID();
        Utils.myLogs(TAG, " ci_session  :   "+cookie);

        ArrayList<AccountDTO> accountDTOs=new ArrayList<>();
        accountDTOs=PrepareJSON.createAccountDto(mydb.getAccountDetails(MainActivity.this));
        JSONArray obj=PrepareJSON.prepareSyncRequest(accountDTOs);
        String REQUEST="q="+obj;
        Utils.myLogs(TAG, "ci_session : "+cookie);
        Utils.myLogs(TAG,"REQUEST : "+REQUEST);
        ProgressDialog pDialog1 = HTTPCookieTask.createProgressBarDefault(this);

        HTTPCookieTask.executeTask(MainActivity.this,new CreateSyncLogoutRequestCallback(), pDialog1,REQUEST,cookie, "https://dashboard.authserver.example/R2faREST/rest/v3/user/data/sync");


    }




}
