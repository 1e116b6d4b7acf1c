/*
 * Collects unrelated static helpers for an Android app: switchable logging, unit conversion,
 * device identity and state queries, MD5 hashing, dialogs and snackbars, stream copying and date
 * formatting. The helpers share no mutable state. The only shared values are the compile-time log
 * switches, and since all are false, every logging helper here prints nothing. The dialog helpers
 * return a Dialog that is already shown, and rely on the layouts and view ids they look up.
 */
package com.elvalio.revetwofa.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.revetwofa.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Utils {

    /**
     * These are compile-time constants. With all of them false, calls to the log helpers still
     * execute but print nothing, and callers still build their message strings before each call.
     */
    public static final boolean SHOW_EXCEPTION_TAG = false, SHOW_LOG_TAG = false,
            SHOW_LOG_TAG_2 = false,SHOW_LOG_TAG_3=false ;//all log tag
    public static final String DB_LOG_TAG = "db";

    /**
     * Gated only by SHOW_EXCEPTION_TAG, independent of the message log switches.
     */
    public static void logStackTrace(String TAG,Exception e) {
        if (SHOW_EXCEPTION_TAG) {
            Log.e(TAG, "" + e);
            e.printStackTrace();
        }
    }

    /**
     * Each log helper has its own switch, so the three levels can be enabled separately; all write
     * at error level.
     */
    public static void myLogs(String TAG,String message) {
        if (SHOW_LOG_TAG) {
            Log.e(TAG, "" + message);
        }
    }

    public static void myLogs_2(String TAG,String message) {
        if (SHOW_LOG_TAG_2){
            Log.e(TAG, "" + message);
        }
    }

    public static void myLogs_3(String TAG,String message) {
        if (SHOW_LOG_TAG_3){
            Log.e(TAG, "" + message);
        }
    }

    /**
     * Shares the SHOW_LOG_TAG_3 switch with myLogs_3, but writes to standard output between arrow
     * markers.
     */
    public static void sop(String message){
        if (SHOW_LOG_TAG_3){
            System.out.println("======>"+message+"<======");
        }

    }

    /**
     * The added 0.5 rounds to the nearest pixel when the caller casts to int. Example: density 1.5
     * and 5 dp give 7.5 + 0.5 = 8.0, while density 2.0 and 10 dp give 20.5, which truncates to 20.
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return  dp * scale + 0.5f;
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, and adds no rounding offset.
     */
    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Falls back to Build.SERIAL only when ANDROID_ID is null.
     */
    public static String getUniqueDeviceID(Context context){
           String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        }
        return Build.SERIAL;
    }

    /**
     * Returns a new random UUID on every call, so the value is not stable across calls and is not
     * derived from the context.
     */
    public static String getUniqueDeviceUUID(Context context) {
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString();
        return myRandom;
    }

    /**
     * Looks only at the top running task. Returns true when its top activity belongs to another
     * package, and false when it belongs to this app or when no task is returned.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The inverse of isApplicationSentToBackground, treating an empty task list as foreground.
     */
    public static boolean isApplicationInForeground( Context context){

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.isEmpty()) {
            return true;
        }
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it, using a
        // case-sensitive test. Example: manufacturer "acme" and model "X1" give "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static int androidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Only the first character changes. Null or empty input gives "", and a string that already
     * starts upper-case is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getMACAddress(Context context) {
        // From Marshmallow on, the address is read from the network interfaces; earlier versions
        // ask WifiManager for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMarshmallowMac();
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macAddress = wifiInf.getMacAddress();

            Utils.myLogs("", "************************MAC IS ******************\n" +macAddress);
            return macAddress;
        }
    }

    /**
     * Only the interface named wlan0 is considered. Its bytes are printed as two upper-case hex
     * digits joined by colons, so bytes 0x0A and 0xBC give "0A:BC". A wlan0 without a hardware
     * address gives an empty string, while no wlan0 or any exception gives the fixed fallback
     * below.
     */
    private static String getMarshmallowMac() {

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {

                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                // Removes the trailing colon left by the last byte.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, 32
     * characters for the 16-byte digest. An empty string comes back only when MD5 is unavailable.
     */
    public final static String md5(final String string) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes());
            byte digestBytes [] = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Masking with 0xFF turns a negative byte into the range 0 to 255, and the loop
                // pads single digits. Byte 5 gives "05" and byte -1 gives "ff".
                String h = Integer.toHexString(0xFF & digestByte);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            Utils.myLogs("Utils", hexString.toString());
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void myToast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a long-duration snackbar styled from the app's colour resources. The message view is
     * found through the support design library's snackbar_text id.
     */
    public static void showInfoSnackBar(Context context, View view, String message) {

            final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(context.getResources().getColor(R.color.app_theme_color));

        View sbView = snackbar.getView();
            int color = ContextCompat.getColor(context, R.color.snackBarBg);
            sbView.setBackgroundColor(color);

            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(R.color.snackBarText));
            snackbar.show();
        }

        /**
         * The dialog cannot be cancelled by back presses or outside taps, so the Ok button is the
         * only way to close it. Views are looked up after show(), and the returned dialog is
         * already visible.
         */
        public static Dialog infoDialog(Context context,String head, String text1) {
        final Dialog dialog = new Dialog (context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.c_info_dialog);

            // Before Lollipop, the platform title divider is made transparent rather than removed.
            if (Utils.androidVersion()<Build.VERSION_CODES.LOLLIPOP) {
                //remove divider
                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                divider.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
            }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

            TextView headtv = (TextView) dialog.findViewById(R.id.head);
            TextView textOne = (TextView) dialog.findViewById(R.id.textOne);

            headtv.setText(head);
            textOne.setText(text1);

            Button cancel = (Button) dialog.findViewById(R.id.cancel);

            cancel.setText("Ok");
            cancel.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * The callback receives 0 from the submit button and 1 from the cancel button. Neither
     * listener dismisses the dialog, so the caller must dismiss the returned dialog, which is
     * already shown. Each text view is made visible only when its flag is true; otherwise it keeps
     * the visibility set in the layout.
     */
    public static Dialog notifyDialog(Context context,String head, String text1, String text2, String submit, String cancel,
                                      boolean cancelButton, boolean showText1, boolean showText2, final NotifyCallback callback) {
        final Dialog dialog = new Dialog (context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.c_notify_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            if (Utils.androidVersion()<Build.VERSION_CODES.LOLLIPOP) {
                //remove divider
                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                divider.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
            }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        TextView headtv = (TextView) dialog.findViewById(R.id.head);
        TextView textOne = (TextView) dialog.findViewById(R.id.textOne);
        TextView textTwo = (TextView) dialog.findViewById(R.id.textTwo);

        headtv.setText(head);
        textOne.setText(text1);
        textTwo.setText(text2);

        if (showText1)textOne.setVisibility(View.VISIBLE);//for text one which is subtext of head
        if (showText2)textTwo.setVisibility(View.VISIBLE);//for text two which varies dynamicaly

        // The cancel button is shown and wired only when requested; otherwise the cancel text is
        // ignored.
        if (cancelButton){//for cancel
            Button cancelbtn = (Button) dialog.findViewById(R.id.cancel);
            cancelbtn.setVisibility(View.VISIBLE);
            cancelbtn.setText(cancel);
            cancelbtn.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
              callback.onNotify(1);
             }
            }); 
        }
        Button submitBtn = (Button) dialog.findViewById(R.id.submit);
        submitBtn.setText(submit);
        submitBtn.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
                callback.onNotify(0);
            }
        });
        return dialog;
    }

    /**
     * Returns true whenever the system reports an active network; that network's connection state
     * is not examined.
     */
    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo() != null;
    }

        /**
         * Copies in 1024-byte chunks until read returns -1. A read or write error reaches the
         * caller, so a partial copy is never taken for success. Neither stream is closed; the
         * caller owns both.
         */
        public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (; ; ) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }


    /**
     * Utils method added to check whether device is secured using security
     *
     * @param context Context
     * @return True iff device is protected with PIN, password or pattern
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isDeviceSecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    /**
     * Checks the pattern setting first, and asks the keyguard only when no pattern is recorded.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        return isPatternSet(context) || isPassOrPinSet(context);
    }

    /**
     * A missing setting is logged and counts as no pattern; only the value 1 counts as enabled.
     */
    private static boolean isPatternSet(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            int lockPatternEnable = Settings.Secure
                    .getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.d("push", e.getMessage());
        }
        return false;
    }

    /**
     * A missing keyguard service counts as not secured.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean isPassOrPinSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /**
     * Common function to hide soft keyboard
     */
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        // Only when a view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * True only when the storage status equals ENCRYPTION_STATUS_ACTIVE. Any other status, or a
     * missing service, gives false.
     */
    public static boolean isEncrypted(Context context){

        boolean encrypted = false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            return (DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE == dpm.getStorageEncryptionStatus());
        }
        return encrypted;
    }

    // method for convert timestamp to formated date
    public static String getDateTime(long timestamp, String format) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        // The formatter uses the default locale and time zone. Example: timestamp 90000 with the
        // pattern "HH:mm" gives "00:01" in a zone at UTC offset zero.
        calendar.setTimeInMillis(timestamp);
        return formatter.format(calendar.getTime());
    }

}
