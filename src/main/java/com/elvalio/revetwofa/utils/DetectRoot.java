package com.elvalio.revetwofa.utils;

import java.io.File;

/**
 * Looks for an su binary; the result (1 rooted, 0 not) is reported to the server at login.
 */

public class DetectRoot implements Runnable {

    public static int isRooted = 0;

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    @Override
    public void run() {
        int rooted = 0;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                rooted = 1;
                break;
            }
        }
        isRooted = rooted;
    }
}
