/*
 * Lets the user rename a stored OTP account and pick a new logo, which also sets the issuer. The
 * account's otpauth URI is rewritten, saved encrypted to the local database on a background task,
 * and then every account is synced with the server. A successful sync reply replaces the local
 * account table and rebuilds each OTP user from it. It can then trigger a re-encode or
 * account-encryption upload. A "session expired" reply re-logs in with the stored password and
 * retries the step named by a `from` string. While resumed, the activity also counts incoming push
 * broadcasts, and it shows the password screen on return from the background.
 */
package com.elvalio.revetwofa;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.LoginDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.home.UpdatePushDataService;
import com.elvalio.revetwofa.login.LoginActivity;
import com.elvalio.revetwofa.security.Encryption;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.KeyHelper;
import com.elvalio.revetwofa.utils.ServerPrefs;
import com.elvalio.revetwofa.utils.Utils;
import com.elvalio.revetwofa.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; onClick dispatches on the view id, so the update button, the change-icon
 * text and the home item all share one listener.
 */
public class EditAccountActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "edit_Account";

	/**
	 * Database row of the account being edited, taken from the launching intent; 0 when the extra
	 * is missing.
	 */
	int row_id;
	/**
	 * position is the icon index the account arrived with (1000 means none); pos starts equal to
	 * it and changes only when a logo is picked in SelectLogo.
	 */
	int position, pos;
	String qrUri;
	String issuer;
	/**
	 * The name as stored, kept unchanged so onClick can tell whether anything was edited and the
	 * URI rewrite can find the old text.
	 */
	String account_name = "";
	String new_acc_name = "";
	String secret = "";
	/**
	 * Starts equal to issuer and changes only when a logo is chosen, so a rename alone leaves the
	 * issuer part of the URI untouched.
	 */
	String newIssuer;
	/**
	 * Written by onClick before UpdateChangesInDB runs and read by its background thread.
	 */
	String updatedqrUri;
	EditText account_name_edit;
	TextView change_icon; 
	ActionBar actionBar;
	Context context;
	private TypedArray mIcons;
	ImageView acc_image;
	int image_position;
	Button update;
	Context mContext;
	DBHelper mydb;
	Cursor cursor = null;
	SecureWrapper secureWrapper;

	/**
	 * Static, so the count survives across instances of this activity; each "data" push raises it
	 * by one, for example "1" becomes "2".
	 */
	static String pushStatus = "1";
	String fcmId;
	String pushId;
	String getModelName;
	int devicePlatformVersion;
	String deviceId;
	private UpdatePushDataService updateFetch = null;
	ServerPrefs servPref;
	/**
	 * Set by onStop when the whole app went to the background and cleared by onStart once the
	 * password screen has been shown.
	 */
	public boolean sentToBackground = false;
	AccountPreferences preferences;
	boolean acc_name_updated = false;
	SharedPreferences.Editor prefEditor;

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	DialogUpdatePlaystore dialog;
	/**
	 * Issuer names indexed in step with the logo_icons array; the index returned by SelectLogo
	 * picks from both.
	 */
	String[] mIssuerList;


	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = (Bundle) msg.obj;
			if (bundle.containsKey("message")) {
				Log.d(TAG, "Message from Thread to activity is"
						+ bundle.getString("message") + "\n");
				if (bundle.getString("message").equalsIgnoreCase(
						"DatabaseUpdationComplete")) {
					Log.d(TAG, "Message from Thread to activity is"
							+ bundle.getString("message") + "\n");
				}
			}
		}
	};

	/**
	 * Order matters: views must be found before setValues fills them, and getValues must run first
	 * so the fields setValues reads are filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_account);
		actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		context=getApplicationContext();
		// Icons are looked up by index, both for the starting position and for the index returned
		// by SelectLogo.
		mIcons = context.getResources().obtainTypedArray(R.array.logo_icons);
		mydb = new DBHelper(EditAccountActivity.this);

		findView();

		getValues(getIntent());

		setValues();
		mIssuerList = getResources().getStringArray(R.array.company_names_QR);

		// The issuer to rewrite is the one the account's URI holds, which need not be in
		// company_names_QR; a URI with no issuer gives "".
		issuer=Utility.parseQRUri(qrUri, 0).getIssuer_name();
		if (issuer == null) issuer = "";
		// Equal issuers make the change test in onClick depend on the name alone until a new logo
		// is picked.
		newIssuer = issuer;
		mContext=getApplicationContext();
		servPref = new ServerPrefs();
		mydb = new DBHelper(this);
		preferences = new AccountPreferences(this);
		prefEditor = preferences.prefsReveSecure().edit();
		// pushId and fcmId are both read from the same preference key.
		pushId = preferences.getString("com.elvalio.revetwofa.fcm_id");
		fcmId = preferences.getString("com.elvalio.revetwofa.fcm_id");
		deviceId= Utils.getUniqueDeviceID(mContext);
		devicePlatformVersion = Utils.androidVersion();
		getModelName = Utils.getDeviceName();

		change_icon.setOnClickListener(this);
		update.setOnClickListener(this);

		// Registered in onResume for two actions but reacts only to "pushNotification"; a
		// "registrationComplete" broadcast does nothing here.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// checking for type intent filter
				if (intent.getAction().equals("pushNotification")) {
					// new push notification is received
					String messageFrom = intent.getStringExtra("from");
					String message = intent.getStringExtra("message");
					String pushTxnId = intent.getStringExtra("push_txn_id");
					String serviceName = intent.getStringExtra("service_name");
					String loginIP = intent.getStringExtra("login_ip");
					String location = intent.getStringExtra("location");
					String orgName = intent.getStringExtra("org_name");
					String loginName = intent.getStringExtra("login_name");


					// Only pushes whose "from" extra is "data" are counted; a missing "from" extra
					// would throw here.
					if(messageFrom.equalsIgnoreCase("data")){
						Utils.myLogs_3("MIra", "servPref.getNotifyCount(AboutusActivity.this) : " + servPref.getNotifyCount(EditAccountActivity.this));
						servPref.saveNotifyCount(EditAccountActivity.this, servPref.getNotifyCount(EditAccountActivity.this)+1);
						pushStatus=""+(Integer.parseInt(pushStatus)+1);
						Utils.myLogs_3("Check Error", " pushStatus "+pushStatus);

						// Each counted push starts a new worker thread that reports back through
						// handler.
						updateFetch = new UpdatePushDataService(handler, EditAccountActivity.this, pushTxnId, pushId, pushStatus, mydb, prefEditor);

						updateFetch.start();
					}
				}
			}
		};
	}




	@Override
	protected void onStop() {
		// Records a move to the background so the next onStart can lock the app.
		if (Utils.isApplicationSentToBackground(this)) {
			sentToBackground = true;
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		// The password screen is shown only when an app password is set and the app really went to
		// the background; an ordinary return from another screen of this app does not trigger it.
		if(preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && sentToBackground){
			Intent in = new Intent(this, PasswordActivityNew.class);
			in.putExtra("received_from","normal");
			startActivity(in);
			sentToBackground = false;
		}
		super.onStart();
	}

	/**
	 * Reads the values the list screen passed in. A missing icon position defaults to 1000, the
	 * "no custom icon" mark that setValues checks.
	 */
	public void getValues(Intent in) {
		row_id = in.getIntExtra("edit_row_id", 0);
		qrUri = in.getStringExtra("edit_qr_uri");
		position =in.getIntExtra("edit_image_position", 1000);
		secret = in.getStringExtra("edit_secret");
		account_name = in.getStringExtra("edit_account");
	}

	public void findView() {

		account_name_edit = (EditText) findViewById(R.id.edit_account);
		acc_image = (ImageView)findViewById(R.id.account_image);
		change_icon = (TextView)findViewById(R.id.change_icon);
		update = (Button)findViewById(R.id.update);
	}

	/**
	 * Fills the name box and puts the cursor at its end. For position 1000 it shows the app's
	 * default logo as a background; otherwise it shows that entry of logo_icons.
	 */
	public void setValues() {
		account_name_edit.setText("" + account_name);

		account_name_edit.setSelection(account_name_edit.getText().length());

		pos = position;
		if(position==1000){
			acc_image.setBackgroundResource(R.drawable.revesecure);
		}
		else{
			acc_image.setImageDrawable(mIcons.getDrawable(position));
		}
	}

	@Override
	protected void onPause() {
		// Unregistering once removes the receiver from both filters it was registered with in
		// onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered in onResume and removed in onPause, so pushes are counted only while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));

		// registering the receiver for new notification
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("pushNotification"));
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();

		// Runs for every exit path, including back, home and each callback that calls finish, so
		// they all close with the same slide-out animation.
		overridePendingTransition(R.anim.pull_no_where,
				R.anim.pull_out_to_bottom);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the SelectLogo request (code 1) with result code 1 is handled. The index comes back
		// as a string and must parse as an int within both mIcons and mIssuerList.
		if (resultCode == 1 && requestCode == 1) {
			if (data.hasExtra("position")) {
				pos = Integer.parseInt(data.getExtras().getString(
						"position"));
				acc_image.setImageDrawable(mIcons.getDrawable(pos));
				// Choosing a logo also sets the issuer, so a logo change alone counts as an edit
				// in onClick.
				newIssuer=mIssuerList[pos];
				Utils.sop("updateLogo=result="+ pos +","+ newIssuer);
			}
		}
	}

	// Account Name cannot be modified with ":"
	public boolean validate(){
		boolean valid = true;

		String accountName=account_name_edit.getText().toString().trim();

		if (!TextUtils.isEmpty(accountName)) {
			if (accountName.contains(":")) {
				valid = false;
				Utils.myToast(EditAccountActivity.this, "Account Name cannot contain colon (:)");
			}
		} else {
			valid = false;
		}

		return valid;

	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.update:
				// The emptiness check here shows its own toast; validate repeats it and adds the
				// colon rule.
				new_acc_name = account_name_edit.getText().toString().trim();
				if (!TextUtils.isEmpty(new_acc_name)) {
					if (validate()) {

						new_acc_name = account_name_edit.getText().toString().trim();

						Utils.myLogs_3(TAG, "account name : " + account_name);
						Utils.myLogs_3(TAG, "new account  name : " + new_acc_name);
						Utils.myLogs_3(TAG, "issuer  name : " + issuer);
						Utils.myLogs_3(TAG, "new issuer name : " + newIssuer);

						// Comparison is on trimmed text, so "alice " against "alice" with the same
						// issuer counts as no change and the screen stays open without saving.
						if (account_name.trim().equals(new_acc_name.trim()) && issuer.trim().equals(newIssuer.trim())) {
							Utils.myLogs_3(TAG, "No CHANGE");
						} else {
							// Marks the account list as changed for MainActivity.
							MainActivity.account_modified = true;
							updatedqrUri = updatetheChangesInQRUri(qrUri,account_name,new_acc_name,issuer,newIssuer);
							// Freezes the chosen icon index for the background save and for the
							// result sent back on finish; it stays 1000 if no icon was ever set or
							// chosen.
							image_position=pos;
							Utils.sop("updateLogo=api="+ image_position +","+ newIssuer+","+new_acc_name);
							// The database write runs off the UI thread; its onPostExecute decides
							// between syncing and finishing.
							new UpdateChangesInDB().execute();
						}
					}
				} else {
					Toast.makeText(EditAccountActivity.this,
							"Account Name cannot be empty", Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case R.id.change_icon:
				Intent intent = new Intent(this, SelectLogo.class);
				intent.putExtra("Edit Account", "Edit Account");
				// Request code 1 is what onActivityResult tests for when the chosen logo comes
				// back.
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.pull_up_from_bottom,
						R.anim.pull_out_to_bottom);
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
	}

	public String updatetheChangesInQRUri(String qrUri, String account_name,
										  String new_acc_name, String issuer, String new_issuer) {

		Utils.myLogs_3(TAG, "old QRUri :" + qrUri);
		Utils.myLogs_3(TAG, " original_acc_name:" + account_name + "   new_acc_name :  " + new_acc_name);

		Utils.myLogs_3(TAG, " original_iss_name:" + issuer + "   new_acc_name :  " + new_issuer);


		// Issuer Name is also changed in the QR URI
		String newQRUri = qrUri.replace("&issuer=" + issuer, "&issuer=" + new_issuer);

		// Everything after "//" is checked, so a colon anywhere in the path or the query picks the
		// issuer:name form below.
		String[] tempQR = qrUri.split("//");
		String checkQRUri = tempQR[1];

		// With a colon, the label is assumed to read "issuer:name" and both parts are swapped
		// together, using the new issuer.
		if(checkQRUri.contains(":")) {
			newQRUri = newQRUri.replace("totp/" + issuer + ":" + account_name, "totp/" + new_issuer + ":" + new_acc_name);
			Utils.myLogs_3(TAG, "Replace QRURI:" + newQRUri);
		}
		else {
			// Without a colon, the label holds only the account name, so only the name is
			// replaced.
			newQRUri = newQRUri.replace("totp/" + account_name, "totp/" + new_acc_name);
			Utils.myLogs_3(TAG, "Replace Acount nmaae :" + newQRUri);
		}

		Utils.myLogs_3(TAG, "new QRUri :" + newQRUri);

		return newQRUri;
	}
	/**
	 * Posts every local account, not just the edited one, with the stored session cookie; the
	 * reply goes to CreateSyncRequestCallback.
	 */
	public void createSyncRequest(){
		String ci_session = mydb.getSessionDetails().getSessionID();

		Utils.myLogs_3(TAG, " ci_session  :   " + ci_session);

		// Builds the form body "q=<json>" from the full account table as read at this moment, so
		// it includes the row UpdateChangesInDB just wrote.
		String requestData = "q="+PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(mydb.getAccountDetails(this)));

		Utils.myLogs_3(TAG, "ci_session : "+ci_session);
		Utils.myLogs_3(TAG, "REQUEST : "+requestData);

		ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(EditAccountActivity.this);
		HTTPCookieTask.executeTask(this, new CreateSyncRequestCallback(), progressDialog,requestData,ci_session, "https://dashboard.service.example/R2faREST/rest/v3/user/data/sync");


	}



	/**
	 * Sends the same full-account body as createSyncRequest to the re-encode endpoint;
	 * ReEncodeCallback handles the reply. Used when a sync reply carries "reEncode", or after a
	 * re-login started from that step.
	 */
	private void SendReEncodedData() {
		mydb = new DBHelper(this);
		String ci_session = mydb.getSessionDetails().getSessionID();
		Utils.myLogs_3(TAG, " ci_session  :   " + ci_session);

		String requestData = "q="+PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(mydb.getAccountDetails(this)));

		Utils.myLogs_3(TAG, "ci_session : "+ci_session);
		Utils.myLogs_3(TAG, "REQUEST : "+requestData);

		ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(EditAccountActivity.this);
		HTTPCookieTask.executeTask(this, new ReEncodeCallback(), progressDialog,requestData,ci_session, "https://dashboard.service.example/R2faREST/rest/v3/user/reEncode");


	}

	/**
	 * Sends the same full-account body to the account-encryption endpoint; AccEncryptionCallback
	 * handles the reply. Used when a sync reply sets AccEncrypt, or after a re-login started from
	 * that step.
	 */
	private void SendAccEncryptionData() {
		mydb = new DBHelper(this);
		String ci_session = mydb.getSessionDetails().getSessionID();
		Utils.myLogs_3(TAG, " ci_session  :   " + ci_session);

		String requestData = "q="+PrepareJSON.prepareSyncRequest(PrepareJSON.createAccountDto(mydb.getAccountDetails(this)));

		Utils.myLogs_3(TAG, "ci_session : "+ci_session);
		Utils.myLogs_3(TAG, "REQUEST : "+requestData);

		ProgressDialog progressDialog = HTTPCookieTask.createProgressBarDefault(EditAccountActivity.this);
		HTTPCookieTask.executeTask(this, new AccEncryptionCallback(), progressDialog,requestData,ci_session, "https://dashboard.service.example/R2faREST/rest/v3/user/EncAccount");


	}


	/**
	 * Handles the sync reply. Failure codes 2, 3 and 9 end the edit as "sync delayed", and a
	 * session expiry re-logs in and retries. On success it replaces the local accounts with the
	 * server's list and may chain to a re-encode or encryption upload.
	 */
	public class CreateSyncRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {



		@Override
		public void onPostExecute(boolean isNetworkError, String response) {

			// A network error only shows a toast and the screen stays open; a null response with
			// no network error does nothing.
			if (isNetworkError) {
				Utils.myLogs_3(TAG, "Network Errors.");
				Utils.myToast(EditAccountActivity.this, " Sync Failed ");
			} else if (response != null) {
				Utils.myLogs_3(TAG,"result :  " + response);
				ArrayList<AccountDTO> accountDTOs = null;
				// A reply whose status is "failure" goes down the error path. Any other body is
				// treated as a successful sync.
				if(ParseResponse.isFailure(response)){
					try {
						JSONObject jObj = new JSONObject(response);
						int code = jObj.getInt("code");
						String message = jObj.getString("message");
						String status = jObj.getString("status");

						// Only this exact code, message and status trigger re-login; a successful
						// relogin calls createSyncRequest again.
						if(code == 10 && message.equalsIgnoreCase("Session Expired") && status.equalsIgnoreCase("failure")){
							Utils.myLogs_3(TAG, "initial session failure.Redirecting to login.");
							relogin("Sync");
						}
						else if (status.equalsIgnoreCase("failure")) {
							// Codes not listed here fall through with no action, leaving the
							// screen open.
							switch (code) {
								case 2://internal error:
								case 3://"Insufficient Data"
								case 9:
									Intent in = new Intent();
									MainActivity.sync_delayed_due_internet = true;
									Utils.myLogs_3("Mira", "SYNC DELAYED DUE INTERNET :  " + MainActivity.sync_delayed_due_internet);

									Utils.myLogs_3("ap", "" + image_position);
									in.putExtra("position", ""+ image_position);
									// Result code 1 with the icon index as a string is what the
									// caller receives; the local edit is already saved even though
									// the sync failed.
									setResult(1, in);
									finish();
									break;
							}


						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				else {
					accountDTOs = ParseResponse.parseSyncResponse(response, mContext);
					String reEncode = null;
					Boolean AccEncrypt=null;
					try {
						JSONObject jobj = new JSONObject(response);
						try {
							// A missing "reEncode" key means no re-encode step; a missing
							// "AccEncrypt" becomes false rather than null.
							reEncode = jobj.getString("reEncode");
						}catch (Exception e){
							reEncode = null;
						}
						try {
							AccEncrypt = jobj.getBoolean("AccEncrypt");
						}catch (Exception e){
							AccEncrypt = false;
						}
						// getString throws on a missing key; the catch below then skips saving
						// both the sync time and the salt, while reEncode and AccEncrypt keep the
						// values already read.
						String lastSyncTime = jobj.getString("lastSyncTime");
						String saltToEncode = jobj.getString("SaltToEncAcc");
						if(saltToEncode != null) {
							// On API levels above 18 the salt is stored encrypted through
							// KeyHelper; on older levels it is stored as received.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
								KeyHelper helper = KeyHelper.getInstance(context);
								String encryptedSalt = helper.encrypt(context, saltToEncode);
								prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encryptedSalt).apply();
							} else {
								prefEditor.putString("com.elvalio.revetwofa.saltToEncode", saltToEncode).apply();
							}
						}
						prefEditor.putString("com.elvalio.revetwofa.last_sync_time", lastSyncTime).apply();
					}catch (Exception e) {
						e.printStackTrace();
					}


					// A reply that is not JSON at all (AccEncrypt never set) fails like a network
					// error and leaves the local table as it is.
					if(AccEncrypt == null){
						Utils.myToast(EditAccountActivity.this, " Sync Failed ");
						return;
					}

					// Delete the account details and insert them again
					mydb.deleteAccountDetailsTable();


					// DTOs that fail isValid are dropped, so after this loop the local table holds
					// only the valid entries the server sent.
					for(AccountDTO tempDto : accountDTOs){
						if(tempDto.isValid()){

							Utils.myLogs_3(TAG, "Image Number-------------     : " + tempDto.getImage_number());
							mydb.insertAccountsDetails(tempDto);
						}
					}

					MainActivity.sync_delayed_due_internet = false;
					Utils.myToast(mContext, " Account Updated ");

					// Rebuilds the OTP users from the table that was just refilled, so codes
					// reflect the server's version of each account.
					create_Accounts();

					Utils.myLogs_3("MIRA", "EDITACCOUNTACTIVITY : AccEncrypt :  "+ AccEncrypt);

					// A re-encode request wins over account encryption when the reply asks for
					// both; each chained step finishes the screen itself on success.
					if(reEncode != null) {
						SendReEncodedData();//re-encode
					}
					else if(AccEncrypt){
						Utils.myLogs_3("MIRA", "EDITACCOUNTACTIVITY : AccEncrypt :  "+ AccEncrypt);

						SendAccEncryptionData(); //Account Encryption
					}
					else {
						Intent in = new Intent();
						Utils.myLogs_3("Image Position", "" + image_position);
						in.putExtra("position", "" + image_position);
						setResult(1, in);
						finish();
					}

				}

			}
		}
	}



	/**
	 * Handles the re-encode reply. Code 0 refreshes the login row and closes the screen, code 2
	 * shows a toast and stays, code 10 re-logs in and retries this step; any other code does
	 * nothing.
	 */
	public class ReEncodeCallback implements HTTPCookieTask.HttpPostCookieCallback {



		@Override
		public void onPostExecute(boolean isNetworkError, String response) {

			if (isNetworkError) {
				Utils.myLogs_3(TAG, "Network Errors.");
				Utils.myToast(EditAccountActivity.this, " Sync Failed ");
			} else if (response != null) {
				Utils.myLogs_3("edit_AccountReSMSCallback", response);

				try {
					JSONObject jsonOBJ = new JSONObject(response);
					// The code arrives as a JSON string and is parsed to an int before the switch.
					int responseCode = Integer.parseInt(jsonOBJ.getString("code"));
					String responseStatus = jsonOBJ.getString("status");
					String responseMessage = jsonOBJ.getString("message");
					switch (responseCode) {
						case 0://SUCCESSFUL
							Utils.myLogs_3(TAG, "Account Updated");
							String MobileNumber = mydb.getMobileDetails().getCountryCode()+mydb.getMobileDetails().getMobileNumber();
							// The mobile number is built by joining country code and number, for
							// example "91" and "9876543210" give "919876543210", and it is written
							// into both number fields.
							mydb.updateLoginDetailTable("00",MobileNumber , SplashScreen.deviceMac, MobileNumber,1);
							Utils.myToast(EditAccountActivity.this, "Account Updated");
							finish();
							break;

						case 2://internal error:
							Utils.myLogs_3(TAG,"Internal Error");
							Utils.myToast(EditAccountActivity.this, "Sync Failed");
							break;


						case 10://Session Expired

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
	 * Same handling as ReEncodeCallback for the account-encryption reply, with "AccEncryption" as
	 * the step to retry after re-login.
	 */
	public class AccEncryptionCallback implements HTTPCookieTask.HttpPostCookieCallback {



		@Override
		public void onPostExecute(boolean isNetworkError, String response) {

			if (isNetworkError) {
				Utils.myLogs_3(TAG, "Network Errors.");
				Utils.myToast(EditAccountActivity.this, " Sync Failed ");
			} else if (response != null) {
				Utils.myLogs_3("edit_AccountReSMSCallback", response);

				JSONObject jobj = null;
				try {
					jobj = new JSONObject(response);
					int code = Integer.parseInt(jobj.getString("code"));
					String status = jobj.getString("status");
					String message = jobj.getString("message");
					switch (code){
						case 0 : Utils.myLogs_3(TAG, "Account Updated");
							String MobileNumber = mydb.getMobileDetails().getCountryCode()+mydb.getMobileDetails().getMobileNumber();
							mydb.updateLoginDetailTable("00",MobileNumber , SplashScreen.deviceMac, MobileNumber,1);
							Utils.myToast(EditAccountActivity.this, "Account Updated");
							finish();
							break;
						case 2:
							Utils.myLogs_3(TAG,"Internal Error");
							Utils.myToast(EditAccountActivity.this, "Sync Failed");
							break;
						case 10:
							relogin("AccEncryption");
							break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Walks every row of the account table and creates one OTP user per row through
	 * create_Account_otp_User. A row that fails is only logged. The cursor is closed in finally
	 * even if a row throws, and any exception stops the walk for the rows after it.
	 */
	public void create_Accounts() {
		Utils.myLogs_3(TAG,"Accounts created");

		try {
			cursor = DBHelper.getInstance(EditAccountActivity.this).getAccountDetails(this);


		} catch (SQLException e1) {
			e1.printStackTrace();
		}



		try
		{
			// Columns are read by index: 0 id, 1 account, 2 issuer, 3 secret, 4 period, 5
			// algorithm, 6 digits, 7 image number, 8 URI.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				String new_acc = cursor.getString(1);
				String new_iss = cursor.getString(2);
				String new_sec = cursor.getString(3);
				int new_dig = cursor.getInt(6);
				int acc_id = cursor.getInt(0);
				String algor = cursor.getString(5);
				String qri = cursor.getString(8);
				int imageNumber = cursor.getInt(7);
				Utils.myLogs_3(TAG, imageNumber+""+new_acc+"  "+new_iss+" "+new_sec+" "+new_dig+" "+acc_id+" "+algor);

				int period;
				try {
					Utils.myLogs_3(TAG,cursor.getString(4));
					// The period is stored as text; a value that does not parse, such as "abc" or
					// null, falls back to 30 seconds.
					period = Integer.parseInt(cursor.getString(4));
				}
				catch(Exception e){
					Utils.myLogs_3(TAG,cursor.getString(4));
					period = 30;
				}
				Utils.myLogs_3(TAG," acc Id:"+acc_id);

				// A result above zero counts as created; the default of -1 or any other result
				// only logs a failure.
				int i = create_Account_otp_User(new_sec,qri,new_acc,new_iss,algor,new_dig,period,acc_id);
				if (i > 0) {
					Utils.myLogs_3(TAG,"Acounts created");
				}
				else{
					Utils.myLogs_3(TAG,"Acounts not created");
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e1)
		{
			Utils.myLogs_3(TAG, "Catch 337");
			e1.printStackTrace();
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Maps the algorithm name to a number, decodes the base32 secret and registers the account
	 * with SecureWrapper. It returns -1 if decoding fails or registration throws, otherwise
	 * whatever createOtpUser returns.
	 */
	public int create_Account_otp_User(String new_sec,String qri,String new_acc,String new_iss,String algor,int new_dig,int period,int acc_id)
	{
		int status = -1;
		int algorithm = 0;

		// Matching is exact and case-sensitive: "SHA1" gives 1, "SHA-256" 2, "SHA-512" 3, "MD5" 4,
		// and anything else, such as "sha1", gives 0.
		if(algor.contentEquals("SHA1")){
			algorithm = 1;
		}
		else if(algor.contentEquals("SHA-256")){
			algorithm = 2;
		}
		else if(algor.contentEquals("SHA-512")){
			algorithm = 3;
		}
		else if(algor.contentEquals("MD5")){
			algorithm = 4;
		}
		else{
			algorithm = 0;
		}
		// Created on first use and then reused for every account this activity registers.
		if(secureWrapper == null)
		{
			secureWrapper = new SecureWrapper();
		}
		Utils.myLogs_3(TAG,"MainActivity 258     "+SplashScreen.createObjOnce);
		int secretSize = -1;
		try {
			// The decoded secret is read back from secureWrapper.base32DecodedSecret, one buffer reused for
			// every account, so each createOtpUser call must follow its own decode. A negative
			// size skips creation and leaves status at -1.
			secretSize  = secureWrapper.base32Decode(new_sec.getBytes(), secureWrapper.base32DecodedSecret, secureWrapper.base32DecodedSecret.length, new_sec.getBytes().length);
			Utils.myLogs_3(TAG,"Secret Size"+secretSize);
			if(secretSize >= 0){
				try {
					status = secureWrapper.createOtpUser(acc_id,qri.getBytes(),qri.length(),0,new_acc.getBytes(),new_iss.getBytes(),secureWrapper.base32DecodedSecret ,secretSize,null,algorithm, new_dig, period,0);
				}
				catch (Exception  e) {
					Utils.myLogs_3(TAG,"Errors In Secret Decoding397.");
				}
			}else{
				Utils.myLogs_3(TAG,"Errors In Secret Decoding400.");
			}
		} catch (Exception e) {
			Utils.myLogs_3(TAG,"Errors in Secret Decoding403");
		}
		return status;
	}
	/**
	 * Re-authenticates with the password kept in the session row; `from` names the request to
	 * repeat once a new session arrives.
	 */
	public void relogin(String from){

		// GET PASSWORD FROM DATABASE
		String password = mydb.getSessionDetails().getPassword();
		createMatchDetailsRequest(password, from);
	}

	/**
	 * Posts the device id, platform, app version and stored password to the match-details
	 * endpoint; MatchDetailCallBack carries `from` to the reply.
	 */
	public void createMatchDetailsRequest(String password, String from){
		ProgressDialog progressDialog = HTTPPostTask.createProgressBarDefault(EditAccountActivity.this);


		String ci_session = mydb.getSessionDetails().getSessionID();
		JSONObject jsonobject = PrepareJSON.prepareloginMatchDetails(deviceId,JSONConstants.ANDROID,SplashScreen.app_version,""+password);
		Utils.myLogs_3(TAG, "ci_session : "+ci_session);

		HTTPPostTask.executeTask( mContext, new MatchDetailCallBack(from), progressDialog, jsonobject, "https://dashboard.service.example/R2faREST/rest/v4/login/matchDetails");
	}
	/**
	 * Handles the re-login reply. On success it stores the new session and salt and re-runs the
	 * step named by `from`. It can also force an app update or clear all local data on code 5. A
	 * network error only logs, so the step that asked for re-login is not repeated.
	 */
	public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {

		String from=null;
		public MatchDetailCallBack(String from) {
			super();
			this.from = from;
		}

		@SuppressLint("CommitPrefEdits")
		@Override
		public void onPostExecute(boolean isNetworkError, String response)
				throws NoSuchPaddingException, NoSuchAlgorithmException,
				IllegalBlockSizeException, BadPaddingException,
				NoSuchProviderException, UnsupportedEncodingException {

			if (isNetworkError) {
				Utils.myLogs_3(TAG, "Network Errors.");

			} else if (response != null) {


				Utils.myLogs_3(TAG, "result : "+response);

				ResponseDTO responseDTO = ParseResponse.parseMatchDetailMessage(response);

				// The new session is used only when code is 0, no update is forced and a session
				// id is present; otherwise nothing is retried.
				if (responseDTO.getCode() == 0) {
					if (responseDTO.getForceUpdate() == 0) {
						if (responseDTO.getSessionId() != null) {

							// Keep the stored login details along with the new session
							LoginDTO loginDetail = mydb.getSessionDetails();

							// INSERT CI_SESSSION INTO LOGIN TABLE
							mydb.insertLoginDetailTable(responseDTO.getSessionId(),loginDetail.getMobileNumber(),loginDetail.getCountryCode(),loginDetail.getLoginID(),loginDetail.getLoginName(),loginDetail.getDeviceMac(),loginDetail.getPassword(),loginDetail.getVerificationStatus());
							// The new session is saved in the login table and in preferences;
							// commit writes synchronously, so the retried request below reads it.
							mydb.updateSessionId(responseDTO.getSessionId());
							prefEditor.putString("com.elvalio.revetwofa.session_id", "" + responseDTO.getSessionId()).commit();

							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
								KeyHelper helper = KeyHelper.getInstance(context);
								String encryptedSalt = helper.encrypt(context, responseDTO.getSaltToEncode());
								prefEditor.putString("com.elvalio.revetwofa.saltToEncode", encryptedSalt).apply();
							} else {
								prefEditor.putString("com.elvalio.revetwofa.saltToEncode", responseDTO.getSaltToEncode()).apply();
							}


							// Any `from` other than these three stores the session without
							// retrying anything.
							if(from.equalsIgnoreCase("Sync")) {
								createSyncRequest();
							}
							else if(from.equalsIgnoreCase("reEncode")){
								SendReEncodedData();
							}
							else if(from.equalsIgnoreCase("AccEncryption")){
								SendAccEncryptionData();
							}

						}
					}  else if (responseDTO.getForceUpdate() == 1) {
						// A forced update blocks further use: the user either goes to the store or
						// the app exits.
						dialog = new DialogUpdatePlaystore(EditAccountActivity.this,
								"Please update your app to continue using.",
								"Update", "Cancel");
						dialog.setYesClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								final String appPackageName = getPackageName();
								Utils.myLogs_3(TAG,"package is  "+appPackageName);
								try {
									Utils.myLogs_3(TAG,"Inside 1 ");
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ appPackageName)));
								} catch (ActivityNotFoundException e) {
									Utils.myLogs_3(TAG,"Inside 2 ");
									// Falls back to the store's web page when no app handles the
									// market scheme.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id="
													+ appPackageName)));
								}
								dialog.dismiss();
							}
						});

						dialog.setNoClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								Intent startMain = new Intent();
								startMain.setAction(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startActivity(startMain);
								finish();
								// Ends the whole process after sending the user to the home
								// screen.
								System.exit(0);
							}
						});
						dialog.show();
					}
				} else {
					// Codes 1, 2, 3 and 9 only show a toast; code 5 is handled below; any other
					// code is only logged through Errors.findError.
					switch (responseDTO.getCode()) {

						case 1://Invalid Request
							Utils.myLogs_3(TAG,"Invalid Request");
							Utils.myToast(EditAccountActivity.this, "Invalid Request");

							break;

						case 2://internal error:
							Utils.myLogs_3(TAG,"Internal Error");
							Utils.myToast(EditAccountActivity.this, "Internal Error");

							break;

						case 3://"Insufficient Data"
							Utils.myLogs_3(TAG,"Insufficient Data");
							Utils.myToast(EditAccountActivity.this, "Insufficient Data");

							break;

						// Unauthorised access wipes the login, account and push tables and resets
						// preferences before sending the user back to LoginActivity.
						case 5:
							mydb.deleteLoginTableEntry();
							mydb.deleteAccountDetailsTable();
							mydb.deletePushDetailsTable();
							MainActivity.resetPreferences(prefEditor);


							Intent intent = new Intent(EditAccountActivity.this,LoginActivity.class);
							startActivity(intent);
							finish();
							Utils.myToast(EditAccountActivity.this,"Unauthorised Access");
							break;

						case 9://"Incorrect Credential"
							Utils.myLogs_3(TAG,"Incorrect Credential");
							Utils.myToast(EditAccountActivity.this, "Incorrect Credential");

							break;
						default:
							Utils.myLogs_3(TAG, "Error : "+ Errors.findError(responseDTO.getCode()));

							break;
					}
				}

			}
		}

	}


	/**
	 * Saves the edited name, issuer, icon and rewritten URI to the account row off the UI thread,
	 * then decides on the UI thread whether to sync. isUpdated stays false if any listed exception
	 * is thrown, and in that case the screen just closes.
	 */
	class UpdateChangesInDB extends AsyncTask<Void,Void,Void>  {
		boolean isUpdated;
		@Override
        protected void onPreExecute() {

            Utils.myLogs_3("EditAccount","UpdateChangesinDB onPreexecute");
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
				Utils.myLogs_3("EditAccount","UpdateChangesinDB doinbackground");
				String pass=mydb.getSessionDetails().getPassword();

				String hash_password = preferences.getString("com.elvalio.revetwofa.hash_password");

				// Stored as milliseconds since the epoch, converted to text.
				Long time_now = System.currentTimeMillis();
				// The rewritten URI is encrypted with the hash password from preferences and
				// stored next to the plain URI in the same row.
				String encryption = Encryption.encryption_(updatedqrUri, hash_password);
				isUpdated = mydb.updateAccountDetails(context, row_id,newIssuer,new_acc_name,
						image_position, time_now.toString(),encryption,
						updatedqrUri);
				Utils.sop("updateLogo=db=id="+ isUpdated);
			}catch (SQLException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (InvalidParameterSpecException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			}
			return null;
        }
        @Override
        protected void onPostExecute(Void result) {

			Intent in = new Intent();
			// A failed write closes the screen without setting a result.
			if(!isUpdated){
				finish();
			}
			else {

				// Online, the sync callback decides how the screen closes; offline, the edit is
				// kept locally and flagged so a later sync can send it.
				if (Utils.isNetworkConnected(EditAccountActivity.this))
				{
					createSyncRequest();
				}
				else
				{
					// Returns the chosen icon index with result code 1, the same result as the
					// sync-failure path in CreateSyncRequestCallback.
					MainActivity.sync_delayed_due_internet = true;
					Utils.myLogs_3("Mira", "SYNC DELAYED DUE INTERNET :  " + MainActivity.sync_delayed_due_internet);

					Utils.sop("updateLogo=api result="+image_position);
					in.putExtra("position", ""+image_position);
					setResult(1, in);
					finish();
				}
			}
        }

    }




}
