/*
 * Row for the main list, filled in one 13-argument constructor; after that only acc_number can
 * change. Because account_name, issuer_name, secret, period and algo are adjacent Strings, swapped
 * arguments still compile. ItemAdapter reads the name, issuer, image_number and
 * is_register_account for display, and uses row_id as each row's stable id.
 */
package com.elvalio.revetwofa.database.dto;

/**
 * One row of the account list on the main screen.
 */

public class DataValues {

    /**
     * ItemAdapter returns this from getUniqueItemId as the row's stable id while dragging, so it
     * should differ between rows of one list.
     */
    private int row_id;
    private String account_name;
    private String issuer_name;
    private String secret;
    /**
     * A String here, while AccountDTO stores the period as an int.
     */
    private String period;
    private String algo;
    /**
     * An index into the logo_icons array; ItemAdapter shows no image when it is negative or not
     * below the array length, and ignores it for registration accounts.
     */
    private int image_number;
    private int digits;
    private int acc_number;
    private String qri;
    private String tid;
    /**
     * In ItemAdapter, 1 shows the app's own logo, 2 hides the grab handle so the row cannot be
     * dragged, and other values use image_number.
     */
    private int is_register_account;
    private String image_src_url;

    public DataValues(int row_id, String account_name, String issuer_name, String secret, String period,
                      String algo, int image_number, int digits, int acc_number, String qri, String tid,
                      int is_register_account, String image_src_url) {
        this.row_id = row_id;
        this.account_name = account_name;
        this.issuer_name = issuer_name;
        this.secret = secret;
        this.period = period;
        this.algo = algo;
        this.image_number = image_number;
        this.digits = digits;
        this.acc_number = acc_number;
        this.qri = qri;
        this.tid = tid;
        this.is_register_account = is_register_account;
        this.image_src_url = image_src_url;
    }

    public int getRow_id() {
        return row_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getIssuer_name() {
        return issuer_name;
    }

    public String getSecret() {
        return secret;
    }

    public String getPeriod() {
        return period;
    }

    public int getImage_number() {
        return image_number;
    }

    public int getDigits() {
        return digits;
    }

    public int getAcc_number() {
        return acc_number;
    }

    /**
     * The only setter, so acc_number is the one value that can change after construction.
     */
    public void setAcc_number(int acc_number) {
        this.acc_number = acc_number;
    }

    public String getQri() {
        return qri;
    }

    public String getTid() {
        return tid;
    }

    public int getIs_register_account() {
        return is_register_account;
    }

    public String getImage_src_url() {
        return image_src_url;
    }
}
