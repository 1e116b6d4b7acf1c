package com.elvalio.revetwofa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Stateless helpers. Every method that casts context needs an Activity, or it throws
 * ClassCastException.
 */
public class PermissionModel {

    public static final int REQUEST_SMS=13;
    public static final int REQUEST_CODE = 12;
    public static final int  REQUEST_LOCATION = 11;
    public static final String SMS_MESSAGE_STRING = "REVE Secure requires read SMS permission to automatically detect OTP and other SMS related features.Click allow button.";

    // Opens this app's details page in the system settings
    public static void openPhoneSettings(Context context){
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        i.setData(uri);
        ((Activity) context).startActivityForResult(i, REQUEST_PERMISSION_SETTING);
    }
    /**
     * Request code for the settings screen; its result arrives in the activity's onActivityResult.
     */
    public static final int REQUEST_PERMISSION_SETTING = 1;
    /**
     * Returns 1 when a rationale should be shown, and then nothing is requested. Returns 2 once
     * the system request is launched with requestCode. A permanently denied
     * permission also returns 2, and the system then answers at once with a denial.
     */
    public static int enablePermission(Context context, String permission, int requestCode) {
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        if (shouldShowRequestPermissionRationale) {
            Log.d("app","******shouldShowRequestPermissionRationale*******");
            return 1;
        } else {
            // To request a permission callback <PERMISSIONS> corresponding permission
            Log.d("app","******shouldShowRequestPermissionRationale 1*******");
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
            return 2;
        }
    }

    /**
     * Same behaviour and return codes as enablePermission.
     */
    public static int enablePermission_SMS(Context context, String permission, int requestCode) {
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        if (shouldShowRequestPermissionRationale) {
            Log.d("app","******shouldShowRequestPermissionRationale*******");
            return 1;
        } else {
            // To request a permission callback <PERMISSIONS> corresponding permission
            Log.d("app","******shouldShowRequestPermissionRationale 1*******");
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
            return 2;
        }
    }

    /**
     * Determine whether the permission is granted
     */
    public static boolean isPermissionEnbled(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
