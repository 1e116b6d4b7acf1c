/*
 * Checks the PIN lock screen. lock stores a 4-digit PIN in the app's secure preferences and opens
 * PasswordActivityNew with a received_from extra. enter types a PIN by the labels the keypad
 * shows, so it works whether or not the keys are scrambled. The tests then read the activity's
 * result, its toast or its field.
 */
package com.elvalio.revetwofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvalio.revetwofa.database.AccountPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityNewTest {

    /**
     * These are the ten digit keys by id. With scrambling on, a key's id need not match the digit
     * it shows, which is why enter reads labels.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
            R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    /** A 4-digit PIN set as SetPasswordActivityNew and PinProtectionSettingsActivity store it. */
    private static PasswordActivityNew lock(String receivedFrom, boolean scramble) {
        new AccountPreferences(RuntimeEnvironment.getApplication()).prefsReveSecure().edit()
                .putBoolean("com.elvalio.revetwofa.app.password.isPAsswordSet", true)
                .putString("com.elvalio.revetwofa.app.password", "4821")
                .putInt("com.elvalio.revetwofa.pin_length", 4)
                .putBoolean("com.elvalio.revetwofa.app.password.scramble_keyboard", scramble)
                .commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivityNew.class);
        intent.putExtra("received_from", receivedFrom);
        // setup drives the activity through create, start and resume, so its keypad is laid out
        // and labelled before any tap.
        return Robolectric.buildActivity(PasswordActivityNew.class, intent).setup().get();
    }

    /** Taps the keys by the digit they show, then Verify. */
    private static void enter(PasswordActivityNew activity, String pin) {
        for (char digit : pin.toCharArray()) {
            for (int key : KEYS) {
                TextView view = activity.findViewById(key);
                // Each digit is found by comparing it with every key's text; for example, '4'
                // clicks whichever key currently shows 4.
                if (view.getText().toString().equals(String.valueOf(digit))) {
                    view.performClick();
                }
            }
        }
        // The t9_key_clear_all key submits the entry here. idle then runs the main-looper tasks it
        // posted, so the result or toast exists before the asserts.
        activity.findViewById(R.id.t9_key_clear_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightPinOnScrambledKeysReturnsPasswordCorrectToSettings() {
        PasswordActivityNew activity = lock("settings", true);
        enter(activity, "4821");
        assertTrue(activity.isFinishing());
        // Opened from settings, the correct PIN finishes the activity with result code 1 and
        // password_correct set to true.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("password_correct", false));
    }

    @Test
    public void wrongPinSaysSoClearsTheFieldAndKeepsTheLock() {
        PasswordActivityNew activity = lock("normal", false);
        // 4822 differs from the stored 4821 only in its last digit.
        enter(activity, "4822");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.password_field)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
