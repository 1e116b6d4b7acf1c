/*
 * Stand-in for Firebase's FirebaseInitProvider (firebase-common), the ContentProvider merged into
 * the app's manifest that starts Firebase when the app's process starts. Here it keeps the app's
 * context for the other stand-ins, has this install's push token issued, and starts the app's
 * Firebase services the way the Firebase runtime does.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

public class FirebaseInitProvider extends ContentProvider {
    private static final String TAG = "FirebaseInitProvider";
    private static Context appContext;

    @Override
    public boolean onCreate() {
        appContext = getContext().getApplicationContext();
        FirebaseInstanceId.getInstance().issueTokenOnFirstStart();
        return false;
    }

    public static Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("Firebase is not initialized in this process");
        }
        return appContext;
    }

    /** Starts the app's service declared for eventAction (e.g. com.google.firebase.MESSAGING_EVENT) with intent. */
    public static void startAppService(String eventAction, Intent intent) {
        Context context = getAppContext();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(eventAction).setPackage(context.getPackageName()), 0);
        if (found.isEmpty()) {
            Log.w(TAG, "no service declared for " + eventAction);
            return;
        }
        intent.setClassName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
        context.startService(intent);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
