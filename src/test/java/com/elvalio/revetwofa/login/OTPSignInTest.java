/*
 * This test builds OTPVerificationActivity directly with country-code and number extras and idles
 * the main looper so the code is sent. It then sets the Pinview value, first to a wrong code and
 * then to the code PhoneAuthProvider reports as sent. The toasts show that the wrong code is
 * refused and that only the sent code succeeds.
 */
package com.elvalio.revetwofa.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.revetwofa.R;
import com.goodiebag.pinview.Pinview;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTPSignInTest {

    @Test
    public void signInRefusesAnotherCodeAndAcceptsTheSentOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTPVerificationActivity.class)
                .putExtra("code", "+91").putExtra("number", "9876543210");
        OTPVerificationActivity activity = Robolectric.buildActivity(OTPVerificationActivity.class, intent).setup().get();
        // Idling lets the send finish, so lastCode holds the code for this screen.
        shadowOf(Looper.getMainLooper()).idle();
        String sent = PhoneAuthProvider.lastCode();
        Pinview pinview = activity.findViewById(R.id.pinview);

        // Keeps the first five digits and changes the last one: "482910" becomes "482911" and
        // "123456" becomes "123450", so the code is always wrong.
        pinview.setValue(sent.substring(0, 5) + (sent.endsWith("0") ? "1" : "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Verification Failed, Invalid credentials."));
        // The wrong code must not have produced the success toast.
        assertFalse(ShadowToast.showedToast("Verification successful, Please wait a while."));

        pinview.setValue(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Verification successful, Please wait a while."));
    }
}
