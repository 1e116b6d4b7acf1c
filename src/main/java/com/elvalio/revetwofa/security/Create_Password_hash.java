/*
 * Computes a password hash from a password and salt on its own thread. It posts the result to the
 * given Handler as a Bundle holding the thread name under Id and the hash under hash.
 */
package com.elvalio.revetwofa.security;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvalio.revetwofa.utils.Utils;

public class Create_Password_hash extends Thread {

    private Handler handler = null;
    private volatile boolean running = true;
    private Context context = null;
    public static final String TAG = "Create_Password_hash";
    String password;
    String salt;
    String hash;

    public Create_Password_hash(Handler handler, Context context,
                                String threadName, String password,
                                String salt) {
        this.handler = handler;
        this.context = context;
        setName(threadName);
        this.password = password;
        this.salt = salt;
    }


    public void run() {
        try {
            // Any exception from PasswordHash.createHash is swallowed, so hash stays null and the
            // message is still sent; receivers must treat a null hash as failure.
            hash = PasswordHash.createHash(password, salt);
            Utils.myLogs(TAG,"Hash created");
        } catch(Exception e) {
        }
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Id", getName());
                data.putString("hash", hash);


            Utils.myLogs(TAG,"Sending hash");

                msg.obj = data;
                handler.sendMessage(msg);

    }
}
