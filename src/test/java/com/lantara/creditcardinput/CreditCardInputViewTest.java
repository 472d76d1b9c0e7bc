/*
 * Drives CreditCardInputView inside a real activity. The tests type into its fields and then read
 * back the text, the focused field, the page its ViewAnimator shows and the card it builds. The
 * view moves on by itself: a complete valid number flips to the details page, and a complete
 * expiration moves the focus to the CVV. The OnAnimateListener is told of the flip, and the tests
 * count those calls.
 */
package com.lantara.creditcardinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.app.Application;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The card entry view as typed into: each character goes through the fields' real TextWatchers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class CreditCardInputViewTest {

    private CreditCardInputView view;
    private EditText number;
    private EditText expiration;
    private EditText cvv;
    private EditText zip;
    private ViewAnimator animator;
    /**
     * How many times the view has reported showing the card details page.
     */
    private int detailsShown;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the view is built, so the view is created under the app's theme.
        activity.setTheme(com.lantara.android.template.R.style.AppTheme);
        view = new CreditCardInputView(activity, null);
        activity.setContentView(view);
        number = view.findViewById(R.id.dr_credit_card_input_view_card_number);
        expiration = view.findViewById(R.id.dr_credit_card_input_view_card_expiration);
        cvv = view.findViewById(R.id.dr_credit_card_input_view_card_cvv);
        zip = view.findViewById(R.id.dr_credit_card_input_view_card_zip);
        animator = view.findViewById(R.id.dr_credit_card_input_view_animator);
        view.setOnAnimateListener(new OnAnimateListener() {
            @Override
            public void OnShowCardDetails() {
                detailsShown++;
            }

            @Override
            public void OnShowCardNumber() {
            }
        });
        // Each test starts with the focus on the number; later checks look at where the focus has
        // moved.
        number.requestFocus();
    }

    /**
     * Characters are only ever appended at the end; an edit in the middle of a field is not
     * simulated.
     */
    private static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.getText().append(c);
        }
    }

    /**
     * Deletes the last character. It is only used on a non-empty field, since an empty one would
     * give a start of -1.
     */
    private static void backspace(EditText field) {
        int end = field.getText().length();
        field.getText().delete(end - 1, end);
    }

    private boolean showing(int id) {
        return animator.getCurrentView() == view.findViewById(id);
    }

    @Test
    public void numberIsGroupedCappedAndAValidOneFlipsToTheDetails() {
        // Fourteen digits starting with 37 are grouped 4-6-4 for American Express, with one digit
        // still to come.
        type(number, "37828224631000");
        assertEquals("3782 822463 1000", number.getText().toString());
        assertEquals(CreditCard.Brand.AMERICAN_EXPRESS, view.getPartialCard().getBrand());

        // a full-length number failing the Luhn check shakes and stays on the number page
        type(number, "6");
        assertNotNull(number.getAnimation());
        assertTrue(showing(R.id.dr_credit_card_input_view_card_number));

        // a Luhn-valid one brings in the details page with the focus on the expiration
        backspace(number);
        // After the backspace, a 5 completes 378282246310005, which passes the Luhn check.
        type(number, "5");
        assertTrue(showing(R.id.dr_credit_card_input_view_card_details_container));
        assertTrue(expiration.hasFocus());
        assertEquals(1, detailsShown);

        // a number set from code is laid out for its own brand and cut to its longest length
        view.setNumber("4242424242424242424242");
        // 22 Visa digits are cut to 19 and grouped 4-4-4-4-3. 16 American Express digits are cut
        // to 15 and grouped 4-6-5.
        assertEquals("4242 4242 4242 4242 424", number.getText().toString());
        view.setNumber("3782822463100059");
        assertEquals("3782 822463 10005", number.getText().toString());
    }

    @Test
    public void expirationIsTypedAndSetAsMonthSlashYear() {
        type(number, "4242424242424242");
        // A single 1 can still begin 10, 11 or 12, so no slash is added yet.
        type(expiration, "1");
        assertEquals("1", expiration.getText().toString());
        type(expiration, "3"); // no month 13
        assertEquals("1", expiration.getText().toString());
        assertNotNull(expiration.getAnimation());
        // 12 is a full month, so the slash is added at once.
        type(expiration, "2");
        assertEquals("12/", expiration.getText().toString());
        backspace(expiration); // the slash is not put back while deleting
        assertEquals("12", expiration.getText().toString());
        // The 2 and the 5 fill the year. The 9 finds the field full and is dropped, and the focus
        // moves on to the CVV.
        type(expiration, "259");
        assertEquals("12/25", expiration.getText().toString());
        assertTrue(cvv.hasFocus());

        expiration.setText("");
        // No month has 4 as its tens digit, so the 4 is padded to 04.
        type(expiration, "4");
        assertEquals("04/", expiration.getText().toString());

        // the edit card screen sets an unpadded month and a two-digit year, the card scan a
        // four-digit year
        view.setExpiration("327");
        // 327 is read as month 3 and year 27. 112027 and 32027 end in a four-digit year, of which
        // only the last two digits are kept.
        assertEquals("03/27", expiration.getText().toString());
        view.setExpiration("112027");
        assertEquals("11/27", expiration.getText().toString());
        view.setExpiration("32027");
        assertEquals("03/27", expiration.getText().toString());
    }

    @Test
    public void cvvFollowsTheBrandAndACompleteCardIsReturned() {
        type(number, "378282246310005");
        type(expiration, "0927");
        // The letter is dropped, and American Express allows four digits, so 1, 2, 3 and 4 are
        // kept and the 5 is refused.
        type(cvv, "12a345");
        assertEquals("1234", cvv.getText().toString());
        assertNull(view.getCard()); // no postal code yet
        type(zip, "1234");
        // With a postal code the card is complete; the typed 0927 gave month 9 and year 27.
        CreditCard card = view.getCard();
        assertEquals("378282246310005", card.getCardNumber());
        assertEquals(CreditCard.Brand.AMERICAN_EXPRESS, card.getBrand());
        assertEquals(9, card.getMonth());
        assertEquals(27, card.getYear());
        assertEquals("1234", card.getCvv());
        assertEquals("1234", card.getZip());

        // the zip toggle gives a letters keyboard for a postcode, and back
        view.findViewById(R.id.dr_credit_card_input_view_zip_toggle).performClick();
        // The text check masks only the class bits. The number check compares the whole input
        // type, so it must be the bare number class.
        assertEquals(InputType.TYPE_CLASS_TEXT, zip.getInputType() & InputType.TYPE_MASK_CLASS);
        view.findViewById(R.id.dr_credit_card_input_view_zip_toggle).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, zip.getInputType());

        // Visa codes have three digits
        number.setText("4242424242424242");
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        cvv.setText("");
        type(cvv, "1234");
        assertEquals("123", cvv.getText().toString());
        assertSame(CreditCard.Brand.VISA, view.getCard().getBrand());
    }

    @Test
    public void backspaceOnTheEmptyExpirationReturnsToTheNumber() {
        type(number, "4242424242424242");
        assertTrue(expiration.hasFocus());
        // The key press goes to the empty expiration field, where there is nothing left to delete.
        expiration.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(showing(R.id.dr_credit_card_input_view_card_number));
        assertTrue(number.hasFocus());
    }
}
