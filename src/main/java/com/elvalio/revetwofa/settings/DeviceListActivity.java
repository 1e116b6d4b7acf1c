/*
 * Shows the current device's editable name, the registered mobile number, and the account's other
 * devices, taken from a JSON array cached in preferences. Tapping the edit row toggles between
 * edit and done. On done, a changed and valid name is posted to the server by
 * sendUpdateDeviceNameRequest. UpdateDeviceNameCallbacks then stores the name locally if the
 * server accepts it. The pending name lives in text_in_user_dialog from the moment it is validated
 * until the callback reads it. onStop and onStart share the static MainActivity.sentToBackground
 * flag to show the password screen when the app returns from the background.
 */
package com.elvalio.revetwofa.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.DialogUpdatePlaystore;
import com.elvalio.revetwofa.MainActivity;
import com.elvalio.revetwofa.PasswordActivityNew;
import com.elvalio.revetwofa.PreferenceDialog;
import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.database.dto.ResponseDTO;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.response.ParseResponse;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends AppCompatActivity
{

	public static final String TAG = "DeviceListActivity";
	ListView otherDeviceList;
	TextView registeredNumber;
	TextView editDone, noRecord;
	LinearLayout editLayout;
	EditText currentDeviceName;

	String deviceId = "", deviceMac = "";

	DialogUpdatePlaystore dialog1;

	AccountPreferences preferences;
	SharedPreferences.Editor prefEditor;
	DBHelper mydb;

	/**
	 * Last name accepted for this device; it is compared against the edit field to decide whether
	 * anything changed.
	 */
	String currentDeviceNameStr = "";

	/**
	 * Name awaiting server confirmation; it is set before each request and read again in the
	 * response callback.
	 */
	String text_in_user_dialog = "";
	PreferenceDialog dialog;

	DeviceListAdapter deviceListAdapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_list_activity);

		preferences = new AccountPreferences(DeviceListActivity.this);
		prefEditor = preferences.prefsReveSecure().edit();
		mydb = new DBHelper(this);

		deviceId = Utils.getUniqueDeviceID(DeviceListActivity.this);
		deviceMac = Utils.getMACAddress(DeviceListActivity.this);

		registeredNumber = (TextView) findViewById(R.id.registered_no);
		currentDeviceName = (EditText) findViewById(R.id.current_device_name);
		editDone = (TextView) findViewById(R.id.edit_done);
		editLayout = (LinearLayout) findViewById(R.id.edit_layout);

		editLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The mode is read from the label itself, so the label text "Edit" is the only
				// state that marks view mode; entering edit mode enables the field and puts the
				// cursor at the end.
				if (editDone.getText().toString().equalsIgnoreCase("Edit"))
				{
					editDone.setText("Done");
					currentDeviceName.setEnabled(true);
					currentDeviceName.setSelection(currentDeviceName.getText().length());
				}
				else {
					// Both sides are trimmed and compared case-insensitively, so a name that
					// differs only in letter case or spacing just leaves edit mode without sending
					// a request.
					if (!currentDeviceNameStr.equalsIgnoreCase(currentDeviceName.getText().toString().trim())) {
						text_in_user_dialog = currentDeviceName.getText().toString().trim();
						// On an empty name or one longer than 50 characters (for example 51) a
						// toast is shown and the label stays "Done", so the user remains in edit
						// mode.
						if (TextUtils.isEmpty(text_in_user_dialog))
						{
							Toast.makeText(DeviceListActivity.this, "Device Name can't be empty", Toast.LENGTH_SHORT).show();
						}
						else if (text_in_user_dialog.length() > 50)
						{
							Toast.makeText(DeviceListActivity.this, "Maximum Length can be 50", Toast.LENGTH_SHORT).show();
						}
						else
						{
							editDone.setText("Edit");
							currentDeviceName.setEnabled(false);
							// text_in_user_dialog is already set here, which the callback relies
							// on to know which name to save.
							sendUpdateDeviceNameRequest(text_in_user_dialog);
						}
					}
					else {
						editDone.setText("Edit");
						currentDeviceName.setEnabled(false);
					}
				}
			}
		});

		otherDeviceList = (ListView) findViewById(R.id.other_device_list);
		noRecord = (TextView) findViewById(R.id.no_record);

		// set texts

		String deviceName = preferences.getString("com.elvalio.revetwofa.deviceName");
		currentDeviceName.setText(deviceName);
		currentDeviceNameStr = deviceName;
		// The number is formatted as "(+code) number"; for example, code 44 and number 7000
		// display as "(+44) 7000".
		registeredNumber.setText("(+" + mydb.getMobileDetails().getCountryCode() + ") " + mydb.getMobileDetails().getMobileNumber());
		try
		{
			// A null or blank cached list goes straight to the no-record view.
			if (preferences.getString("com.elvalio.revetwofa.deviceList") != null && !(preferences.getString("com.elvalio.revetwofa.deviceList").trim()).equalsIgnoreCase(""))
			{
				JSONArray list = new JSONArray(preferences.getString("com.elvalio.revetwofa.deviceList"));
				// Keep only the devices other than the current one

				ArrayList<JSONObject> tempList = new ArrayList<>();
				for (int i = 0; i < list.length(); i++)
				{
					// Each element must be an object with a boolean "currentDevice". If one lacks
					// it, getBoolean throws, the catch below only prints the error, and neither
					// the adapter nor the no-record view is set.
					if (!((JSONObject) list.get(i)).getBoolean("currentDevice")) {
						tempList.add((JSONObject) list.get(i));
					}
				}
				Utils.sop("list==" + list.toString());
				// The list can hold only the current device; if so, the filtered list is empty and
				// the no-record view is shown instead.
				if (tempList.size() > 0)
				{
					deviceListAdapter = new DeviceListAdapter(DeviceListActivity.this, tempList);
					otherDeviceList.setAdapter(deviceListAdapter);
				}
				else {
					noRecord.setVisibility(View.VISIBLE);
					otherDeviceList.setVisibility(View.GONE);
				}
			}
			else {
				noRecord.setVisibility(View.VISIBLE);
				otherDeviceList.setVisibility(View.GONE);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Offers the same rename through a dialog prefilled with the stored name; any dialog still
	 * showing is dismissed first so only one is open.
	 */
	public void showDialogDeviceName()
	{
		String deviceName = preferences.getString("com.elvalio.revetwofa.deviceName");
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
		dialog = new PreferenceDialog(this, "Device Name", deviceName,
				"OK", "CANCEL");
		dialog.setYesClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText et = (EditText) dialog.findViewById(R.id.edit_box_entry);
				text_in_user_dialog = et.getText().toString().trim();
				if (TextUtils.isEmpty(text_in_user_dialog))
				{
					Toast.makeText(DeviceListActivity.this, "Device Name can't be empty", Toast.LENGTH_SHORT).show();
				}
				else if (text_in_user_dialog.length() > 50)
				{
					Toast.makeText(DeviceListActivity.this, "Maximum Length can be 50", Toast.LENGTH_SHORT).show();
				}

				else if (text_in_user_dialog.contains(":"))
				{
					return;
				}
				else {
					sendUpdateDeviceNameRequest(text_in_user_dialog.trim());
					// The keyboard is hidden while the dialog still holds the focused view that
					// dismissSoftKeyboard reads, and only then is the dialog dismissed.
					dismissSoftKeyboard();
					dialog.dismiss();
				}
			}
		});
		dialog.setNoClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissSoftKeyboard();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onStop()
	{
		// Raises the shared flag only when Utils reports the app as sent to background, not when
		// moving between the app's own screens.
		if (Utils.isApplicationSentToBackground(this))
		{
			MainActivity.sentToBackground = true;
		}
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		// With an app password set and the flag raised, the password screen is opened once and the
		// flag is cleared so it does not fire again on the next start.
		if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet"))
		{
			if (MainActivity.sentToBackground)
			{
				Intent intent_psw = new Intent(DeviceListActivity.this, PasswordActivityNew.class);
				intent_psw.putExtra("received_from", "normal");
				startActivity(intent_psw);
				MainActivity.sentToBackground = false;
			}
		}
		super.onStart();
	}

	private void sendUpdateDeviceNameRequest(String newName)
	{
		ProgressDialog app_progress = HTTPCookieTask.createProgressBarDefault(this);
		String ci_session_id = mydb.getSessionDetails().getSessionID();

		Utils.myLogs("DeviceList=", "ci_session present : " + !TextUtils.isEmpty(ci_session_id));

		// The request body is "name=" followed by the raw new name.
		String requestBody = "name=" + newName;

		// The session id from the database travels with the request; the response is handled by
		// UpdateDeviceNameCallbacks.
		HTTPCookieTask.executeTask(DeviceListActivity.this, new UpdateDeviceNameCallbacks(),
				app_progress, requestBody, ci_session_id, "https://dashboard.example/R2faREST/rest/v3/user/deviceName");
	}

	public void dismissSoftKeyboard()
	{
		// This depends on dialog being non-null; the focused view supplies the window token that
		// hideSoftInputFromWindow needs.
		View v = dialog.getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public class UpdateDeviceNameCallbacks implements HTTPCookieTask.HttpPostCookieCallback
	{

		@Override
		public void onPostExecute(boolean requestError, String result)
		{
			Utils.myLogs(" DeviceListResult=", result);

			// Network errors and null results are only logged; the field keeps the new text even
			// though it was not saved.
			if (requestError)
			{
				Utils.myLogs("AppSettingFragment", "Network Errors.");
			}
			else if (result != null)
			{
				ResponseDTO serverResponse = ParseResponse.parseDeviceNameResponse(result);
				Utils.myLogs(TAG, result + "");
				{
					switch (serverResponse.getCode())
					{
						// Code 0 commits the name to the field, the cached comparison string and
						// preferences, then reloads the field from preferences.
						case 0:
							Utils.myToast(DeviceListActivity.this, "Device Name Updated.");
							currentDeviceName.setText(text_in_user_dialog);
							currentDeviceNameStr = text_in_user_dialog;
							prefEditor.putString("com.elvalio.revetwofa.deviceName", text_in_user_dialog.trim()).apply();
							currentDeviceName.setText(preferences.getString("com.elvalio.revetwofa.deviceName"));
							break;
						// Code 10 is treated as an expired session, and codes 2, 3 and all others
						// give the same failure toast; none of them restore the previous name in
						// the field.
						case 10:
							Utils.myToast(DeviceListActivity.this, "Session failure.Re-Login to change device name.");
							Utils.myLogs(TAG, "Initial session failure.");
							break;
						case 3:
							Utils.myToast(DeviceListActivity.this, "Device Name Updation Failed");
							break;
						case 2:
							Utils.myToast(DeviceListActivity.this, "Device Name Updation Failed");
							break;
						default:
							Utils.myToast(DeviceListActivity.this, "Device Name Updation Failed");
							break;
					}
				}
			}
		}
	}
}
