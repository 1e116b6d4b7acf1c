/*
 * Stand-in for Firebase's com.google.firebase.FirebaseException (firebase-common), the base of the
 * exceptions its clients hand to callbacks and failed Tasks.
 */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
