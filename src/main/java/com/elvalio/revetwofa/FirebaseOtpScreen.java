/*
 * Finishes phone-number sign-in with Firebase, then reports it to the backend. The verification ID
 * from the intent and the code the user types form a PhoneAuthCredential. A successful sign-in is
 * followed by a forced ID-token refresh. The token, the Firebase user ID and the code and number
 * extras are then posted to the checkOTP endpoint. HTTPPostTask calls back into this activity's
 * onPostExecute with the server reply, which is only logged.
 */
package com.elvalio.revetwofa;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.server.PrepareJSON;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONObject;

public class FirebaseOtpScreen extends AppCompatActivity implements HTTPPostTask.HttpPostCallback {
	
	EditText otp;
	Button submit;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firebase_otp_layout);
		mAuth = FirebaseAuth.getInstance();
		
		
		// Read once and captured by the click listener, so every submit uses the ID this screen
		// was started with.
		final String mVerificationId = getIntent().getStringExtra("mVerificationId");
		otp = (EditText) findViewById(R.id.otp);
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// The typed code is used as it is, without trimming or a length check.
				PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, otp.getText().toString());
				
				signInWithPhoneAuthCredential(credential);
				
				
			}
		});
	}
	
	private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
		
		// These extras are only forwarded to the server, and they are read again from the intent
		// on each attempt.
		final String code = getIntent().getStringExtra("code");
		final String number = getIntent().getStringExtra("number");
		
		// Passing the activity scopes this listener to it, so Play services drops the callback
		// once the activity stops.
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(FirebaseOtpScreen.this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						System.out.println("FireBaseCallbacks=4="+task.toString());
						if (task.isSuccessful()) {
							
							// getIdToken(true) fetches a fresh token instead of a cached one; if
							// that fetch fails, nothing is shown.
							mAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
								@Override
								public void onComplete(@NonNull Task<GetTokenResult> task2) {
									if (task2.isSuccessful()) {
										String idToken = task2.getResult().getToken();
										// Send token to your backend via HTTPS
										System.out.println("FireBaseCallbacks=5=");
										
										Toast.makeText(FirebaseOtpScreen.this,"Verification Success",Toast.LENGTH_SHORT).show();
										
										JSONObject params = PrepareJSON.prepareFirebaseOtpJson(code, number, idToken,mAuth.getUid());
										ProgressDialog pd = HTTPPostTask.createProgressBarDefault(FirebaseOtpScreen.this);
										HTTPPostTask.executeTask(FirebaseOtpScreen.this, FirebaseOtpScreen.this, pd,
												params, "https://dashboard.auth-service.example/R2faREST/rest/v4/login/checkOTP");
									}
								}
							});
						} else {
							System.out.println("FireBaseCallbacks=6="+task.getException());
							// Only an invalid-credentials failure gets a toast; other sign-in
							// failures are just printed.
							if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
								// The verification code entered was invalid
								Toast.makeText(FirebaseOtpScreen.this,"Verification Failed, Invalid credentials",Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}
	
	/**
	 * Set in onCreate before any click can reach signInWithPhoneAuthCredential.
	 */
	FirebaseAuth mAuth;
	
	@Override
	public void onPostExecute(boolean networkError, String res) {
		
		Utils.sop("FireBaseCallbacks Result OTPVerification= " +res);
		
	}
	
	
}
