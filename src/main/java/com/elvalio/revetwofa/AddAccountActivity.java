/*
 * Adds an authenticator account, either by scanning a QR code or by opening manual entry through
 * SelectLogoManually. The scan button asks PermissionClass for the camera; when allowed,
 * CameraSettings calls scanButtonPressed, which starts CaptureActivity with request code 0.
 * onActivityResult decodes three percent escapes, parseString fills the account fields, and only a
 * SHA-1 code with 4 to 8 digits is sent on to ConfirmAccountDialog; codes parseString rejects
 * close the screen with a toast. While resumed, each "data" push raises the stored notification
 * count and the static push_status and starts an UpdatePushDataService thread. onStop and onStart
 * share MainActivity.sentToBackground to show the password screen on return from background.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.qrscanner.CaptureActivity;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utility;
import com.elvalio.revetwofa.utils.Utils;

public class AddAccountActivity extends AppCompatActivity {

    /**
     * Created on each scan tap; onRequestPermissionsResult forwards to it, so it is expected to
     * exist by the time a permission result arrives.
     */
    PermissionClass permissionClass = null;
    public static final String TAG="AddAccountActivity";
    /**
     * Filled by parseString and read in onActivityResult; parseString gives secret, algorithm,
     * digits, period and issuerName defaults on each call, while the other fields change only when
     * the scanned code carries them.
     */
    String secret,accname, accname_with_issuer,algorithm,digits,issuerName,period,tid_value,imagePosition;
    TextView enterManually;
    public boolean sentToBackground=false;
    DBHelper mydb;
    ServerPrefs servPref;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    String pushId;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private UpdatePushDataService updateFetch = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Bundle data = (Bundle) msg.obj;
            if (data.containsKey("message")) {
                Log.d(TAG, "Message from Thread to activity is"+data.getString("message")+"\n");

                if(data.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")){
                    Log.d(TAG, "Message from Thread to activity is"+data.getString("message")+"\n");
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        servPref = new ServerPrefs();
        mydb=new DBHelper(this);
        preferences = new AccountPreferences(this);
        prefEditor = preferences.prefsReveSecure().edit();
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");

        enterManually = (TextView) findViewById(R.id.enter_manually);


        Button btnScan = (Button) findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CameraSettings receives the outcome of checkPermission, and only the allowed
                // path starts the scanner.
                permissionClass = new PermissionClass(AddAccountActivity.this, PermissionClass.PERMISSIONS_REQUEST_CAMERA,
                        new CameraSettings());
                permissionClass.checkPermission();
            }
        });
        enterManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the label blocks a second tap while SelectLogoManually starts; this
                // screen then finishes, so back does not return to it.
                enterManually.setEnabled(false);
                try {
                    Intent selectLogo = new Intent(AddAccountActivity.this, SelectLogoManually.class);
                    startActivity(selectLogo);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddAccountActivity.this.getApplicationContext(), "ERROR:" + e, Toast.LENGTH_SHORT).show();

                }

            }
        });
        enterManually.setEnabled(true);

        // Built here but only takes effect once onResume registers it.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String fromType = intent.getStringExtra("from");
                    String push_txnId = intent.getStringExtra("push_txn_id");

                    if (fromType.equalsIgnoreCase("data")) {
                        Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(AddAccountActivity.this));
                        // The stored count is read and written back plus one, for example 3
                        // becomes 4.
                        servPref.saveNotifyCount(AddAccountActivity.this, servPref.getNotifyCount(AddAccountActivity.this) + 1);
                        // push_status is the static field at the end of this class, shared by all
                        // instances and separate from the about screen's counter; "1" becomes "2"
                        // on the first data push.
                        push_status = "" + (Integer.parseInt(push_status) + 1);
                        updateFetch = new UpdatePushDataService(handler, AddAccountActivity.this, push_txnId, pushId, push_status, mydb, prefEditor);
                        updateFetch.start();
                    } else if(fromType.equalsIgnoreCase("notification"))
                    {

                    }
                }
            }
        };


    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (Utils.isApplicationSentToBackground(AddAccountActivity.this)) {
            MainActivity.sentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground == true) {
            Intent passActivity = new Intent(AddAccountActivity.this, PasswordActivityNew.class);
            passActivity.putExtra("received_from", "normal");
            startActivity(passActivity);

            MainActivity.sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered for two actions, but onReceive acts only on
        // "pushNotification".
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // clearing the notification tray
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the PermissionClass built on the last scan tap, which then calls
        // back into CameraSettings.
        permissionClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void scanButtonPressed(){
        try {
            Intent intent = new Intent(AddAccountActivity.this, CaptureActivity.class);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
            // Request code 0 is the value onActivityResult checks before reading the scan result.
            startActivityForResult(intent, 0);
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_SHORT).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {
                // Prefixing "" turns a missing extra into the text "null" instead of a null
                // reference, so the parsing below still runs and rejects it.
                String contents = "" + intent.getStringExtra("SCAN_RESULT");
                if(contents.contains("%3A")){
                    contents = contents.replace("%3A",":");
                }
                if(contents.contains("%40")){
                    contents = contents.replace("%40","@");
                }
                if(contents.contains("%20")){
                    contents = contents.replace("%20"," ");
                }
                Utils.myLogs(TAG, "QR CODE scanned");

                parseString(contents);
                // parseString sets secret to "" first, so only accname can be null here. A code
                // parseString rejected has finished this screen and goes no further.
                if (!isFinishing() && (secret != null) && (accname != null) ) {

                    // The icon index is chosen from issuer and account name and sent on as a
                    // string extra.
                    int position = Utility.account_icon_selection_position(issuerName, accname);

                    String iconPosition = String.valueOf(position);

                    // "SHA-1" and "sha1" are accepted in any case, so the parse default "SHA1"
                    // passes; any other algorithm gives a toast and this screen stays open.
                    if (algorithm.equalsIgnoreCase("SHA-1") || algorithm.equalsIgnoreCase("sha1")){
                        // digits is a decimal string; 4 to 8 inclusive pass, so "6" goes on and
                        // "10" gives the range toast.
                        if(Integer.parseInt(digits)>=4 && Integer.parseInt(digits)<=8) {
                            // The raw decoded content travels with every parsed field, so the
                            // confirm screen does not need to parse again.
                            Intent confirm = new Intent(AddAccountActivity.this, ConfirmAccountDialog.class);
                            confirm.putExtra("result", contents);
                            confirm.putExtra("secret", secret);
                            confirm.putExtra("acc_name", accname);
                            confirm.putExtra("issuer", issuerName);
                            confirm.putExtra("period", period);
                            confirm.putExtra("digit", digits);
                            confirm.putExtra("algo", algorithm);
                            confirm.putExtra("tid", tid_value);
                            confirm.putExtra("imagePosition", iconPosition);
                            startActivity(confirm);
                            finish();
                        }else{
                            Toast.makeText(this,"Invalid QR Code. Number of digits exceeds the range.",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(this,"Invalid QR Code. Algorithm not supported.",Toast.LENGTH_SHORT).show();

                    }
                }
            }

            else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Toast.makeText(this, "Scan Cancelled ", Toast.LENGTH_SHORT).show();

            }
        }
    }

    public void parseString(String contents){
        try {
            secret = "";
            algorithm = "SHA1";
            digits = "6";
            period = "30";
            // The default issuer is the text "null", not a null reference.
            issuerName = "null";

            // Text without "://" yields one element, which fails the otpauth test, so parts[1] is
            // read only when the scheme matched.
            String parts[] = contents.split("://");

            if(parts[0].equalsIgnoreCase("otpauth")) {
                String parse2[] = parts[1].split("/");
                // The type test is case-sensitive, so only lowercase "totp" is accepted and
                // anything else closes the screen.
                if (parse2[0].equals("totp")) {
                    Utils.myLogs("String parse3 ", "" + parse2[0]);
                    Utils.myLogs("String parse3 ", "" + parse2.length);
                    String parse2String = "";
                    // Rejoining puts back any "/" inside the label and always adds one in front,
                    // which the code below strips.
                    for (int i = 1; i < parse2.length; i++) {
                        parse2String = parse2String + "/" + parse2[i];
                    }
                    Utils.myLogs("String parse4 ", "" + parse2String);
                    // "?" is escaped because split takes a regular expression; text with no "?"
                    // leaves no parse3[1], and the resulting exception ends in the catch as an
                    // invalid code.
                    String parse3[] = parse2String.split("\\?");
                    accname_with_issuer = parse3[0].trim();

                    if (accname_with_issuer.contains(":")) {
                        accname_with_issuer.replace(":", " : ");
                        // Only the first two pieces are used, so "/A:B:C" gives issuer "A" and
                        // account "B".
                        String acc_issuer[] = accname_with_issuer.split(":");
                        // Without the leading "/" of the rejoin: "/Example" becomes "Example".
                        issuerName = acc_issuer[0].substring(1);
                        accname = acc_issuer[1];
                    } else {
                        accname = accname_with_issuer;
                    }
                    // A label without a colon still carries the rejoin's leading "/", for example
                    // "/user" becomes "user".
                    if (accname.contains("/")) {
                        accname = accname.substring(1, accname.length());
                    }

                    String details = parse3[1];
                    Utils.myLogs("accname ", "" + accname);
                    String parse4[] = details.split("&");
                    for (String str : parse4) {
                        // A known key without "=" has no parse5[1], which throws and ends in the
                        // catch.
                        String parse5[] = str.split("=");
                        if (parse5[0].equalsIgnoreCase("secret")) {
                            secret = parse5[1];

                        } else if (parse5[0].equalsIgnoreCase("issuer")) {
                            // Read after the label, so an issuer parameter replaces the issuer
                            // taken from the label.
                            issuerName = parse5[1];
                        } else if (parse5[0].equalsIgnoreCase("algorithm")) {
                            algorithm = parse5[1];

                        } else if (parse5[0].equalsIgnoreCase("digits")) {
                            // A value that is not a number throws and ends in the catch.
                            digits = String.valueOf(Integer.parseInt(parse5[1]));

                        } else if (parse5[0].equalsIgnoreCase("period")) {
                            // As with digits, a period that is not a number throws and ends in the
                            // catch.
                            period = String.valueOf(Integer.parseInt(parse5[1]));

                        } else if (parse5[0].equalsIgnoreCase("tokenid")) {
                            tid_value = parse5[1];

                        }

                    }

                    if ((issuerName.equalsIgnoreCase(null))) {
                        if (accname_with_issuer.contains(":")) {
                            String acc_issuer[] = accname_with_issuer.split(":");
                        }

                    }

                    // A missing account name or a single space is rejected and the screen closes,
                    // and so is a missing secret.
                    if ((accname == null) || (accname.equals(" "))) {
                        finish();
                        Toast.makeText(this, "Account Name Invalid. Invalid QR Code ", Toast.LENGTH_SHORT).show();
                    } else if (secret.isEmpty()) {
                        finish();
                        Toast.makeText(this, "Invalid QR Code ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached for an otpauth code whose type is not "totp".
                    finish();
                    Toast.makeText(this, "Invalid QR Code ", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                // Reached for any scheme other than otpauth, compared without case.
                finish();
                Toast.makeText(this,"Invalid QR Code",Toast.LENGTH_SHORT).show();
            }


        }catch(Exception e){
            // Any parse error is an invalid code: the screen closes, as for the rejections above.
            finish();
            Toast.makeText(this,"Invalid QR Code",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Permission callbacks for the scan button: allowing starts the scanner, and a denial does
     * nothing further here.
     */
    private class CameraSettings implements PermissionClass.PermissionCallBacks {

        @Override
        public void onPermissionAllowed() {
            scanButtonPressed();
        }

        @Override
        public void onPermissionDeny() {

        }
    }
    /**
     * Shared by all instances of this screen; the push receiver raises it by one for each data
     * push and passes it to UpdatePushDataService.
     */
    static  String push_status = "1";
}
