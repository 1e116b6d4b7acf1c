package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

public class AddManuallyActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "AddManually";
    Context context;
    /**
     * Hash algorithm label written into the URI; it starts as SHA1 and is replaced by whatever
     * label the algorithm spinner reports.
     */
    String algorithm = "SHA1";
    /**
     * The otpauth URI built by Create_Uri in the background and read in its onPostExecute.
     */
    String result = null;
    EditText accountName, issuerName, secret, tid_edit, period_edit;
    Spinner digits_spinner, algorithm_spinner;
    /**
     * Digit count label set by the digits spinner listener; it stays null until that listener
     * fires.
     */
    String digit;
    String prefix = "otpauth://totp/";
    String secret_filled;
    String tid_filled;
    String acc_name_filled;
    String issuer_filled;
    String period_filled;
    String image_ps;
    String[] mIssuerList;
    /**
     * Index into the company_names array taken from the position extra; 1000 means no logo was
     * chosen.
     */
    int imagePosition;
    TextView enterManually;
    String issuer;
    String issuer_name;
    String acc_name;
    DBHelper mydb;
    AccountPreferences preferences;
    SharedPreferences.Editor prefEditor;
    ServerPrefs servPref;
    private UpdatePushDataService updateFetch = null;
    String secret_value;
    String pushId;
    /**
     * Push counter shared by every instance because it is static; it starts at "1" and each data
     * push raises it by one before it is passed to UpdatePushDataService.
     */
    static String pushStatus3 = "1";

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Set in onStop when the whole app went to the background; read and cleared in onStart to
     * decide whether to ask for the app password.
     */
    public boolean sentToBackground = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message m) {

            Bundle bundle = (Bundle) m.obj;
            if (bundle.containsKey("message")) {
                Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");
                String pushStatus = bundle.getString("message");
                if (pushStatus.equalsIgnoreCase("DatabaseUpdationComplete")) {

                    Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manually);
        context = getApplicationContext();
        initView();

        servPref = new ServerPrefs();
        mydb = new DBHelper(AddManuallyActivity.this);
        preferences = new AccountPreferences(AddManuallyActivity.this);
        // Editor over the secure preferences, handed to each UpdatePushDataService thread.
        prefEditor = preferences.prefsReveSecure().edit();
        // Id stored under the fcm_id key, sent along with each push update.
        pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");

        mIssuerList = getResources().getStringArray(R.array.company_names);
        // A missing position extra yields 1000, which leaves issuer null and the issuer field
        // empty; any other value picks a name from company_names, e.g. position 0 gives the first
        // entry.
        imagePosition = getIntent().getIntExtra("position", 1000);
        if (imagePosition != 1000) {
            issuer = mIssuerList[imagePosition];
        }

        Utils.sop("Add_Account=2=" + imagePosition + "," + issuer);

        algorithm_spinner = findViewById(R.id.algorithm_fill);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.algo_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        algorithm_spinner.setAdapter(adapter);
        algorithm_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String label = adapterView.getItemAtPosition(i).toString();
                algorithm = label;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Must run after initView and after issuer is set above, since it wires listeners on the
        // fields and copies issuer into the issuer field.
        editText_check();

        digits_spinner = findViewById(R.id.digits_fill);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.digits_array, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        digits_spinner.setAdapter(adapter2);

        // "6".equals(null) is false, so this branch always runs and the digits spinner starts on
        // the entry labelled 6.
        if (!"6".equals(null)) {
            int spinnerPosition = adapter2.getPosition("6");
            digits_spinner.setSelection(spinnerPosition);

        }

        digits_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String label = adapterView.getItemAtPosition(i).toString();
                digit = label;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Active only between onResume and onPause. Only the pushNotification action with from
        // equal to data does any work, and push_txn_id is the only extra it passes on.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("pushNotification")) {
                    String from = intent.getStringExtra("from");
                    String message = intent.getStringExtra("message");
                    String pushTxnId = intent.getStringExtra("push_txn_id");
                    String serviceName = intent.getStringExtra("service_name");
                    String loginIP = intent.getStringExtra("login_ip");
                    String location = intent.getStringExtra("location");
                    String orgName = intent.getStringExtra("org_name");
                    String loginName = intent.getStringExtra("login_name");

                    if (from.equalsIgnoreCase("data")) {
                        Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(AddManuallyActivity.this));
                        // Raises the stored notification count and the static push counter, e.g.
                        // pushStatus3 goes from "1" to "2", before handing the new value to the
                        // update thread.
                        servPref.saveNotifyCount(AddManuallyActivity.this, (servPref.getNotifyCount(AddManuallyActivity.this) + 1));
                        pushStatus3 = "" + (Integer.parseInt(pushStatus3) + 1);
                        Utils.myLogs("Chack Error", " pushStatus3 " + pushStatus3);
                        // Each data push starts a fresh thread, and its results come back through
                        // handler.
                        updateFetch = new UpdatePushDataService(handler, AddManuallyActivity.this, pushTxnId, pushId, pushStatus3, mydb, prefEditor);
                        updateFetch.start();
                    } else if (from.equalsIgnoreCase("notification")) {
                    }
                }
            }
        };
    }

    @Override
    protected void onStop() {
        // Flags the exit only when the app as a whole left the foreground, not when another screen
        // of the app took over.
        if (Utils.isApplicationSentToBackground(this)) {
            sentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Password gate that fires only after a background trip and only if an app password is
        // stored; clearing the flag makes it fire once per trip.
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && sentToBackground) {
            Intent intent = new Intent(AddManuallyActivity.this, PasswordActivityNew.class);
            intent.putExtra("received_from", "normal");
            startActivity(intent);
            sentToBackground = false;
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Pairs with the two registrations in onResume, so pushes are ignored while the screen is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters, and onReceive checks the action
        // itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Gives each input field a background that shows its state: the focus style while focused, and
     * on leaving either the normal style when it has text or the unfilled style when it is empty.
     */
    public void editText_check() {
        accountName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (accountName.getText().toString().length() > 0) {
                        accountName.setBackgroundResource(R.drawable.text_bg_normal);
                    } else {
                        accountName.setBackgroundResource(R.drawable.text_bg_unfilled);
                    }
                } else {
                    accountName.setBackgroundResource(R.drawable.text_bg_focus);
                    accountName.setHintTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }
        });
        // Prefills the issuer from the chosen logo and styles it at once, because its focus
        // listener only runs once the user touches the field.
        issuerName.setText(issuer != null ? issuer : "");
        if (issuerName.getText().toString().length() > 0) {
            issuerName.setBackgroundResource(R.drawable.text_bg_normal);
        } else {
            issuerName.setBackgroundResource(R.drawable.text_bg_unfilled);
        }
        issuerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (issuerName.getText().toString().length() > 0) {
                        issuerName.setBackgroundResource(R.drawable.text_bg_normal);
                    } else {
                        issuerName.setBackgroundResource(R.drawable.text_bg_unfilled);
                    }
                } else {
                    issuerName.setBackgroundResource(R.drawable.text_bg_focus);
                    issuerName.setHintTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }
        });
        secret.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (secret.getText().toString().length() > 0) {
                        secret.setBackgroundResource(R.drawable.text_bg_normal);
                    } else {
                        secret.setBackgroundResource(R.drawable.text_bg_unfilled);
                    }
                } else {
                    secret.setBackgroundResource(R.drawable.text_bg_focus);
                    secret.setHintTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }
        });
        period_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (period_edit.getText().toString().length() > 0) {
                        period_edit.setBackgroundResource(R.drawable.text_bg_normal);
                    } else {
                        period_edit.setBackgroundResource(R.drawable.text_bg_unfilled);
                    }
                } else {
                    period_edit.setBackgroundResource(R.drawable.text_bg_focus);
                    period_edit.setHintTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }
        });
    }


    /**
     * Looks up the text fields; must precede editText_check and onClick, which dereference them.
     */
    public void initView() {

        accountName = (EditText) findViewById(R.id.ac_name_fill);
        issuerName = (EditText) findViewById(R.id.issuer_name_fill);
        secret = (EditText) findViewById(R.id.secret_fill);
        tid_edit = (EditText) findViewById(R.id.tid_fill);
        period_edit = (EditText) findViewById(R.id.period_fill);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Goes to the logo picker rather than the previous screen, and finishes this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(AddManuallyActivity.this, SelectLogoManually.class));
        finish();

    }

    /**
     * Validates the form in a fixed order and starts Create_Uri only when every check passes; a
     * failing check shows a message and stops there.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            // Only the account name is trimmed; the secret, issuer, period and token id are taken
            // as typed.
            secret_filled = secret.getText().toString();
            acc_name_filled = accountName.getText().toString().trim();
            issuer_filled = issuerName.getText().toString();
            period_filled = period_edit.getText().toString();
            tid_filled = tid_edit.getText().toString();
            image_ps = String.valueOf(imagePosition);

            Utils.sop("Add_Account=3=" + image_ps + "," + issuer_filled + "," + acc_name_filled);

            // An empty period means the default of 30 seconds, and the value must parse as an int.
            // The range 10 to 120 inclusive is accepted, e.g. 5 and 150 are rejected with a
            // message while 10 and 120 pass.
            if (period_filled.equals("")) {
                period_filled = "30";
            }
            int period_int = Integer.parseInt(period_filled);

            if (period_int > 120) {
                Toast.makeText(AddManuallyActivity.this, "Period can be set to a maximum of 120 seconds only", Toast.LENGTH_SHORT).show();
            } else if (period_int < 10) {
                Toast.makeText(AddManuallyActivity.this, "Period can be set to a minimum of 10 seconds", Toast.LENGTH_SHORT).show();
            } else if (secret_filled.equals("") && TextUtils.isEmpty(acc_name_filled)) {
                Toast.makeText(AddManuallyActivity.this, "Account Name and Secret can't be left blank", Toast.LENGTH_SHORT).show();
            } else if (!secret_filled.equals("") && TextUtils.isEmpty(acc_name_filled)) {
                Toast.makeText(AddManuallyActivity.this, "Account Name can't be left blank", Toast.LENGTH_SHORT).show();
            } else if (secret_filled.equals("") && !TextUtils.isEmpty(acc_name_filled)) {
                Toast.makeText(AddManuallyActivity.this, "Secret can't be left blank", Toast.LENGTH_SHORT).show();
            } else if (acc_name_filled.contains(":") || issuer_filled.contains(":")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Issuer Name and Account Name cannot have a colon( : )")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // If both fields hold a colon, the issuer field ends up focused
                                // because it requests focus last.
                                if (acc_name_filled.contains(":")) {
                                    accountName.requestFocus();
                                }
                                if (issuer_filled.contains(":")) {
                                    issuerName.requestFocus();
                                }
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                if (accountName.getText().toString().trim().length() > 0) {
                    new Create_Uri().execute();
                } else {
                    Toast.makeText(this, "Enter Valid Account Name.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the otpauth URI into result off the main thread, then opens the confirmation screen
     * from onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class Create_Uri extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (!issuer_filled.equals("")) {
                    result = prefix + issuer_filled + ":" + acc_name_filled;
                } else {
                    result = prefix + acc_name_filled;
                }
                if (secret != null) {
                    // The secret parameter opens the query string with ?, so the later parameters
                    // join with &.
                    result += "?secret=" + secret_filled;
                }
                if (!issuer_filled.equals("")) {
                    result += "&issuer=" + issuer_filled;
                }

                if (period_filled == null) {
                    period_filled = "30";
                }

                // A non-empty token id adds a tokenid parameter after period; otherwise the URI
                // ends at period.
                if (tid_filled.equals("") || tid_filled == null) {
                    result += "&algorithm=" + algorithm + "&digits=" + digit + "&period=" + period_filled;
                } else {
                    result += "&algorithm=" + algorithm + "&digits=" + digit + "&period=" + period_filled + "&tokenid=" + tid_filled;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Utils.myLogs("Create_Uri Confirm", "onPostxecute");
            Intent openConfirm = new Intent(AddManuallyActivity.this.context, ConfirmAccountDialog.class);
            openConfirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passes the raw fields alongside the built URI; image_ps carries "1000" when no logo
            // was chosen.
            openConfirm.putExtra("secret", secret_filled);
            openConfirm.putExtra("acc_name", acc_name_filled);
            openConfirm.putExtra("issuer", issuer_filled);
            openConfirm.putExtra("period", period_filled);
            openConfirm.putExtra("digit", digit);
            openConfirm.putExtra("algo", algorithm);
            openConfirm.putExtra("result", result);
            openConfirm.putExtra("tid", tid_filled);
            openConfirm.putExtra("imagePosition", image_ps);
            startActivity(openConfirm);
            // Finishing here means backing out of the confirmation screen does not return to this
            // filled form.
            AddManuallyActivity.this.finish();
        }
    }
}
