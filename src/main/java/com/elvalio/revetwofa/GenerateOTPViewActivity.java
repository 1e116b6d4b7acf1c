/*
 * Shows the live one-time password for one account. onCreate reads the account, its period and its
 * digit count from the intent, bumps the static currentID and starts a GenerateOTP thread named
 * with it. The handler shows each posted code, zero-padded to the digit count, and resets the
 * countdown ring, which a 10 ms timer then runs down. While the screen is resumed, a local
 * broadcast receiver reacts to data pushes by starting UpdatePushDataService with the same
 * handler. onStart and onStop share MainActivity's background flag to bring up the password
 * screen, and finish and onDestroy stop the generator.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.DonutProgress;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class GenerateOTPViewActivity extends Activity implements View.OnClickListener
{

	int expireTime = 0;
	protected boolean mAnimationHasEnded = false;

	int position;
	String account_name = "";
	String tid_value = "";
	String secret1 = "";
	String qri1 = "";
	int accountNumber1;

	/**
	 * Static and bumped on each onCreate, so only messages tagged with the newest screen's ID are
	 * shown and output from older generators is dropped.
	 */
	static String currentID = "1";
	/**
	 * Static counter, bumped on each data push and passed to UpdatePushDataService.
	 */
	static String push_st = "1";
	Timer timer;
	private GenerateOTP genOTP = null;
	private UpdatePushDataService updateFetch = null;
	private DonutProgress donutProgress;
	int accId;
	int period;
	int digit;
	private TypedArray mIcons;
	String image_url = "";
	TextView accountName;
	ImageView account_image;
	ProgressBar progressBar;
	TextView tid_text;
	TextView accID;
	TextView qri;
	TextView accountNumber;
	TextView secret;
	int getIs_register_account;

	TextView epoch_time;
	TextView otp_text;
	DBHelper mydb;
	ServerPrefs servPref;
	AccountPreferences preferences;
	String pushId;
	SharedPreferences.Editor prefEditor;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	public static final String TAG = "GenerateOTPView";

	SecureWrapper secureWrapper;

	private ClipboardManager myClipboard;
	private ClipData myClip;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views. It only
	 * runs after onCreate returns, by which time the views and the ring's maximum are set.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			Bundle bd = (Bundle) msg.obj;

			Utils.sop("Generate OTP handleMessage=" + bd.getInt("expireTime"));
			// A bundle tagged by Id_otp or Id is dropped unless the tag equals currentID. A
			// DatabaseUpdationComplete message ends here, and any other bundle goes on to be
			// shown.
			if(bd.containsKey("Id_otp"))
			{
				if(bd.getString("Id_otp").equals(currentID))
				{
				}
				else
				{
					Utils.myLogs("GenerateOTPViewActivity", "Another Id Found. ID =" + bd.getString("Id"));
					return;
				}
			}
			else if(bd.containsKey("Id"))
			{
				if(bd.getString("Id").equals(currentID))
				{
				}
				else
				{
					Utils.myLogs("GenerateOTPViewActivity", "Another Id Found. ID =" + bd.getString("Id"));
					return;
				}
			}
			else if(bd.containsKey("message"))
			{
				Log.d(TAG, "Message from Thread to activity is" + bd.getString("message") + "\n");
				if(bd.getString("message").equalsIgnoreCase("DatabaseUpdationComplete"))
				{
					Log.d(TAG, "Message from Thread to activity is" + bd.getString("message") + "\n");
					return;
				}

			}
			long epochTime = bd.getLong("epochTime");
			String stringOtp = String.valueOf(bd.getInt("otp"));

			int strlen = stringOtp.length();

			// pad the OTP with leading zeros up to the configured digit count
			if(strlen < digit)
			{
				// Example: digit 6 and otp 4271 give strlen 4, so case 2 yields 004271; at most
				// six zeros can be added.
				switch(digit - strlen)
				{

					case 1 : stringOtp = "0" + stringOtp;
						break;
					case 2 : stringOtp = "00" + stringOtp;
						break;
					case 3 : stringOtp = "000" + stringOtp;
						break;
					case 4 : stringOtp = "0000" + stringOtp;
						break;
					case 5 : stringOtp = "00000" + stringOtp;
						break;
					case 6 : stringOtp = "000000" + stringOtp;


				}
			}
			// Progress is in hundredths of a second, so 17 seconds left sets 1700 on a ring whose
			// maximum is period * 100.
			int expTime = bd.getInt("expireTime");
			if(expTime > 0)
			{
				donutProgress.setProgress(expTime * 100);
			}
			else
			{
				donutProgress.setProgress(0);
			}

			Utils.sop("Generate OTP expTime=" + expTime + "," + donutProgress.getProgress());

			otp_text.setText(stringOtp + "");

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailview);

		secureWrapper = new SecureWrapper();

		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		mIcons = getApplicationContext().getResources().obtainTypedArray(R.array.logo_full_white);
		// Bumping this before the generator is built means its thread name, and so its messages,
		// match this screen only.
		currentID = "" + (Integer.parseInt(currentID) + 1);

		servPref = new ServerPrefs();
		mydb = new DBHelper(GenerateOTPViewActivity.this);
		preferences = new AccountPreferences(GenerateOTPViewActivity.this);
		prefEditor = preferences.prefsReveSecure().edit();

		pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");

		Intent i = getIntent();
		if(i != null)
		{
			// Must run before setValues and before the generator starts, since both use the
			// account ID, icon and digit values it fills.
			getValues(i);

		}

		findView();
		setValues();

		if(genOTP != null)
		{
			genOTP = null;
		}
		genOTP = new GenerateOTP(handler, GenerateOTPViewActivity.this, accId, currentID, secureWrapper);
		genOTP.start();
		// Setting this after start still comes before the first update, because the handler runs
		// on this thread only after onCreate returns.
		donutProgress.setMax(period * 100);

		// Timer for decrementing the progress bar
		timer = new Timer();
		// Every 10 ms the ring loses 1, so 100 units drain per second and the label, progress /
		// 100 with integer division, drops by one each second; e.g. 1650 reads 16 sec. The ring
		// stays at zero until the next OTP resets it.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (donutProgress.getProgress() > 0) {
							donutProgress.setProgress(donutProgress.getProgress() - 1);
						}
						Utils.sop("Generate OTP timer=" + donutProgress.getText());
						donutProgress.setText((donutProgress.getProgress() / 100) +
								" sec");
					}
				});
			}
		}, 0, 10);

		mRegistrationBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// checking for type intent filter
				if (intent.getAction().equals("pushNotification")) {
					// new push notification is received

					String from = intent.getStringExtra("from");

					String message = intent.getStringExtra("message");
					String transaction_id = intent.getStringExtra("push_txn_id");
					String service_name = intent.getStringExtra("service_name");
					String login_ip = intent.getStringExtra("login_ip");
					String location = intent.getStringExtra("location");
					String org_name = intent.getStringExtra("org_name");
					String login_name = intent.getStringExtra("login_name");


					// Only data pushes act: each one bumps the stored notify count and push_st,
					// then starts an UpdatePushDataService thread with this screen's handler,
					// database and preference editor.
					if (from.equalsIgnoreCase("data")) {


						Utils.myLogs("APrna", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(GenerateOTPViewActivity.this));
						servPref.saveNotifyCount(GenerateOTPViewActivity.this, servPref.getNotifyCount(GenerateOTPViewActivity.this) + 1);
						push_st = "" + (Integer.parseInt(push_st) + 1);
						Utils.myLogs("Chack Error", " push_s " + push_st);
						updateFetch = new UpdatePushDataService(handler, GenerateOTPViewActivity.this, transaction_id, pushId, push_st, mydb, prefEditor);
						updateFetch.start();
					} else if (from.equalsIgnoreCase("notification")) {

					}

				}
			}

		};

	}

	@Override
	protected void onResume() {


		super.onResume();
		// Registered here and unregistered in onPause, so pushes reach this screen only while it
		// is in the foreground; registrationComplete broadcasts are received but fail the
		// pushNotification action check.
		LocalBroadcastManager.getInstance(this).

				registerReceiver(mRegistrationBroadcastReceiver,

						new IntentFilter("registrationComplete")

				);

		LocalBroadcastManager.getInstance(this).

				registerReceiver

						(

								mRegistrationBroadcastReceiver,

								new IntentFilter("pushNotification")

						);

		// clear the notification area when the app is opened

		NotificationUtils.clearNotifications(getApplicationContext());


	}

	/**
	 * Missing extras read as 0 or null; with digit 0 no padding happens, and with period 0 the
	 * ring's maximum is 0.
	 */
	public void getValues(Intent i)
	{
		accId = i.getExtras().getInt("accId");
		position = i.getExtras().getInt("account_image");
		image_url = i.getExtras().getString("getImage_src_url");
		getIs_register_account = i.getExtras().getInt("getIs_register_account");
		Utils.sop("account_image=" + position);
		Utils.sop("account_image=1=" + image_url);
		Utils.sop("account_image=accnt=" + getIs_register_account);


		period = i.getExtras().getInt("period");
		digit = i.getExtras().getInt("digit");
		Utils.sop("Generate OTP period=" + digit);
		account_name = i.getExtras().getString("account");
		tid_value = i.getExtras().getString("tid");
		secret1 = i.getExtras().getString("secret");
		qri1 = i.getExtras().getString("qri");
		accountNumber1 = i.getExtras().getInt("accN");

	}

	public void findView()
	{

		accountName = (TextView) findViewById(R.id.account_name);
		account_image = (ImageView) findViewById(R.id.account_image);


		donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
		otp_text = (TextView) findViewById(R.id.otp);
		epoch_time = (TextView) findViewById(R.id.textView2);
	}

	@Override
	protected void onStop()
	{

		if(Utils.isApplicationSentToBackground(this))
		{
			// code when app is put in background
			MainActivity.sentToBackground = true;
		}

		super.onStop();
	}

	@Override
	protected void onStart()
	{

		// Runs before super.onStart and clears the shared flag after launching
		// PasswordActivityNew, so the lock screen opens once per return from the background.
		if(preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground)
		{
			Intent i = new Intent(GenerateOTPViewActivity.this, PasswordActivityNew.class);
			i.putExtra("received_from", "normal");
			startActivity(i);
			MainActivity.sentToBackground = false;
		}
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		Utils.myLogs(TAG, "onDeestroy");
		// The countdown timer and the generator end with the screen, also when it is destroyed
		// without finish (e.g. on rotation).
		timer.cancel();
		if(genOTP != null)
		{
			genOTP.terminate();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Utils.myLogs(TAG, "onPause");
		// unregister push notification receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	public void setValues()
	{
		accountName.setText(account_name);

		if(tid_value != null && !tid_value.equals(""))
		{
			tid_value = tid_value;
		}
		// Registered accounts show a fixed image; other accounts use the icon at the position
		// extra in the logo_full_white array.
		if(getIs_register_account == 1)
		{
			account_image.setImageDrawable(getResources().getDrawable(R.drawable.reve_secure_white));
		}
		else
		{
			account_image.setImageDrawable(mIcons.getDrawable(position));
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	@Override
	public void finish()
	{
		super.finish();

		// Stops the generator as the screen closes, then sets the exit animation pair.
		if(genOTP != null)
		{
			genOTP.terminate();
		}
		overridePendingTransition(R.anim.pull_no_where, R.anim.pull_out_to_bottom_fast);
	}

	@Override
	public void onClick(View v)
	{
		// Copies the displayed code, already zero-padded, not the raw integer.
		if(v.getId() == R.id.clip_copy)
		{
			myClip = ClipData.newPlainText("text", otp_text.getText().toString());
			myClipboard.setPrimaryClip(myClip);

			Toast.makeText(getApplicationContext(), "OTP Copied", Toast.LENGTH_SHORT).show();
		}
	}
}
