/*
 * Static helpers that work on plain strings. guessBrand and getBrandFromString both walk
 * CreditCard's brand lists in one fixed order and return the first match, one by number prefix and
 * one by normalized name. The Luhn check and the year normalization stand alone.
 */
package com.lantara.creditcardinput.util;

import com.lantara.creditcardinput.data.CreditCard;

import java.util.Calendar;
import java.util.Locale;

/**
 * Card number rules: the brand from the leading digits, the Luhn check, and the brand from its
 * name.
 */
public class CardUtils {

    public enum CardNumberState {
        EMPTY,
        PARTIAL,
        VALID,
        INVALID
    }

    /**
     * The brand whose prefix the digits start with, UNKNOWN when none fits yet. American Express
     * is tried before Diners Club, since both list "37".
     */
    public static CreditCard.Brand guessBrand(String pan) {
        if (StringUtils.isEmpty(pan)) {
            return CreditCard.Brand.UNKNOWN;
        }
        // Order decides overlaps: whichever list is tested first wins, so moving a branch can
        // change the brand reported for shared prefixes.
        if (hasPrefix(pan, CreditCard.PREFIXES_AMERICAN_EXPRESS)) {
            return CreditCard.Brand.AMERICAN_EXPRESS;
        } else if (hasPrefix(pan, CreditCard.PREFIXES_DISCOVER)) {
            return CreditCard.Brand.DISCOVER;
        } else if (hasPrefix(pan, CreditCard.PREFIXES_DINERS_CLUB)) {
            return CreditCard.Brand.DINERS_CLUB;
        } else if (hasPrefix(pan, CreditCard.PREFIXES_JCB)) {
            return CreditCard.Brand.JCB;
        } else if (hasPrefix(pan, CreditCard.PREFIXES_MASTERCARD)) {
            return CreditCard.Brand.MASTER_CARD;
        } else if (hasPrefix(pan, CreditCard.PREFIXES_VISA)) {
            return CreditCard.Brand.VISA;
        }
        return CreditCard.Brand.UNKNOWN;
    }

    /**
     * The Luhn (mod 10) check: from the right, every second digit is doubled (less 9 when above
     * 9) and the sum must end in 0. Empty text or any non-digit fails.
     */
    public static boolean isValidLuhnNumber(String pan) {
        if (StringUtils.isEmpty(pan)) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // For "79927398713", the undoubled digits 3, 7, 9, 7, 9, 7 sum to 42. The doubled digits
        // 1, 8, 3, 2, 9 become 2, 7, 6, 4, 9 and sum to 28. The total is 70, so the number is
        // valid.
        for (int i = pan.length() - 1; i >= 0; i--) {
            final char c = pan.charAt(i);
            // A space counts as a non-digit, so grouped text must go through removeSpaces first.
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * A two-digit year becomes a year of the current century (27 gives 2027); other values are
     * kept.
     */
    public static int normalizeYear(int year) {
        if (year >= 0 && year < 100) {
            // Dividing and then multiplying by 100 drops the last two digits of the current year,
            // giving the century to add to. Negative years and years of three or more digits pass
            // through, so 2027 stays 2027.
            return Calendar.getInstance().get(Calendar.YEAR) / 100 * 100 + year;
        }
        return year;
    }

    /**
     * The brand named by text such as "Visa", "American Express", "MasterCard" or "amex", matched
     * without regard to case or spaces; UNKNOWN for anything else, including null.
     */
    public static CreditCard.Brand getBrandFromString(String brandName) {
        if (brandName == null) {
            return CreditCard.Brand.UNKNOWN;
        }
        // " American Express " becomes "americanexpress", and so does "AMERICAN EXPRESS".
        final String name = normalizeName(brandName);
        if (hasName(name, CreditCard.VALID_NAMES_AMERICAN_EXPRESS)) {
            return CreditCard.Brand.AMERICAN_EXPRESS;
        } else if (hasName(name, CreditCard.VALID_NAMES_DISCOVER)) {
            return CreditCard.Brand.DISCOVER;
        } else if (hasName(name, CreditCard.VALID_NAMES_DINERS_CLUB)) {
            return CreditCard.Brand.DINERS_CLUB;
        } else if (hasName(name, CreditCard.VALID_NAMES_JCB)) {
            return CreditCard.Brand.JCB;
        } else if (hasName(name, CreditCard.VALID_NAMES_MASTERCARD)) {
            return CreditCard.Brand.MASTER_CARD;
        } else if (hasName(name, CreditCard.VALID_NAMES_VISA)) {
            return CreditCard.Brand.VISA;
        }
        return CreditCard.Brand.UNKNOWN;
    }

    private static boolean hasPrefix(String pan, String[] prefixes) {
        for (String prefix : prefixes) {
            // Because startsWith is used, a prefix longer than the digits cannot match, so "3"
            // gives no brand while "37" can.
            if (pan.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasName(String name, String[] validNames) {
        for (String validName : validNames) {
            // List entries are normalized too, so they may be written with any case or spacing.
            if (name.equals(normalizeName(validName))) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeName(String name) {
        // Locale.US keeps lowercasing the same whatever the device language.
        return StringUtils.removeSpaces(name.trim().toLowerCase(Locale.US));
    }
}
