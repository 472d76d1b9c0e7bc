// Stand-in for com.stripe.android.model.Card (Stripe Android SDK), written from this app's calls:
// new Card.Builder(number, expMonth, expYear, cvc).addressZip(zip).build(), plus what the
// stand-in Stripe.createToken reads (brand, last four digits, expiry, and the number/expiry/CVC
// checks the card's issuer would make).
package com.stripe.android.model;

import com.stripe.android.time.Clock;

import java.util.Calendar;

public final class Card {

    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String UNKNOWN = "Unknown";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private final String addressZip;

    private Card(Builder builder) {
        this.number = builder.number == null ? null : builder.number.replaceAll("[\\s-]", "");
        this.expMonth = builder.expMonth;
        // A two-digit year means this century, e.g. 30 gives 2030.
        this.expYear = builder.expYear != null && builder.expYear < 100 ? builder.expYear + 2000 : builder.expYear;
        this.cvc = builder.cvc;
        this.addressZip = builder.addressZip;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    /** The last four digits of the number, or null without a number. */
    public String getLast4() {
        if (number == null || number.length() < 4) {
            return null;
        }
        return number.substring(number.length() - 4);
    }

    /** The brand from the number's leading digits: VISA, MASTERCARD, ... or UNKNOWN. */
    public String getBrand() {
        String n = number == null ? "" : number;
        if (n.startsWith("4")) {
            return VISA;
        }
        if (n.startsWith("34") || n.startsWith("37")) {
            return AMERICAN_EXPRESS;
        }
        if (n.startsWith("6011") || n.startsWith("65") || prefixBetween(n, 3, 644, 649)) {
            return DISCOVER;
        }
        if (n.startsWith("35")) {
            return JCB;
        }
        if (n.startsWith("36") || n.startsWith("38") || n.startsWith("39") || prefixBetween(n, 3, 300, 305)) {
            return DINERS_CLUB;
        }
        if (prefixBetween(n, 2, 51, 55) || prefixBetween(n, 4, 2221, 2720)) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    /** 12 to 19 digits passing the Luhn check. */
    public boolean validateNumber() {
        // Here any length from 12 to 19 digits passes for any brand, even UNKNOWN, as long as the
        // Luhn sum holds. Stripe's Card also requires the length that belongs to the card's brand,
        // such as 15 digits for American Express and 16 for Visa.
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A month 1 to 12 of this month or later. */
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Clock.getCalendarInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expYear > year || (expYear == year && expMonth >= month);
    }

    /** 3 digits, or 4 for American Express. */
    public boolean validateCVC() {
        if (cvc == null) {
            return false;
        }
        // The CVC is matched as given, so " 123" fails here; Stripe's Card trims it before
        // checking.
        return cvc.matches(AMERICAN_EXPRESS.equals(getBrand()) ? "\\d{4}" : "\\d{3}");
    }

    private static boolean prefixBetween(String number, int digits, int from, int to) {
        if (number.length() < digits) {
            return false;
        }
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= from && prefix <= to;
    }

    public static final class Builder {
        private final String number;
        private final Integer expMonth;
        private final Integer expYear;
        private final String cvc;
        private String addressZip;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        public Builder addressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }
}
