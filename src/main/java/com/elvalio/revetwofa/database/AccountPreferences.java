/*
 * Wraps one private SharedPreferences file with typed getters whose defaults are false, "" and 0,
 * so a stored default cannot be told apart from a missing key. Writes go through
 * prefsReveSecure(), which returns the same instance the getters read.
 */
package com.elvalio.revetwofa.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, in one private preferences file. A missing key reads as false, "" or 0.
 */

public class AccountPreferences {

    /**
     * Renaming this file would leave all stored settings behind in the old file.
     */
    private static final String PREFS_NAME = "com.elvalio.revetwofa.reve_secure";

    private SharedPreferences preferences;

    public AccountPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences prefsReveSecure() {
        return preferences;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
