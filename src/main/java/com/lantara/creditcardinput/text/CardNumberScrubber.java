/*
 * Scrubber for the card number field. Every change is reduced to bare digits, cut to the brand's
 * maximum length and grouped again, so spaces the user types or deletes are never kept as typed.
 * setBrand only supplies the fallback brand; the brand detected here is not stored back into it.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.StringUtils;

/**
 * Keeps the card number to digits, no longer than the brand allows, grouped with spaces:
 * 4-6-5 for American Express ("3782 822463 10005"), groups of four for every other brand. The
 * brand is the one the new digits show, so a number set in one go is laid out for its own brand;
 * the brand last set applies while the digits are too few to tell.
 */
public class CardNumberScrubber implements Scrubber {

    private static final int[] GROUPS_AMERICAN_EXPRESS = { 4, 6, 5 };
    private static final int GROUP_DEFAULT = 4;
    /**
     * The first length tried when asking a brand for its maximum, and the limit when no length
     * matches.
     */
    private static final int MAX_LENGTH = 19;

    private CreditCard.Brand brand = CreditCard.Brand.UNKNOWN;

    public void setBrand(CreditCard.Brand brand) {
        this.brand = brand;
    }

    @Override
    public String scrub(String oldText, String newText) {
        String digits = StringUtils.removeNonDigits(newText);
        // With only "3" typed, no prefix fits yet, so the stored brand applies. "37" is enough to
        // detect American Express.
        CreditCard.Brand brand = CardUtils.guessBrand(digits);
        if (brand == CreditCard.Brand.UNKNOWN) {
            brand = this.brand;
        }
        final int maxLength = getMaxLength(brand);
        if (digits.length() > maxLength) {
            digits = digits.substring(0, maxLength);
        }
        return group(digits, brand);
    }

    private static int getMaxLength(CreditCard.Brand brand) {
        // The brand's longest valid length, e.g. 15 for American Express and 19 for Visa.
        for (int length = MAX_LENGTH; length > 0; length--) {
            if (brand.isMaximumNumberLength(length)) {
                return length;
            }
        }
        return MAX_LENGTH;
    }

    private static String group(String digits, CreditCard.Brand brand) {
        final StringBuilder out = new StringBuilder();
        int groupIndex = 0;
        // groupEnd is the digit index where the next space goes. For American Express it moves
        // through 4, 10 and 15, so "378282246310005" gets spaces before indexes 4 and 10.
        // Four-digit groups put spaces before 4, 8, 12 and 16. A space is only added before a
        // following digit, so the text never ends in one.
        int groupEnd = groupLength(brand, 0);
        for (int i = 0; i < digits.length(); i++) {
            if (i == groupEnd) {
                out.append(' ');
                groupIndex++;
                groupEnd += groupLength(brand, groupIndex);
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * Past the third American Express group, or for any other brand, groups are four digits long.
     */
    private static int groupLength(CreditCard.Brand brand, int groupIndex) {
        if (brand == CreditCard.Brand.AMERICAN_EXPRESS
                && groupIndex < GROUPS_AMERICAN_EXPRESS.length) {
            return GROUPS_AMERICAN_EXPRESS[groupIndex];
        }
        return GROUP_DEFAULT;
    }
}
