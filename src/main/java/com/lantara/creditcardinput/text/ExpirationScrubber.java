/*
 * Scrubber for the expiration field. Each change is classed by comparing the text and digits
 * before and after it: a deletion, one typed digit, or anything else, which is parsed as a whole
 * date. Every path except deletion then checks the month before adding the slash, so the deletion
 * path leaves the month unchecked.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.util.StringUtils;

/**
 * Formats the expiration as "MM/YY", e.g. "12/25".
 * <ul>
 * <li>Typed one digit at a time: a first digit above 1 becomes the month "0d"; the slash is added
 * after the month; a month of 00 or above 12 is rejected and reported as invalid content; a fifth
 * digit is dropped. Deleting never adds the slash back.</li>
 * <li>Set or pasted at once: an unpadded month and a two- or four-digit year are read, so "327",
 * "0327", "32027" and "032027" all give "03/27".</li>
 * </ul>
 */
public class ExpirationScrubber implements Scrubber {

    private static final int DIGITS = 4;

    private OnInvalidContentListener onInvalidContentListener;

    public void setOnInvalidContentListener(OnInvalidContentListener listener) {
        this.onInvalidContentListener = listener;
    }

    @Override
    public String scrub(String oldText, String newText) {
        final String oldDigits = StringUtils.removeNonDigits(oldText);
        String digits = StringUtils.removeNonDigits(newText);

        if (isDeletion(oldText, newText)) {
            // A deletion: the digits left are laid out again, without a trailing slash.
            return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        }

        // A change counts as typed only when exactly one digit is added after the old ones, as in
        // "04" to "042". Any other growth, such as a paste or an edit in the middle, takes the
        // set-at-once branch.
        final boolean typed = digits.length() == oldDigits.length() + 1 && digits.startsWith(oldDigits);
        if (typed) {
            if (digits.length() > DIGITS) {
                return oldText;
            }
            // Typing "4" becomes "04", which then reaches the slash step below and shows as "04/".
            if (digits.length() == 1 && digits.charAt(0) > '1') {
                digits = "0" + digits;
            }
        } else if (digits.length() > 0) {
            // Set all at once: the month has one digit when it starts above 1 or when the
            // digit count is odd ("327", "32027"); a four-digit year keeps its last two digits.
            String month;
            String year;
            // "12025" has an odd length, so the month is "01" and the year is "2025", kept as
            // "25", giving "01/25".
            if (digits.charAt(0) > '1' || digits.length() % 2 == 1) {
                month = "0" + digits.charAt(0);
                year = digits.substring(1);
            } else {
                month = digits.substring(0, 2);
                year = digits.substring(2);
            }
            if (year.length() > 2) {
                year = year.substring(year.length() - 2);
            }
            digits = month + year;
        }

        // Typing "13" fails here and the old text "1" is kept. A pasted "1325" is rejected the
        // same way.
        if (digits.length() >= 2) {
            final int month = Integer.parseInt(digits.substring(0, 2));
            if (month < 1 || month > 12) {
                if (onInvalidContentListener != null) {
                    onInvalidContentListener.onError();
                }
                return oldText;
            }
        }
        if (digits.length() < 2) {
            return digits;
        }
        return digits.substring(0, 2) + "/" + digits.substring(2);
    }

    /** True when newText is oldText with one run of characters taken out. */
    private static boolean isDeletion(String oldText, String newText) {
        if (newText.length() >= oldText.length()) {
            return false;
        }
        // Walks the shared start of both texts, then checks that the rest of newText ends oldText.
        // "04/2" to "04/" passes, with an empty rest.
        int prefix = 0;
        while (prefix < newText.length() && newText.charAt(prefix) == oldText.charAt(prefix)) {
            prefix++;
        }
        return oldText.endsWith(newText.substring(prefix));
    }
}
