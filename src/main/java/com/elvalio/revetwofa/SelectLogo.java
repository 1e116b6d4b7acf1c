/*
 * Shows a list of company names with matching logos and, on a tap, returns the row index to the
 * activity that started it, then closes. While resumed, it listens for local broadcasts. A data
 * push increments the stored notification count and a shared counter, then starts an
 * UpdatePushDataService built with the handler defined here. That handler only logs the messages
 * it receives.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

public class SelectLogo extends AppCompatActivity {
    public static final String TAG = "SelectLogo";
    ListView list;
    ImageAndTextAdapter adapter;


    DBHelper mydb;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;


    String pushId;

    /**
     * Counter kept as a decimal string and shared by every instance in the process because it is
     * static; it starts at "1" and is parsed, incremented and stored back on each data push.
     */
    static String pushStatus4 ="1";

    /**
     * Holds the most recently started update job and is replaced on each data push.
     */
    private UpdatePushDataService updateFetch=null;

    ServerPrefs servPref;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msgFromThread) {
            // msg.obj is cast to a Bundle. Both branches only log, so "DatabaseUpdationComplete"
            // triggers no further work.
            Bundle dataBundle = (Bundle) msgFromThread.obj;
            String message;
            if(dataBundle.containsKey("message")){
                message= dataBundle.getString("message");
                Log.d(TAG,"Message from Thread to activity is"+message+"\n" );
                if(dataBundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")){
                    Log.d(TAG,"Message from Thread to activity is"+message+"\n" );
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_logo);
        list = (ListView) findViewById(android.R.id.list);
        Context extCtx = getApplicationContext();
        Resources res = extCtx.getResources();

        servPref=new ServerPrefs();
        mydb = new DBHelper(SelectLogo.this);
        preferences = new AccountPreferences(SelectLogo.this);
        prefEditor = preferences.prefsReveSecure().edit();



        // Read once here and reused for every push handled while this activity lives.
        pushId=preferences.getString("com.elvalio.revetwofa.fcm_id");
        // company_names and logo_icons are parallel arrays indexed by row position, so logo_icons
        // needs at least as many entries as company_names.
        final String []companyNames = res.getStringArray(R.array.company_names);
        TypedArray logoIcons = res.obtainTypedArray(R.array.logo_icons);

        list.setAdapter(new ImageAndTextAdapter(extCtx, R.layout.logo_list_row, companyNames, logoIcons));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent in = new Intent();
                Utils.sop("updateLogo="+position);
                // The caller receives result code 1 with the index as a string extra; tapping the
                // first row returns "0".
                in.putExtra("position",""+position);
                setResult(1, in);
                finish();
            }
        });

        // Created here but registered only between onResume and onPause.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String type = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String gettxnid=intent.getStringExtra("push_txn_id");
                    String gettxntype=intent.getStringExtra("service_name");
                    String getLoginip=intent.getStringExtra("login_ip");
                    String getLocation=intent.getStringExtra("location");
                    String getOrgName=intent.getStringExtra("org_name");
                    String getLoginname=intent.getStringExtra("login_name");
                    if(type.equalsIgnoreCase("data")){
                        Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(SelectLogo.this));
                        // The stored count goes up by one from its previous value, so a count of 4
                        // becomes 5.
                        servPref.saveNotifyCount(SelectLogo.this, servPref.getNotifyCount(SelectLogo.this) + 1);
                        // From the initial "1", the first data push passes "2" to the update job.
                        pushStatus4= String.valueOf((Integer.parseInt(pushStatus4 )+1));
                        Utils.myLogs("Chack Error"," pushStatus4 "+ pushStatus4);
                        updateFetch=new UpdatePushDataService(handler,SelectLogo.this,gettxnid,pushId,pushStatus4,mydb,prefEditor);
                        updateFetch.start();
                    }else if(type.equalsIgnoreCase("notification")){


                    }
                }
            }
        };


    }




    private BroadcastReceiver mRegistrationBroadcastReceiver;
    @Override
    protected void onPause() {
        // One unregister call removes both filter registrations made in onResume, since
        // LocalBroadcastManager tracks every filter per receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters, but onReceive acts only on
        // "pushNotification"; "registrationComplete" broadcasts are delivered and ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // register new push message receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Clears the app's notifications each time the activity comes to the foreground.
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Adapter that pairs each string with the drawable at the same index of the typed array.
     */
    public class ImageAndTextAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;
        private String[] mStrings;
        private TypedArray mIcons;
        private int mViewResourceId;
        public ImageAndTextAdapter(Context ctx, int viewResourceId, String[] strings, TypedArray icons) {
            super(ctx, viewResourceId, strings);
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mStrings = strings; mIcons = icons;
            mViewResourceId = viewResourceId;
        }
        @Override
        public int getCount() {
            // The count comes from the string array alone, which is why the icon array must be at
            // least as long.
            return mStrings.length;
        }
        @Override
        public String getItem(int position) {
            return mStrings[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and fills its icon and label from the same position.
            convertView = mInflater.inflate(mViewResourceId, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            imageView.setImageDrawable(mIcons.getDrawable(position));
            final TextView textView = (TextView) convertView.findViewById(R.id.item);
            textView.setText(mStrings[position]);
            return convertView;
        }
    }
}
