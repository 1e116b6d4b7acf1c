/*
 * Holds the key strings that name fields in the JSON request bodies built by PrepareJSON, plus two
 * integer constants. Some keys differ only in letter case or spelling, so each builder must use
 * the exact constant it already uses. For example, APP_VERSION and AppVersion are separate keys,
 * and FCM_ID, MobPushId and PUSH_ID are three different push-id keys.
 */
package com.elvalio.revetwofa.server;

public class JSONConstants {
    public static final String APP_VERSION = "appVersion";
    public static final String AppLockStatus = "appLockStatus";
    /**
     * ANDROID and IOS are integer values, not key names like the other constants.
     */
    public static final int ANDROID = 1;
    /**
     * Lower-case "appversion" is used only by the feedback body. The login and device bodies use
     * APP_VERSION's "appVersion".
     */
    public static final String AppVersion = "appversion";
    public static final String COUNTRY_CODE = "CountryCode";
    public static final String CREATION_TIME = "CreationTime";
    public static final String DEVICE_ID = "deviceId";
    public static final String DiscEnkStatus = "diskEncStatus";
    public static final String ENCRYPTION_ACCOUNT_DATA = "EncAccountData";
    public static final String FCM_ID = "pushId";
    public static final String Feedback = "feedback";
    public static final String FingerPrintEnabled = "fingerprintEnabled";
    public static final int IOS = 3;
    public static final String IS_ROOTED = "isRooted";
    public static final String LOCATION = "LOCATION";
    public static final String LOGIN_NAME = "LOGIN_NAME";
    public static final String MOBILE_NUMBER = "Number";
    public static final String MODEL_NAME = "modelName";
    public static final String MobPushId = "mobPushId";
    public static final String ORG_NAME = "ORG_NAME";
    public static final String PASSWORD = "password";
    public static final String PLATFORM_TYPE = "platformType";
    public static final String PLATFORM_VERSION = "platformVersion";
    public static final String PUSH_APPROVED = "PUSH_APPROVED";
    public static final String PUSH_ID = "PUSH_ID";
    public static final String PUSH_STATUS = "PUSH_STATUS";
    public static final String PUSH_TXN_ID = "PUSH_TXN_ID";
    public static final String PhoneLockStatus = "phoneLockStatus";
    public static final String Platform = "platform";
    public static final String SERVICE_NAME = "SERVICE_NAME";
    public static final String SupportsFingerprint = "supportsFingerprint";
}
