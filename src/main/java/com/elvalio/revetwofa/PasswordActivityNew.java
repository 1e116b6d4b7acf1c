package com.elvalio.revetwofa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.database.AccountPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app PIN lock, on the same keypad as SetPasswordActivityNew. The typed PIN is compared with
 * the plain PIN that SetPasswordActivityNew and ChangePasswordActivity store. Extra
 * "received_from": "normal" closes once the PIN is right; "settings" and "push" are started for
 * a result and get result code 1 with the boolean "password_correct".
 */
public class PasswordActivityNew extends AppCompatActivity implements View.OnClickListener {
    /**
     * SetPasswordActivity clears it when the user leaves without setting a PIN. The fingerprint is
     * offered only while it is true and fingerprint unlocking is switched on.
     */
    public static boolean fingerprint_allowed = true;

    TextView passwordField, errorText, verify, delete;
    String received_from;
    int password_length;
    AccountPreferences preferences;
    CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_keyboard_activity);

        received_from = getIntent().getStringExtra("received_from");
        preferences = new AccountPreferences(PasswordActivityNew.this);
        password_length = preferences.getInt("com.elvalio.revetwofa.pin_length");

        errorText = (TextView) findViewById(R.id.errorText);
        passwordField = (TextView) findViewById(R.id.password_field);
        verify = (TextView) findViewById(R.id.t9_key_clear_all);
        delete = (TextView) findViewById(R.id.t9_key_exit);
        delete.setVisibility(View.VISIBLE);
        delete.setText("Delete");
        delete.setOnClickListener(this);

        // With the scrambled keyboard the digits are dealt to the keys in a new order each time.
        List<Integer> digits = new ArrayList<Integer>();
        for (int i = 0; i <= 9; i++) {
            digits.add(i);
        }
        if (preferences.getBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard")) {
            Collections.shuffle(digits);
        }

        int[] keyIds = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
                R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};
        for (int i = 0; i < keyIds.length; i++) {
            TextView key = (TextView) findViewById(keyIds[i]);
            key.setTag(digits.get(i));
            key.setText("" + digits.get(i));
            key.setOnClickListener(this);
        }
        findViewById(R.id.backspace).setOnClickListener(this);

        verify.setText("Verify");
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString().trim();
                if (password.length() != password_length) {
                    Toast.makeText(PasswordActivityNew.this, "Enter your " + password_length + " digit PIN", Toast.LENGTH_SHORT).show();
                } else if (password.equals(preferences.getString("com.elvalio.revetwofa.app.password"))) {
                    passwordCorrect();
                } else {
                    Toast.makeText(PasswordActivityNew.this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                    passwordField.setText("");
                }
            }
        });
    }

    /** Callers that started the lock for a result read "password_correct"; "normal" ignores it. */
    private void passwordCorrect() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("password_correct", true);
        setResult(1, returnIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fingerprint_allowed
                && preferences.getBoolean("com.elvalio.revetwofa.app.password.fingerprint_unlocking")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getPackageManager().hasSystemFeature("android.hardware.fingerprint")
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                cancellationSignal = new CancellationSignal();
                fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        passwordCorrect();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Toast.makeText(PasswordActivityNew.this, "Fingerprint not recognised", Toast.LENGTH_SHORT).show();
                    }
                }, null);
                errorText.setText("Enter PIN or touch the fingerprint sensor");
            }
        }
    }

    @Override
    protected void onPause() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onPause();
    }

    /**
     * The lock cannot be backed out of: it sends the app to the background and stays on top.
     * Callers waiting for a result get "password_correct" false.
     */
    @Override
    public void onBackPressed() {
        if ("normal".equalsIgnoreCase(received_from)) {
            moveTaskToBack(true);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("password_correct", false);
            setResult(1, returnIntent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            if (passwordField.getText().toString().trim().length() < password_length) {
                passwordField.setText(passwordField.getText().toString() + v.getTag());
            }
        } else {
            switch (v.getId()) {
                case R.id.t9_key_exit:
                    passwordField.setText("");
                    break;

                case R.id.backspace:
                    String typed = passwordField.getText().toString();
                    if (typed.length() > 0) {
                        passwordField.setText(typed.substring(0, typed.length() - 1));
                    }
                    break;
            }
        }
    }
}
