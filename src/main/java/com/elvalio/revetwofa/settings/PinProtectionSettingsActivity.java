/*
 * Runs the settings screen for app PIN protection. It turns the PIN lock on or off, sets a 4- or
 * 6-digit PIN length, and toggles fingerprint unlocking and a scrambled keyboard, saving each
 * choice in AccountPreferences. Turning the lock on or off starts a password screen with request
 * code 1. Changing the length starts ChangePasswordActivity with request code 2. onActivityResult
 * reads the extras those screens return, updates preferences and widgets, and reports a lock
 * change to the server. In onCreate, setFingerPrinting sets the static fingerprint flags before
 * setToggleButtons and the fingerprint click handler read them. While resumed, a local broadcast
 * receiver passes data pushes to UpdatePushDataService, which reports back through handler.
 */
package com.elvalio.revetwofa.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.password.ChangePasswordActivity;
import com.elvalio.revetwofa.password.SetPasswordActivityNew;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.utils.NotificationUtils;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinProtectionSettingsActivity extends AppCompatActivity implements View.OnClickListener, HTTPCookieTask.HttpPostCookieCallback {
	public static final String TAG = "pinProtectionActivity";
	/**
	 * Used only by the pin-length log lines in onActivityResult.
	 */
	public static final String TAG2 = "Tester112233";//verify Pin Length


	Context context;
	DBHelper mydb;
	ToggleButton togglePinProtection, toggleFingerPrint, toggleScrambleKeyboard;
	LinearLayout changePinLayout, protection_all_settings_layout, pinLengthLayout;
	SharedPreferences.Editor prefEditor;
	AccountPreferences preferences;
	KeyguardManager keyguardManager;
	FingerprintManager fingerprintManager;
	LinearLayout fingerprint_setting;
	Spinner pin_length_spinner;
	TextView pin_length_text;
	/**
	 * Copy of the stored PIN length, refreshed in onCreate, on each protection toggle click and
	 * after a successful request-2 result; the spinner listener compares the new selection with it
	 * to decide whether a PIN change is needed.
	 */
	public static int pinLength;
	/**
	 * Set to true when a request-1 result arrives with no network, so the lock status was not
	 * reported; onPostExecute clears it once any response arrives.
	 */
	public static boolean isLockChange = false;

	ServerPrefs servPref;
	private UpdatePushDataService updateFetch = null;
	/**
	 * Runs on the thread that created the activity; message.obj is cast straight to a Bundle, so
	 * the background sender must post a Bundle, and only its "message" key is logged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = (android.os.Bundle) message.obj;
			if (bundle.containsKey("message")) {
				Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");
				if (bundle.getString("message").equalsIgnoreCase("DatabaseUpdationComplete")) {
					Log.d(TAG, "Message from Thread to activity is" + bundle.getString("message") + "\n");
				}
			}
		}
	};
	String pushId;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Static counter kept as a string and raised by one for each data push before being passed to
	 * UpdatePushDataService; starting at "1", the first push sends "2".
	 */
	static String pushStatus = "1";
	int supportsFingerprint = 0;
	/**
	 * These static flags are written by setFingerPrinting and outlive this activity instance;
	 * fingerprint_hardware starts true and only becomes false when no sensor is detected.
	 */
	static boolean fingerprint_hardware = true;

	static boolean fingerprintlock_allowed = false; // set to true if fingerprint, keyguard, fingerprints are all available
	static String msg = "";
	/**
	 * True when a fingerprint check failed for a reason the user can fix in device settings, in
	 * which case msg holds the text to show.
	 */
	static boolean dialog_visibilty = false;

	@SuppressLint("RestrictedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pin_protection_setting);
		context = getApplicationContext();
		servPref = new ServerPrefs();
		mydb = new DBHelper(PinProtectionSettingsActivity.this);
		preferences = new AccountPreferences(PinProtectionSettingsActivity.this);
		// One editor serves every write on this screen; some writes use apply and others commit,
		// and commit is used where a value is read back straight away.
		prefEditor = preferences.prefsReveSecure().edit();
		pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		findView();

		// A stored length of 0 is treated as unset and replaced with the default of 4 before
		// pinLength is read.
		if (preferences.getInt("com.elvalio.revetwofa.pin_length") == 0) {
			prefEditor.putInt("com.elvalio.revetwofa.pin_length", 4).apply();
		}
		pinLength = preferences.getInt("com.elvalio.revetwofa.pin_length");
		Utils.myLogs(TAG, "pinLength  :  " + pinLength);
		// FingerprintManager is fetched only on API 23 and up; setFingerPrinting checks the same
		// version before touching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		}
		// Must run before setToggleButtons, because a failed fingerprint check writes
		// fingerprint_unlocking as false and the toggle should then show that value rather than an
		// older true.
		setFingerPrinting();
		setToggleButtons();

		if (togglePinProtection.isChecked()) {
			protection_all_settings_layout.setVisibility(View.VISIBLE);

		} else {
			protection_all_settings_layout.setVisibility(View.GONE);
		}

		// Registered in onResume for both the "registrationComplete" and "pushNotification"
		// actions, but only "pushNotification" is acted on; of the extras read, only push_txn_id
		// is passed on.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals("pushNotification")) {

					String type = intent.getStringExtra("from");
					String message = intent.getStringExtra("message");
					String push_txn_id = intent.getStringExtra("push_txn_id");
					String service_name = intent.getStringExtra("service_name");
					String login_ip = intent.getStringExtra("login_ip");
					String location = intent.getStringExtra("location");
					String org_name = intent.getStringExtra("org_name");
					String login_name = intent.getStringExtra("login_name");

					// A "data" push bumps the notify count and pushStatus, then fetches the
					// update on a background thread that reports back through handler.
					if (type.equalsIgnoreCase("data")) {
						Utils.myLogs("Tester", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(PinProtectionSettingsActivity.this));
						servPref.saveNotifyCount(PinProtectionSettingsActivity.this, servPref.getNotifyCount(PinProtectionSettingsActivity.this) + 1);
						// Example: pushStatus "1" is parsed to 1, raised to 2 and stored back as
						// "2".
						pushStatus = "" + (Integer.parseInt(pushStatus) + 1);

						Utils.myLogs("Chack Error", " pushStatus " + pushStatus);
						updateFetch = new UpdatePushDataService(handler, PinProtectionSettingsActivity.this, push_txn_id, pushId, pushStatus, mydb, prefEditor);
						updateFetch.start();

					} else if (type.equalsIgnoreCase("notification")) {

					}
				}

			}
		};


		// The ToggleButton flips its own state before onClick runs, so isChecked is the state the
		// user asked for. Checked starts PIN setup with the current length; unchecked starts PIN
		// entry so the current PIN is confirmed first. Both use request code 1, and
		// onActivityResult tells them apart by the password_set or password_correct extra, then
		// sets the toggle to match the outcome.
		togglePinProtection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				pinLength = preferences.getInt("com.elvalio.revetwofa.pin_length");
				Utils.myLogs(TAG, "pinLength  :  " + pinLength);

				Utils.sop("togglePinProtection=" + togglePinProtection.isChecked());
				if (togglePinProtection.isChecked()) {

					// Same default-of-4 guard as in onCreate, and it also updates the static
					// pinLength passed to setup.
					if (preferences.getInt("com.elvalio.revetwofa.pin_length") == 0) {
						prefEditor.putInt("com.elvalio.revetwofa.pin_length", 4).apply();
						pinLength = 4;
					}

					Intent in = new Intent(PinProtectionSettingsActivity.this, SetPasswordActivityNew.class);
					in.putExtra("pin_length", pinLength);
					Utils.myLogs(TAG, "pinLength  :  " + pinLength);
					startActivityForResult(in, 1);
				} else {
					Intent in = new Intent(PinProtectionSettingsActivity.this, PasswordActivityNew.class);
					in.putExtra("received_from", "settings");
					startActivityForResult(in, 1);


				}
			}
		});
		ArrayAdapter<CharSequence> adapter_spinner = ArrayAdapter.createFromResource(PinProtectionSettingsActivity.this,
				R.array.pin_length_digit, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		pin_length_spinner.setAdapter(adapter_spinner);

		// Also fires when setSelection is called in code, for example when the spinner is reset
		// after a result. The pinLength comparison stops those calls from starting a new PIN
		// change. With a PIN set, picking a length different from pinLength starts
		// ChangePasswordActivity; with no PIN set, the choice is saved directly. Example:
		// pinLength 4, PIN set, user picks "6", so a change from 4 to 6 starts with request code
		// 2, and the stored length only changes if that screen succeeds.
		pin_length_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				String selection = arg0.getItemAtPosition(position).toString();

				Utils.myLogs(TAG, "pinLength  :  " + pinLength);
				Utils.myLogs(TAG, "pin_length_selected  :  " + selection);
				if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet")) {
					// The spinner entries are parsed as integers, and only 4 and 6 start a change;
					// any other value does nothing while a PIN is set.
					if (Integer.parseInt(selection) == 4) {
						if (pinLength != 4) {
							Intent in = new Intent(PinProtectionSettingsActivity.this, ChangePasswordActivity.class);
							in.putExtra("initial_pin_length", pinLength);
							in.putExtra("new_pin_length", 4);
							startActivityForResult(in, 2);
						}

					} else if (Integer.parseInt(selection) == 6) {
						if (pinLength != 6) {
							Intent in = new Intent(PinProtectionSettingsActivity.this, ChangePasswordActivity.class);
							in.putExtra("initial_pin_length", pinLength);
							in.putExtra("new_pin_length", 6);
							startActivityForResult(in, 2);

						}
					}
				} else {
					prefEditor.putInt("com.elvalio.revetwofa.pin_length", Integer.parseInt(selection)).apply();

				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		// Spinner position 0 stands for 4 and position 1 for 6; any other stored length leaves the
		// spinner where it is.
		pin_length_text.setText("" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
		int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
		if (pin_len == 4) {
			pin_length_spinner.setSelection(0);
		} else if (pin_len == 6) {
			pin_length_spinner.setSelection(1);
		}


		// Enabling fingerprint unlock is saved only when the sensor exists and every check in
		// setFingerPrinting passed. If a check failed with a user-fixable reason, the preference
		// is forced to false and msg is shown; pressing OK calls setToggleButtons, which unchecks
		// the toggle from the saved value. Turning the toggle off always saves false.
		toggleFingerPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleFingerPrint.isChecked()) {
					if (fingerprint_hardware == true) {
						Utils.myLogs(TAG, "Hardware  detected");
						if (fingerprintlock_allowed == false) {
							Utils.myLogs(TAG, "fingerprintlock not allowed   :   " + msg);
							if (dialog_visibilty) {
								// commit rather than apply, so the value is already written when
								// setToggleButtons reads it after OK.
								prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking", false).commit();
								new AlertDialog.Builder(PinProtectionSettingsActivity.this)
										.setMessage(msg)
										.setCancelable(false)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												setToggleButtons();


											}
										}).show();
							}
						} else {
							prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking", true).commit();

						}
					}
				} else {
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking", false).commit();

				}

			}
		});

		// The scramble setting is stored as is here; it is also cleared in onActivityResult when
		// protection is turned off with a correct PIN.
		toggleScrambleKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleScrambleKeyboard.isChecked()) {
					Utils.myLogs(TAG, "Scramble KEyboard ON");
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard", true).apply();
				} else {
					Utils.myLogs(TAG, "Scramble KEyboard OFF");
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard", false).apply();
				}
			}
		});


		// Starts a PIN change at the current length by passing the same value twice; it uses
		// startActivity, so no result comes back to onActivityResult.
		changePinLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(PinProtectionSettingsActivity.this, ChangePasswordActivity.class);
				in.putExtra("initial_pin_length", preferences.getInt("com.elvalio.revetwofa.pin_length"));
				in.putExtra("new_pin_length", preferences.getInt("com.elvalio.revetwofa.pin_length"));
				startActivity(in);

			}
		});

	}

	/**
	 * Marks that the app left the foreground, so the next onStart asks for the PIN again.
	 */
	@Override
	protected void onStop() {
		if (Utils.isApplicationSentToBackground(PinProtectionSettingsActivity.this)) {
			MainActivity.sentToBackground = true;
		}
		super.onStop();
	}

	/**
	 * When a PIN is set and the app has returned from the background, the PIN screen opens in
	 * "normal" mode and the flag is cleared, so it is asked for once per return.
	 */
	@Override
	protected void onStart() {
		if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet")) {
			if (MainActivity.sentToBackground) {
				Intent intent = new Intent(PinProtectionSettingsActivity.this, PasswordActivityNew.class);
				intent.putExtra("received_from", "normal");
				startActivity(intent);
				MainActivity.sentToBackground = false;
			}
		}
		super.onStart();
	}

	/**
	 * Must run before any method that touches these widgets; onCreate calls it before
	 * setFingerPrinting, setToggleButtons and every listener setup.
	 */
	public void findView() {
		pin_length_text = (TextView) findViewById(R.id.pin_length);
		pin_length_spinner = (Spinner) findViewById(R.id.pin_length_spinner);

		togglePinProtection = (ToggleButton) findViewById(R.id.toggle_pin_protection);
		toggleFingerPrint = (ToggleButton) findViewById(R.id.toggle_pin_fingerPrint);
		toggleScrambleKeyboard = (ToggleButton) findViewById(R.id.toggle_pin_scramble_keyboard);

		protection_all_settings_layout = (LinearLayout) findViewById(R.id.protection_all_settings_layout);
		pinLengthLayout = (LinearLayout) findViewById(R.id.pin_length_layout);
		changePinLayout = (LinearLayout) findViewById(R.id.change_pin_layout);
		fingerprint_setting = (LinearLayout) findViewById(R.id.fingerprint_setting);
	}


	@Override
	protected void onPause() {
		// One receiver instance was registered for two filters, so this single call removes both
		// registrations.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means pushes reach this screen only
		// while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
		NotificationUtils.clearNotifications(getApplicationContext());
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	/**
	 * Replaces the default exit animation each time the activity closes, including after a back
	 * press.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.pull_no_where, R.anim.pull_out_to_bottom);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}


	/**
	 * Runs the checks in a fixed order: sensor present, permission granted, fingerprints enrolled,
	 * lock screen secure. The first check that fails sets msg and the flags. Example: sensor
	 * present and permission granted but no fingerprints enrolled gives the "Register" message,
	 * fingerprintlock_allowed false and dialog_visibilty true. Below API 23 the fingerprint
	 * section is hidden and the static flags are not changed.
	 */
	private void setFingerPrinting() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!fingerprintManager.isHardwareDetected()) {
				// Device doesn't support fingerprint authentication
				Utils.myLogs(TAG, "Hardware not detected");
				fingerprint_hardware = false;
				fingerprintlock_allowed = false;
				dialog_visibilty = false;
				fingerprint_setting.setVisibility(View.GONE);
			} else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				msg = "Fingerprint authentication permission not enabled";
				fingerprintlock_allowed = false;
				dialog_visibilty = true;

			} else if (!fingerprintManager.hasEnrolledFingerprints()) {
				// User hasn't enrolled any fingerprints to authenticate with
				msg = "Register at least one fingerprint in Settings";
				fingerprintlock_allowed = false;
				dialog_visibilty = true;
			} else {
				supportsFingerprint = 1;
				if (!keyguardManager.isKeyguardSecure()) {
					// Show a message that the user hasn't set up a lock screen.
					msg = "Lock screen security not enabled in Settings";
					fingerprintlock_allowed = false;
					dialog_visibilty = true;
				} else {
					fingerprintlock_allowed = true;
					dialog_visibilty = false;
				}
			}
			// After any failed check the saved fingerprint setting is cleared, so an option turned
			// on earlier does not remain once the device can no longer support it.
			if (!fingerprintlock_allowed) {
				prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking", false).commit();
			}

		} else {
			fingerprint_setting.setVisibility(View.GONE);
		}
	}


	/**
	 * Copies the saved values onto the widgets; called from onCreate and after the fingerprint
	 * dialog's OK button.
	 */
	private void setToggleButtons() {
		togglePinProtection.setChecked(preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet"));
		toggleFingerPrint.setChecked(preferences.getBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking"));
		toggleScrambleKeyboard.setChecked(preferences.getBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard"));
		int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
		if (pin_len == 4) {
			pin_length_spinner.setSelection(0);
		} else if (pin_len == 6) {
			pin_length_spinner.setSelection(1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//enable or disable pin protection
		if (resultCode == 1 && requestCode == 1) {
			if (data.hasExtra("password_set")) {
				Boolean pass_set = data.getExtras().getBoolean("password_set");
				Utils.sop("togglePinProtection=pass_set=" + pass_set);

				// password_set false means setup was abandoned, so the lock is recorded as off and
				// the toggle is unchecked. True records the lock as on, shows the settings group,
				// and turns fingerprint unlock on automatically when setFingerPrinting allowed it.
				if (!pass_set) {
					togglePinProtection.setChecked(false);
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", false);
					prefEditor.commit();
					protection_all_settings_layout.setVisibility(View.GONE);
					int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
					if (pin_len == 4) {
						pin_length_spinner.setSelection(0);
					} else if (pin_len == 6) {
						pin_length_spinner.setSelection(1);
					}
					Utils.myLogs(TAG2, "411  + pinLength" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
				} else {
					protection_all_settings_layout.setVisibility(View.VISIBLE);
					togglePinProtection.setChecked(true);
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", true).commit();
					int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
					if (pin_len == 4) {
						pin_length_spinner.setSelection(0);
					} else if (pin_len == 6) {
						pin_length_spinner.setSelection(1);
					}
					pin_length_text.setText("" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
					if (fingerprint_hardware == true && fingerprintlock_allowed == true) {
						prefEditor.putBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking", true).commit();
						toggleFingerPrint.setChecked(preferences.getBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking"));

					}
					Utils.myLogs(TAG2, "428  + pinLength" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
				}
			}
			Utils.sop("togglePinProtection=has=" + data.hasExtra("password_correct"));

			// password_correct comes back from confirming the current PIN. A correct PIN turns off
			// the lock and the scrambled keyboard; a wrong PIN puts the toggle back on, so
			// protection stays enabled.
			if (data.hasExtra("password_correct")) {
				Utils.sop("togglePinProtection=getBoolean=" + data.getExtras().getBoolean("password_correct"));

				if (data.getExtras().getBoolean("password_correct")) {
					protection_all_settings_layout.setVisibility(View.GONE);
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", false);
					prefEditor.putBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard", false);
					prefEditor.commit();
					togglePinProtection.setChecked(false);

					Utils.myLogs(TAG2, "441  + pinLength" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
				} else {
					togglePinProtection.setChecked(true);
					protection_all_settings_layout.setVisibility(View.VISIBLE);
					Utils.myLogs(TAG2, "447  + pinLength" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
				}
			}

			// Every request-1 result reports the current lock state to the server; when offline,
			// isLockChange is set instead.
			if (Utils.isNetworkConnected(PinProtectionSettingsActivity.this)) {
				hitDeviceDetailRequest();
			} else {
				isLockChange = true;

			}
		}
		//change pin
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				int new_pin_len = data.getIntExtra("new_pin_length", 4);
				if (result.equalsIgnoreCase("password_set_successful")) {
					prefEditor.putInt("com.elvalio.revetwofa.pin_length", new_pin_len).apply();
					pinLength = new_pin_len;
					Utils.myLogs(TAG2, "460  + pinLength" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
				}
				int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
				if (pin_len == 4) {
					pin_length_spinner.setSelection(0);
				} else if (pin_len == 6) {
					pin_length_spinner.setSelection(1);
				}
				pin_length_text.setText("" + preferences.getInt("com.elvalio.revetwofa.pin_length"));
			}
			if (resultCode == RESULT_CANCELED) {
				Utils.myToast(PinProtectionSettingsActivity.this, "Pin Update Cancelled");
				int pin_len = preferences.getInt("com.elvalio.revetwofa.pin_length");
				if (pin_len == 4) {
					pin_length_spinner.setSelection(0);
				} else if (pin_len == 6) {
					pin_length_spinner.setSelection(1);
				}

			}
		}
	}

	/**
	 * Reads whether the lock is on and sends it as a form body such as q={"appLockStatus":1}
	 * through HTTPCookieTask, using the stored session id; the reply arrives in onPostExecute.
	 */
	private void hitDeviceDetailRequest() {
		int pin_lock = 0;
		if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet")) {
			pin_lock = 1;
		} else {
			pin_lock = 0;
		}

		Utils.isEncrypted(PinProtectionSettingsActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Utils.isDeviceSecured(PinProtectionSettingsActivity.this);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Utils.doesDeviceHaveSecuritySetup(PinProtectionSettingsActivity.this);
		}

		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String getsessionId = mydb.getSessionDetails().getSessionID();


		JSONObject deviceLockjson = new JSONObject();
		try {
			deviceLockjson.put("appLockStatus", pin_lock);
			String jsonString = "q=" + deviceLockjson;
			Utils.sop("deviceDeatils=json=" + jsonString);
			// With no session id the request is skipped, and isLockChange is not set in that case.
			if (getsessionId != null && !getsessionId.equalsIgnoreCase("")) {
				HTTPCookieTask.executeTask(PinProtectionSettingsActivity.this, this, null, jsonString, getsessionId,
						"https://dashboard.twofa.example/R2faREST/rest/v3/user/deviceDetails");
			}

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Any non-null response clears the pending flag, whatever the networkError flag says.
	 */
	@Override
	public void onPostExecute(boolean networkError, String response) {
		Utils.sop("deviceDeatils=result=" + networkError + "," + response);
		if (response != null) {
			isLockChange = false;
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}


}
