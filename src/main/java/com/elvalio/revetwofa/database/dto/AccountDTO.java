/*
 * Mutable holder with one private field per stored account value and a getter and setter for each,
 * with uri_prefix having only a setter. No setter checks its input, and unset fields stay 0, null
 * or false. toString prints the display and timing fields but leaves out secret, qri, tid,
 * encryption, imageSrcUrl and uri_prefix, so a logged AccountDTO does not carry the secret.
 */
package com.elvalio.revetwofa.database.dto;

/**
 * One account (OTP secret and its display data), as stored in the accounts table and synced.
 */

public class AccountDTO {

    /**
     * Holds 0 until setRow_id is called, so a freshly built AccountDTO does not yet identify a
     * stored row.
     */
    private int row_id;
    private String account_name;
    private String issuer_name;
    private String secret;
    /**
     * An int here, whereas DataValues keeps the period as a String, so moving an account between
     * the two needs a conversion.
     */
    private int period;
    private String algo;
    /**
     * Accepts any int, including 0 or negative values; the setter does no range check.
     */
    private int digits;
    private int image_number;
    private String qri;
    private int acc_number;
    private String tid;
    private int is_register_account;
    private String account_type;
    /**
     * Kept only as the string handed to setEncryption; nothing in this class interprets it.
     */
    private String encryption;
    private String creationTime;
    private String imageSrcUrl;
    private String uri_prefix;
    /**
     * False until setValid(true) is called; isValid only reports whatever was last stored.
     */
    private boolean valid;

    public int getRow_id() {
        return row_id;
    }

    public void setRow_id(int row_id) {
        this.row_id = row_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public String getIssuer_name() {
        return issuer_name;
    }

    public void setIssuer_name(String issuer_name) {
        this.issuer_name = issuer_name;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getAlgo() {
        return algo;
    }

    public void setAlgo(String algo) {
        this.algo = algo;
    }

    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public int getImage_number() {
        return image_number;
    }

    public void setImage_number(int image_number) {
        this.image_number = image_number;
    }

    public String getQri() {
        return qri;
    }

    public void setQri(String qri) {
        this.qri = qri;
    }

    public int getAcc_number() {
        return acc_number;
    }

    public void setAcc_number(int acc_number) {
        this.acc_number = acc_number;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public int getIs_register_account() {
        return is_register_account;
    }

    public void setIs_register_account(int is_register_account) {
        this.is_register_account = is_register_account;
    }

    public String getAccount_type() {
        return account_type;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getImageSrcUrl() {
        return imageSrcUrl;
    }

    public void setImageSrcUrl(String imageSrcUrl) {
        this.imageSrcUrl = imageSrcUrl;
    }

    public void setUri_prefix(String uri_prefix) {
        this.uri_prefix = uri_prefix;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Any field added later must be added here by hand, which is also how a new sensitive field
     * stays out of the log.
     */
    @Override
    public String toString() {
        // String concatenation prints unset String fields as "null" rather than failing.
        return "AccountDTO{row_id=" + row_id + ", account_name=" + account_name + ", issuer_name=" + issuer_name
                + ", period=" + period + ", algo=" + algo + ", digits=" + digits + ", image_number=" + image_number
                + ", acc_number=" + acc_number + ", is_register_account=" + is_register_account + ", account_type="
                + account_type + ", creationTime=" + creationTime + ", valid=" + valid + "}";
    }
}
