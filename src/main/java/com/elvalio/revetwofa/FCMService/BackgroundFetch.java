/*
 * Keeps a context and defines a callback type that logs the outcome of a cookie-bearing HTTP
 * request, treating a true status as a network error.
 */
package com.elvalio.revetwofa.FCMService;

import android.content.Context;

import com.elvalio.revetwofa.server.HTTPCookieTask;
import com.elvalio.revetwofa.server.HTTPPostTask;
import com.elvalio.revetwofa.utils.Utils;

import org.json.JSONObject;

public class BackgroundFetch implements HTTPPostTask.HttpPostCallback {
    public static boolean isRequested;
    Context context;

    public BackgroundFetch(Context context, String buildDate, String jsonArrayTxn)
    {
        this.context = context;
    }

    public void update()
    {
        JSONObject json = new JSONObject();
    }

    @Override
    public void onPostExecute(boolean status, String result)
    {

    }

    public class FetchRequestCallback implements HTTPCookieTask.HttpPostCookieCallback
    {
        @Override
        public void onPostExecute(boolean status,
                                  String result) {
            // When status is false, a non-null result body is logged under the Confirm tag and a
            // null one produces no log line.
            if (status) {
                Utils.myLogs("Confirm", "Network Errors.");
            } else {
                if (result != null) {
                    Utils.myLogs("Confirm", "result : " + result);
                }
            }
        }
    }
}
