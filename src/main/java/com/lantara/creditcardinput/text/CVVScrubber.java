/*
 * Scrubber for the security code field. The card number's brand is pushed in through setBrand, and
 * until then the UNKNOWN brand's CVV length applies.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.util.StringUtils;

/**
 * Keeps the security code to digits and to the brand's CVV length (4 for American Express,
 * 3 for the rest). Typed non-digits are dropped and reported as invalid content.
 */
public class CVVScrubber implements Scrubber {

    private CreditCard.Brand brand = CreditCard.Brand.UNKNOWN;
    private OnInvalidContentListener onInvalidContentListener;

    public void setBrand(CreditCard.Brand brand) {
        this.brand = brand;
    }

    public void setOnInvalidContentListener(OnInvalidContentListener listener) {
        this.onInvalidContentListener = listener;
    }

    @Override
    public String scrub(String oldText, String newText) {
        String digits = StringUtils.removeNonDigits(newText);
        // Compares lengths, so a paste of "12a3" is reported once and "123" is still kept.
        if (digits.length() != newText.length() && onInvalidContentListener != null) {
            onInvalidContentListener.onError();
        }
        // With AMERICAN_EXPRESS, "12345" becomes "1234". Shortening alone raises no error.
        if (digits.length() > brand.getCvvLength()) {
            digits = digits.substring(0, brand.getCvvLength());
        }
        return digits;
    }
}
