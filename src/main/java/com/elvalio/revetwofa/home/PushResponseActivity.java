/*
 * Shows one login-approval request and lets the user approve or deny it before it expires.
 * onCreate reads the request from the launching Intent. From the notification list it fills the
 * screen from those extras. Otherwise, if online and the request has not expired, it asks the
 * server for the details, which FetchRequestCallback stores and passes to setValue. setValue fills
 * the views and starts a countdown that moves the progress bar and closes the screen at expiry.
 * The buttons send the answer through sendPushResponse and PushResponseCallback; on server code 10
 * relogin gets a new session and MatchDetailCallBack repeats the request named by its from
 * argument.
 */
package com.elvalio.revetwofa.home;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.NotifyCallback;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity is its own click listener, handler callback and dialog callback. The callbacks
 * share the fields dto, push_txn_id, pd and the static selection, so a callback that runs later
 * sees whatever the last request stored there.
 */
public class PushResponseActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback, NotifyCallback
{
    String os_name;
    String browser_name;
    int os_position;
    int browser_position;
    private TypedArray mBrowserIcon;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    Context context;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    /**
     * A static decimal counter kept as text, shared by every instance. Each "data" broadcast
     * raises it by one, from "1" to "2" and so on, and passes it to the worker thread.
     */
    static String pushStatID = "1" ;
    /**
     * The worker thread started for the latest "data" broadcast. The reference is replaced on each
     * broadcast, and older threads are not stopped.
     */
    private UpdatePushDataService updateFetch = null;
    DBHelper mydb;
    /**
     * Set only by the countdown's onFinish, just before the screen closes.
     */
    boolean push_expired = false;
    /**
     * Points at the handler of the most recently created instance, since onCreate overwrites it
     * each time.
     */
    public static Handler handler_;
    private TypedArray mOSIcons;
    ServerPrefs servPref;
    /**
     * The "no internet" dialog from onCreate. onNotify dismisses it when the user presses its
     * button.
     */
    Dialog d;
    /**
     * Created in onCreate, so it is never null when onPause or onDestroy calls isShowing. onClick
     * and the callbacks replace it with a dialog that carries a message.
     */
    ProgressDialog pd;
    ProgressBar progressBar;
    CoordinatorLayout coordinatorLayout;
    /**
     * Stays "" unless the launching Intent has a "from" extra. The value "NotificationList" and
     * any value containing "splash_screen" change how the screen loads and closes.
     */
    String push_received_from = "";
    String pushId = "";

    public static  final String TAG = "PushResponse";
    /**
     * The three message codes that handleMessage compares with msg.what.
     */
    public static final int PUSH_FETCHED = 97;
    public static final int PUSH_RECEIVED = 98;
    public static final int PUSH_FAILED = 99;
    /**
     * The user's last choice, true for approve. It is static because it is read again after a
     * relogin and when building the PUSH_RECEIVED text.
     */
    public static  boolean selection ;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pd = new ProgressDialog(this);
        setContentView(R.layout.push_response_activity);
        Intent intent = getIntent();

        // Publishes this instance's handler before any request can post results to it.
        handler_ = handler;
        context = getApplicationContext();
        mydb = new DBHelper(this);
        preferences = new AccountPreferences(this);
        servPref = new ServerPrefs();
        // Shared with the worker thread and the relogin callback, which write the new session id
        // through it.
        prefEditor = preferences.prefsReveSecure().edit();

        pushdtoArray = new ArrayList<>();

        Resources resources = context.getResources();
        // Icon arrays indexed by getOsImagePosition and getBrowserImagePosition. They are recycled
        // in onDestroy and must not be read after that.
        mOSIcons = resources.obtainTypedArray(R.array.os_icon_list);
        progressBar = findViewById(R.id.progressBar);
        mBrowserIcon = resources.obtainTypedArray(R.array.browser_icon_list);
        // mutate gives this bar its own drawable state, so changes to its progress drawable do not
        // reach other views that share the same resource.
        progressBar.getProgressDrawable().mutate();
        Utils.myLogs(TAG, "onCreate");
        // Both this field and push_id read the same preference key. pushId goes to the worker
        // thread, and push_id goes into the fetch requests.
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Sent with the password when relogin asks the server for a new session.
        deviceId = Utils.getUniqueDeviceID(context);
        push_id = preferences.getString("com.elvalio.revetwofa.fcm_id");
        // An empty DTO, so sendPushResponse has an object to read even if the server fetch never
        // completes.
        dto = new PushResponseDTO();

        if(intent.hasExtra("data"))
        {
            Utils.myLogs(TAG, "starting Intent had extra : " + getIntent().hasExtra("data"));
        }
        else
        {
            Utils.myLogs(TAG, "No.data");
        }
        // Must run before setValue, which writes into these views. It also attaches the accept and
        // deny listeners.
        getView();



