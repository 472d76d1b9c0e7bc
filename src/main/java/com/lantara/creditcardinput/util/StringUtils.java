/*
 * Each helper reads its input through toString, so an Editable works as well as a String. All
 * helpers except isEmpty need non-null text.
 */
package com.lantara.creditcardinput.util;

/**
 * Text helpers for the card fields. Each accepts a String or a field's Editable.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** "4242 4242 4242 4242" gives "4242424242424242". */
    public static String removeSpaces(CharSequence text) {
        // Only the plain space character is removed; tabs and other whitespace stay.
        return text.toString().replace(" ", "");
    }

    /** "12/25" gives "1225". */
    public static String removeNonDigits(CharSequence text) {
        return text.toString().replaceAll("\\D", "");
    }
}
