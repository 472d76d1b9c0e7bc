/*
 * Both overloads end in the three-argument one. It builds a currency NumberFormat for the default
 * locale on every call, fixes its fraction digits and rounds half up.
 */
package com.lantara.android.shared.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats prices, which the backend gives in cents, as money in their currency for the device's
 * locale.
 */
public class TextUtils {

    /**
     * 1234 in "USD" gives "$12.34" (in a US locale).
     *
     * @param cents Amount in the currency's smallest unit.
     * @param currencyCode ISO 4217 code such as "USD".
     */
    public static String formatPriceAsString(int cents, String currencyCode) {
        return formatPriceAsString(cents, currencyCode, true);
    }

    /**
     * @param showCents false rounds to whole units: 1234 in "USD" gives "$12", 1250 gives "$13".
     */
    public static String formatPriceAsString(int cents, String currencyCode, boolean showCents) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Set before the fraction digits, because setCurrency resets them to the currency's own
        // default. An unknown code throws IllegalArgumentException.
        format.setCurrency(Currency.getInstance(currencyCode));
        if (showCents) {
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        } else {
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
        }
        format.setRoundingMode(RoundingMode.HALF_UP);
        // valueOf(cents, 2) moves the decimal point two places: 1234 becomes exactly 12.34, so no
        // floating-point rounding happens before formatting.
        return format.format(BigDecimal.valueOf(cents, 2));
    }
}
