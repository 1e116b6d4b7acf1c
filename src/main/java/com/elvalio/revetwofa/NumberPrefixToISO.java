package com.elvalio.revetwofa;

import android.util.Log;

import com.elvalio.revetwofa.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding two prefix tables. Four-digit keys serve input starting with "1", and shorter
 * keys serve the rest. getCountryISO chooses the table by the first character.
 */
public class NumberPrefixToISO {

    public static NumberPrefixToISO instance;

    public Map<String, String> countryCodes;
    public Map<String, String> fourDigitCodes;

    /**
     * Both tables are filled before the instance is returned, and getCountryISO dereferences both
     * maps, so neither fill may be skipped. Later calls return the same object without refilling.
     */
    public static NumberPrefixToISO getInstance() {
        if (instance == null) {
            instance = new NumberPrefixToISO();
            instance.fillFourDigitCcodes();
            instance.fillRemainingCcodes();
        }
        return instance;
    }

    /**
     * Returns the map held in the field, so changes made through it affect later getCountryISO
     * calls.
     */
    public Map<String, String> getFourDigitCodes() {
        return fourDigitCodes;
    }

    /**
     * getCountryISO reads this field on every call, so the map must be non-null and keyed as
     * fillFourDigitCcodes builds it.
     */
    public void setFourDigitCodes(Map<String, String> fourDigitCodes) {
        this.fourDigitCodes = fourDigitCodes;
    }

    public Map<String, String> getCountryCodes() {
        return countryCodes;
    }

    /**
     * getCountryISO reads this field on every call, so the map must be non-null and use
     * one-to-three-digit keys as fillRemainingCcodes builds them.
     */
    public void setCountryCodes(Map<String, String> countryCodes) {
        this.countryCodes = countryCodes;
    }

    /**
     * Each call allocates a fresh map and assigns it to fourDigitCodes. A map obtained earlier
     * from getFourDigitCodes keeps the old contents.
     */
    public Map<String, String> fillFourDigitCcodes() {
        fourDigitCodes = new HashMap<String, String>();
        Map<String, String> dest = fourDigitCodes;
        // Keys are the full four-character string including the leading "1". Several keys may
        // share one ISO code, as the "DO" and "CA" entries do.
        dest.put("1242", "BS"); //BAHAMAS
        dest.put("1246", "BB"); //BARBADOS
        dest.put("1264", "AI"); //ANGUILLA
        dest.put("1268", "AG"); //ANTIGUA AND BARBUDA
        dest.put("1284", "VG"); //VIRGIN ISLANDS, BRITISH
        dest.put("1340", "VI"); //VIRGIN ISLANDS, US
        dest.put("1345", "KY"); //CAYMAN ISLANDS
        dest.put("1441", "BM"); //BERMUDA
        dest.put("1473", "GD"); //GRENADA
        dest.put("1649", "TC"); //TURKS AND CAICOS ISLANDS
        dest.put("1664", "MS"); //MONTSERRAT
        dest.put("1670", "MP"); //NORTHERN MARIANA ISLANDS
        dest.put("1671", "GU"); //GUAM
        dest.put("1684", "AS"); //AMERICAN SAMOA
        dest.put("1721", "SX"); //SINT MAARTEN (DUTCH PART)
        dest.put("1758", "LC"); //SAINT LUCIA
        dest.put("1767", "DM"); //DOMINICA
        dest.put("1784", "VC"); //SAINT VINCENT AND THE GRENADINES
        dest.put("1787", "PR"); //PUERTO RICO
        dest.put("1809", "DO"); //DOMINICAN REPUBLIC
        dest.put("1829", "DO"); //DOMINICAN REPUBLIC
        dest.put("1849", "DO"); //DOMINICAN REPUBLIC
        dest.put("1868", "TT"); //TRINIDAD AND TOBAGO
        dest.put("1869", "KN"); //SAINT KITTS AND NEVIS
        dest.put("1876", "JM"); //JAMAICA
        dest.put("1939", "PR"); //PUERTO RICO
        dest.put("1599", "PR"); //PUERTO RICO

        dest.put("1204", "CA"); //CANADA
        dest.put("1226", "CA"); //CANADA
        dest.put("1236", "CA"); //CANADA
        dest.put("1249", "CA"); //CANADA
        dest.put("1250", "CA"); //CANADA
        dest.put("1289", "CA"); //CANADA
        dest.put("1306", "CA"); //CANADA
        dest.put("1343", "CA"); //CANADA
        dest.put("1365", "CA"); //CANADA
        dest.put("1403", "CA"); //CANADA
        dest.put("1416", "CA"); //CANADA
        dest.put("1418", "CA"); //CANADA
        dest.put("1431", "CA"); //CANADA
        dest.put("1437", "CA"); //CANADA
        dest.put("1438", "CA"); //CANADA
        dest.put("1450", "CA"); //CANADA
        dest.put("1506", "CA"); //CANADA
        dest.put("1514", "CA"); //CANADA
        dest.put("1519", "CA"); //CANADA
        dest.put("1579", "CA"); //CANADA
        dest.put("1581", "CA"); //CANADA
        dest.put("1587", "CA"); //CANADA
        dest.put("1604", "CA"); //CANADA
        dest.put("1613", "CA"); //CANADA
        dest.put("1639", "CA"); //CANADA
        dest.put("1647", "CA"); //CANADA
        dest.put("1705", "CA"); //CANADA
        dest.put("1709", "CA"); //CANADA
        dest.put("1778", "CA"); //CANADA
        dest.put("1780", "CA"); //CANADA
        dest.put("1807", "CA"); //CANADA
        dest.put("1819", "CA"); //CANADA
        dest.put("1867", "CA"); //CANADA
        dest.put("1873", "CA"); //CANADA
        dest.put("1902", "CA"); //CANADA
        dest.put("1905", "CA"); //CANADA
        return dest;
    }

