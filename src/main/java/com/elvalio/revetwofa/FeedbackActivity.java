/*
 * Lets the user send free-text feedback to the server. The submit button passes non-blank text to
 * hitFeedbackApi, which wraps it with the app version name in a JSON body and sends it with the
 * stored session ID through HTTPCookieTask. FeedbackRequestCallback then turns the server's code
 * into a toast. onStop and onStart share the static MainActivity.sentToBackground flag with other
 * screens, so that coming back from the background opens the password screen when a password is
 * set.
 */
package com.elvalio.revetwofa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;
import com.elvalio.revetwofa.database.DBHelper;
import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.JSONConstants;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
	
	DBHelper mydb;
	EditText feedback;
	AccountPreferences preferences;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		mydb = new DBHelper(this);
		preferences = new AccountPreferences(this);
		
		feedback = (EditText) findViewById(R.id.feedback);
		
		findViewById(R.id.feedback_parent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(FeedbackActivity.this);
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the trimmed text is checked, so whitespace-only input is refused, but the
				// untrimmed text is what gets sent.
				if (!feedback.getText().toString().trim().equalsIgnoreCase("")) {
					hitFeedbackApi(feedback.getText().toString());
				} else {
					Toast.makeText(FeedbackActivity.this, "Please write Feedback.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void hitFeedbackApi(String feedbackText) {
		if (Utils.isNetworkConnected(this)) {
			
			// If the package lookup fails, the version stays an empty string and the request still
			// goes out.
			String appVersion = "";
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			JSONObject dataJson = PrepareJSON.prepareFeedbackJson(feedbackText, appVersion, JSONConstants.ANDROID);
			// The session ID comes from the local database and is handed to HTTPCookieTask apart
			// from the body.
			String sessionID = mydb.getSessionDetails().getSessionID();
			// The body is form-style: the JSON object's string form follows q=, and no URL
			// encoding is applied here.
			String endData = "q=" + dataJson;
			
			Utils.sop("feedback==ci_session=" + endData);
			
			ProgressDialog pd = HTTPCookieTask.createProgressBarDefault(this);
			HTTPCookieTask.executeTask(this, new FeedbackRequestCallback(), pd, endData, sessionID,
					"https://dashboard.auth-service.example/R2faREST/rest/v3/user/feedback");
		} else {
			Toast.makeText(FeedbackActivity.this, "No internet Connection", Toast.LENGTH_SHORT).show();
		}
	}
	
	class FeedbackRequestCallback implements HTTPCookieTask.HttpPostCookieCallback {
		
		@Override
		public void onPostExecute(boolean networkError, String res) throws NoSuchPaddingException, NoSuchAlgorithmException,
				IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, UnsupportedEncodingException {
			
			Utils.sop("feedback==" + res);
			
			// The body is parsed only without a network error. A network error always shows the
			// generic retry toast, and a null body without one shows nothing.
			if (!networkError) {
				if (res != null) {
					try {
						JSONObject job = new JSONObject(res);
						
						// server response codes: 0, 2, 3, 21
						switch (job.optString("code")) {
							
							// optString gives an empty string when code is absent, so a missing or
							// unlisted code matches no case and shows nothing.
							case "0":
								// Only success clears the text box, so after any error the user
								// can edit and resubmit.
								feedback.setText("");
								Toast.makeText(FeedbackActivity.this, "Feedback submitted successfully.", Toast.LENGTH_SHORT).show();
								break;
							case "21":
								Toast.makeText(FeedbackActivity.this, "Feedback length Too long", Toast.LENGTH_SHORT).show();
								break;
							case "2":
								Toast.makeText(FeedbackActivity.this, "Internal Error", Toast.LENGTH_SHORT).show();
								break;
							case "3":
								Toast.makeText(FeedbackActivity.this, "Insufficient data", Toast.LENGTH_SHORT).show();
								break;
						}
					} catch (JSONException e) {
						// A reply that is not JSON is only logged, and the user sees no message.
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(FeedbackActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onStop() {
		
		// Sets the shared flag that the next onStart of any screen reading it will check.
		if (Utils.isApplicationSentToBackground(this)) {
			// code when app is put in background
			MainActivity.sentToBackground = true;
		}
		
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		
		// The check runs before super.onStart and clears the flag right after launching, so the
		// lock screen opens once per return from the background, not once for each screen that
		// starts.
		if (preferences.getBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet") && MainActivity.sentToBackground) {
			Intent i = new Intent(this, PasswordActivityNew.class);
			i.putExtra("received_from", "normal");
			startActivity(i);
			MainActivity.sentToBackground = false;
		}
		super.onStart();
	}
	
}
