/*
 * Shows the stored details of one login approval request, found in the local database by the
 * request_time extra of the launching intent, and keeps listening for new push messages while it
 * is visible. onCreate binds the views with getView before setValue fills them, because setValue
 * writes straight into those view fields. setValue turns the stored status into a label and
 * colour, the OS and browser names into icons through the two position lookups, and the
 * organisation into a logo loaded with Picasso. A local broadcast receiver is attached in onResume
 * and removed in onPause; on each data push it raises the notification count and starts an
 * UpdatePushDataService thread, which reports back through the handler. onStop and onStart share
 * MainActivity.sentToBackground so that the app password is asked for after a return from the
 * background.
 */
package com.elvalio.revetwofa.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PushDisplayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each data push creates a new updater thread and overwrites this reference with it.
     */
    private UpdatePushDataService updateFetch = null;
    public static final String TAG  = "Push_display";
    View v;
    DBHelper mydb;
    ProgressDialog pd;
    String push_id;
    private TypedArray mOSIcons;
    String request_time;
    String from;
    String org_name;
    String location;
    String login_ip;
    String login_name;
    String service_name;
    private TypedArray mBrowserIcon;
    String push_txn_id;
    String deviceId;
    TextView org_name_vw,service_name_vw, login_ip_vw, location_vw,browser_name_vw,os_name_vw,push_status_time_txt, login_name_vw;
    ImageView org_image,org_image_no_url,browser_name_icon,os_name_icon;
    String browser_name;
    String os_name;
    String push_approved;
    String is_Mobile;
    int os_position;
    int browser_position;
    Context context;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    AccountPreferences preferences;
    /**
     * Holds the same FCM id preference as push_id; this copy is the one handed to
     * UpdatePushDataService.
     */
    String pushId;
    /**
     * Counter kept as a decimal string. Because it is static, every instance shares it. It starts
     * at "1" and is raised by one before each send, so the first data push sends "2" and the next
     * sends "3".
     */
    static String pushStatus6="1";
    public static boolean selection=false;
    ServerPrefs servPref;
    SharedPreferences.Editor prefEditor;
    ArrayList<PushResponseDTO> pushdtoArray;
    LinearLayout push_status_time_vw;
    TextView push_approved_vw;
    ActionBar actionbar;



    /**
     * Runs on the main thread for results from UpdatePushDataService. msg.obj must be a Bundle or
     * the cast throws, and the only action taken is logging its "message" entry,
     * DatabaseUpdationComplete included.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler =  new Handler(){
        @Override
        public void handleMessage(Message msg){
            Bundle state = (Bundle) msg.obj;
            if(state.containsKey("message")) {
                Log.d(TAG, "Message from Thread to activity is" + state.getString("message") + "\n");

                if (state.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
                    Log.d(TAG, "Message from Thread to activity is" + state.getString("message") + "\n");
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_display_activity);

        pd = new ProgressDialog(this);
        getIntent();
        context = getApplicationContext();
        servPref = new ServerPrefs();
        mydb = new DBHelper(this);
        preferences = new AccountPreferences(this);
        // This editor is passed to every UpdatePushDataService so the thread can write
        // preferences.
        prefEditor = preferences.prefsReveSecure().edit();
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
        pushdtoArray = new ArrayList<PushResponseDTO>();


        Resources resources = this.context.getResources();
        // Both icon arrays are obtained once here and recycled in onDestroy, so setValue can index
        // them only while the activity lives.
        mOSIcons = resources.obtainTypedArray(R.array.os_icon_list);
        mBrowserIcon = resources.obtainTypedArray(R.array.browser_icon_list);
        deviceId = Utils.getUniqueDeviceID(context);
        push_id = preferences.getString("com.elvalio.revetwofa.fcm_id");
        // The intent that starts this activity must carry this extra, because it is the key for
        // the push record.
        request_time = getIntent().getStringExtra("request_time");

        getView();

        // setValue dereferences dto at once, so a null result here ends onCreate with an
        // exception.
        PushResponseDTO dto = mydb.getPushDetails(request_time);
        setValue(dto);

        // Created here but attached only between onResume and onPause, so pushes that arrive while
        // the activity is paused never reach it. It also gets registrationComplete intents, and
        // the action check ignores them.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    String from = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String push_txn_id = intent.getStringExtra("push_txn_id");
                    String service_name = intent.getStringExtra("service_name");
                    String login_ip = intent.getStringExtra("login_ip");
                    String location = intent.getStringExtra("location");
                    String org_name = intent.getStringExtra("org_name");
                    String login_name = intent.getStringExtra("login_name");

                    // Only data-type pushes are acted on, and push_txn_id is the only extra read
                    // above that gets passed on. A missing "from" extra makes this call throw.
                    if (from.equalsIgnoreCase("data")){
                        Utils.myLogs("Orlin", "servPref.getNotifyCount(AboutusActivity.this) : "+servPref.getNotifyCount(PushDisplayActivity.this));
                        servPref.saveNotifyCount(PushDisplayActivity.this, servPref.getNotifyCount(PushDisplayActivity.this) + 1);
                        pushStatus6 = ""+(Integer.parseInt(pushStatus6)+1);
                        Utils.myLogs("Chack Error", " pushStatus6 "+pushStatus6);
                        // Each data push starts a fresh thread with the transaction id from the
                        // intent, the FCM id and the raised counter; its results come back through
                        // handler.
                        updateFetch = new UpdatePushDataService(handler, PushDisplayActivity.this, push_txn_id, pushId, pushStatus6, mydb, prefEditor);
                        updateFetch.start();
                    }else if (from.equalsIgnoreCase("notification")){
                    }

                }
            }
        };
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registered once per filter. The single unregisterReceiver call in onPause still removes
        // both, because LocalBroadcastManager drops every registration of a receiver at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());


    }

    /**
     * findViewById returns null for an id missing from push_display_activity, which would show up
     * later as a NullPointerException inside setValue.
     */
    public void getView(){
        service_name_vw = (TextView)findViewById(R.id.service_name);
        login_ip_vw = (TextView)findViewById(R.id.login_ip);
        location_vw = (TextView)findViewById(R.id.location);
        org_name_vw = (TextView)findViewById(R.id.org_name);
        org_image = (ImageView)findViewById(R.id.org_image);
        org_image_no_url = (ImageView)findViewById(R.id.org_image_no_url);
        login_name_vw = (TextView)findViewById(R.id.login_name);
        push_status_time_txt = (TextView)findViewById(R.id.push_status_time);
        browser_name_vw = (TextView)findViewById(R.id.browser_name);
        os_name_vw = (TextView)findViewById(R.id.os_name);
        browser_name_icon = (ImageView)findViewById(R.id.browser_name_icon);
        os_name_icon = (ImageView)findViewById(R.id.os_name_icon);
        push_status_time_vw = (LinearLayout)findViewById(R.id.push_status_time_vw);
    }

    /**
     * getServ_status, getResponse_time, getOs_name and getBrowser_name are dereferenced or parsed
     * without checks, so each must be non-null.
     */
    public void setValue(PushResponseDTO dto){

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
        String push_status_tXt;
        // Status matching ignores case. PUSH_FETCHED gets the same "Expired" label as an unknown
        // status but keeps the background the layout already has, while unknown statuses get the
        // expired colour.
        if (dto.getServ_status().equalsIgnoreCase("PUSH_APPROVED")){
            push_status_tXt = "Approved ";
            push_status_time_vw.setBackgroundColor(getResources().getColor(R.color.approved_color));
        }else if (dto.getServ_status().equalsIgnoreCase("PUSH_DENY")){
            push_status_tXt = "Denied";
            push_status_time_vw.setBackgroundColor(getResources().getColor(R.color.denied_color));
        }else if (dto.getServ_status().equalsIgnoreCase("PUSH_FETCHED")){
            push_status_tXt = "Expired";
        }else {
            push_status_tXt = "Expired";
            push_status_time_vw.setBackgroundColor(getResources().getColor(R.color.expired_color));
        }

        // The stored value is parsed as whole seconds and scaled to milliseconds, so "60" becomes
        // 60000. A non-numeric value throws NumberFormatException.
        long responseTime = Long.parseLong(dto.getResponse_time());

        responseTime = responseTime * 1000;
        long timeAgo;
// Initialize relative time
        long currentTime = System.currentTimeMillis();
        // The device clock is shifted by SplashScreen.time_difference and then cut down to a whole
        // second, so 1234567 ms becomes 1234000 ms.
        timeAgo = currentTime + SplashScreen.time_difference;
        currentTime = (timeAgo / 1000) * 1000;
        CharSequence time = DateUtils.getRelativeTimeSpanString(responseTime * 1000, currentTime, DateUtils.MINUTE_IN_MILLIS);

        Date date= new Date(responseTime);
        // Uses the default locale and time zone with a 24-hour HH field, so a response at half
        // past two in the afternoon shows 14:30.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        push_status_time_txt.setText(push_status_tXt + " at "+ sdf.format(date));

        // An empty OS name hides both the label and the icon. A name that is non-empty but not
        // recognised keeps its label and leaves the icon as the layout set it.
        if (os_name.equals("")){
            os_name_vw.setVisibility(View.GONE);
            os_name_icon.setVisibility(View.GONE);
        }else {
            Utils.myLogs(TAG,"OS_POsition : "+dto.getOs_name());
            os_name_vw.setText(dto.getOs_name());
            {
                // getOsImagePosition counts from 1, so 1 is subtracted to index os_icon_list from
                // 0. "Windows 10" contains "Window", gives 4 and uses index 3. An unknown name
                // yields -2 here, and the check below keeps it from being used.
                os_position = getOsImagePosition(os_name)-1;
                Utils.myLogs(TAG,"OS_POsition : "+os_position);
                if (getOsImagePosition(os_name)!=-1){
                    os_name_icon.setImageDrawable(mOSIcons.getDrawable(os_position));
                }
            }
        }

        if (browser_name.equals("")){
            browser_name_vw.setVisibility(View.GONE);
            browser_name_icon.setVisibility(View.GONE);
        }else {
            Utils.myLogs(TAG,"Browser Position: "+dto.getBrowser_name());
            // Browser positions start at 0 and index browser_icon_list directly, without the
            // offset used for the OS.
            browser_position = getBrowserImagePosition(browser_name);
            browser_name_vw.setText(dto.getBrowser_name());
            Utils.myLogs(TAG,"browser_position : "+browser_position);
            if (getBrowserImagePosition(browser_name)!=-1){
                browser_name_icon.setImageDrawable(mBrowserIcon.getDrawable(browser_position));
            }
        }
        // The logo comes from the database by organisation name, so every push from one
        // organisation shows the same image.
        String imageUrl = mydb.getImageUrl(dto.getOrg_name());
        Utils.sop("ITemAdapter !null="+ imageUrl);
        // An image URL stored as the text "null" counts as absent, like a real null or "" (no
        // account of that organisation), and the placeholder image is shown.
        if (!(imageUrl==null) && !imageUrl.isEmpty() && !(imageUrl.equalsIgnoreCase("null"))){
            // Picasso loads asynchronously, so org_image is made visible before the picture
            // arrives.
            Picasso.get().load(imageUrl).into(org_image);


            org_image.setVisibility(View.VISIBLE);
            org_image_no_url.setVisibility(View.GONE);
        }else{
                Utils.myLogs("ITemAdapter null=", imageUrl);
                org_image.setVisibility(View.GONE);
                org_image_no_url.setVisibility(View.VISIBLE);
            }
    }

    /**
     * The checks run in order and the first match wins. equalsIgnoreCase ignores case but contains
     * does not, so "android" matches through "ndroid" while "ios" matches nothing. The result is 1
     * to 4, or -1 when nothing fits.
     */
    int getOsImagePosition(String os_name){
        int img_pos=-1;
        if (os_name.equalsIgnoreCase("Android") || os_name.contains("ndroid")){
            img_pos=1;
        }else if (os_name.equalsIgnoreCase("iOS") || os_name.contains("iOS")){
            img_pos=2;
        }else if (os_name.equalsIgnoreCase("MacOS") || os_name.contains("MacOS")){
            img_pos=3;
        }else if (os_name.equalsIgnoreCase("Windows") || os_name.contains("Window")){
            img_pos=4;
        }else{
            img_pos=-1;
        }
        return img_pos;
    }

    /**
     * Returns 0 to 5 in browser_icon_list order, or -1. Order matters: a name containing both
     * "Chrome" and "Safari" maps to 0, and a name containing "Microsoft Internet Explorer" gets 2
     * even if it also contains "Edge".
     */
    int getBrowserImagePosition(String browserName){
        int img_pos=-1;
        if (browserName.equalsIgnoreCase("Chrome") || browserName.contains("Chrome")){
            img_pos=0;
        }else if (browserName.equalsIgnoreCase("Firefox") || browserName.contains("Firefox")){
            img_pos=1;
        }else if (browserName.equalsIgnoreCase("Microsoft Internet Explorer") || browserName.contains("Microsoft Internet Explorer")){
            img_pos=2;
        }else if (browserName.equalsIgnoreCase("Microsoft Edge") || browserName.contains("Edge")){
            img_pos=3;
        }else if (browserName.equalsIgnoreCase("Safari") || browserName.contains("Safari")){
            img_pos=4;
        }else if (browserName.equalsIgnoreCase("Opera") || browserName.contains("Opera")){
            img_pos=5;
        }else{
            img_pos=-1;
        }
        return img_pos;
    }

    @Override
    protected void onStop() {
        // The flag is set only when the whole app goes to the background, not when another of its
        // screens covers this one; onStart reads it.
        if (Utils.isApplicationSentToBackground(this))
            MainActivity.sentToBackground = true;
        super.onStop();
    }

    @Override
    protected void onStart() {
        // When an app password is set and the flag shows a return from the background, the
        // password screen is opened over this one. The flag is then cleared, so the password is
        // asked for only once per return.
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground) {

            Intent intent = new Intent(this, PasswordActivityNew.class);
            intent.putExtra("received_from", "normal");
            startActivity(intent);
            MainActivity.sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    protected void onPause() {

        // The dialog is cancelled before the window goes away, and any exception from doing so is
        // ignored.
        try {
            if (pd.isShowing())
                pd.cancel();
        } catch (Exception ex) {
        }

        // unregister the push notification receiver and stop listening for new notifications
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (pd.isShowing())
                pd.cancel();
        } catch (Exception ex) {
        }
        // The TypedArrays from onCreate are handed back here, so the icons cannot be indexed after
        // this point.
        mOSIcons.recycle();
        mBrowserIcon.recycle();
        super.onDestroy();
    }

    public void getValue(String set){

    }

}
