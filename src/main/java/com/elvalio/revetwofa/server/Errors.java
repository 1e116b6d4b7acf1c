/*
 * Maps a numeric server response code to message text through a switch. Codes 13 and 14 share one
 * text.
 */
package com.elvalio.revetwofa.server;

/**
 * Text for the response codes of the server.
 */

public class Errors {

    public static String findError(int code) {
        switch (code) {
            case 1:
                return "Invalid Request";
            case 2:
                return "Internal Error";
            case 3:
                return "Insufficient Data";
            case 5:
                return "Unauthorised Access";
            case 6:
                return "Incorrect OTP";
            case 7:
                return "Too many attempts";
            case 9:
                return "Incorrect Credential";
            case 10:
                return "Session Expired";
            case 12:
                return "Too many SMS Requests.";
            case 13:
            case 14:
                return "Internal Error. Try Restarting app.";
            case 22:
                return "Too many call requests";
            default:
                // Any code not listed, such as 0, 4 or 8, falls here. Code 4, for example, gives
                // "Unknown Error (4)", so an unlisted code still shows its number.
                return "Unknown Error (" + code + ")";
        }
    }
}
