/*
 * Stand-in for firebase-auth's AuthResult: the result of a successful sign-in; the app only waits for it.
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
