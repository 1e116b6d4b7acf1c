/*
 * Handles Android runtime permissions for one permission, chosen by an integer code that is also
 * the request code passed to the system. checkPermission is the entry point. A granted permission
 * reports success at once; otherwise requestPermission chooses between the system prompt, an
 * explanation dialog and a dialog leading to the app's settings page. It decides using the system
 * rationale flag plus an "already asked" flag stored per preference key in SharedPreferences.
 * System answers reach this class only when the hosting activity forwards them to
 * onRequestPermissionsResult, and every outcome reaches the caller through PermissionCallBacks.
 * One DialogYesNo is kept in a field and replaced whenever a new dialog is shown.
 */
package com.elvalio.revetwofa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class PermissionClass {

    private static final String TAG = PermissionClass.class.getName();
    /**
     * Name of the private SharedPreferences file that holds the asked flags below; the flags
     * persist across app restarts because they are stored there rather than in memory.
     */
    private static final String PERMISSION_PREFERENCES = "permission_preferences";
    private static final String PREFERENCES_PERMISSION_PHONE_STATUS = "permission_phone_status";
    /**
     * READ_CONTACT and WRITE_CONTACT both read and write this key, so asking for either one marks
     * both as already asked.
     */
    private static final String PREFERENCES_PERMISSION_PHONE_CONTACT = "permission_phone_contact";
    private static final String PREFERENCES_PERMISSION_FINE_LOCATION = "permission_phone_location";
    private static final String PREFERENCES_PERMISSION_READ_SMS = "permission_phone_read_sms";
    private static final String PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE = "permission_phone_write_external_storage";
    private static final String PREFERENCES_PERMISSION_CAMERA = "permission_phone_camera";
    private static final String PREFERENCES_PERMISSION_RECORD_AUDIO = "permission_phone_write_record_audio";

    /**
     * Codes 1 to 8 each select a manifest permission, its dialog texts and its preference key, and
     * are passed unchanged as the requestCode to ActivityCompat.requestPermissions.
     */
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1; // To read phone states like incoming call etc.
    public static final int PERMISSIONS_REQUEST_READ_CONTACT = 2;
    public static final int PERMISSIONS_REQUEST_WRITE_CONTACT = 3;
    public static final int PERMISSIONS_REQUEST_FINE_LOCATION = 4;
    public static final int PERMISSIONS_REQUEST_READ_SMS = 5;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 7;
    public static final int PERMISSIONS_REQUEST_CAMERA = 8;

    private int permissionType;
    /**
     * Manifest permission string set by the constructor; it stays null when permissionType matches
     * none of the eight codes.
     */
    String permission;

    Activity activity;
    PermissionCallBacks permissionCallBacks;

    /**
     * The activity is used for permission checks, requests, dialogs and preferences, so it should
     * be the one that forwards onRequestPermissionsResult here; permissionCallBacks may be null,
     * and then outcomes are not reported.
     */
    public PermissionClass(Activity activity, int permissionType, PermissionCallBacks permissionCallBacks) {
        this.activity = activity;
        this.permissionType = permissionType;
        this.permissionCallBacks = permissionCallBacks;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case PERMISSIONS_REQUEST_READ_SMS:
                permission = Manifest.permission.READ_SMS;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
        }
    }

    /**
     * The only dialog tracked; each show method dismisses a visible one before replacing it, and
     * closDialogIfOpen dismisses it from outside.
     */
    DialogYesNo dialog = null;

    /**
     * Calls onPermissionAllowed synchronously when the permission is already granted. Otherwise
     * the outcome arrives later from a dialog button or the forwarded system result, and none
     * arrives if the user takes the settings-page route.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            if (permissionCallBacks != null)
                permissionCallBacks.onPermissionAllowed();
        }
    }

    /**
     * @Desc Request the permission, for first time we cannot show rationale because it is not disabled by user
     */
    private void requestPermission() {
        // The rationale flag is true only after the user has denied once without choosing not to
        // be asked again. False covers both a never-asked permission and a permanently denied one,
        // which the stored asked flag tells apart below.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission)) {
            // User denied earlier without "never ask again", so explain why the permission is needed
            try {
                // On the splash screen, the contact permission skips the explanation and goes
                // straight to the system prompt when that activity's isLocationAskedFirstTime
                // field is true; an exception thrown by this check falls through to the
                // explanation dialog.
                if (activity instanceof SplashScreen && permissionType == PERMISSIONS_REQUEST_READ_CONTACT) {
                    if (((SplashScreen) activity).isLocationAskedFirstTime) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission},
                                permissionType);
                        return;
                    }
                }
            } catch (Exception e) {

            }
            // Reached for any other activity or permission, or when the splash check is false or
            // throws.
            showPermissionReason();
        } else {
            // Trace: on the first call the stored flag is false, so it is saved and the prompt
            // shown; after a plain denial the rationale branch runs; after a permanent denial the
            // rationale flag is false again but the stored flag is true, so the settings dialog
            // appears.
            if (isPermissionAsked())
                showAppSettingsDialog();
            else {
                // Saved before requesting so that any later call with a false rationale flag is
                // treated as a permanent denial.
                savePermissionAsked(true);
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        permissionType);
            }
        }
    }

    /**
     * @Desc Show information for permission seek
     */
    private void showPermissionReason() {
        // Dismissed before the field is reassigned, so a replaced dialog is not left on screen
        // with no reference to it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // An unknown permissionType leaves title and msg null.
        String title = null, msg = null;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                title = activity.getString(R.string.title_allow_location_permission);
                msg = activity.getString(R.string.msg_allow_location_permission);
                break;
            case PERMISSIONS_REQUEST_READ_SMS:
                title = activity.getString(R.string.title_allow_read_sms_permission);
                msg = activity.getString(R.string.msg_allow_read_sms_permission);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission);
                break;
        }
        // Yes repeats the system request with the same code, whose answer then has to be forwarded
        // to onRequestPermissionsResult; No reports a denial at once without asking the system.
        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.allow), activity.getString(R.string.deny));
        dialog.setYesClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity,
                        new String[]{ permission },
                        permissionType);
            }
        });

        dialog.setNoClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null)
                    permissionCallBacks.onPermissionDeny();
            }
        });
        dialog.show();
    }

    /**
     * @Desc When user has "never ask again" on rationale we show  a dialog for open app settings
     */

    public void showAppSettingsDialog() {
        // Reached from requestPermission when the system will no longer show its own prompt, and
        // callable directly since it is public.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        String title = null, msg = null;
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                // Each message is the explanation used in showPermissionReason, then a blank line,
                // then a hint about app settings.
                msg = activity.getString(R.string.msg_allow_read_phone_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                title = activity.getString(R.string.title_allow_location_permission);
                msg = activity.getString(R.string.msg_allow_location_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_location);
                break;
            case PERMISSIONS_REQUEST_READ_SMS:
                title = activity.getString(R.string.title_allow_read_sms_permission);
                msg = activity.getString(R.string.msg_allow_read_sms_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_sms);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_camera);
                break;
        }
        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.app_settings), "not now");
        dialog.setYesClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the App info page for this package, where the user can turn the permission
                // on by hand. Neither callback fires on this path, so the new state is seen only
                // by a later checkPermission.
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The package URI selects which app's details page the settings screen shows.
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK runs the settings screen in its own task, NO_HISTORY drops it once the
                // user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(i);
                dialog.dismiss();

            }
        });
        // Declining here is reported as a denial, even though the user can still grant the
        // permission later in settings.
        dialog.setNoClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null)
                    permissionCallBacks.onPermissionDeny();
            }
        });
        dialog.show();
    }

    /**
     * @param isAsked
     * @Desc Save that particular permission asked
     */
    private void savePermissionAsked(boolean isAsked) {
        // Writes only the key for this instance's permissionType; an unknown type commits an edit
        // with no changes.
        SharedPreferences mSharedPreferences = activity.getSharedPreferences(PERMISSION_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                mEditor.putBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, isAsked);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                mEditor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, isAsked);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                mEditor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, isAsked);
                break;
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                mEditor.putBoolean(PREFERENCES_PERMISSION_FINE_LOCATION, isAsked);
                break;
            case PERMISSIONS_REQUEST_READ_SMS:
                mEditor.putBoolean(PREFERENCES_PERMISSION_READ_SMS, isAsked);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                mEditor.putBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, isAsked);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                mEditor.putBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, isAsked);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                mEditor.putBoolean(PREFERENCES_PERMISSION_CAMERA, isAsked);
                break;
        }

        // commit writes synchronously, so the new flag is already stored when the next
        // isPermissionAsked reads it.
        mEditor.commit();
    }

    /**
     * @return boolean
     * @Desc If the requested permission has asked on request
     */
    private boolean isPermissionAsked() {
        // A missing key and an unknown permissionType both read as false, meaning never asked.
        SharedPreferences mSharedPreferences = activity.getSharedPreferences(PERMISSION_PREFERENCES,
                Context.MODE_PRIVATE);
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, false);
            case PERMISSIONS_REQUEST_READ_CONTACT:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_FINE_LOCATION, false);
            case PERMISSIONS_REQUEST_READ_SMS:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_READ_SMS, false);
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, false);
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, false);
            case PERMISSIONS_REQUEST_CAMERA:
                return mSharedPreferences.getBoolean(PREFERENCES_PERMISSION_CAMERA, false);
            default:
                return false;
        }
    }

    /**
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @Desc Callback from activity
     */

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode and permissions are not compared, so any result the activity forwards drives
        // this instance's callbacks. Only the first grant result is read, and an empty array, as
        // when the request is interrupted, counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // permission granted.
            if (permissionCallBacks != null)
                permissionCallBacks.onPermissionAllowed();

        } else {
            if (permissionCallBacks != null)
                permissionCallBacks.onPermissionDeny();
        }
    }


    /**
     * call this method to dismis the dialog if it is showing
     */
    public void closDialogIfOpen() {
        // Does nothing when no dialog has been created or it is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * onPermissionAllowed fires when the permission is already granted or the system grants it;
     * onPermissionDeny fires from either dialog's No button or from a denied or empty system
     * result.
     */
    public interface PermissionCallBacks {
        void onPermissionAllowed();

        void onPermissionDeny();
    }


}