    /**
     * Like fillFourDigitCcodes, each call replaces countryCodes with a new map. Keys are one to
     * three digits long, and none starts with "1".
     */
    public Map<String, String> fillRemainingCcodes() {
        countryCodes = new HashMap<String, String>();
        Map<String, String> dest = countryCodes;
        dest.put("20", "EG"); //EGYPT
        dest.put("211", "SS"); //SOUTH SUDAN
        dest.put("212", "MA"); //MOROCCO
        dest.put("213", "DZ"); //ALGERIA
        dest.put("216", "TN"); //TUNISIA
        dest.put("218", "LY"); //LIBYAN ARAB JAMAHIRIYA
        dest.put("220", "GM"); //GAMBIA
        dest.put("221", "SN"); //SENEGAL
        dest.put("222", "MR"); //MAURITANIA
        dest.put("223", "ML"); //MALI
        dest.put("224", "GN"); //GUINEA
        dest.put("225", "CI"); //COTE D'IVOIRE
        dest.put("226", "BF"); //BURKINA FASO
        dest.put("227", "NE"); //NIGER
        dest.put("228", "TG"); //TOGO
        dest.put("229", "BJ"); //BENIN
        dest.put("230", "MU"); //MAURITIUS
        dest.put("231", "LR"); //LIBERIA
        dest.put("232", "SL"); //SIERRA LEONE
        dest.put("233", "GH"); //GHANA
        dest.put("234", "NG"); //NIGERIA
        dest.put("235", "TD"); //CHAD
        dest.put("236", "CF"); //CENTRAL AFRICAN REPUBLIC
        dest.put("237", "CM"); //CAMEROON
        dest.put("238", "CV"); //CAPE VERDE
        dest.put("239", "ST"); //SAO TOME AND PRINCIPE
        dest.put("240", "GQ"); //EQUATORIAL GUINEA
        dest.put("241", "GA"); //GABON
        dest.put("242", "CG"); //CONGO
        dest.put("243", "CD"); //CONGO, THE DEMOCRATIC REPUBLIC OF THE
        dest.put("244", "AO"); //ANGOLA
        dest.put("245", "GW"); //GUINEA-BISSAU
        dest.put("246", "IO"); //BRITISH INDIAN OCEAN TERRITORY
        dest.put("247", "SH"); //ASCENSION AND TRISTAN DA CUNHA
        dest.put("248", "SC"); //SEYCHELLES
        dest.put("249", "SD"); //SUDAN
        dest.put("250", "RW"); //RWANDA
        dest.put("251", "ET"); //ETHIOPIA
        dest.put("252", "SO"); //SOMALIA
        dest.put("253", "DJ"); //DJIBOUTI
        dest.put("254", "KE"); //KENYA
        dest.put("255", "TZ"); //TANZANIA, UNITED REPUBLIC OF
        dest.put("256", "UG"); //UGANDA
        dest.put("257", "BI"); //BURUNDI
        dest.put("258", "MZ"); //MOZAMBIQUE
        dest.put("260", "ZM"); //ZAMBIA
        dest.put("261", "MG"); //MADAGASCAR
        dest.put("262", "RE"); //REUNION
        dest.put("263", "ZW"); //ZIMBABWE
        dest.put("264", "NA"); //NAMIBIA
        dest.put("265", "MW"); //MALAWI
        dest.put("266", "LS"); //LESOTHO
        dest.put("267", "BW"); //BOTSWANA
        dest.put("268", "SZ"); //SWAZILAND
        dest.put("269", "KM"); //COMOROS
        dest.put("27", "ZA"); //SOUTH AFRICA
        dest.put("290", "SH"); //SAINT HELENA
        dest.put("291", "ER"); //ERITREA
        dest.put("297", "AW"); //ARUBA
        dest.put("298", "FO"); //FAROE ISLANDS
        dest.put("299", "GL"); //GREENLAND
        dest.put("30", "GR"); //GREECE
        dest.put("31", "NL"); //NETHERLANDS
        dest.put("32", "BE"); //BELGIUM
        dest.put("33", "FR"); //FRANCE
        dest.put("34", "ES"); //SPAIN
        dest.put("350", "GI"); //GIBRALTAR
        dest.put("351", "PT"); //PORTUGAL
        dest.put("352", "LU"); //LUXEMBOURG
        dest.put("353", "IE"); //IRELAND
        dest.put("354", "IS"); //ICELAND
        dest.put("355", "AL"); //ALBANIA
        dest.put("356", "MT"); //MALTA
        dest.put("357", "CY"); //CYPRUS
        dest.put("358", "FI"); //FINLAND
        dest.put("359", "BG"); //BULGARIA
        dest.put("36", "HU"); //HUNGARY
        dest.put("370", "LT"); //LITHUANIA
        dest.put("371", "LV"); //LATVIA
        dest.put("372", "EE"); //ESTONIA
        dest.put("373", "MD"); //MOLDOVA, REPUBLIC OF
        dest.put("374", "AM"); //ARMENIA
        dest.put("375", "BY"); //BELARUS
        dest.put("376", "AD"); //ANDORRA
        dest.put("377", "MC"); //MONACO
        dest.put("378", "SM"); //SAN MARINO
        dest.put("379", "VA"); //HOLY SEE (VATICAN CITY STATE)
        dest.put("380", "UA"); //UKRAINE
        dest.put("381", "RS"); //SERBIA
        dest.put("382", "ME"); //MONTENEGRO
        dest.put("383", "KS"); //KOSOVO
        dest.put("385", "HR"); //CROATIA
        dest.put("386", "SI"); //SLOVENIA
        dest.put("387", "BA"); //BOSNIA AND HERZEGOVINA
        dest.put("388", "EU");
        dest.put("389", "MK"); //MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF
        dest.put("39", "IT"); //ITALY
        dest.put("40", "RO"); //ROMANIA
        dest.put("41", "CH"); //SWITZERLAND
        dest.put("420", "CZ"); //CZECH REPUBLIC
        dest.put("421", "SK"); //SLOVAKIA
        dest.put("423", "LI"); //LIECHTENSTEIN
        dest.put("43", "AT"); //AUSTRIA
        dest.put("44", "GB"); //UNITED KINGDOM
        dest.put("45", "DK"); //DENMARK
        dest.put("46", "SE"); //SWEDEN
        dest.put("47", "NO"); //NORWAY
        dest.put("48", "PL"); //POLAND
        dest.put("49", "DE"); //GERMANY
        dest.put("500", "FK"); //FALKLAND ISLANDS (MALVINAS)
        dest.put("501", "BZ"); //BELIZE
        dest.put("502", "GT"); //GUATEMALA
        dest.put("503", "SV"); //EL SALVADOR
        dest.put("504", "HN"); //HONDURAS
        dest.put("505", "NI"); //NICARAGUA
        dest.put("506", "CR"); //COSTA RICA
        dest.put("507", "PA"); //PANAMA
        dest.put("508", "PM"); //SAINT PIERRE AND MIQUELON
        dest.put("509", "HT"); //HAITI
        dest.put("51", "PE"); //PERU
        dest.put("52", "MX"); //MEXICO
        dest.put("53", "CU"); //CUBA
        dest.put("54", "AR"); //ARGENTINA
        dest.put("55", "BR"); //BRAZIL
        dest.put("56", "CL"); //CHILE
        dest.put("57", "CO"); //COLOMBIA
        dest.put("58", "VE"); //VENEZUELA, BOLIVARIAN REPUBLIC OF
        dest.put("590", "GP"); //GUADELOUPE
        dest.put("591", "BO"); //BOLIVIA, PLURINATIONAL STATE OF
        dest.put("592", "GY"); //GUYANA
        dest.put("593", "EC"); //ECUADOR
        dest.put("594", "GF"); //FRENCH GUIANA
        dest.put("595", "PY"); //PARAGUAY
        dest.put("596", "MQ"); //MARTINIQUE
        dest.put("597", "SR"); //SURINAME
        dest.put("598", "UY"); //URUGUAY
        dest.put("60", "MY"); //MALAYSIA
        dest.put("61", "AU"); //AUSTRALIA
        dest.put("62", "ID"); //INDONESIA
        dest.put("63", "PH"); //PHILIPPINES
        dest.put("64", "NZ"); //NEW ZEALAND
        dest.put("65", "SG"); //SINGAPORE
        dest.put("66", "TH"); //THAILAND
        dest.put("670", "TL"); //TIMOR-LESTE
        dest.put("672", "NF"); //NORFOLK ISLAND
        dest.put("673", "BN"); //BRUNEI DARUSSALAM
        dest.put("674", "NR"); //NAURU
        dest.put("675", "PG"); //PAPUA NEW GUINEA
        dest.put("676", "TO"); //TONGA
        dest.put("677", "SB"); //SOLOMON ISLANDS
        dest.put("678", "VU"); //VANUATU
        dest.put("679", "FJ"); //FIJI
        dest.put("680", "PW"); //PALAU
        dest.put("681", "WF"); //WALLIS AND FUTUNA
        dest.put("682", "CK"); //COOK ISLANDS
        dest.put("683", "NU"); //NIUE
        dest.put("685", "WS"); //SAMOA
        dest.put("686", "KI"); //KIRIBATI
        dest.put("687", "NC"); //NEW CALEDONIA
        dest.put("688", "TV"); //TUVALU
        dest.put("689", "PF"); //FRENCH POLYNESIA
        dest.put("690", "TK"); //TOKELAU
        dest.put("691", "FM"); //MICRONESIA, FEDERATED STATES OF
        dest.put("692", "MH"); //MARSHALL ISLANDS
        // The bare "7" entry answers the length-1 lookup in getCountryISO. The "7x" entries answer
        // two-digit input, where "77" maps differently from the others.
        dest.put("7", "RU"); //RUSSIAN FEDERATION
        dest.put("70", "RU"); //RUSSIAN FEDERATION
        dest.put("71", "RU"); //RUSSIAN FEDERATION
        dest.put("72", "RU"); //RUSSIAN FEDERATION
        dest.put("73", "RU"); //RUSSIAN FEDERATION
        dest.put("74", "RU"); //RUSSIAN FEDERATION
        dest.put("75", "RU"); //RUSSIAN FEDERATION
        dest.put("76", "RU"); //RUSSIAN FEDERATION
        dest.put("77", "KZ"); //KAZAKHSTAN
        dest.put("78", "RU"); //RUSSIAN FEDERATION
        dest.put("79", "RU"); //RUSSIAN FEDERATION
        dest.put("800", "XT"); //VIRTUAL COUNTRY FOR INTERNATIONAL
        dest.put("808", "XS"); //INTERNATIONAL SHARED COST
        dest.put("81", "JP"); //JAPAN
        dest.put("82", "KR"); //KOREA, REPUBLIC OF
        dest.put("84", "VN"); //VIET NAM
        dest.put("850", "KP"); //KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF
        dest.put("852", "HK"); //HONG KONG
        dest.put("853", "MO"); //MACAO
        dest.put("855", "KH"); //CAMBODIA
        dest.put("856", "LA"); //LAO PEOPLE'S DEMOCRATIC REPUBLIC
        dest.put("86", "CN"); //CHINA
        dest.put("612", "PN"); //PITCAIRN
        dest.put("878", "XP"); //VIRTUAL COUNTRY FOR UNIVERSAL PERS
        dest.put("880", "BD"); //BANGLADESH
        dest.put("881", "XG"); //MOBILE SATELLITE SERVICES
        dest.put("882", "XV"); //INTERNATIONAL NETWORKS
        dest.put("883", "XV"); //INTERNATIONAL NETWORKS
        dest.put("886", "TW"); //TAIWAN, PROVINCE OF CHINA
        dest.put("888", "XD"); //VIRTUAL COUNTRY FOR TELECOMMUNICAT
        dest.put("90", "TR"); //TURKEY
        dest.put("91", "IN"); //INDIA
        dest.put("92", "PK"); //PAKISTAN
        dest.put("93", "AF"); //AFGHANISTAN
        dest.put("94", "LK"); //SRI LANKA
        dest.put("95", "MM"); //MYANMAR
        dest.put("960", "MV"); //MALDIVES
        dest.put("961", "LB"); //LEBANON
        dest.put("962", "JO"); //JORDAN
        dest.put("963", "SY"); //SYRIAN ARAB REPUBLIC
        dest.put("964", "IQ"); //IRAQ
        dest.put("965", "KW"); //KUWAIT
        dest.put("966", "SA"); //SAUDI ARABIA
        dest.put("967", "YE"); //YEMEN
        dest.put("968", "OM"); //OMAN
        dest.put("970", "PS"); //PALESTINIAN TERRITORY, OCCUPIED
        dest.put("971", "AE"); //UNITED ARAB EMIRATES
        dest.put("972", "IL"); //ISRAEL
        dest.put("973", "BH"); //BAHRAIN
        dest.put("974", "QA"); //QATAR
        dest.put("975", "BT"); //BHUTAN
        dest.put("976", "MN"); //MONGOLIA
        dest.put("977", "NP"); //NEPAL
        dest.put("979", "XR"); //SHARED NETWORK
        dest.put("98", "IR"); //IRAN, ISLAMIC REPUBLIC OF
        dest.put("991", "XC"); //INTERNATIONAL VIRTUAL PRIVATE NETW
        dest.put("992", "TJ"); //TAJIKISTAN
        dest.put("993", "TM"); //TURKMENISTAN
        dest.put("994", "AZ"); //AZERBAIJAN
        dest.put("995", "GE"); //GEORGIA
        dest.put("996", "KG"); //KYRGYZSTAN
        dest.put("998", "UZ"); //UZBEKISTAN

        // HashMap.put replaces an existing value, so a key repeated here takes the value of this
        // later put. "388" and "612" repeat earlier entries with the same codes.
        dest.put("388", "EU");
        dest.put("744", "SJ");
        dest.put("699", "UM");
        dest.put("732", "EH");
        dest.put("612", "PN");
        dest.put("599", "AN");

        return dest;
    }

