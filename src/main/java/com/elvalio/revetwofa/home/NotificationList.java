/*
 * Lists the push requests stored in the local database, keeps that list in step with the server
 * and with incoming pushes, and lets the user open or delete rows. onCreate fills the first list
 * straight from a cursor and asks the server for all requests. The server callback, a swipe
 * refresh, a data push handled through UpdatePushDataService and the handler, a delete, and a row
 * expiring mostly end in queryDB, whose DBQuery task reads the database again and installs a new
 * adapter over a fresh list. Each row is styled by its stored status, and pending rows run a
 * countdown that writes EXPIRED when it ends. A server code 10 starts a match-details login that
 * stores the new session and repeats the fetch.
 */
package com.elvalio.revetwofa.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.DonutProgress;
import com.elvalio.revetwofa.ClickListener;
import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.SplashScreen;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.NotifyCallback;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClickListener so the rows' long presses reach onItemLongClicked, and NotifyCallback
 * so the offline dialog shown by refreshItems reports back through onNotify.
 */
public class NotificationList extends AppCompatActivity implements ClickListener,NotifyCallback{

    /**
     * Static so the row timers can read it: set to 1 when a pending row opens
     * PushResponseActivity, and reset to 0 by onCreate. While it is 1, finishing countdowns change
     * neither the database nor their row.
     */
    public static int pushResponseActivityOpened = 0;
    String pushId = "";
    /**
     * Replaced, together with mItemArray, by a new instance at the end of every DBQuery reload.
     */
    NotificationListAapter notifyCursorAdapter;
    Cursor cursor;
    private RecyclerView notify_list;
    /**
     * Rows in display order, filled from the cursor in onCreate and swapped for DBQuery's new list
     * on each reload; onItemLongClicked indexes it by adapter position.
     */
    ArrayList<PushResponseDTO> mItemArray;
    /**
     * Holds the application context rather than the activity, and is static; network checks, HTTP
     * tasks and the connection alert use it.
     */
    public static Context context;
    SharedPreferences.Editor prefEditor;
    /**
     * Action mode from the latest long press; a new long press finishes it before starting
     * another.
     */
    public ActionMode mMode;
    /**
     * Row chosen by the latest long press; the delete dialog reads its status and transaction id.
     */
    PushResponseDTO clicked_dv;
    int selectedItem;
    long current_time;
    DBHelper mydb;
    SwipeRefreshLayout mySwipeRefreshLayout;
    AccountPreferences preferences;
    public static String deviceId;
    LinearLayout tap_to_refresh;
    LinearLayout no_other_notifications;
    /**
     * Row view of the latest long press, whose highlight onDestroyActionMode clears.
     */
    View v;
    DialogUpdatePlaystore dialog;
    /**
     * Set to 1 by the first countdown that finishes after a reload so that only it calls queryDB;
     * DBQuery sets it back to 0 once the new list is installed. Example: three rows expiring in
     * the same second cause one reload, not three.
     */
    int onFinishCount = 0;
    /**
     * Offline dialog created by refreshItems; onNotify dismisses it, so onNotify relies on
     * refreshItems having set it first.
     */
    Dialog d;

    public static final String TAG = "NotificationList";
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Only ever holds the newest UpdatePushDataService; the previous one is not told to stop when
     * it is replaced.
     */
    private UpdatePushDataService updateFetch=null;
    /**
     * Counter kept as text, starting at "1" and raised by one before each data push is handed to
     * UpdatePushDataService, so the first push passes "2". Being static, it keeps counting across
     * recreations of this activity within the process.
     */
    static String pushStatustID = "1";

    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may touch views. Each message must carry a Bundle in obj; only the text
     * DatabaseUpdationComplete under the key message has an effect.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle=(Bundle)msg.obj;

            if(bundle.containsKey("message"))
            {
                Log.d("NotificationList","Message from Thread to activity is"+bundle.getString("message")+"\n");
                if(bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")){
                    Log.d("NotificationList","Message from Thread to activity is"+bundle.getString("message")+"\n");
                    notifyCursorAdapter.notifyDataSetChanged();
                    tap_to_refresh.setVisibility(View.GONE);
                    no_other_notifications.setVisibility(View.GONE);
                    queryDB();
                }
            }

