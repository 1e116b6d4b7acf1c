/*
 * Stand-in for firebase-auth's FirebaseUser: the signed-in user. getIdToken makes a JWT-shaped
 * ID token (base64url header.payload.signature, HMAC-SHA256 with a key made per process) whose
 * payload holds sub (the uid), phone_number, iat and exp, as Firebase ID tokens do.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseUser {
    private static final byte[] signingKey = new byte[32];

    static {
        new SecureRandom().nextBytes(signingKey);
    }

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /**
     * This stub ignores forceRefresh and signs the token HS256 with a key made per process, so
     * only this process can check it; the library fetches a fresh token from Firebase when
     * forceRefresh is true, and Google signs Firebase ID tokens with RS256.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("sub", uid).put("phone_number", phoneNumber)
                    .put("iat", now).put("exp", now + 3600);
            String unsigned = base64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64url(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String token = unsigned + "." + base64url(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            return Tasks.forResult(new GetTokenResult(token));
        } catch (JSONException | GeneralSecurityException e) {
            return Tasks.forException(e);
        }
    }

    private static String base64url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