    // Maps the leading digits of a number (dialing code) to an ISO country code.
    public String getCountryISO(String number) {
        // The "1" and "7" branches leave this empty when nothing matches, while the last branch
        // returns "--", so callers can receive either value for an unmatched prefix.
        String countryISO = "";

        int length = number.length();
        Utils.sop("ISO Number=4=" + number + ",length=" + length);
        // An empty number throws StringIndexOutOfBoundsException here, and a null one throws
        // NullPointerException. Only this first character decides which branch runs.
        String uptoFirstDigit = number.substring(0, 1);
        Utils.sop("ISO Number=5=" + uptoFirstDigit);
        if (uptoFirstDigit.equals("1")) {
            // Only an exact length of four takes a full four-digit key here. "1242" gives "BS",
            // while a "1" prefix absent from the table, such as "1234", leaves "".
            if (length == 4) {
                String uptoFourthDigit = number.substring(0, 4);
                Log.e("Mirela", "uptoFourthDigit   :  " + uptoFourthDigit);
                if (fourDigitCodes.containsKey(uptoFourthDigit))
                    countryISO = fourDigitCodes.get(uptoFourthDigit);
            } else if (length == 3) {
                String uptoThirdDigit = number.substring(0, 3);
                Log.e("Mirela", "uptoFourthDigit   :  " + uptoThirdDigit);
                if (fourDigitCodes.containsKey(uptoThirdDigit))
                    countryISO = fourDigitCodes.get(uptoThirdDigit);
            } else if (length == 2) {
                String uptoSecondDigit = number.substring(0, 2);
                Log.e("Mirela", "uptoSecondDigit   :  " + uptoSecondDigit);
                if (countryCodes.containsKey(uptoSecondDigit))
                    countryISO = countryCodes.get(uptoSecondDigit);
            } else {
                // After a leading "1", any length other than 2, 3 or 4 yields "US" with no lookup,
                // e.g. "1" or an eleven-digit number.
                countryISO = "US";
            }
            Log.e("Mirela", "countryISO   :  " + countryISO);
        } else if (uptoFirstDigit.equals("7")) {
            Log.e("Mirela", "uptoFirstDigit   :  " + uptoFirstDigit);
            Log.e("Mirela", "length   :  " + length);
            // Each length from 1 to 4 looks up exactly that many digits, so "7" gives "RU" and
            // "77" gives "KZ". Input of five or more characters starting with "7" matches no case
            // and returns "".
            if (length == 1) {
                if (countryCodes.containsKey(uptoFirstDigit))
                    countryISO = countryCodes.get(uptoFirstDigit);
            } else if (length == 2) {
                String uptotwoDigit = number.substring(0, 2);
                if (countryCodes.containsKey(uptotwoDigit))
                    countryISO = countryCodes.get(uptotwoDigit);
            } else if (length == 3) {
                String uptothreeDigit = number.substring(0, 3);
                Log.e("Mirela", "uptothreeDigit   :  " + uptothreeDigit);
                Log.e("Mirela", "length   :  " + length);
                if (countryCodes.containsKey(uptothreeDigit))
                    countryISO = countryCodes.get(uptothreeDigit);
            } else if (length == 4) {
                String uptofourDigit = number.substring(0, 4);
                if (countryCodes.containsKey(uptofourDigit))
                    countryISO = countryCodes.get(uptofourDigit);
            }
        } else {
            // Two-digit keys are tried before three-digit ones, so a three-digit key whose first
            // two digits are also a key is never reached here. For example, "612" matches "61" and
            // yields "AU". A shorter number looks up what it has, so one that matches nothing,
            // such as "2" or "28", gives "--".
            String uptoSecondDigit = number.substring(0, Math.min(2, length));
            Log.e("Mirela", "uptoSecondDigit   :  " + uptoSecondDigit);
            if (countryCodes.containsKey(uptoSecondDigit))
                countryISO = countryCodes.get(uptoSecondDigit);
            else {
                uptoSecondDigit = number.substring(0, Math.min(3, length));
                Log.e("Mirela", "uptoThirdDigit   :  " + uptoSecondDigit);
                if (countryCodes.containsKey(uptoSecondDigit))
                    countryISO = countryCodes.get(uptoSecondDigit);
                else
                    countryISO = "--";
            }
        }

        return countryISO;
    }

}
