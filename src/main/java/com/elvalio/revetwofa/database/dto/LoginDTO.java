/*
 * Plain mutable holder with a getter and setter per field and no logic of its own. Nothing checks
 * the values, so the strings stay null and the two int fields read 0 until they are set.
 */
package com.elvalio.revetwofa.database.dto;

/**
 * The registered user's row of the login table.
 */

public class LoginDTO {

    private String loginID;
    private String sessionID;
    private String loginName;
    private String deviceMac;
    /**
     * Held as an int, so it carries no '+' sign and no leading zeros, and an object that was never
     * set reports 0.
     */
    private int countryCode;
    /**
     * A String, unlike countryCode, so leading zeros and any formatting characters stay exactly as
     * given.
     */
    private String mobileNumber;
    /**
     * No allowed values are checked here, and an unset object reads 0.
     */
    private int verificationStatus;
    private String password;

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public int getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(int verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
