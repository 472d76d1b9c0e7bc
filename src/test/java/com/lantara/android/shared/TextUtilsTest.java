/*
 * Checks price formatting from cent amounts under a fixed US default locale. The locale is saved
 * before each test and restored after it, because the default locale is JVM-wide.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertEquals;

import com.lantara.android.shared.util.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/** Prices come from the backend in cents and are shown in their own currency. */
public class TextUtilsTest {

    private Locale saved;

    @Before
    public void useUsLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void centsAreShownAsMoneyInTheirCurrency() {
        assertEquals("$12.34", TextUtils.formatPriceAsString(1234, "USD"));
        // 5 cents is padded to two decimals, giving 0.05.
        assertEquals("$0.05", TextUtils.formatPriceAsString(5, "USD"));
        assertEquals("$1,500.00", TextUtils.formatPriceAsString(150000, "USD"));
        assertEquals("€9.90", TextUtils.formatPriceAsString(990, "EUR"));
        assertEquals("-$2.50", TextUtils.formatPriceAsString(-250, "USD"));
    }

    @Test
    public void withoutCentsThePriceIsRoundedToWholeUnits() {
        // Without cents the amount is rounded to whole units: 1234 cents gives 12, and 1250 cents
        // (12.50) rounds up to 13.
        assertEquals("$12", TextUtils.formatPriceAsString(1234, "USD", false));
        assertEquals("$13", TextUtils.formatPriceAsString(1250, "USD", false));
        assertEquals("$12.34", TextUtils.formatPriceAsString(1234, "USD", true));
    }
}
