/*
 * Responds to connectivity broadcasts by reporting the app-lock state to the server. It does this
 * only while the device has a connection and PinProtectionSettingsActivity.isLockChange is set. It
 * handles its own response: any non-null result clears that flag. Until then, each later broadcast
 * with a connection tries again.
 */
package com.elvalio.revetwofa.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkBroadCast extends BroadcastReceiver implements HTTPCookieTask.HttpPostCookieCallback
{

	/**
	 * These are created in onReceive just before hitDeviceDetailRequest and are only valid on that
	 * path.
	 */
	AccountPreferences preferences;
	DBHelper mydb;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Utils.isNetworkConnected(context))
		{
			Utils.sop("deviceDeatils=1=isLockChange=" + PinProtectionSettingsActivity.isLockChange);
			if (PinProtectionSettingsActivity.isLockChange)
			{
				preferences = new AccountPreferences(context);
				mydb = new DBHelper(context);
				hitDeviceDetailRequest(context);
			}
		}
	}

	private void hitDeviceDetailRequest(Context context)
	{
		boolean isLock = preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet");

		// The app password flag maps to 1 when set and 0 otherwise.
		int lockStatus = 0;
		if (isLock)
		{
			lockStatus = 1;
		}
		boolean isEncrypt = Utils.isEncrypted(context);
		boolean isSecured = false;
		// API 23 and up use isDeviceSecured, API 16 to 22 use doesDeviceHaveSecuritySetup, and
		// older versions leave isSecured false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			isSecured = Utils.isDeviceSecured(context);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			isSecured = Utils.doesDeviceHaveSecuritySetup(context);
		}
		String appVersionName = "";
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		String ci_session_id = mydb.getSessionDetails().getSessionID();
		JSONObject jsonOut = new JSONObject();
		try
		{
			// Only the app lock status is reported to the server
			jsonOut.put("appLockStatus", lockStatus);

			// The body is "q=" followed by the JSON text, for example q={"appLockStatus":1}.
			String jsonRequest = "q=" + jsonOut;

			Utils.sop("deviceDeatils=1=json=" + jsonRequest);
			// Without a stored session no request is sent, so isLockChange stays set and the next
			// connectivity broadcast retries.
			if (ci_session_id != null && !ci_session_id.equalsIgnoreCase(""))
			{
				// No progress dialog is passed, since a broadcast receiver has no screen to show
				// it on.
				HTTPCookieTask.executeTask(context, this, null,
						jsonRequest, ci_session_id, "https://dashboard.example/R2faREST/rest/v3/user/deviceDetails");
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	public void onPostExecute(boolean requestError, String result)
	{
		Utils.sop("deviceDeatils=1=result=" + result);
		// The flag is cleared on any non-null result, whether or not requestError is set and
		// whatever the server replied.
		if (result != null)
		{
			PinProtectionSettingsActivity.isLockChange = false;
		}
	}
}
