/*
 * Stand-in for firebase-auth's GetTokenResult: holds a Firebase ID token (a JWT).
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
