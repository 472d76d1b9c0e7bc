/*
 * Checks the CardUtils card rules directly, without Android: the brand from the leading digits,
 * the Luhn check, the brand from its name, and two-digit expiry years.
 */
package com.lantara.creditcardinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantara.creditcardinput.data.CreditCard.Brand;
import com.lantara.creditcardinput.util.CardUtils;

import org.junit.Test;

import java.util.Calendar;

/** The card number rules the card entry and the card list rest on. */
public class CardUtilsTest {

    @Test
    public void brandIsGuessedFromTheLeadingDigits() {
        assertEquals(Brand.VISA, CardUtils.guessBrand("4"));
        assertEquals(Brand.MASTER_CARD, CardUtils.guessBrand("5555"));
        // "37" is listed for both American Express and Diners Club: American Express wins
        assertEquals(Brand.AMERICAN_EXPRESS, CardUtils.guessBrand("378282246310005"));
        assertEquals(Brand.DINERS_CLUB, CardUtils.guessBrand("3056930009020004"));
        assertEquals(Brand.DINERS_CLUB, CardUtils.guessBrand("36"));
        assertEquals(Brand.JCB, CardUtils.guessBrand("3530"));
        assertEquals(Brand.DISCOVER, CardUtils.guessBrand("6011"));
        // too short to tell, no known prefix, nothing typed
        assertEquals(Brand.UNKNOWN, CardUtils.guessBrand("3"));
        assertEquals(Brand.UNKNOWN, CardUtils.guessBrand("9999"));
        assertEquals(Brand.UNKNOWN, CardUtils.guessBrand(""));
    }

    @Test
    public void luhnCheck() {
        // Luhn doubles every second digit from the right. In 4242424242424242 each 4 is doubled to
        // 8, so each 4-2 pair adds 10 and the sum is 80, which ends in 0. Ending the number in 1
        // gives 79. Swapping one pair to 2-4 makes that pair 4 + 4 = 8 instead of 10, for a sum of
        // 78. Both fail.
        assertTrue(CardUtils.isValidLuhnNumber("4242424242424242"));
        assertTrue(CardUtils.isValidLuhnNumber("378282246310005"));
        // one digit changed, two neighbours swapped, a space left in, nothing
        assertFalse(CardUtils.isValidLuhnNumber("4242424242424241"));
        assertFalse(CardUtils.isValidLuhnNumber("4242424242422442"));
        assertFalse(CardUtils.isValidLuhnNumber("4242 4242 4242 4242"));
        assertFalse(CardUtils.isValidLuhnNumber(""));
    }

    @Test
    public void brandIsReadFromItsNameWhateverTheCaseOrSpacing() {
        assertEquals(Brand.MASTER_CARD, CardUtils.getBrandFromString("MasterCard"));
        assertEquals(Brand.AMERICAN_EXPRESS, CardUtils.getBrandFromString("American Express"));
        assertEquals(Brand.AMERICAN_EXPRESS, CardUtils.getBrandFromString("amex"));
        assertEquals(Brand.DINERS_CLUB, CardUtils.getBrandFromString("Diners Club"));
        assertEquals(Brand.VISA, CardUtils.getBrandFromString("VISA"));
        assertEquals(Brand.UNKNOWN, CardUtils.getBrandFromString("Maestro"));
        assertEquals(Brand.UNKNOWN, CardUtils.getBrandFromString(null));
    }

    @Test
    public void twoDigitYearsAreOfThisCentury() {
        // Integer division drops the last two digits of the current year, leaving its century. 27
        // then becomes century + 27, while a year that already has four digits is returned
        // unchanged.
        int century = Calendar.getInstance().get(Calendar.YEAR) / 100 * 100;
        assertEquals(century + 27, CardUtils.normalizeYear(27));
        assertEquals(century + 5, CardUtils.normalizeYear(5));
        assertEquals(2031, CardUtils.normalizeYear(2031));
    }
}
