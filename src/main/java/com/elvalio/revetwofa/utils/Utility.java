/*
 * Turns an otpauth QR payload into an AccountDTO and supplies small helpers around it. parseQRUri
 * splits the URI into scheme, type, label and query, and fills the DTO from the query pairs. It
 * then calls account_icon_selection_position to pick an icon index from the issuer, and
 * printAccountDTO to log the result with the secret masked. An exception raised while parsing
 * marks the DTO invalid instead of reaching the caller. formatResult, printDataValues,
 * getMainPackageName and getISOFromNumber are independent static helpers that share only the log
 * tag.
 */
package com.elvalio.revetwofa.utils;

import android.content.Context;

import com.elvalio.revetwofa.NumberPrefixToISO;
import com.elvalio.revetwofa.database.dto.AccountDTO;
import com.elvalio.revetwofa.database.dto.DataValues;

import java.util.Locale;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * Decodes only four escapes: colon, at sign, space and a backslash-escaped slash. Every other
     * percent sequence is left as it is. Example: "Example%3Aalice%40x" becomes "Example:alice@x".
     */
    public static String formatResult(String string) {
        if (string.contains("%3A")) {
            string = string.replace("%3A", ":");
        }
        if (string.contains("%40")) {
            string = string.replace("%40", "@");
        }
        if (string.contains("%20")) {
            string = string.replace("%20", " ");
        }
        if (string.contains("\\/")) {
            string = string.replace("\\/", "/");
        }
        return string;
    }

    /*
       This method Parse the uri and collect all the information
       for the Qr then it creates User defined object of AccountDTO
       And it returns the DTO.
   */

    public static AccountDTO parseQRUri(final String qri, int is_register_account) {
        // The DTO is created before the try and the raw URI is stored first, so a DTO can be
        // returned, marked invalid, even when parsing throws early.
        final AccountDTO accountDTO = new AccountDTO();
        try {
            accountDTO.setQri(qri);

            // The secret query value is masked before logging. The replaceAll still runs while
            // logging is switched off, because the argument string is built before myLogs is
            // called.
            Utils.myLogs(TAG, "QRI   :  " + qri.replaceAll("(?i)secret=[^&]*", "secret=****"));

            // Splitting on "://" leaves the scheme in str[0] and the rest in str[1]. Input without
            // "://" gives a one-element array whose scheme test normally fails, so it is marked
            // "no_outpath"; if the whole input is "otpauth", str[1] throws and the catch marks it
            // invalid.
            String str[] = qri.split("://");

            if (str[0].equalsIgnoreCase("otpauth")) {
                //Check whether it is OtpAuth or not.
                accountDTO.setUri_prefix("otpauth");
                String parse2 = str[1];
                Utils.myLogs(TAG + " String parse2 ", "" + parse2.replaceAll("(?i)secret=[^&]*", "secret=****"));
                String[] finalParse = parse2.split("/");
                // Only the totp type is parsed. Every other type is recorded as "hotp" and marked
                // invalid.
                if (finalParse[0].equalsIgnoreCase("totp")) {
                    accountDTO.setAccount_type("totp");
                    Utils.myLogs(TAG + "String" + "parse3 ", "" + finalParse[0]);
                    Utils.myLogs(TAG + "  String" + "parse3 ", "" + finalParse.length);
                    String acInfo = "";
                    // Rejoins the segments after the type, each with a leading "/", so slashes
                    // inside the label survive and account_detail always starts with "/". Example:
                    // "totp/Example:alice?secret=K" gives acInfo "/Example:alice?secret=K".
                    for (int i = 1; i < finalParse.length; i++) {
                        acInfo += "/" + finalParse[i];
                    }
                    // Element 0 is the label and element 1 the query up to any further "?". A URI
                    // without "?" has no element 1, so the read below throws and the DTO ends
                    // invalid.
                    String[] accWithDetails = acInfo.split("\\?");
                    String account_detail = accWithDetails[0];
                    String issuerName = null;
                    String accname = null;
                    /*
                     * Remove the First slash if exists
                     * the slash will be removed if it exists at the begining of acc-name.
                     */
                    if (account_detail.contains(":")) {
                        // With a colon, the text before it is the issuer and the text after it is
                        // the account. For "/Example:alice" that gives "/Example" and "alice";
                        // anything after a second colon is dropped.
                        String[] accInfo = account_detail.split(":");
                        issuerName = accInfo[0];
                        accname = accInfo[1]; // account name
                        Utils.myLogs(" " + TAG + " 73", "accname  " + accname);
                        Utils.myLogs(" " + TAG + " 74", "issuerName  " + issuerName);
                    } else {
                        accname = account_detail;
                    }
                    // Drops the leading slash: without a colon, "/alice" becomes "alice".
                    if (accname.startsWith("/")) {
                        accname = accname.substring(1, accname.length());
                        Utils.myLogs(" " + TAG + " 79", "accname  " + accname);
                    }
                    accountDTO.setAccount_name(accname);
                    String details = accWithDetails[1];
                    Utils.myLogs(TAG + " accname ", "" + accname);
                    Utils.myLogs(TAG + "  details ", "" + details.replaceAll("(?i)secret=[^&]*", "secret=****"));
                    // Defaults apply when the query omits a key: SHA1, 6 digits, period 30
                    // (applied below), and an empty secret and token id.
                    String base32Key = "";
                    String algo = "SHA1";
                    String digits = "6";
                    String period = null;
                    String _tid = "";
                    String[] configs = details.split("&");
                    int len = configs.length;
                    for (int j = 0; j < len; j++) {
                        String single = configs[j];
                        // Keys match case-insensitively and unknown keys are ignored. A repeated
                        // key overwrites the earlier value. A pair without "=" has no config[1],
                        // so it throws and invalidates the DTO.
                        String[] config = single.split("=");
                        if (config[0].equalsIgnoreCase("secret")) {
                            base32Key = config[1];
                        } else if (config[0].equalsIgnoreCase("issuer")) {
                            // An issuer query value replaces any issuer taken from the label.
                            issuerName = config[1];
                            Utils.myLogs(" " + TAG + " 97", "issuerName  " + issuerName);
                            if (issuerName.contains("/")) {
                                issuerName.substring(1, issuerName.length());
                                Utils.myLogs(" " + TAG + " 99", "issuerName  " + issuerName);
                            }
                        } else if (config[0].equalsIgnoreCase("algorithm")) {
                            algo = config[1];
                        } else if (config[0].equalsIgnoreCase("digits")) {
                            digits = config[1];
                        } else if (config[0].equalsIgnoreCase("period")) {
                            period = config[1];
                        } else if (config[0].equalsIgnoreCase("tokenid")) {
                            _tid = config[1];
                        }
                    }

                    if (issuerName.equalsIgnoreCase(null) && account_detail.contains(":")) {
                        String[] issuerInfo = account_detail.split(":");
                        issuerName = issuerInfo[0];
                        Utils.myLogs(" " + TAG + " 117", "issuerName  " + issuerName);

                    }

                    // Each slash becomes a space before trimming, so a label issuer such as
                    // "/Example" ends as "Example".
                    if (issuerName.contains("/")) {
                        issuerName = issuerName.replace("/", " ");
                        issuerName=issuerName.trim();
                        Utils.myLogs(" " + TAG + " 123", "issuerName  " + issuerName);
                    }

                    // A missing or non-numeric period falls back to 30 and leaves the DTO valid.
                    // Digits is different: a non-numeric value makes the parse below throw, which
                    // invalidates the DTO.
                    int period_new = 30;
                    if (period != null) {
                        try {
                            period_new = Integer.parseInt(period);
                        } catch (Exception e) {
                        }
                    }

                    int image_position = account_icon_selection_position(issuerName, accname);
                    Utils.sop("Add_Account=88444=" + image_position);

                    //Put the Informations into UserDefined AccountDTO Class
                    accountDTO.setSecret(base32Key);
                    accountDTO.setIssuer_name(issuerName);
                    accountDTO.setAlgo(algo);
                    accountDTO.setDigits(Integer.parseInt(digits));
                    accountDTO.setPeriod(period_new);
                    accountDTO.setTid(_tid);
                    accountDTO.setValid(true);
                    accountDTO.setImage_number(image_position);
                    accountDTO.setIs_register_account(is_register_account);
                } else {
                    accountDTO.setAccount_type("hotp");
                    accountDTO.setValid(false);
                }
            } else {
                accountDTO.setAccount_type("no_outpath");
                accountDTO.setValid(false);
            }

        } catch (Exception e) {
            // Exceptions from splitting, indexing or number parsing all land here, so callers
            // check isValid instead of catching. Fields set before the failure remain on the DTO.
            accountDTO.setValid(false);
        }
        // Runs for valid and invalid DTOs alike.
        printAccountDTO(accountDTO);
        return accountDTO;
    }

    /**
     * Tests each name in a fixed order and keeps the last match, so later entries override earlier
     * ones; with no match the result stays 17. Example: "other drive" first matches drive (10) and
     * then other (17), so 17 is returned. Substring tests cover only the listed spellings, so
     * "AMAZON" matches only through equalsIgnoreCase, when it is the whole name. A null issuer
     * throws here.
     */
    public static int account_icon_selection_position(String issuerName, String accountName) {
        int image_position = 17;
        if (issuerName.equalsIgnoreCase("amazon") || issuerName.contains("amazon") || issuerName.contains("Amazon")) {
            image_position = 0;
        }
        if (issuerName.equalsIgnoreCase("bitbucket") || issuerName.contains("bitbucket") || issuerName.contains("Bitbucket")) {
            image_position = 1;
        }
        if (issuerName.equalsIgnoreCase("dropbox") || issuerName.contains("dropbox") || issuerName.contains("Dropbox")) {
            image_position = 2;
        }
        if (issuerName.equalsIgnoreCase("ebay") || issuerName.contains("ebay") || issuerName.contains("Ebay")) {
            image_position = 3;
        }
        if (issuerName.equalsIgnoreCase("evernote") || issuerName.contains("evernote") || issuerName.contains("Evernote")) {
            image_position = 4;
        }
        if (issuerName.equalsIgnoreCase("facebook") || issuerName.contains("facebook") || issuerName.contains("Facebook")) {
            image_position = 5;
        }
        if (issuerName.equalsIgnoreCase("fastmail") || issuerName.contains("fastmail") || issuerName.contains("Fastmail")) {
            image_position = 6;
        }
        if (issuerName.equalsIgnoreCase("github") || issuerName.contains("github") || issuerName.contains("Github")) {
            image_position = 7;
        }
        if (issuerName.equalsIgnoreCase("gmail") || issuerName.contains("gmail") || issuerName.contains("Gmail")) {
            image_position = 8;
        }
        if (issuerName.equalsIgnoreCase("google") || issuerName.contains("google") || issuerName.contains("Google")) {
            image_position = 9;
        }
        if (issuerName.equalsIgnoreCase("drive") || issuerName.contains("drive") || issuerName.contains("Drive") || issuerName.contains("GoogleDrive") ||
                issuerName.equalsIgnoreCase("googledrive") || issuerName.contains("googledrive") || issuerName.contains("Googledrive")) {
            image_position = 10;
        }
        if (issuerName.equalsIgnoreCase("GooglePlus") || issuerName.contains("GooglePlus") || issuerName.contains("googlePlus")) {
            image_position = 11;
        }
        if (issuerName.equalsIgnoreCase("googlewallet") || issuerName.contains("googlewallet") || issuerName.contains("Googlewallet") ||
                issuerName.contains("GoogleWallet")) {
            image_position = 12;
        }
        if (issuerName.equalsIgnoreCase("hushmail") || issuerName.contains("hushmail") || issuerName.contains("Hushmail")) {
            image_position = 13;
        }
        if (issuerName.equalsIgnoreCase("microsoft") || issuerName.contains("microsoft") || issuerName.contains("Microsoft")) {
            image_position = 14;
        }
        if (issuerName.equalsIgnoreCase("onedrive") || issuerName.contains("onedrive") || issuerName.contains("Onedrive")) {
            image_position = 15;
        }
        if (issuerName.equalsIgnoreCase("Opskins") || issuerName.contains("Opskins") || issuerName.contains("opskins")) {
            image_position = 16;
        }
        if (issuerName.equalsIgnoreCase("other") || issuerName.contains("other") || issuerName.contains("Other")) {
            image_position = 17;
        }
        if (issuerName.equalsIgnoreCase("outlook") || issuerName.contains("outlook") || issuerName.contains("Outlook")) {
            image_position = 18;
        }
        if (issuerName.equalsIgnoreCase("teamviewer") || issuerName.contains("teamviewer") || issuerName.contains("Teamviewer") ||
                issuerName.contains("TeamViewer")) {
            image_position = 19;
        }
        if (issuerName.equalsIgnoreCase("tumblr") || issuerName.contains("tumblr") || issuerName.contains("Tumblr")) {
            image_position = 20;
        }
        if (issuerName.equalsIgnoreCase("visualstudio") || issuerName.contains("visualstudio") || issuerName.contains("Visualstudio") ||
                issuerName.contains("VisualStudio")) {
            image_position = 21;
        }
        if (issuerName.equalsIgnoreCase("wordpress") || issuerName.contains("wordpress") || issuerName.contains("Wordpress") ||
                issuerName.contains("WordPress")) {
            image_position = 22;
        }
        if (issuerName.equalsIgnoreCase("yahoo") || issuerName.contains("yahoo") || issuerName.contains("Yahoo")) {
            image_position = 23;
        }
        return image_position;
    }

    /**
     * Logs every listed DTO field except the secret, which is always printed as "****".
     */
    public static void printAccountDTO(AccountDTO newAccountDTO) {
        Utils.myLogs("PrintDTO", " ROW_ID : " + newAccountDTO.getRow_id() + " | ACCOUNT NAME : " + newAccountDTO.getAccount_name() +
                " | ISSUER NAME : " + newAccountDTO.getIssuer_name() +
                " | SECRET : " + "****" +
                " | PERIOD: " + newAccountDTO.getPeriod() +
                " | ALGO: " + newAccountDTO.getAlgo() +
                " | DIGITS : " + newAccountDTO.getDigits() +
                " | KEY_IMAGE_NUMBER : " + newAccountDTO.getImage_number() +
                " | ACCOUNT_POSITION : " + newAccountDTO.getAcc_number() +
                " | REGISTER ACOCUNT : " + newAccountDTO.getIs_register_account() +
                " | CREATION TIME : " + newAccountDTO.getCreationTime() +
                " | ENCRYPTION : " + newAccountDTO.getEncryption() +
                " | ACCOUNT_TYPE : " + newAccountDTO.getAccount_type() +
                " | VALID : " + newAccountDTO.isValid()
        );
    }

    /**
     * Logs a DataValues row in the same pipe-separated layout, again printing "****" for the
     * secret.
     */
    public static void printDataValues(DataValues newDataValues) {
        Utils.myLogs("DataValues", " ROW_ID : " + newDataValues.getRow_id() + " | ACCOUNT NAME : " + newDataValues.getAccount_name() +
                " | ISSUER NAME : " + newDataValues.getIssuer_name() +
                " | SECRET : " + "****" +
                " | PERIOD: " + newDataValues.getPeriod() +
                " | ALGO: " + newDataValues.getPeriod() +
                " | DIGITS : " + newDataValues.getDigits() +
                " | KEY_IMAGE_NUMBER : " + newDataValues.getImage_number() +
                " | ACCOUNT_POSITION : " + newDataValues.getAcc_number() +
                " | REGISTER ACOCUNT : " + newDataValues.getIs_register_account()
        );
    }

    /**
     * Reads the name through the application context, so any Context of the app gives the same
     * package name.
     */
    public static String getMainPackageName(Context context) {
        String packname = context.getApplicationContext().getPackageName();
        return packname;
    }

    /**
     * Drops the first character, expected to be "+", and looks up the remaining digits in the
     * NumberPrefixToISO singleton. An empty or null number, or any failure in the lookup, leaves
     * locString empty. Example: "+44" is looked up as "44".
     */
    public static String getISOFromNumber( String number){
        String locString="";
        try {
            locString = NumberPrefixToISO.getInstance().getCountryISO(number.substring(1,number.length()));
        }catch (Exception e){

        }

        Utils.myLogs(TAG,"number  :  "+number+"  twoIso  :  "+locString);

        // A lookup result of "--" means no match. The number "+891" is mapped to "CCK" explicitly,
        // and any other unmatched number yields an empty string.
        if(locString.equalsIgnoreCase("--") && number.equalsIgnoreCase("+891")){
            return "CCK";
        }else if(locString.equalsIgnoreCase("--") && number.equalsIgnoreCase("+891")){
            return "CCK";
        }else if(locString.equalsIgnoreCase("--")){
            //if no code were found then
            return "";

        }else {
            // A found two-letter region is converted to its three-letter code through Locale.
            // getISO3Country throws MissingResourceException when no three-letter code exists, and
            // nothing here catches it.
            Locale l = new Locale("", locString);
            return l.getISO3Country().toString();
        }
    }
}
