/*
 * Static formatters: money is printed with two decimals, and a hex string is cut into pairs joined
 * by colons.
 */
package com.weldalix.ebike.utils;

import java.util.Locale;

/**
 * Text formats for money and MAC addresses.
 */
public class FormatUtil {

    /**
     * Two decimals, e.g. 3.5 → "3.50".
     */
    public static String getDecimalDouble(double value) {
        // Locale.US forces a dot as the decimal mark whatever the device language.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * 12 hex digits to a MAC address, e.g. "a1b2c3d4e5f6" → "A1:B2:C3:D4:E5:F6".
     */
    public static String toMacAddress(String hex) {
        StringBuilder sb = new StringBuilder();
        // Steps two characters at a time, so the input must have even length: an odd one makes
        // substring throw on the last pair, and an empty string gives "".
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex.substring(i, i + 2));
        }
        return sb.toString().toUpperCase(Locale.US);
    }
}