            super.handleMessage(msg);
        }
    };



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is not stored here; the application context outlives it.
        context = getApplicationContext();
        this.setContentView(R.layout.activity_notification_list);
        pushResponseActivityOpened = 0;
        mydb = new DBHelper(this);
        preferences = new AccountPreferences(this);
        // Must be set before onBackPressed or onDestroy, which both reset the notification count
        // through it.
        servPref = new ServerPrefs();
        prefEditor = preferences.prefsReveSecure().edit();
        deviceId = Utils.getUniqueDeviceID(context);
        notify_list = (RecyclerView) findViewById(R.id.notif_list);
        tap_to_refresh = (LinearLayout)findViewById(R.id.tap_to_refresh_new);
        no_other_notifications = (LinearLayout)findViewById(R.id.no_other_notifications);
        notify_list.setHasFixedSize(true);
        mItemArray = new ArrayList<>();
        // Device clock shifted by SplashScreen.time_difference, converted to seconds; the adapter
        // computes its own current time the same way on each bind.
        current_time = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000;
        // FCM id read from preferences; each data push passes it on to UpdatePushDataService.
        pushId=preferences.getString("com.elvalio.revetwofa.fcm_id");


        notify_list.setLayoutManager(new LinearLayoutManager(this));
        // Read synchronously here so rows show at once; later reloads go through DBQuery instead.
        cursor = DBHelper.getInstance(this).getPushNotificationDetails(this);

        // Fetches every request from the server without a progress dialog; its callback stores new
        // rows and reloads, and a code 10 answer leads to a silent relogin.
        push_get_all_request_internally();

        // The emptiness flag is a static on MainActivity; here both empty-state views follow it,
        // while DBQuery later toggles only no_other_notifications.
        if(mydb.emptyPushNotificationDb()){
            MainActivity.push_empty_list = true;
        }else{
            MainActivity.push_empty_list = false;
        }
        if (MainActivity.push_empty_list) {
            tap_to_refresh.setVisibility(View.VISIBLE);
            no_other_notifications.setVisibility(View.VISIBLE);

        } else {
            tap_to_refresh.setVisibility(View.GONE);
            no_other_notifications.setVisibility(View.GONE);
        }
        // Column 0 is skipped and columns 1 to 13 map to the DTO fields in this order; DBQuery
        // repeats the same mapping, so a change to the table needs both places updated. Any
        // exception, such as from a null cursor, is printed and leaves the list as far as it was
        // filled.
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    PushResponseDTO item = new PushResponseDTO();
                    item.setService_name(cursor.getString(1));
                    item.setLocation(cursor.getString(2));
                    item.setOrg_name(cursor.getString(3));
                    item.setIs_molbile(cursor.getString(4));
                    item.setPush_txn_id(cursor.getString(5));
                    item.setExpire_time(cursor.getString(6));
                    item.setRequest_time(cursor.getString(7));
                    item.setBrowser_name(cursor.getString(8));
                    item.setLogin_ip(cursor.getString(9));
                    item.setLogin_name(cursor.getString(10));
                    item.setOs_name(cursor.getString(11));
                    item.setServ_status(cursor.getString(12));
                    item.setResponse_time(cursor.getString(13));
                    Utils.myLogs("Notification", cursor.getString(9) + "    " + cursor.getString(10) +
                            "   " + cursor.getString(11) + cursor.getString(4) + cursor.getString(5) + cursor.getString(6) + cursor.getString(7) + cursor.getString(12));
                    mItemArray.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pulling down starts refreshItems; the spinner stops in onItemsLoadComplete.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(NotificationList.TAG, "onRefresh called from SwipeRefreshLayout");
                        refreshItems();
                    }
                }
        );

        // Only broadcasts with action pushNotification and extra from equal to data start a fetch;
        // the registrationComplete filter added in onResume reaches this receiver but matches no
        // branch. Each data push starts a new UpdatePushDataService, which reports back through
        // handler.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {

                    String type = intent.getStringExtra("from");
                    String push_txn_id = intent.getStringExtra("push_txn_id");

                    if(type.equalsIgnoreCase("data")) {
                        if (updateFetch != null) {
                            updateFetch = null;
                        }
                        // Parsed, raised and turned back into text: "1" becomes "2".
                        pushStatustID = "" + (Integer.parseInt(pushStatustID) + 1);
                        Utils.myLogs("Chack Error", " pushStatustID " + pushStatustID);
                        updateFetch = new UpdatePushDataService(handler, NotificationList.this, push_txn_id, pushId, pushStatustID, mydb, prefEditor);
                        updateFetch.start();
                    }
                    else if(type.equalsIgnoreCase("notification"))
                    {
                        // plain notifications need no list update
                    }
                }
            }
        };

        try {
            // Built after the list is filled; the activity is passed both as context and as
            // long-click listener.
            notifyCursorAdapter = new NotificationListAapter(mydb, NotificationList.this, mItemArray, NotificationList.this);
            notify_list.setAdapter(notifyCursorAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Utils.myLogs("TEsting  Notification", "onResume");
        super.onResume();
        // Registered here and removed in onPause, so this screen only reacts to broadcasts while
        // it is in the foreground.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    public void queryDB() {
        // Each call starts its own DBQuery; when several overlap, the one that finishes last
        // decides the shown list.
        new DBQuery(NotificationList.this).execute();
    }

    @Override
    public void onNotify(int id) {
        if(id==0)
        {
            d.dismiss();
            onItemsLoadComplete();
        }
    }

    /**
     * Binds each row from its DTO and styles it by status; it also changes the activity's
     * tap_to_refresh and no_other_notifications views while binding.
     */
    public class NotificationListAapter extends RecyclerView.Adapter<NotificationListAapter.ViewHolder> {

        private List<PushResponseDTO> mItemArray;
        DBHelper mydb;
        Context context;
        /**
         * Set to 1 once any bind finds a pending row past its expiry; from then on every bind by
         * this adapter shows the tap-to-refresh view. A new adapter from DBQuery starts again at
         * 0.
         */
        int count = 0;
        ClickListener mClickListener;


        public NotificationListAapter(DBHelper mydb, Context context, List<PushResponseDTO> mItemArray, ClickListener clickListener) {
            Utils.myLogs("NotificationList", "NotificationListAdapter");
            this.mItemArray = mItemArray;
            this.context = context;
            this.mydb = mydb;
            this.mClickListener = clickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Utils.myLogs("NotificationList", "onCreateViewHolder");
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.push_list_item, null);

            ViewHolder vh = new ViewHolder(v, mClickListener);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            Utils.myLogs("NotificationList", "onBindViewHolder");
            final String push_txn_id = mItemArray.get(position).getPush_txn_id();
            final String serv_name = mItemArray.get(position).getService_name();
            final String login_ip = mItemArray.get(position).getLogin_ip();
            final String location = mItemArray.get(position).getLocation();
            final String org_name = mItemArray.get(position).getOrg_name();
            final String login_name = mItemArray.get(position).getLogin_name();
            final String exp_time_string = mItemArray.get(position).getExpire_time();
            final String request_time = mItemArray.get(position).getRequest_time();
            final String response_time = mItemArray.get(position).getResponse_time();
            final String browser_name = mItemArray.get(position).getBrowser_name();
            final String os_name = mItemArray.get(position).getOs_name();
            final String is_Mobile = mItemArray.get(position).getIs_molbile();
            final String serv_status = mItemArray.get(position).getServ_status();
            // A missing expiry counts as 0, so a pending row without one is treated as already
            // expired.
            final Long expire_time = exp_time_string != null ? Long.parseLong(exp_time_string) : Long.parseLong("0");
            // A missing response time counts as 0 seconds, and the relative span is then measured
            // from the epoch.
            final long responseTime = response_time != null ? Long.parseLong(response_time) : 0;
            long current = (System.currentTimeMillis() + SplashScreen.time_difference) / 1000;
            Utils.myLogs("notification","Expire Time : "+expire_time);
            // Seconds become milliseconds for DateUtils, which rounds to whole minutes: a response
            // at 1000 with current at 1300 gives text such as "5 minutes ago".
            CharSequence relTime = DateUtils.getRelativeTimeSpanString(responseTime * 1000, current * 1000, DateUtils.MINUTE_IN_MILLIS);

            // Seconds left before expiry; negative once the request has lapsed.
            final int time_diff = (int) (expire_time - current);
            // The whole request window in hundredths of a second, the same unit onTick uses;
            // request_time must be numeric text, as it is parsed without a null check. Example:
            // request 1000 and expiry 1060 give 6000.
            final  int max_time = (int) (expire_time - Long.parseLong(request_time)) * 100;
            // Queried from the database on every bind and used only to choose whether
            // tap_to_refresh shows.
            int pushfetchedCount = mydb.getFetchedNotificationCount();


            Utils.myLogs("NotificationList", "******************CHECKING**********************");
            Utils.myLogs("Robin 792", "pushfetchedCount  :  " + pushfetchedCount);
            Utils.myLogs("NotificationList", "******************CHECKING**********************");

            if (pushfetchedCount > 0) {
                tap_to_refresh.setVisibility(View.GONE);
            } else {
                tap_to_refresh.setVisibility(View.VISIBLE);
            }

            // serv_status must not be null here. DENY and APPROVED show their icon and relative
            // time with no donut; FETCHED is pending or expired by the clock; any other value
            // shows as expired.
            if (serv_status.equalsIgnoreCase("PUSH_DENY")) {
                holder.service_thumbnail.setBackgroundResource(R.drawable.denied);
                holder.service_status.setText("Denied");
                holder.service_status.setTextColor(getResources().getColor(R.color.denied_color));
                holder.donut_push.setVisibility(View.GONE);
                holder.service_time.setText("Denied " + relTime);
            } else if (serv_status.equalsIgnoreCase("PUSH_APPROVED")) {
                holder.service_status.setTextColor(getResources().getColor(R.color.approved_color));
                holder.service_thumbnail.setBackgroundResource(R.drawable.approved);
                holder.service_status.setText("Approved");
                holder.donut_push.setVisibility(View.GONE);
                holder.service_time.setText("Approved " + relTime);
            } else if (serv_status.equalsIgnoreCase("PUSH_FETCHED")) {


                // Expiry seconds become milliseconds for Date, formatted in the device's default
                // locale and time zone.
                final Date date = new Date(expire_time * 1000);
                Utils.myLogs("notification","new Date(expire_time) : "+expire_time);
                final SimpleDateFormat df2 = new SimpleDateFormat("MMM dd, yyyy HH:mm");
                holder.service_time.setText("Expires at: " + df2.format(date));

                // Catches rows that were already late at bind time: it stores EXPIRED with the
                // row's response time, marks count and reloads; rows that lapse while shown are
                // handled by onFinish instead.
                if (current > expire_time) {
                    mydb.updatePushStatus("EXPIRED", response_time, push_txn_id);
                    count = 1;
                    queryDB();
                    holder.service_status.setText("Expired");
                    holder.service_status.setTextColor(getResources().getColor(R.color.expired_color));
                    tap_to_refresh.setVisibility(View.GONE);
                    holder.donut_push.setVisibility(View.GONE);
                    holder.service_time.setText("Expired " + relTime);
                } else {
                    tap_to_refresh.setVisibility(View.GONE);
                    holder.service_thumbnail.setBackgroundResource(R.drawable.pending);
                    holder.service_status.setText("Pending");
                    holder.service_status.setTextColor(getResources().getColor(R.color.pending_color));
                    // The donut's maximum uses the same hundredths-of-a-second unit as onTick's
                    // progress.
                    holder.donut_push.setMax(max_time);
                    System.out.println(df2.format(date));
                    holder.donut_push.setVisibility(View.VISIBLE);
                    Utils.myLogs("Notification", "Time Difference : " + time_diff);
                    // Counts down the seconds left until expiry, ticking every 10 ms. The holder
                    // keeps its timer, which stops when the holder is recycled (see
                    // onViewRecycled), as every row is when the list is left.
                    holder.timer = new CountDownTimer(time_diff * 1000, 10) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // millisUntilFinished is cast to int and then divided by 10, giving
                            // hundredths of a second left; with max 6000 and 30000 ms left the
                            // donut shows 3000 of 6000, half full.
                            int progress = (int) millisUntilFinished / 10;
                            holder.donut_push.setProgress(progress);

                        }

                        @Override
                        public void onFinish() {

                            if (pushResponseActivityOpened == 0) {
                                try {
                                    // Marks the row expired and stores request_time in the
                                    // response time slot, unlike the bind-time expiry, which keeps
                                    // response_time.
                                    mydb.updatePushStatus("EXPIRED", request_time, push_txn_id);
                                    if(onFinishCount == 0) {
                                        onFinishCount = 1;
                                        queryDB();
                                    }
                                    // Counted again after the write, so a row that just expired no
                                    // longer counts as pending.
                                    int pushfetchedCount = mydb.getFetchedNotificationCount();

                                    Utils.myLogs_2("Robin ", "  pushfetchedCount   :   **********************************************");
                                    Utils.myLogs_2("Robin ", "  pushfetchedCount   :   " + pushfetchedCount);
                                    Utils.myLogs_2("Robin ", "  pushfetchedCount   :   **********************************************");

                                    if (pushfetchedCount > 0) {
                                        tap_to_refresh.setVisibility(View.GONE);
                                    } else {
                                        tap_to_refresh.setVisibility(View.VISIBLE);
                                    }

                                    // Every finishing row restyles itself in place, even those
                                    // that did not trigger the reload.
                                    holder.service_status.setText("Expired");
                                    holder.service_status.setTextColor(getResources().getColor(R.color.expired_color));
                                    holder.donut_push.setVisibility(View.GONE);
                                    holder.service_thumbnail.setVisibility(View.VISIBLE);
                                    holder.service_thumbnail.setBackgroundResource(R.drawable.expired);
                                    holder.service_time.setText("Expires at: " + df2.format(date));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
            }else {
                // Reached for EXPIRED and every unknown status.
                holder.service_thumbnail.setBackgroundResource(R.drawable.expired);
                holder.service_status.setText("Expired");
                holder.service_status.setTextColor(getResources().getColor(R.color.expired_color));
                holder.donut_push.setVisibility(View.GONE);
                holder.service_time.setText("Expired " + relTime);
            }

            // Pending rows never carry the header; on other rows isHeader decides whether "Other
            // Notifications" appears above them.
            if (serv_status.equalsIgnoreCase("PUSH_FETCHED")) {
                tap_to_refresh.setVisibility(View.GONE);
                holder.header.setVisibility(View.GONE);
                no_other_notifications.setVisibility(View.GONE);
            } else {
                if(isHeader(position)) {
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText("Other Notifications");
                }
                else{
                    holder.header.setVisibility(View.GONE);
                }
            }

            // Once the adapter has seen a late pending row, every later bind shows tap_to_refresh,
            // overriding the choices made above.
            if (count == 1) {
                if (context instanceof NotificationList) {
                    ((NotificationList) context).displayRefresh_layout(View.VISIBLE);
                }
            }

            holder.service_name.setText(serv_name);
            // position is the one captured at bind time. A pending row opens PushResponseActivity
            // with all its fields as extras and finishes this list; any other row opens
            // PushDisplayActivity with only its request_time.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mItemArray.get(position).getServ_status().equalsIgnoreCase("PUSH_FETCHED")) {

                        Intent intent = new Intent(context, PushResponseActivity.class);
                        intent.putExtra("from", "notificationList");
                        intent.putExtra("push_txn_id", push_txn_id);
                        intent.putExtra("service_name", serv_name);
                        intent.putExtra("login_ip", login_ip);
                        intent.putExtra("location", location);
                        intent.putExtra("org_name", org_name);
                        intent.putExtra("login_name", login_name);
                        intent.putExtra("expire_time", exp_time_string);
                        intent.putExtra("request_time", request_time);
                        intent.putExtra("response_time", response_time);
                        intent.putExtra("browser_name", browser_name);
                        intent.putExtra("os_name", os_name);
                        intent.putExtra("is_Mobile", is_Mobile);
                        // Raised before the next screen starts, so countdowns still running on
                        // this list stop writing EXPIRED.
                        pushResponseActivityOpened = 1;
                        context.startActivity(intent);
                        NotificationList.this.finish();

                    } else {

                        Intent intent = new Intent(context, PushDisplayActivity.class);
                        intent.putExtra("request_time", request_time);
                        context.startActivity(intent);
                    }
                }
            });


        }



        /**
         * True for the first row, or when the row before is pending. Example: statuses FETCHED,
         * FETCHED, DENY, APPROVED put the header on index 2 only, since index 3 follows a
         * non-pending row.
         */
        public boolean isHeader(int position) {
            String previousStatus = "null";
            if(position!=0){
                PushResponseDTO mData = mItemArray.get(position-1);
                previousStatus = mData.getServ_status();
            }
            return(previousStatus.equalsIgnoreCase("null") || previousStatus.equalsIgnoreCase("PUSH_FETCHED"));
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (holder.timer != null) {
                holder.timer.cancel();
            }
        }

        @Override
        public int getItemCount() {
            Utils.myLogs("NotificationList", "getItemCount");
            return mItemArray.size();
        }

        /**
         * Returns the adapter's own list object, so changes made by a caller show in the rows.
         */
        public List<PushResponseDTO> getSelectedAppList() {
            return mItemArray;
        }

        /**
         * Caches the row views and forwards long presses on the row layout to the ClickListener it
         * was given.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
            private ClickListener listener;
            public TextView service_name, service_status, service_time, header;
            public ImageView service_thumbnail;
            LinearLayout itemLayout,header_layout;
            DonutProgress donut_push;
            /**
             * Set only for pending rows not yet expired at bind time; onViewRecycled cancels it.
             */
            CountDownTimer timer;

            public ViewHolder(View view, ClickListener listener) {
                super(view);
                this.listener = listener;
                header = (TextView) view.findViewById(R.id.header);
                service_name = (TextView) view.findViewById(R.id.service_name);
                service_status = (TextView) view.findViewById(R.id.service_status);
                service_time = (TextView) view.findViewById(R.id.service_expire_time);
                service_thumbnail = (ImageView) view.findViewById(R.id.service_thumbnail);
                itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
                header_layout = (LinearLayout)view.findViewById(R.id.header_layout);
                donut_push = (DonutProgress) view.findViewById(R.id.donut_push);
                itemLayout.setOnLongClickListener(this);
            }

            @Override
            public boolean onLongClick(View v) {

                if (listener != null) {
                    return listener.onItemLongClicked(v, getAdapterPosition());
                }
                return false;
            }
        }
    }


    /**
     * Lets the adapter show or hide tap_to_refresh through the activity.
     */
    public void displayRefresh_layout(int visible) {

        tap_to_refresh.setVisibility(visible);
    }

    /**
     * Online, asks the server with a progress dialog, and any exception thrown while starting the
     * request shows a connection alert. Offline, shows a dialog whose onNotify callback stops the
     * spinner; until the user answers it the spinner keeps running.
     */
    void refreshItems() {
        if (Utils.isNetworkConnected(context)) {
            try {
                push_get_all_request();
            } catch (Exception e) {
                Utils.infoDialog(context, "Alert", "Please check your internet connection.");
                e.printStackTrace();
            }
        } else {
            d=Utils.notifyDialog(this, "Alert", "Please check your internet connection. ", "", "OK", "", false, true, false,NotificationList.this);

        }
    }

    void onItemsLoadComplete() {
        // Called from onNotify and from the server callback, whatever its result.
        mySwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Needs a stored session, since its id goes with the request. The body is the form field q
     * holding the JSON text; it differs from the internal variant only in the progress dialog and
     * in the tag given to the callback.
     */
    public void push_get_all_request() {

        JSONObject jsonObj = PrepareJSON.prepareFetchRequest("NULL", preferences.getString("com.elvalio.revetwofa.fcm_id"), "SEND_ALL");
        HTTPCookieTask.HttpPostCookieCallback httpPostCookieCallback = new SendAllRequestCallback("externally");
        ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(this);
        String session = mydb.getSessionDetails().getSessionID();
        String pushSendAll = "https://dashboard.example/R2faREST/rest/pushNotify/pushSendAllNotify";
        String postParams = "q=" + jsonObj;
        HTTPCookieTask.executeTask(context, httpPostCookieCallback, progressDialog, postParams, session, pushSendAll);
    }

    /**
     * Silent variant used on start and after a silent relogin: no progress dialog, and its
     * callback skips the No Requests toast.
     */
    public void push_get_all_request_internally() {

        JSONObject jsonObj = PrepareJSON.prepareFetchRequest("NULL", preferences.getString("com.elvalio.revetwofa.fcm_id"), "SEND_ALL");
        HTTPCookieTask.HttpPostCookieCallback httpPostCookieCallback = new SendAllRequestCallback("internally");
        String session = mydb.getSessionDetails().getSessionID();
        String pushSendAll = "https://dashboard.example/R2faREST/rest/pushNotify/pushSendAllNotify";
        String postParams = "q=" + jsonObj;
        HTTPCookieTask.executeTask(context, httpPostCookieCallback, null, postParams, session, pushSendAll);
    }

    /**
     * The from tag, internally or externally, decides whether the No Requests toast shows and
     * which fetch variant a relogin repeats.
     */
    public class SendAllRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {
        ArrayList<PushResponseDTO> push_dto = new ArrayList<>();

        String from;
        public SendAllRequestCallback(String from) {
            this.from = from;
        }

        @Override
        public void onPostExecute(boolean error, String result) {

            // Stays -1 when the body is not JSON or has no code, so no case matches and only the
            // spinner is stopped.
            int code = -1;

            if (error) {
                Utils.myLogs(TAG, "Network Errors.");
                Utils.myToast(NotificationList.this, " Sync Failed ");
            } else if (result != null) {

                Utils.myLogs(TAG, "result :  " + result);
                try {
                    JSONObject object = new JSONObject(result);
                    code = object.getInt("code");
                    // message must be present too; if it is missing the exception is printed but
                    // code keeps the value already read.
                    object.getString("message");


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                switch (code) {
                    case 0: // success
                        Utils.myLogs_2("Robin  Result : ", result);
                        // Every parsed request is inserted, then the list reloads from the
                        // database rather than from the response.
                        push_dto = ParseResponse.parseSendAllRequest(result);
                        for (PushResponseDTO tempDTO1 : push_dto) {
                            Utils.myLogs("1234", "Inserting values : " + tempDTO1.getLogin_name() + "  " + tempDTO1.getPush_txn_id());
                            mydb.insertPushDetailsTable(tempDTO1);
                        }
                        tap_to_refresh.setVisibility(View.GONE);
                        queryDB();
                        // Called here and again after the switch; the second call only sets the
                        // same state again.
                        onItemsLoadComplete();
                        break;

                    case 2: // internal error
                        Utils.myLogs(TAG, "Internal Error");
                        break;

                    case 17:
                    case 18:
                        // 17 and 18 are handled alike as "no requests"; the toast appears only for
                        // a refresh the user started.
                        if (!from.equalsIgnoreCase("internally")) {
                            Utils.myToast(NotificationList.this, "No Requests");
                        }
                        int pushfetchedCount = mydb.getFetchedNotificationCount();

                        Utils.myLogs_2("Robin", "**********************CHECKING ************************");
                        Utils.myLogs_2("Robin", "pushfetchedCount  :  " + pushfetchedCount);

                        // With pending rows still stored the list reloads; otherwise
                        // tap_to_refresh is shown.
                        if (pushfetchedCount > 0) {
                            queryDB();
                        } else {
                            tap_to_refresh.setVisibility(View.VISIBLE);
                        }

                        break;

                    case 10: // session expired, log in again
                        // Retries through a match-details login, remembering which fetch variant
                        // to repeat.
                        relogin("send_all_request", from);
                        break;

                }

            }
            onItemsLoadComplete();
        }

    }

    /**
     * Back-press should save count zero and call super.onBackPressed();
     */
    @Override
    public void onBackPressed() {
        // Resets the stored notification count before leaving; onDestroy resets it again.
        servPref.saveNotifyCount(this, 0);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling every row stops the countdowns still running on them.
        notify_list.setAdapter(null);
        servPref.saveNotifyCount(this, 0);
    }

    ServerPrefs servPref;


    public void relogin(String from, String from2) {
        // Reuses the password stored with the session details.
        String password = mydb.getSessionDetails().getPassword();
        createMatchDetailsRequest(password, from, from2);

    }

    /**
     * The progress dialog is created either way but passed only for refreshes the user started.
     * The JSON carries the device id, the platform constant, the app version and the password,
     * where a null password becomes the text "null".
     */
    public void createMatchDetailsRequest(String password, String from, String from2) {


        ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(this);

        mydb.getSessionDetails().getSessionID();
        String matchDetailsUrl = "https://dashboard.example/R2faREST/rest/v4/login/matchDetails";
        JSONObject jsonObj = PrepareJSON.prepareloginMatchDetails(MainActivity.deviceId, JSONConstants.ANDROID, SplashScreen.app_version, password + "");

        Utils.myLogs(TAG, "Sending match details request");
        if (from2.equalsIgnoreCase("internally")) {
            HTTPPostTask.HttpPostCallback httpPostCallback = new MatchDetailCallBack(from, from2);
            HTTPPostTask.executeTask(context, httpPostCallback, null, jsonObj, matchDetailsUrl);

        } else {

            HTTPPostTask.HttpPostCallback httpPostCallback = new MatchDetailCallBack(from, from2);
            HTTPPostTask.executeTask(context, httpPostCallback, progressDialog, jsonObj, matchDetailsUrl);
        }
    }

    public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {

        /**
         * from names the action to repeat after login; inter_exter is the internally or externally
         * tag of the fetch that failed.
         */
        String from, inter_exter;

        public MatchDetailCallBack(String from, String from2) {
            this.from = from;
            this.inter_exter = from2;
        }

        @Override
        public void onPostExecute(boolean error, String result) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException {

            ResponseDTO responseDTO;

            if (error) {
                Utils.myLogs(TAG, "Network Errors.");

            } else if (result != null) {
                Utils.myLogs(TAG, "Match details response received");
                responseDTO = ParseResponse.parseMatchDetailMessage(result);
                // Success splits on getForceUpdate: 0 stores the new session, 1 asks for an app
                // update, other values do nothing.
                if (responseDTO.getCode() == 0) {
                    if (responseDTO.getForceUpdate() == 0) {
                        if (responseDTO.getSessionId() != null) {
                            // The login row is written again with the new session id and the other
                            // fields copied from the stored row; the id is then also set through
                            // updateSessionId and saved in preferences.
                            LoginDTO loginDTO = mydb.getSessionDetails();
                            mydb.insertLoginDetailTable(responseDTO.getSessionId(), loginDTO.getMobileNumber(), loginDTO.getCountryCode(), loginDTO.getLoginID(), loginDTO.getLoginName(), loginDTO.getDeviceMac(), loginDTO.getPassword(), loginDTO.getVerificationStatus());
                            mydb.updateSessionId(responseDTO.getSessionId());
                            prefEditor.putString("com.elvalio.revetwofa.session_id", "" + responseDTO.getSessionId()).commit();
                            // Above API level 18, JELLY_BEAN_MR2, the salt is encrypted with
                            // KeyHelper before it is stored; older levels store it as received.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                String saltString = KeyHelper.getInstance(context).encrypt(context, responseDTO.getSaltToEncode());
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", saltString).apply();
                            } else {
                                prefEditor.putString("com.elvalio.revetwofa.saltToEncode", responseDTO.getSaltToEncode()).commit();
                            }
                            Utils.myLogs(TAG, "Registeration Successful");
                            // Only a send_all_request relogin repeats a fetch, using the same
                            // variant that failed.
                            if (from.equalsIgnoreCase("send_all_request")) {
                                if (inter_exter.equalsIgnoreCase("internally")) {
                                    push_get_all_request_internally();
                                } else {
                                    push_get_all_request();
                                }

                            }

                        }
                    } else if (responseDTO.getForceUpdate() == 1) {
                        dialog = new DialogUpdatePlaystore(NotificationList.this, "Please update your app to continue using.", "Update", "Cancel");
                        dialog.setYesClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String package_name = getPackageName();
                                Utils.myLogs(TAG, "package is  " + package_name);
                                try {
                                    // Opens the store app by market URI, falling back to the web
                                    // page when no app handles that URI.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.setNoClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Declining the update sends the user to the home screen, finishes
                                // this activity and ends the process.
                                Intent home = new Intent();
                                home.setAction(Intent.ACTION_MAIN);
                                home.addCategory(Intent.CATEGORY_HOME);
                                startActivity(home);
                                finish();
                                System.exit(0);
                            }
                        });

                        dialog.show();

                    }
                } else {

                    switch (responseDTO.getCode()) {
                        case 5: // unauthorised
                            // Unauthorised: the login, account and push tables are cleared and
                            // preferences reset before the login screen opens.
                            mydb.deleteLoginTableEntry();
                            mydb.deleteAccountDetailsTable();
                            mydb.deletePushDetailsTable();
                            MainActivity.resetPreferences(prefEditor);
                            Intent intentNoAccount = new Intent(NotificationList.this, LoginActivity.class);
                            startActivity(intentNoAccount);
                            finish();
                            Utils.myToast(NotificationList.this, "Unauthorised Access");
                            break;

                        case 1:
                            Utils.myLogs(TAG, "Invalid Request");
                            Utils.myToast(NotificationList.this, "Invalid Request");

                            break;
                        case 2:
                            Utils.myLogs(TAG, "Internal Error");
                            Utils.myToast(NotificationList.this, "Internal Error");

                            break;
                        case 3:

                            Utils.myLogs(TAG, "Insufficient Data");
                            Utils.myToast(NotificationList.this, "Insufficient Data");

                            break;
                        case 9:

                            Utils.myLogs(TAG, "Incorrect Credential");
                            Utils.myToast(NotificationList.this, "Incorrect Credential");

                            break;
                        default:
                            // Any other code is only logged, with its text from Errors.findError.
                            Utils.myLogs(TAG, "Error : " + Errors.findError(responseDTO.getCode()));
                            break;
                    }


                }
            }
        }
    }

    /**
     * Activity Lifecycle Callbacks
     */
    @Override
    protected void onStop() {
        // Flags MainActivity.sentToBackground when the whole app, not just this screen, went to
        // the background.
        if (Utils.isApplicationSentToBackground(this)) {
            MainActivity.sentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // With an app password set and the app coming back from the background, the password
        // screen is shown first and the flag cleared so it appears once.
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground) {
            Intent i = new Intent(this, PasswordActivityNew.class);
            i.putExtra("received_from", "normal");
            startActivity(i);
            MainActivity.sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    public boolean onItemLongClicked(View v, int position) {
        // The old mode is finished before this.v is replaced, because onDestroyActionMode clears
        // the background of whatever this.v holds.
        if (mMode != null) {
            v.setBackgroundResource(R.color.transparent);
            mMode.finish();
        }
        this.v = v;
        // position comes from getAdapterPosition and indexes the activity's current list, which
        // DBQuery replaces together with the adapter at the end of each reload.
        PushResponseDTO item = mItemArray.get(position);
        selectedItem = position;
        clicked_dv = item;
        mMode = startSupportActionMode(new ModeCallback());
        mMode.setTitle("" + item.getLogin_name());
        // Highlights the pressed row until the action mode ends.
        v.setBackgroundResource(R.color.app_ripple_color);
        v.setSelected(true);
        return true;
    }

    /**
     * Context menu for the long-pressed row; its only handled action is delete.
     */
    private final class ModeCallback implements android.support.v7.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode nothing in the menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.cab_action_delete) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String push_txn = clicked_dv.getPush_txn_id();
                                Utils.myLogs("Accounsts Status", "" + clicked_dv.getServ_status());

                                // Pending rows cannot be deleted: a notice is shown instead and
                                // the row is kept.
                                if (clicked_dv.getServ_status().equalsIgnoreCase("PUSH_FETCHED")) {
                                    dialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NotificationList.this);
                                    builder.setMessage("Cannot delete this notification.");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();

                                } else {
                                    // Deletes by transaction id, then reloads so the row
                                    // disappears.
                                    mydb.deletePushDetails(NotificationList.this, push_txn);
                                    Utils.myLogs("AccountDeleted", "" + clicked_dv.getLogin_name());
                                    queryDB();
                                }
                                // The action mode ends after Yes in both cases; No only closes the
                                // dialog and keeps the mode open.
                                mode.finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationList.this);
                builder.setMessage("Are you sure you want to delete the notification ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).setTitle("Delete ?")
                        .setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                builder.show();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the highlight of the row stored by the latest long press.
            v.setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Rebuilds the list from the database off the main thread into a list of its own, then
     * installs it with a new adapter. Until then the activity and the current adapter keep the old
     * list, so overlapping reloads and long presses during one see whole lists.
     */
    class DBQuery extends AsyncTask<Void, Void, Void> {
        Context context;
        ArrayList<PushResponseDTO> items;

        DBQuery(Context context) {
            this.context = context;
            Utils.myLogs(TAG, "DBQuery");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so each task starts with an
            // empty list of its own.
            items = new ArrayList<>();
            Utils.myLogs(TAG, "onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... params) {
            Utils.myLogs(TAG, "doInBackground");
            try {
                Cursor cursor = mydb.getPushNotificationDetails(context);
                // These two counts are only logged; the shown rows come from the cursor alone.
                int pushfetchedCount = mydb.getFetchedNotificationCount();
                int otherNotificationCounter = mydb.getOtherPushNotificationCount();
                Utils.myLogs("TEST12", "pushfetchedCount  :  " + pushfetchedCount);
                Utils.myLogs("TEST12", "otherPushNotificationCount  : " + otherNotificationCounter);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        PushResponseDTO item = new PushResponseDTO();
                        item.setService_name(cursor.getString(1));
                        item.setLocation(cursor.getString(2));
                        item.setOrg_name(cursor.getString(3));
                        item.setIs_molbile(cursor.getString(4));
                        item.setPush_txn_id(cursor.getString(5));
                        item.setExpire_time(cursor.getString(6));
                        item.setRequest_time(cursor.getString(7));
                        item.setBrowser_name(cursor.getString(8));
                        item.setLogin_ip(cursor.getString(9));
                        item.setLogin_name(cursor.getString(10));
                        item.setOs_name(cursor.getString(11));
                        item.setServ_status(cursor.getString(12));
                        item.setResponse_time(cursor.getString(13));
                        Utils.myLogs("Notification", cursor.getString(12) + "    " + cursor.getString(4) + cursor.getString(5));
                        items.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Utils.myLogs(TAG, "onPostExecute");
            try {


                // Notifies the old adapter first, then installs the new list with a new adapter;
                // installing it recycles the old rows, stopping their countdowns, and rebinds
                // fresh ones from the current time.
                notifyCursorAdapter.notifyDataSetChanged();
                mItemArray = items;
                notifyCursorAdapter = new NotificationListAapter(mydb, NotificationList.this, mItemArray, NotificationList.this);
                notify_list.setAdapter(notifyCursorAdapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Allows the next finishing countdown to trigger a reload again.
            onFinishCount = 0;
            // Only no_other_notifications follows the emptiness flag here; tap_to_refresh is left
            // to the adapter's binds and the server callback.
            if(mydb.emptyPushNotificationDb()){
                MainActivity.push_empty_list = true;
            }else{
                MainActivity.push_empty_list = false;
            }
            if (MainActivity.push_empty_list) {
                no_other_notifications.setVisibility(View.VISIBLE);
            } else {
                no_other_notifications.setVisibility(View.GONE);
            }
        }
    }
}