            if (intent != null)
            {
                push_received_from = intent.getStringExtra("from");
                Utils.myLogs_2(TAG, "Push ResponseActivity  from : " + push_received_from);

                // The expiry here comes from the "exp_time" extra. The notification-list path
                // below reads "expire_time" into the DTO instead.
                push_txn_id = intent.getStringExtra("push_txn_id");
                service_name = intent.getStringExtra("service_name");
                login_ip = intent.getStringExtra("login_ip");
                expire_time = intent.getStringExtra("exp_time");
                org_name = intent.getStringExtra("org_name");
                login_name = intent.getStringExtra("login_name");

                Utils.myLogs("PushResponsegetValue", "PUSH_TXN_ID  : " + push_txn_id);
                Utils.myLogs("PushResponsegetValue", "push_received_from  : " + push_received_from);
                Utils.myLogs("PushResponsegetValue", "SERVICE_NAME  :  " + service_name);
                Utils.myLogs("PushResponsegetValue", "expire_time  :  " + expire_time);
                Utils.myLogs("PushResponsegetValue", "LOCATION  :  " + location);
                Utils.myLogs("PushResponsegetValue", "LOGIN_NAME  :  " + login_name);
            }
            else
            {
                Utils.myLogs(TAG, "startingIntent is null ");
            }


        // Loaded from the notification list, the screen is filled only from the extras, with no
        // network call. setValue still starts the countdown from those times.
        if (push_received_from.equalsIgnoreCase("NotificationList"))
        {

            if (intent!=null)
            {
                dto.setPush_txn_id(intent.getStringExtra("push_txn_id"));
                push_txn_id = intent.getStringExtra("push_txn_id");
                dto.setService_name(intent.getStringExtra("service_name"));
                dto.setLogin_ip(intent.getStringExtra("login_ip"));
                dto.setLocation(intent.getStringExtra("location"));
                dto.setOrg_name(intent.getStringExtra("org_name"));
                dto.setLogin_name(intent.getStringExtra("login_name"));
                dto.setExpire_time(intent.getStringExtra("expire_time"));
                dto.setRequest_time(intent.getStringExtra("request_time"));

                dto.setResponse_time(intent.getStringExtra("response_time"));
                dto.setBrowser_name(intent.getStringExtra("browser_name"));
                dto.setOs_name(intent.getStringExtra("os_name"));
                dto.setIs_molbile(intent.getStringExtra("is_Mobile"));

                setValue(dto);
            }

        }

        else if (Utils.isNetworkConnected(context))
        {

            // Both values default to now, so a missing exp_time counts as already expired:
            // currentTime >= expire_time_int holds. Example: exp_time "1000" with now at 940
            // leaves 60 s, so the fetch is sent.
            Long currentTime = System.currentTimeMillis() / 1000;
            Long expire_time_int = System.currentTimeMillis() / 1000;
            if (expire_time != null)
                expire_time_int = Long.parseLong(expire_time);

            if (currentTime >= expire_time_int)
            {
                Utils.myToast(this, " Push Expired");
                // finish does not end this method, so the notifications are still cleared after
                // it.
                finish();
                NotificationUtils.clearNotifications(getApplicationContext());
            }
            else
            {
                // Sends the fetch with the status "PUSH_FETCHED". FetchRequestCallback handles the
                // reply.
                sendFetchRequest(push_txn_id, push_id, "PUSH_FETCHED");
            }
        }
        else
        {
            // This activity is the dialog's NotifyCallback. onNotify(0) dismisses the dialog and
            // closes the screen.
            d=Utils.notifyDialog(PushResponseActivity.this, "Alert", "Please check your internet connection. ","","OK","",false,true,false,this);

        }


        // Registered in onResume and removed in onPause, so it acts only while the screen is in
        // the foreground.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String from = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String push_txn_id = intent.getStringExtra("push_txn_id");
                    String service_name = intent.getStringExtra("service_name");
                    String login_ip = intent.getStringExtra("login_ip");
                    String location = intent.getStringExtra("location");
                    String org_name = intent.getStringExtra("org_name");
                    String login_name = intent.getStringExtra("login_name");

