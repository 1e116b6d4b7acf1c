/*
 * Fetches a push notification's details from the server on a background thread, stores them, and
 * tells a caller's handler when storing is done. The thread's run sends one fetch request marked
 * PUSH_FETCHED with the saved session id. On success the fetch callback inserts the response into
 * the push details table and posts a bundle whose "message" is "DatabaseUpdationComplete". When
 * the server answers with code 10 (session expired), the service logs in again with the stored
 * password and saves the new session id to the database and preferences. Because that login was
 * started with "push_fetch", it then repeats the same fetch.
 */
package com.elvalio.revetwofa.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.PushResponseDTO;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.server.Errors;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONObject;

/**
 * This Class is responsible for updating Push Notification details in database during different situations.
 */

public class UpdatePushDataService extends Thread {

	SharedPreferences.Editor prefEditor;
	/**
	 * The transaction and push ids are kept in fields so the fetch can be sent again with the same
	 * ids after a relogin.
	 */
	String push_txn_id;
	String push_id;
	DBHelper mydb;
	/**
	 * This field is static, so every instance shares it: each constructor call replaces it, and
	 * fetch results go to the handler passed most recently.
	 */
	private static Handler handler;
	private Handler automaticUpdateHandler = new Handler();
	String deviceId;
	String app_version;
	AccountPreferences preferences;
	public static final String TAG = "UpdatePushDataService";
	Context context;

	public UpdatePushDataService(Handler handler, Context context, String txn_id, String push_id, String name, DBHelper myDbHandler, SharedPreferences.Editor appPrefEditor) {
		this.handler = handler;
		this.context = context;
		setName(name);
		this.push_id = push_id;
		this.push_txn_id = txn_id;
		this.mydb = myDbHandler;
		this.prefEditor = appPrefEditor;

	}

	@Override
	public void run() {
		// The fetch runs as an HTTPCookieTask, whose callbacks come on the main thread, so nothing
		// waits on this thread's looper: it is quit before it loops, and the thread ends once the
		// fetch is sent.
		Looper.prepare();
		sendFetchRequest(push_txn_id, push_id, "PUSH_FETCHED");
		Utils.myLogs("Update Push Data Service Check Error", " thread_id   :   " + getName());
		Looper.myLooper().quit();
		Looper.loop();
	}


	public void sendFetchRequest(String tagId, String push_id, String status) {

		JSONObject requestParam = PrepareJSON.prepareFetchRequest(tagId, push_id, status);

		// The session id is read from the database at call time, so a fetch resent after a relogin
		// carries the newly stored id.
		String session_id = mydb.getSessionDetails().getSessionID();
		String requestParamVal = "q=" + requestParam;
		HTTPCookieTask.executeTask(context, new FetchRequestCallback(), null, requestParamVal, session_id, "https://dashboard.example/R2faREST/rest/pushNotify/pushFetch");
	}

	/**
	 * The session's stored password is what gets sent for the match-details login.
	 */
	public void relogin(String from) {
		String password = mydb.getSessionDetails().getPassword();
		UpdatePushDataService.this.createMatchDetailsRequest(password, from);
	}

	/**
	 * If the package lookup fails, the version is sent as an empty string. A null password is
	 * sent as the text "null" because of the string concatenation.
	 */
	public void createMatchDetailsRequest(String password, String from) {
		deviceId = Utils.getUniqueDeviceID(context);
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			app_version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			app_version = "";
			e.printStackTrace();
		}
		JSONObject requestParam = PrepareJSON.prepareloginMatchDetails(deviceId, JSONConstants.ANDROID, app_version, "" + password);
		Utils.myLogs(TAG, "Match details request prepared");
		HTTPPostTask.executeTask(context, new MatchDetailCallBack(from), null, requestParam, "https://dashboard.example/R2faREST/rest/v4/login/matchDetails");
	}


	public class MatchDetailCallBack implements HTTPPostTask.HttpPostCallback {

		/**
		 * The value "push_fetch" makes a successful login resend the fetch. It must not be null,
		 * because onPostExecute calls equalsIgnoreCase on it.
		 */
		String from;

		public MatchDetailCallBack(String from) {
			this.from = from;
		}

		@Override
		public void onPostExecute(boolean isError, String result) {
			if (isError) {
				Utils.myLogs(TAG, "Network Errors.");
			} else if (result != null) {
				Utils.myLogs(TAG, "result : " + result);
				ResponseDTO res = ParseResponse.parseMatchDetailMessage(result);
				// Code 0 counts as success only when a session id came back. With a null id
				// nothing is stored and no fetch is retried.
				if (res.getCode() == 0) {
					if (res.getSessionId() != null) {
						mydb.getSessionDetails();
						mydb.updateSessionId(res.getSessionId());
						// commit writes the new session id to preferences synchronously, alongside
						// the database copy.
						prefEditor.putString("com.elvalio.revetwofa.session_id", "" + res.getSessionId()).commit();
						if (from.equalsIgnoreCase("push_fetch")) {
							sendFetchRequest(push_txn_id, push_id, "PUSH_FETCHED");
						}
					}
				} else {
					// Codes 1, 2, 3, 5 and 9 get fixed log text; any other nonzero code is looked
					// up through Errors.findError.
					switch (res.getCode()) {
						case 1:
							Utils.myLogs(TAG, "Invalid Request");
							break;
						case 2:
							Utils.myLogs(TAG, "Internal Error");
							break;
						case 3:
							Utils.myLogs(TAG, "Insufficient Data");
							break;
						case 9:
							Utils.myLogs(TAG, "Incorrect Credential");
							break;
						case 5:
							Utils.myLogs(TAG, "Unauthorised");
							break;
						default:
							String errMsg = Errors.findError(res.getCode());
							Utils.myLogs(TAG, "Error : " + errMsg);
							break;
					}

				}
			}
		}
	}


	public class FetchRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {


		@Override
		public void onPostExecute(boolean isError, String result) {
			if (isError) {
				Utils.myLogs(TAG, "Network Errors.");
			} else if (result != null) {
				Utils.myLogs(TAG, "result : " + result);
				PushResponseDTO res = ParseResponse.parsePushFetchResponseMessage(result);
				if (res.getCode() == 0) {
					mydb.insertPushDetailsTable(res);
					// The message carries only the bundle in obj, and what stays 0. The receiving
					// handler has to identify it by the bundle's "message" text.
					android.os.Message msg = new android.os.Message();
					Bundle bundle = new Bundle();
					bundle.putString("message", "DatabaseUpdationComplete");
					msg.obj = bundle;
					handler.sendMessage(msg);
				} else {
					// Code 15 logs and returns before the generic error log. Code 10 starts a
					// relogin and then falls through to the generic log, as does every other
					// nonzero code.
					switch (res.getCode()) {
						case 15:
							Utils.myLogs(TAG, "Invalid Request");
							return;
						case 10:
							Utils.myLogs(TAG, "Session Expired");
							// The relogin is asynchronous: its own callback resends this fetch if
							// the login returns a session id. The cycle can repeat for as long as
							// the server keeps reporting an expired session.
							UpdatePushDataService.this.relogin("push_fetch");
							break;
					}
					String errMsg = Errors.findError(res.getCode());
					Utils.myLogs(TAG, "Error : " + errMsg);
				}
			}
		}
	}

}
