package com.elvalio.revetwofa.login;

import com.elvalio.revetwofa.NumberPrefixToISO;
import com.elvalio.revetwofa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The country picker's list, built from the dialing prefixes of NumberPrefixToISO. Names are in the
 * device language, as LoginActivity looks them up.
 */

public class CountryUtils {

    /**
     * One map per country: "name" (display name), "code" ("+" and the dialing code) and "photo"
     * (flag drawable id), sorted by name.
     */
    public static ArrayList<HashMap<String, Object>> countryMap() {
        NumberPrefixToISO prefixes = NumberPrefixToISO.getInstance();

        // The shortest prefix of a country is its dialing code.
        Map<String, String> codes = new TreeMap<>();
        addShortest(codes, prefixes.getCountryCodes());
        addShortest(codes, prefixes.getFourDigitCodes());
        // Zone 1 belongs to the US and Canada (the table holds only Canada's area codes), and
        // Kazakhstan shares zone 7 with Russia.
        codes.put("US", "1");
        codes.put("CA", "1");
        codes.put("KZ", "7");

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : codes.entrySet()) {
            HashMap<String, Object> country = new HashMap<>();
            country.put("name", new Locale("", entry.getKey()).getDisplayCountry());
            country.put("code", "+" + entry.getValue());
            country.put("photo", R.drawable.flag_generic);
            list.add(country);
        }
        Collections.sort(list, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                return a.get("name").toString().compareToIgnoreCase(b.get("name").toString());
            }
        });
        return list;
    }

    /**
     * The "code" of the country with the given display name, or "" when none has it.
     */
    public static String getCountryCode(ArrayList<HashMap<String, Object>> countries, String countryName) {
        for (HashMap<String, Object> country : countries) {
            if (country.get("name").toString().equalsIgnoreCase(countryName)) {
                return country.get("code").toString();
            }
        }
        return "";
    }

    private static void addShortest(Map<String, String> codes, Map<String, String> prefixToIso) {
        for (Map.Entry<String, String> entry : prefixToIso.entrySet()) {
            String prefix = entry.getKey();
            String current = codes.get(entry.getValue());
            if (current == null || prefix.length() < current.length()
                    || (prefix.length() == current.length() && prefix.compareTo(current) < 0)) {
                codes.put(entry.getValue(), prefix);
            }
        }
    }
}
