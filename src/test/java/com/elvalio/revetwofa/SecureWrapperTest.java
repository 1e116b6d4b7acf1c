/*
 * Exercises the native SecureC library through SecureWrapper, loading it once per class. create
 * base32-decodes a secret into a wrapper's buffer and registers an OTP user under an id. Later
 * calls made from a fresh wrapper still fetch codes or expiry times by that id, so the registered
 * users outlive the wrapper that made them.
 */
package com.elvalio.revetwofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureWrapperTest {

    private static final String KEY20 = "12345678901234567890";

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("SecureC");
    }

    /** Decodes base32 into the wrapper's buffer and registers it, as the app's callers do. */
    private static int create(int id, String base32, int algo, int digits, int period) {
        SecureWrapper w = new SecureWrapper();
        // base32Decode takes the input, the output buffer, the output capacity and then the input
        // length. It returns the decoded byte count, which is passed on as the secret length.
        int n = w.base32Decode(base32.getBytes(), w.base32DecodedSecret, w.base32DecodedSecret.length,
                base32.getBytes().length);
        return w.createOtpUser(id, "".getBytes(), 0, 0, "name".getBytes(), "issuer".getBytes(),
                w.base32DecodedSecret, n, null, algo, digits, period, 0);
    }

    private static String base32(String plain) {
        SecureWrapper w = new SecureWrapper();
        // base32Encode takes its sizes in the other order: input length first, then output
        // capacity. It returns the number of encoded characters.
        int n = w.base32Encode(plain.getBytes(), w.base32EncodedSecret, plain.length(),
                w.base32EncodedSecret.length);
        return new String(w.base32EncodedSecret, 0, n);
    }

    @Test
    public void rfc6238VectorsAtT59() {
        // The seeds are 20, 32 and 64 bytes long, paired with algorithm numbers 1 to 3 and 8
        // digits. At time 59, each must give the RFC 6238 code for that seed.
        assertTrue(create(1, base32(KEY20), 1, 8, 30) > 0);
        assertTrue(create(2, base32(KEY20 + "123456789012"), 2, 8, 30) > 0);
        assertTrue(create(3, base32(KEY20 + KEY20 + KEY20 + "1234"), 3, 8, 30) > 0);
        SecureWrapper w = new SecureWrapper();
        assertEquals(94287082, w.generateTOTP(1, 59));
        assertEquals(46119246, w.generateTOTP(2, 59));
        assertEquals(90693936, w.generateTOTP(3, 59));
    }

    @Test
    public void base32DecodesToBytes() {
        SecureWrapper w = new SecureWrapper();
        byte[] in = "mzxw6ytboi======".getBytes();
        int n = w.base32Decode(in, w.base32DecodedSecret, w.base32DecodedSecret.length, in.length);
        assertEquals("foobar", new String(w.base32DecodedSecret, 0, n));
    }

    @Test
    public void refusesBadSecretOrPeriod() {
        SecureWrapper w = new SecureWrapper();
        // '1' is outside the base32 alphabet, so decoding must return a negative count.
        byte[] bad = "MZXW1YTB".getBytes();
        assertTrue(w.base32Decode(bad, w.base32DecodedSecret, w.base32DecodedSecret.length, bad.length) < 0);
        // An empty secret, or a period of 0, must not register a user.
        assertTrue(create(4, "", 1, 6, 30) <= 0);
        assertTrue(create(4, "MZXW6YTBOI", 1, 6, 0) <= 0);
    }

    @Test
    public void expireTimeRunsFromPeriodDownToOne() {
        create(5, "MZXW6YTBOI", 0, 6, 30);
        SecureWrapper w = new SecureWrapper();
        // The asserts fit period minus (time mod period): at 60, 60 % 30 = 0 gives 30; at 89, 89 %
        // 30 = 29 gives 1.
        assertEquals(30, w.getOtpExpireTime(5, 60));
        assertEquals(1, w.getOtpExpireTime(5, 89));
        // An id that was never registered still yields a positive value.
        assertTrue(w.getOtpExpireTime(99, 60) > 0);
    }
}
