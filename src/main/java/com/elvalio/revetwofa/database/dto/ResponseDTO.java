/*
 * Mutable holder for the fields read from a response header. As in PushResponseDTO, message has a
 * setter but no getter. The int fields default to 0, getUserPassword defaults to false and the
 * strings default to null until they are set.
 */
package com.elvalio.revetwofa.database.dto;

/**
 * The parsed header of a server response.
 */

public class ResponseDTO {

    private int code;
    private String status;
    private String message;
    private String sessionId;
    /**
     * Stored as an int, not a boolean, so values other than 0 and 1 pass through unchanged.
     */
    private int forceUpdate;
    /**
     * Kept as text, and nothing here parses it into a number.
     */
    private String timeleft;
    private boolean getUserPassword;
    private String saltToEncode;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getTimeleft() {
        return timeleft;
    }

    public void setTimeleft(String timeleft) {
        this.timeleft = timeleft;
    }

    /**
     * A boolean getter takes the "is" prefix, so the accessor for getUserPassword is named
     * isGetUserPassword.
     */
    public boolean isGetUserPassword() {
        return getUserPassword;
    }

    public void setGetUserPassword(boolean getUserPassword) {
        this.getUserPassword = getUserPassword;
    }

    public String getSaltToEncode() {
        return saltToEncode;
    }

    public void setSaltToEncode(String saltToEncode) {
        this.saltToEncode = saltToEncode;
    }
}
