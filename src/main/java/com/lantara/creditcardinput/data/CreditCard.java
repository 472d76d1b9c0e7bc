/*
 * Describes one payment card and the per-brand rules used to check it. The number and Brand are
 * fixed at construction, while expiration, CVV and zip start null and are filled in through
 * setters. Each Brand carries a drawable, a CVV length and an ascending list of allowed number
 * lengths; constructors that omit these fall back to the defaults below. The prefix and name
 * tables are public string arrays per brand that this class itself never reads.
 */
package com.lantara.creditcardinput.data;

import androidx.annotation.DrawableRes;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.util.CardUtils;

public class CreditCard {

    private static final int VALID_CVV_LENGTH_AMERICAN_EXPRESS = 4;
    private static final int VALID_CVV_LENGTH_DEFAULT = 3;
    /**
     * Used by DISCOVER, MASTER_CARD and UNKNOWN, whose constructor passes no lengths.
     */
    private static final int[] VALID_LENGTHS_DEFAULT = { 14, 15, 16, 19 };
    private static final int[] VALID_LENGTHS_AMERICAN_EXPRESS = { 15 };
    private static final int[] VALID_LENGTHS_DINERS = { 14 };
    private static final int[] VALID_LENGTHS_JCB = { 14, 15, 16 };
    private static final int[] VALID_LENGTHS_VISA = { 16, 19 };

    /**
     * AMERICAN_EXPRESS is the only brand given a four-digit CVV; every other brand gets
     * VALID_CVV_LENGTH_DEFAULT through the shorter constructors.
     */
    public enum Brand {
        AMERICAN_EXPRESS(R.drawable.ic_creditcard_amex,
                VALID_CVV_LENGTH_AMERICAN_EXPRESS, VALID_LENGTHS_AMERICAN_EXPRESS),
        DISCOVER(R.drawable.ic_creditcard_discover),
        DINERS_CLUB(R.drawable.ic_creditcard_diners, VALID_LENGTHS_DINERS),
        JCB(R.drawable.ic_creditcard_jcb, VALID_LENGTHS_JCB),
        MASTER_CARD(R.drawable.ic_creditcard_mastercard),
        UNKNOWN(R.drawable.ic_creditcard_unknown),
        VISA(R.drawable.ic_creditcard_visa, VALID_LENGTHS_VISA);

        private final int imageResource;
        private final int cvvLength;
        private final int[] validNumberLengths;

        Brand(@DrawableRes int imageRes) {
            this(imageRes, VALID_CVV_LENGTH_DEFAULT, VALID_LENGTHS_DEFAULT);
        }

        Brand(@DrawableRes int imageRes, int[] validLengths) {
            this(imageRes, VALID_CVV_LENGTH_DEFAULT, validLengths);
        }

        Brand(@DrawableRes int imageRes, int cvvLength, int[] validLengths) {
            this.imageResource = imageRes;
            this.cvvLength = cvvLength;
            this.validNumberLengths = validLengths;
        }

        public int getCvvLength() {
            return cvvLength;
        }
        public int getImageResource() {
            return imageResource;
        }

        /**
         * Compares only against the last entry, so each length array must stay in ascending order.
         * For VISA {16, 19}, 19 returns true and 16 returns false.
         */
        public boolean isMaximumNumberLength(int length) {
            return length == validNumberLengths[validNumberLengths.length - 1];
        }

        /**
         * Linear scan for an exact match: JCB accepts 15 but rejects 19.
         */
        public boolean isValidNumberLength(int length) {
            for (int validNumberLength : validNumberLengths) {
                if (validNumberLength == length) {
                    return true;
                }
            }

            return false;
        }
    }

    public static final String[] PREFIXES_AMERICAN_EXPRESS = {"34", "37"};

    public static final String[] PREFIXES_DISCOVER = {
            "60", "62", "64", "65"
    };

    public static final String[] PREFIXES_DINERS_CLUB = {
            "300", "301", "302", "303", "304", "305",
            "309", "36", "38", "37", "39"
    };

    public static final String[] PREFIXES_JCB = {"35"};

    public static final String[] PREFIXES_MASTERCARD = {
            "50", "51", "52", "53", "54", "55",
    };

    public static final String[] PREFIXES_VISA = {"4"};

    public static final String[] VALID_NAMES_AMERICAN_EXPRESS = { "amex", "american express" };

    public static final String[] VALID_NAMES_DISCOVER = {"discover"};

    public static final String[] VALID_NAMES_DINERS_CLUB = { "diners club", "diners" };

    public static final String[] VALID_NAMES_JCB = {"jcb"};

    public static final String[] VALID_NAMES_MASTERCARD = {"master card"};

    public static final String[] VALID_NAMES_VISA = {"visa"};

    private final Brand brand;
    private String expiration;
    private String cvv;
    private final String cardNumber;
    private String zip;

    /**
     * Expiration, CVV and zip stay null until their setters run, so the month and year getters
     * need setExpiration first.
     */
    public CreditCard(String cardNumber, Brand brand) {
        this.cardNumber = cardNumber;
        this.brand = brand;
    }

    /**
     * Returns the same array Brand uses, not a copy, so writing into it changes that brand's
     * length checks.
     */
    public static int[] getAmericanExpressLengths() {
        return VALID_LENGTHS_AMERICAN_EXPRESS;
    }

    public static int[] getDinersLengths() {
        return VALID_LENGTHS_DINERS;
    }

    public static int[] getJcbLengths() {
        return VALID_LENGTHS_JCB;
    }

    public static int[] getVisaLengths() {
        return VALID_LENGTHS_VISA;
    }

    public static int[] getDefaultLengths() {
        return VALID_LENGTHS_DEFAULT;
    }

    public Brand getBrand() {
        return brand;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExpiration() {
        return expiration;
    }

    /**
     * Expects expiration as MMYY digits with no separator, e.g. "0826" gives month 8 and year 26.
     * A null expiration throws NullPointerException, fewer than four characters throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public int getMonth() {
        return Integer.parseInt(expiration.substring(0, 2));
    }

    /**
     * Hands the two-digit year from getYear to CardUtils.normalizeYear, so it fails on the same
     * inputs as getYear.
     */
    public int getNormalizedYear() {
        return CardUtils.normalizeYear(getYear());
    }

    public int getYear() {
        return Integer.parseInt(expiration.substring(2, 4));
    }

    public String getZip() {
        return zip;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

}