                    // Only "data" broadcasts do anything here. They raise the stored notification
                    // count and pushStatID, then start a worker that reports back through handler.
                    // "notification" broadcasts are ignored.
                    if (from.equalsIgnoreCase("data"))
                    {
                        if (updateFetch != null)
                        {
                            updateFetch = null;
                        }


                        Utils.myLogs("Robin", "servPref.getNotifyCount(AboutusActivity.this) : " +servPref.getNotifyCount(PushResponseActivity.this)  );
                        servPref.saveNotifyCount(PushResponseActivity.this, servPref.getNotifyCount(PushResponseActivity.this)+1);
                        // Parses the counter, adds one and stores it back as text, for example "3"
                        // becomes "4". Text that is not a number would throw here.
                        pushStatID = ""+(Integer.parseInt(pushStatID)+1);

                        Utils.myLogs("Chack Error", " pushStatID "+ pushStatID);
                        updateFetch = new UpdatePushDataService(handler, PushResponseActivity.this, push_txn_id, pushId, pushStatID, mydb, prefEditor);
                        updateFetch.start();
                    }
                    else if (from.equalsIgnoreCase("notification"))
                    {
                    }

                }
            }
        };
    }



    /**
     * Returns now minus the given value in milliseconds, so the caller must pass a millisecond
     * timestamp. The result is negative for a time in the future.
     */
    public Long request_time_difference(Long request_timestamp)
    {
        long now = System.currentTimeMillis();
        Long time_difference = now - request_timestamp;

        return  time_difference ;
    }


    /**
     * Request code 0 is the password screen that FetchRequestCallback opens. A "true" answer
     * re-enables the buttons it disabled. Both branches require result code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if ((resultCode == 1 && requestCode == 0))
        {
            Utils.myLogs_2("Robin", "" + data.getExtras().get("password_correct").toString());
            if (data.hasExtra("password_correct"))
            {
                if (data.getExtras().get("password_correct").toString().equalsIgnoreCase("true"))
                {
                    accept.setEnabled(true);
                    deny.setEnabled(true);
                    Toast.makeText(PushResponseActivity.this, "Password Correct", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(PushResponseActivity.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                }
            }

        }

        // Request code 1 with a "password" extra of "true" repeats the fetch. Any other value
        // shows a toast, and the screen stays without details.
        if ((resultCode == 1 && requestCode == 1))
        {
            if (data.hasExtra("password"))
            {
                if (data.getExtras().getString("password").equals("true"))
                {
                    sendFetchRequest(push_txn_id, push_id, "PUSH_FETCHED");
                }
                else
                {
                    Toast.makeText(PushResponseActivity.this,"Wrong Password",Toast.LENGTH_SHORT).show();

                }
            }
        }
    }


    /**
     * Sends the JSON request as a form body "q=" followed by the JSON text, together with the
     * stored session id. The reply goes to FetchRequestCallback.
     */
    public void sendFetchRequest(String txnid, String fcmId, String response_value)
    {
        JSONObject object = PrepareJSON.prepareFetchRequest(txnid, fcmId, response_value);
        // This local dialog shadows the pd field, which is left unchanged.
        ProgressDialog pd = HTTPPostTask.createProgressBarDefault(this);

        String session_id = mydb.getSessionDetails().getSessionID();
        String postpara = "q=" + object;

        HTTPCookieTask.executeTask(context, new FetchRequestCallback(), pd, postpara, session_id,
                "https://dashboard.auth-vendor.example/R2faREST/rest/pushNotify/pushFetch"
        );
    }

    /**
     * Uses the stored password to get a new session. from_where, "push_fetch" or "push_response",
     * chooses which request MatchDetailCallBack sends again.
     */
    public void relogin(String from_where)
    {
        String password = mydb.getSessionDetails().getPassword();
        createMatchDetailsRequest(password, from_where);
    }

    public void createMatchDetailsRequest(String value, String from)
    {
        ProgressDialog pd = HTTPPostTask.createProgressBarDefault(this);

        // The request carries the device id, the Android platform constant, the app version and
        // the password as text.
        JSONObject requestJSON = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, SplashScreen.app_version, "" + value);
        HTTPPostTask.executeTask(context, new MatchDetailCallBack(from), pd, requestJSON,
                "https://dashboard.auth-vendor.example/R2faREST/rest/v4/login/matchDetails"
        );
    }

    /**
     * Handles the relogin reply. It keeps the name of the request that failed, so a success can
     * repeat it.
     */
    public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback
    {
        String from;

        MatchDetailCallBack(String from)
        {
            this.from = from;
        }

        @Override
        public void onPostExecute(boolean networkError, String result)
        {
            if (networkError)
            {
                Utils.myLogs(TAG, "Network Errors.");
            }
            else
            {
                if (result != null)
                {

                    Utils.myLogs(TAG, "result : " + result);
                    final ResponseDTO dto = ParseResponse.parseMatchDetailMessage(result);
                    Integer code = dto.getCode();

                    // Success counts only when the reply carries a session id. It is saved both in
                    // the database and in preferences before the request is repeated.
                    if (code == 0)
                    {
                        if (dto.getSessionId() != null)
                        {
                            mydb.getSessionDetails();
                            mydb.updateSessionId(dto.getSessionId());
                            prefEditor.putString("com.elvalio.revetwofa.session_id", "" + dto.getSessionId()).commit();

                            if (from.equalsIgnoreCase("push_fetch"))
                            {
                                sendFetchRequest(push_txn_id, push_id, "PUSH_FETCHED");
                            }
                            else if (from.equalsIgnoreCase("push_response"))
                            {
                                Utils.myLogs(TAG, "Selection  : " + selection);
                                // Repeats the approve or deny answer using the static selection
                                // stored by onClick.
                                sendPushResponse(selection, PushResponseActivity.this.v);
                            }

                        }
                    }
                    else
                    {

                        switch (code)
                        {
                            case 1:
                                Utils.myLogs(TAG, "Invalid Request");
                                Utils.myToast(PushResponseActivity.this, "Invalid Request");
                                break;
                            case 2:
                                Utils.myLogs(TAG, "Internal Error");
                                Utils.myToast(PushResponseActivity.this, "Internal Error");
                                break;
                            case 3:
                                Utils.myLogs(TAG, "Insufficient Data");
                                Utils.myToast(PushResponseActivity.this, "Insufficient Data");
                                break;
                            // Code 5 wipes the login, account and push tables and the preferences,
                            // then opens the login screen.
                            case 5:
                                mydb.deleteLoginTableEntry();
                                mydb.deleteAccountDetailsTable();
                                mydb.deletePushDetailsTable();
                                MainActivity.resetPreferences(prefEditor);
                                Intent login_page = new Intent(PushResponseActivity.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back cannot return to this screen after the data is wiped.
                                login_page.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(login_page);
                                finish();
                                Utils.myToast(PushResponseActivity.this, "Unauthorised Access");
                                break;
                            case 9:
                                Utils.myLogs(TAG, "Incorrect Credential");
                                Utils.myToast(PushResponseActivity.this, "Incorrect Credential");
                                break;
                            // Codes without their own case are only logged, and no toast is shown.
                            default:
                                Utils.myLogs(TAG, "Error : " + Errors.findError(dto.getCode()));
                                break;
                        }
                    }


                }
            }
        }
    }

    View v;
    /**
     * Handles the fetch reply. On code 0 it replaces the shared dto, which sendPushResponse later
     * reads for the expiry check.
     */
    public class FetchRequestCallback implements HTTPCookieTask.HttpPostCookieCallback
    {
        @Override
        public void onPostExecute(boolean networkError, String result)
        {
            if (networkError)
            {
                Utils.myLogs(TAG, "Network Errors.");
            }
            else
            {
                if (result != null)
                {

                    Utils.myLogs(TAG, "result : " + result);
                    dto = ParseResponse.parsePushFetchResponseMessage(result);
                    Integer code = dto.getCode();

                    if (code == 0)
                    {
                        Utils.myLogs(TAG, "push_received_from  : " + push_received_from);
                        // Launched from the splash screen with an app password set, the buttons
                        // stay disabled until the password screen returns "true" to
                        // onActivityResult.
                        if(push_received_from.contains("splash_screen"))
                        {
                            Utils.myLogs(TAG, "push_received_from  : " + push_received_from);
                            if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet"))
                            {
                                Utils.myLogs(TAG,  "App in Foreground : "+Utils.isApplicationInForeground(PushResponseActivity.this));
                                accept.setEnabled(false);
                                deny.setEnabled(false);
                                  Intent push_entry = new Intent(PushResponseActivity.this, PasswordActivityNew.class);
                                push_entry.putExtra("received_from", "push");
                                startActivityForResult(push_entry, 0);
                            }
                        }

                        // Saves the fetched request locally, then shows it. setValue runs even
                        // while the password screen is open, so the countdown starts right away.
                        mydb.insertPushDetailsTable(dto);
                        setValue(dto);

                        Utils.myLogs(TAG, "push_received_from : " + push_received_from);

                        if (push_received_from.contains("splash_screen"))
                        {
                            mydb.insertPushDetailsTable(dto);
                        }

                    }
                    else
                    {
                        switch (code)
                        {
                            case 15:
                                Utils.myLogs(TAG, "Invalid Request");
                                break;
                            case 2:
                                Utils.myLogs(TAG, "Internal Error");
                                break;
                            case 10:
                                Utils.myLogs(TAG, "Session Expired");
                                // Code 10 means the session expired. relogin gets a new one, then
                                // repeats this fetch.
                                relogin("push_fetch");
                                Utils.myLogs(TAG, "Error : " + Errors.findError(dto.getCode()));
                                break;
                            case 20:
                                Utils.myLogs(TAG, "Invalid Push");
                                break;
                            case 19:
                                // An unknown transaction id closes the screen, since there is
                                // nothing to show.
                                Utils.myToast(context, "Unknown Txn Id");
                                finish();
                                break;
                            case 18:
                                Utils.myLogs(TAG, "Invalid Request");
                                break;
                            default:
                                Utils.myLogs(TAG, "Error : " + Errors.findError(dto.getCode()));
                                break;
                        }
                    }
                }
            }
        }
    }


    TextView service_name_vw;
    TextView login_ip_vw;
    TextView location_vw;
    ImageView org_image;
    ImageView org_image_no_url;
    TextView org_name_vw;
    TextView login_name_vw;
    TextView browser_name_vw;
    TextView os_name_vw;
    ImageView browser_name_icon;
    ImageView os_name_icon;
    TextView push_approved_vw;
    Button  accept ;
    Button  deny ;
    ArrayList<PushResponseDTO> pushdtoArray;
    CountDownTimer timer;
    String deviceId;
    String push_id;
    PushResponseDTO dto;

    String push_txn_id , service_name, login_ip, expire_time, org_name, login_name, location,
            request_time, response_time, push_approved, is_Mobile, from ;

    /**
     * Binds every view field. These lookups fail if the layout lacks any of these ids.
     */
    public  void getView()
    {
        service_name_vw = (TextView) findViewById(R.id.service_name);
        login_ip_vw = (TextView) findViewById(R.id.login_ip);
        location_vw = (TextView) findViewById(R.id.location);
        org_image  = findViewById(R.id.org_image);
        org_image_no_url  = findViewById(R.id.org_image_no_url);
        org_name_vw = (TextView) findViewById(R.id.org_name);
        login_name_vw = (TextView) findViewById(R.id.login_name);
        browser_name_vw = (TextView) findViewById(R.id.browser_name);
        os_name_vw = (TextView) findViewById(R.id.os_name);
        browser_name_icon = (ImageView) findViewById(R.id.browser_name_icon);
        os_name_icon = (ImageView) findViewById(R.id.os_name_icon);
        accept = (Button) findViewById(R.id.accept_button);
        deny = (Button) findViewById(R.id.deny_button);
        accept.setOnClickListener(this);
        deny.setOnClickListener(this);
    }

    /**
     * Only id 0 is handled: it closes the connection dialog and the screen.
     */
    @Override
    public void onNotify(int id)
    {
        if(id==0)
        {
            d.dismiss();
            finish();
        }

    }

    /**
     * Copies the DTO into the fields that sendPushResponse puts in its JSON, then fills the views
     * and icons. It loads the organisation image and starts the countdown. Any exception, such as
     * a null name or an expiry that is not a number, is caught and printed, and the remaining
     * steps are skipped.
     */
    public  void setValue(PushResponseDTO dto)
    {
        org_name = dto.getOrg_name();
        service_name = dto.getService_name();
        location = dto.getLocation();
        login_name = dto.getLogin_name();
        login_ip = dto.getLogin_ip();
        os_name = dto.getOs_name();
        browser_name = dto.getBrowser_name();
        is_Mobile = dto.getIs_molbile();

        service_name_vw.setText(dto.getService_name());
        login_ip_vw.setText(dto.getLogin_ip());
        location_vw.setText(dto.getLocation());
        org_name_vw.setText(dto.getOrg_name());
        login_name_vw.setText(dto.getLogin_name());

        try
        {
            // An empty name hides both the OS text and its icon. A null name throws and lands in
            // the catch below.
            if(os_name.equals(""))
            {
                os_name_vw.setVisibility(View.GONE);
                os_name_icon.setVisibility(View.GONE);
                Utils.myLogs(TAG, "os_name : "+os_name);
            }
            else
            {
                os_name_vw.setText(dto.getOs_name());
                os_position = getOsImagePosition(os_name);
                Utils.myLogs(TAG, "OS_POsition : " + os_position);
                // -1 means no known OS matched, and the icon keeps its layout default.
                if (getOsImagePosition(os_name) != -1)
                    os_name_icon.setImageDrawable(mOSIcons.getDrawable(os_position));
            }


            if(browser_name.equals(""))
            {
                browser_name_vw.setVisibility(View.GONE);
                browser_name_icon.setVisibility(View.GONE);
                Utils.myLogs(TAG, "browser_name : "+browser_name);
            }
            else
            {
                browser_position =  getBrowserImagePosition(browser_name);
                browser_name_vw.setText(dto.getBrowser_name());

                Utils.myLogs(TAG, "browser_position : " + browser_position);
                // The icon is set only for a recognised browser.
                if (getBrowserImagePosition(browser_name) != -1)
                    browser_name_icon.setImageDrawable(mBrowserIcon.getDrawable(browser_position));
            }

            String org_img_url = mydb.getImageUrl(dto.getOrg_name());
            // A stored URL equal to the text "null", or "" when no account has the organisation's
            // name, means it has no image, and the placeholder view is shown instead.
            if (!org_img_url.isEmpty() && !org_img_url.equalsIgnoreCase("null"))
            {
                Utils.myLogs("ITemAdapter !null", org_img_url);
                Picasso.get().load(org_img_url).into(org_image);
                org_image.setVisibility(View.VISIBLE);
                org_image_no_url.setVisibility(View.GONE);

            }
            else
            {
                Utils.myLogs("ITemAdapter null", org_img_url);
                org_image.setVisibility(View.GONE);
                org_image_no_url.setVisibility(View.VISIBLE);
            }


            // The request's full lifetime in seconds. Example: expire 1060 minus request 1000
            // gives 60, so the bar's maximum is 6000, one unit per 10 ms tick.
            long max = Long.parseLong(dto.getExpire_time()) - Long.parseLong(dto.getRequest_time());
            Utils.myLogs_2("Robin", "max : " + max);
            // Seconds left by the device clock alone. sendPushResponse instead adds
            // SplashScreen.time_difference before it compares.
            final long time_remaining = Long.parseLong(dto.getExpire_time()) - (System.currentTimeMillis() / 1000);
            final int max_value = (int) (max);
            progressBar.setMax(max_value * 100);


            Utils.myLogs("Testing", "max/1000  : " + max_value / 1000);
            Utils.myLogs("Testing", "max  : " + max_value);

            // The timer runs only for the time still left, not the full lifetime, so a push opened
            // late starts with the bar partly filled. A push already past (opened from the list)
            // starts no countdown and stays on screen; answering it then tells it has expired.
            if (time_remaining <= 0)
                return;
            // Converts seconds to milliseconds and ticks every 10 ms. With 45 s left the timer
            // runs 45000 ms.
            timer = new CountDownTimer((int) time_remaining * 1000, 10)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {

                    // Remaining time in 10 ms units is subtracted from the maximum, so the bar
                    // fills as time runs out. With max 60 and 45000 ms left, progress is 6000 -
                    // 4500 = 1500, a quarter full.
                    int progress = (int) millisUntilFinished / 10;
                    int Progress_to_update = max_value * 100 - progress;
                    progressBar.setProgress(Progress_to_update);
                }

                @Override
                public void onFinish()
                {

                    Utils.myLogs_2("Robin", "Push Expired");
                    // Closes the screen at expiry without sending any answer.
                    push_expired = true;
                    Utils.myToast(PushResponseActivity.this, "Push Expired");
                    finish();
                }
            }.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Maps an OS name to an index in os_icon_list by checking exact and substring matches in a
     * fixed order, so the first match wins. Example: "Android 10" contains "ndroid" and gives 0. A
     * name that matches nothing gives -1.
     */
    int getOsImagePosition(String osName)
    {

        if (osName.equalsIgnoreCase("Android")||osName.contains("ndroid"))
        {

            return 0;
        }
        else if (osName.equalsIgnoreCase("iOS") || osName.contains("iOS"))
        {

            return 1;
        }
        else if (osName.equalsIgnoreCase("MacOS") || osName.contains("MacOS"))
        {

            return 2;
        }
        else if (osName.equalsIgnoreCase("Windows") || osName.contains("Window") || osName.contains("window"))
        {
            return 3;
        }
        else return -1;
    }


    /**
     * Same scheme for browser_icon_list, checked in order from Chrome to Opera. A name containing
     * both "Chrome" and "Safari" gives 0 because Chrome is tested first. "Microsoft Edge" gives 3.
     */
    int getBrowserImagePosition(String browserName)
    {

        if (browserName.equalsIgnoreCase("Chrome")||browserName.contains("Chrome")||browserName.contains("chrome"))
        {

            return 0;
        }
        else if (browserName.equalsIgnoreCase("Firefox") || browserName.contains("irefox"))
        {

            return 1;
        }
        else if (browserName.equalsIgnoreCase("Microsoft Internet Explorer") || browserName.contains("Microsoft Internet Explorer")||browserName.contains("microsoft Internet Explorer"))
        {

            return 2;
        }
        else if (browserName.equalsIgnoreCase("Microsoft Edge") || browserName.contains("Edge"))
        {

            return 3;
        }
        else if (browserName.equalsIgnoreCase("Safari") || browserName.contains("Safari"))
        {

            return 4;
        }
        else if (browserName.equalsIgnoreCase("Opera") || browserName.contains("Opera"))
        {

            return 5;
        }
        else return -1;
    }

    /**
     * Each button first cancels the countdown, so onFinish cannot close the screen while the
     * answer is in flight. It then stores the choice and sends it, disables the button, and shows
     * a dialog that the answer callbacks cancel later.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.deny_button:

            if (timer != null)
            {
                timer.cancel();
            }

            if (Utils.isNetworkConnected(PushResponseActivity.this))
            {
                 // Stored before sending, so a relogin triggered by this answer repeats the same
                 // choice.
                 selection = false;

                sendPushResponse(selection, view);
                deny.setEnabled(false);
                deny.setBackgroundResource(R.drawable.button_selector_push_right_pressed);
                try
                {
                    // Replaces the pd field. PushResponseCallback and the delayed runnables cancel
                    // this new dialog.
                    pd = createProgressBarDefault(PushResponseActivity.this, "Login Request Denied");
                    pd.show();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                Utils.myToast(this, "No internet Connection");
            }
            break;

            case R.id.accept_button:

                if (timer != null)
                {
                    timer.cancel();
                }

                if (Utils.isNetworkConnected(PushResponseActivity.this))
                {

                    selection = true ;
                    sendPushResponse(selection, view);
                    accept.setEnabled(false);
                    accept.setBackgroundResource(R.drawable.button_selector_push_pressed);
                    try
                    {
                        pd = createProgressBarDefault(PushResponseActivity.this, "Login Request Approved");
                        pd.show();
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    Utils.myToast(this, "No internet Connection");
                }
                break;
        }
    }

    /**
     * Turns the choice into "PUSH_APPROVED" or "PUSH_DENY" and checks expiry again. If the request
     * is still live, it posts the answer with the stored session id.
     */
    public void sendPushResponse(boolean push_stat, View view)
    {
        String push_approved = "";

        if (push_stat)
        {
            push_approved = "PUSH_APPROVED";
        }
        else
            push_approved = "PUSH_DENY";

        Long str_expired_time = System.currentTimeMillis() / 1000;

        // With no expiry in the DTO, the default of now makes the check below treat the request as
        // expired.
        if (dto.getExpire_time() != null)
            str_expired_time = Long.parseLong(dto.getExpire_time());

        // The offset from SplashScreen is added in milliseconds before the value is turned into
        // seconds, so the comparison uses the adjusted clock and not the raw device time.
        Long currentTime = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000;

        if (currentTime >= str_expired_time)
        {
            Utils.myToast(this, " Push Expired");
            dismissPushActivity();
            // Cancels the dialog onClick just showed. dismissPushActivity has already asked for
            // the screen to close.
            pd.cancel();

        }
        else
        {

            // Uses the field values that onCreate and setValue stored.
            JSONObject  object = PrepareJSON.preparePushResponse(push_txn_id, org_name, service_name, location, login_name, push_approved);

            Utils.myLogs(TAG, object.toString());


            String session_id = mydb.getSessionDetails().getSessionID();
            String postpara = "q=" + object;

            // No progress dialog is passed, because onClick already shows its own.
            HTTPCookieTask.executeTask(context, new PushResponseCallback(push_approved, push_txn_id), null, postpara, session_id,
                    "https://dashboard.auth-vendor.example/R2faREST/rest/pushNotify/pushAccDenyNotify"
            );
        }
    }

    /**
     * Keeps the answer string and transaction id from the moment of sending, so the local record
     * matches what was sent even if the fields change later.
     */
    public class PushResponseCallback implements HTTPCookieTask.HttpPostCookieCallback
    {
        String push_stat;
        String push_txn_id;

        public PushResponseCallback(String push_approved, String push_txn_id)
        {
            push_stat = push_approved;
            Utils.myLogs("PushResponseActivity : ", push_approved);
            this.push_txn_id = push_txn_id;
        }

        @Override
        public void onPostExecute(boolean networkError, String result)
        {

            if (networkError)
            {
                Utils.myLogs(TAG, "Network Errors.");
                // The answer did not arrive: the dialog onClick opened goes, and the screen closes
                // as on any failed answer; the request stays pending in the list.
                pd.cancel();
                Utils.myToast(PushResponseActivity.this, "Login Request Failed. Try Again");
                dismissPushActivity();
            }
            else
            {
                if (result != null)
                {
                    Utils.myLogs(TAG, "result : " + result);
                    PushResponseDTO dto = ParseResponse.parsePushResponseMessage(result);


                    Utils.myLogs("PushResponseActivity : ", push_stat);
                    Integer code = dto.getCode();

                    if (code == 0)
                    {
                        Utils.myLogs("PushResponseActivity : ", push_stat);
                        String response_time = ""+System.currentTimeMillis() / 1000;

                        // Records the answer and the response time in seconds in the local push
                        // table, keyed by transaction id.
                        mydb.updatePushStatus(push_stat, response_time, push_txn_id);

                        pd.cancel();
                        dismissPushActivity();



                    }
                    else
                    {

                        switch (code)
                        {
                            // Code 15 swaps the dialog for a failure message and closes the screen
                            // after 2 s. The return skips the error log below.
                            case 15:
                                Utils.myLogs(TAG, "Invalid Request");

                                pd.cancel();
                                pd = createProgressBarDefault(PushResponseActivity.this, "Login Request Failed. Try Again");
                                pd.show();

                                handler.postDelayed(new Runnable()
                                {

                                    @Override
                                    public void run() {

                                        pd.cancel();
                                        dismissPushActivity();
                                    }
                                }, 2000);
                                return;

                            case 10:
                                Utils.myLogs(TAG, "Session Expired");
                                // The dialog stays open while relogin runs. The repeated answer's
                                // callback cancels it.
                                relogin("push_response");
                                break;

                                default:
                                break;
                        }

                        Utils.myLogs(TAG, "Error : " + Errors.findError(dto.getCode()));
                    }

                }
            }
        }
    }

    /**
     * Closes the screen. Launched from the splash screen on API 21 and above, finishAndRemoveTask
     * also removes the task from recents; on older versions MainActivity is opened with
     * "from_push". The final finish runs on every path.
     */
    public void dismissPushActivity()
    {
        Utils.myLogs_2("Robin ", "  dismissPushActivity   :   **********************************************");
        Utils.myLogs_2("Robin ", "  push_received_from   :   "+push_received_from );
        Utils.myLogs_2("Robin ", "  dismissPushActivity   :   **********************************************");

        if(push_received_from.contains("splash_screen"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                finishAndRemoveTask();
            }
            else
            {
                Intent splash_entry = new Intent(PushResponseActivity.this,MainActivity.class);
                splash_entry.putExtra("from_push", true);
                startActivity(splash_entry);
            }
        }
        else
            {
            finish();
        }
        finish();
    }


    @Override
    protected void onPause()
    {
        Utils.myLogs(TAG, "onPAuse");
        // Paired with the registration in onResume, so broadcasts reach the receiver only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        try
        {
            // Cancels an open dialog so it is not left attached to a paused window. Any exception
            // is ignored.
            if(pd.isShowing())
            {
                pd.cancel();
            }
        }
        catch (Exception e)
        {}

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // Releases the typed arrays. Nothing may read icons from them after this point.
        mOSIcons.recycle();
        mBrowserIcon.recycle();
        try
        {
            if (pd.isShowing())
            {
                pd.cancel();
            }
        }
        catch (Exception e){}
        super.onDestroy();
    }

    /**
     * The Handler.Callback part. msg.obj is cast to a Bundle, so messages of any other type throw
     * before the try block. "DatabaseUpdationComplete" offers a link to the list. PUSH_RECEIVED
     * and PUSH_FAILED close the screen after 2 s. Returning false means the message is treated as
     * not fully handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        Bundle bundle = (Bundle) msg.obj;
        if (bundle.containsKey("message"))
        {
            Log.d(TAG,"Message from Thread to activity is" + bundle.getString("message") + "\n");
            if (bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete"))
            {
                Log.d(TAG,"Message from Thread to activity is" + bundle.getString("message") + "\n");


                Snackbar.make(coordinatorLayout, "Received new notification. Goto All notifications List.", Snackbar.LENGTH_LONG)
                        .setAction("LIST", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(PushResponseActivity.this, NotificationList.class);

                                startActivity(i);
                            }
                        })
                        .show();

            }


        }

        try
        {
            if (msg.what == PUSH_RECEIVED)
            {
                Log.d("Send SSL","Length  : +Push received Send " );

                // The text is only logged; the dialog shown by onClick keeps its own message.
                String msg_1 = (selection?"Login Request Approved":"Login Request Denied");
                Log.d("Send SSL","Msg  : " + msg_1);

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        pd.cancel();
                        Log.d("Send SSL","Msg  : Progress Dialog Cancelled");

                        dismissPushActivity();
                    }
                }, 2000);

            }
            else if (msg.what == PUSH_FAILED)
            {
                // A local final dialog, so the delayed runnable cancels exactly this one and not
                // whatever the pd field holds by then.
                final ProgressDialog pd = createProgressBarDefault(PushResponseActivity.this, "Login Request Failed. Try Again");
                pd.show();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        pd.cancel();
                        dismissPushActivity();
                    }
                }, 2000);
            }

            else if (msg.what == PUSH_FETCHED)
            {
                Utils.myLogs(TAG, "Push Fetched");
            }
        }
        catch (Exception e)
        {
            Utils.myLogs(TAG, "Catch   :  Login Failed");
            Utils.myToast(this, "Login Request Failed. Try Again");
        }


        return false;
    }

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity. The
     * worker's messages and the delayed runnables therefore run there. It reacts only to the
     * database-update message.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = (Bundle) msg.obj;
            if (bundle.containsKey("message"))
            {
                Log.d(TAG,"Message from Thread to activity is" + bundle.getString("message") + "\n");


                if (bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete"))
                {
                    Log.d(TAG,"Message from Thread to activity is" + bundle.getString("message") + "\n");


                    Snackbar.make(coordinatorLayout, "Received new notification. Goto All notifications List.", Snackbar.LENGTH_LONG)
                            .setAction("LIST", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(PushResponseActivity.this, NotificationList.class);

                                    startActivity(i);
                                }
                            })
                            .show();

                }


            }
        }
    };

    /**
     * Builds a themed dialog that the user cannot dismiss and returns it unshown, so each caller
     * must call show.
     */
    public ProgressDialog createProgressBarDefault(Context context, String msg)
    {
        ProgressDialog bar = new ProgressDialog(context, R.style.ProgressDialogTheme);

        bar.setMessage(msg);
        bar.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        bar.setCancelable(false);

        return bar;
    }


    /**
     * The same receiver is registered for two actions, but onReceive acts only on
     * "pushNotification". Notifications are cleared every time the screen comes back into view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.myLogs(TAG, "onResume");

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Clear the notifications from the tray
        NotificationUtils.clearNotifications(getApplicationContext());
    }
}
