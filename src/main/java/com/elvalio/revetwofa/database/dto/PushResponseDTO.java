/*
 * Mutable holder for one push request, with a getter and setter per field except message, which
 * has only a setter here. No field is parsed or checked: the request, response and expiry times
 * are kept as the strings they were set to. Any ordering of those times, or any check of expiry,
 * is left to the code that reads them.
 */
package com.elvalio.revetwofa.database.dto;

/**
 * One push authentication request, as received and stored in the push table.
 */

public class PushResponseDTO {

    /**
     * A primitive int, so an object that was never set reports 0 rather than null.
     */
    private int code;
    private String message;
    private String serv_status;
    /**
     * Kept as text rather than a boolean, so whatever string the sender used is passed through
     * unchanged.
     */
    private String is_molbile;
    private String os_name;
    private String browser_name;
    /**
     * This and the next two times are plain strings, so comparing them compares text, not
     * instants, unless the caller parses them first.
     */
    private String response_time;
    private String request_time;
    private String expire_time;
    private String login_name;
    private String location;
    /**
     * Stored exactly as received, with no address parsing or validation.
     */
    private String login_ip;
    private String service_name;
    /**
     * The only field here that looks like a per-request key, but nothing in this class enforces
     * that it is unique or non-null.
     */
    private String push_txn_id;
    private String org_name;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServ_status() {
        return serv_status;
    }

    public void setServ_status(String serv_status) {
        this.serv_status = serv_status;
    }

    public String getIs_molbile() {
        return is_molbile;
    }

    public void setIs_molbile(String is_molbile) {
        this.is_molbile = is_molbile;
    }

    public String getOs_name() {
        return os_name;
    }

    public void setOs_name(String os_name) {
        this.os_name = os_name;
    }

    public String getBrowser_name() {
        return browser_name;
    }

    public void setBrowser_name(String browser_name) {
        this.browser_name = browser_name;
    }

    public String getResponse_time() {
        return response_time;
    }

    public void setResponse_time(String response_time) {
        this.response_time = response_time;
    }

    public String getRequest_time() {
        return request_time;
    }

    public void setRequest_time(String request_time) {
        this.request_time = request_time;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public void setLogin_ip(String login_ip) {
        this.login_ip = login_ip;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getPush_txn_id() {
        return push_txn_id;
    }

    public void setPush_txn_id(String push_txn_id) {
        this.push_txn_id = push_txn_id;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }
}
