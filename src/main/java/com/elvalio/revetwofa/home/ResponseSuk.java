/*
 * Turns the outcome of a push request into a PUSH_FETCHED, PUSH_RECEIVED or PUSH_FAILED message
 * and sends it to PushResponseActivity.handler_, which handles it on that handler's own thread.
 */
package com.elvalio.revetwofa.home;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

public class ResponseSuk {

    public static String nonce;
    /**
     * Holds the text of the last fetched reply. It is static so the value outlives the short-lived
     * ResponseSuk that sets it.
     */
    public static String arr_info;
    public static final int PASSWORD_NONCE = 5;
    public static final int STATUS = 3;
    public static final int SIGN_UP_REQUEST_STATUS = 5;
    public static final int SIGN_UP_STATUS = 4;
    public static final int MESSAGE_TYPE_PASSWORD_BY_CALL_STATUS = 6;
    public SharedPreferences.Editor editor;

    /**
     * A positive length counts as success, and zero or below as failure. On success, a pushstatus
     * of PUSH_FETCHED (in any case) stores the reply and signals fetched, and every other status
     * signals received.
     */
    public void processPushResponseSuccess(byte[] s, int length, String pushstatus) {

        Log.d("Send SSL", "Length  :  "+length);


        if (length > 0) {

            Message msg;

            if(pushstatus.equalsIgnoreCase("PUSH_FETCHED")){
                // 97: push fetched
                msg = Message.obtain(PushResponseActivity.handler_, PushResponseActivity.PUSH_FETCHED);

                // Decodes every byte of s with the platform charset and ignores length, so the
                // unfilled tail of a buffer ends up as trailing zero characters.
                arr_info = new String(s);
                Log.d("Send SSL", "Length  : +Push Fetched ");
                msg.sendToTarget();
            }else {
                // 98: approve/deny sent
                msg = Message.obtain(PushResponseActivity.handler_, PushResponseActivity.PUSH_RECEIVED);
                Log.d("Send SSL", "Length  : +Push Received Send ");
                msg.sendToTarget();
            }
        } else {
            // 99: connection error
            Message msg = Message.obtain(PushResponseActivity.handler_, PushResponseActivity.PUSH_FAILED);
            Log.d("Send SSL", "Length  : +Push failed Send ");
            msg.sendToTarget();
        }
    }

    /**
     * Always signals failure, and both arguments are ignored.
     */
    public void processPushResponseFail(byte[] s, int length){
        Message msg = Message.obtain(PushResponseActivity.handler_, PushResponseActivity.PUSH_FAILED);
        Log.d("Send SSL", "Length  : +Push failed Send 42 ");
        msg.sendToTarget();
    }
}
