/*
 * Declares JNI native methods for OTP accounts addressed by integer IDs: creating and destroying a
 * user, generating a TOTP code and its expiry for a UTC time, and base32 encoding and decoding.
 * Also holds two preallocated byte buffers and default URI and secret strings.
 */
package com.elvalio.revetwofa;

public class SecureWrapper {

    String qrUri = "otpauth://totp/ReveSecure:user@mail.example?secret=YOUR_TOTP_SECRET";
    String secret = "YOUR_TOTP_SECRET";
    long currentTime;
    /**
     * Fixed sizes of 12288 bytes for decoded output and 1048 for encoded output; nothing in this
     * class resizes them.
     */
    public byte[] base32DecodedSecret = new byte[12288];
    public byte[] base32EncodedSecret= new byte[1048];


    public native int createOtpUser(int accountId, byte uri[], int uriLength, int passwordLength, byte label[],
                             byte issuer[], byte secret[], int secretLength, byte seedVal[], int algorithm,
                             int digits, int timeStep, int resyncCounter);

    public native int generateTOTP(int totpID, long utcTime);

    public native int getOtpExpireTime(int totpID, long utcTime);

    public native void initHashmap();

    public native void destroyOtpUser(int totpID);

    public native int base32Encode(byte[] values, byte[] encodedString, int inSize, int outSize);

    public native int base32Decode(byte[] encodedString, byte[] decodedString, int outSize, int inSize);

    public native void printTOTPCode(int totpID, int otp);
}
