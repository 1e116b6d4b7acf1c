package com.elvalio.revetwofa.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Count of push notifications shown on the bell of the main screen.
 */

public class ServerPrefs {

    private static final String PREFS_NAME = "com.elvalio.revetwofa.server_prefs";
    private static final String NOTIFY_COUNT = "com.elvalio.revetwofa.notify_count";

    public int getNotifyCount(Context context) {
        return prefs(context).getInt(NOTIFY_COUNT, 0);
    }

    public void saveNotifyCount(Context context, int count) {
        prefs(context).edit().putInt(NOTIFY_COUNT, count).apply();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
