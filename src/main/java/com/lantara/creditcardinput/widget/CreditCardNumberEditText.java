/*
 * Card number entry field that strips spaces from the typed text, guesses a brand from the digits,
 * keeps the formatting scrubber in step with that brand, and reports edits to an optional listener
 * as either a valid card or invalid. The text watcher drives the main flow. After each change it
 * updates the brand and computes a number state, then either shakes the field for an invalid
 * number or fires the card listener and restores the text color. The editor-action listener
 * repeats a looser check when the keyboard's Next action is pressed. currentBrand is state shared
 * by these paths, and getCard reads it, so it must be updated before any listener fires.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.text.CardNumberScrubber;
import com.lantara.creditcardinput.text.Scrubber;
import com.lantara.creditcardinput.text.ScrubbingTextWatcher;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.DebouncedOnEditorActionListener;
import com.lantara.creditcardinput.util.StringUtils;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.validation.ShakeAnimationListener;

/**
 * A custom {@link AppCompatEditText} that takes care of validating the credit card number.
 *
 */
public class CreditCardNumberEditText extends AppCompatEditText {
    private OnBrandListener onBrandListener;
    private OnCardNumberListener onPanListener;

    /**
     * Shared with the text watcher, which receives it as its scrubber; updateBrand passes it each
     * new brand so formatting follows the guessed brand.
     */
    private final CardNumberScrubber cardNumberScrubber = new CardNumberScrubber();

    /**
     * Starts as UNKNOWN and changes only through updateBrand; getCard validates against this
     * value, not against a fresh guess.
     */
    private CreditCard.Brand currentBrand = CreditCard.Brand.UNKNOWN;

    /**
     * One animation instance is reused for every shake; its listener is attached once in the
     * constructor.
     */
    private final Animation shakeAnim = new ShakeAnimation();

    public CreditCardNumberEditText(Context context) {
        this(context, null);
    }

    public CreditCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* Listener for the shake animation used to indicate to users that the PAN they've entered is invalid. */
        final ShakeAnimationListener shakeAnimationListener = new ShakeAnimationListener(this, false);

        shakeAnim.setAnimationListener(shakeAnimationListener);

        setOnEditorActionListener(new DRCardNumberDebounceListener(this));

        // The watcher gets the same shake listener so it can restore the text color once the
        // number is no longer invalid.
        addTextChangedListener(new DRCardNumberTextWatcher(this, cardNumberScrubber, shakeAnimationListener));
    }

    /**
     * Return a {@link CreditCard} from the current card number, or null if it is not currently
     * valid.
    */
    @Nullable
    public CreditCard getCard() {
        // Formatting spaces are removed so the length and Luhn checks see digits only, e.g. "4111
        // 1111" becomes "41111111".
        final String unformattedPan = StringUtils.removeSpaces(getText());

        return getCard(unformattedPan, currentBrand);
    }

    @Nullable
    private CreditCard getCard(String unformattedPan, CreditCard.Brand brand) {
        // All three checks must pass: a length allowed for the brand, a valid Luhn checksum, and a
        // guessed brand equal to the given one; a stale currentBrand therefore yields null.
        if (brand.isValidNumberLength(unformattedPan.length())
                && CardUtils.isValidLuhnNumber(unformattedPan)) {

            if (brand == CardUtils.guessBrand(unformattedPan)) {
                return new CreditCard(unformattedPan, brand);
            }
        }
        return null;
    }

    /**
     * Checks run in order, so a short number is never reported INVALID. Length 0 gives EMPTY. A
     * length the brand doesn't allow gives PARTIAL. When isFinalText is true, a valid length below
     * the brand maximum is also PARTIAL. Only then does the Luhn check decide between VALID and
     * INVALID.
     */
    public static CardUtils.CardNumberState getCardNumberState(String unformattedPan, CreditCard.Brand brand, boolean isFinalText) {
        final int length = unformattedPan.length();
        final boolean isMaxLength = brand.isMaximumNumberLength(length);
        final boolean hasProperLength = brand.isValidNumberLength(length);
        final CardUtils.CardNumberState retval;
        if (length == 0) {
            retval = CardUtils.CardNumberState.EMPTY;
        } else if (!hasProperLength || (isFinalText && !isMaxLength)) {
            retval = CardUtils.CardNumberState.PARTIAL;
        } else if (CardUtils.isValidLuhnNumber(unformattedPan)) {
            retval = CardUtils.CardNumberState.VALID;
        } else {
            retval = CardUtils.CardNumberState.INVALID;
        }

        return retval;
    }

    /**
     * Does nothing without a listener; otherwise the outcome comes from getCard, so it depends on
     * currentBrand being current.
     */
    private void fireCardChanged() {

        if (onPanListener == null) {
            return;
        }

        final CreditCard card = getCard();

        if(card != null) {
            onPanListener.onCardNumberValid(card);
        } else {
            onPanListener.onCardNumberInvalid();
        }
    }

    /**
     * A repeated brand is ignored, so the listener and scrubber hear only real changes; the
     * listener is notified before the scrubber is updated.
     */
    private void updateBrand(CreditCard.Brand newBrand) {
        if (newBrand == currentBrand) {
              return;
        }

        currentBrand = newBrand;

        if (onBrandListener != null) {
            onBrandListener.onBrandChanged(newBrand);
        }
        cardNumberScrubber.setBrand(newBrand);
    }

    public void setOnBrandListener(OnBrandListener onBrandListener) {
        this.onBrandListener = onBrandListener;
    }

    public void setOnPanListener(OnCardNumberListener onPanListener) {
        this.onPanListener = onPanListener;
    }

    public class DRCardNumberDebounceListener extends DebouncedOnEditorActionListener
    {
        private final CreditCardNumberEditText cardNumberEditText;

        public DRCardNumberDebounceListener(CreditCardNumberEditText cardNumberEditText) {
            this.cardNumberEditText = cardNumberEditText;
        }

        @Override
        public boolean doOnEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only Next is handled. The brand is guessed fresh from the text, and isFinalText is
            // false, so any allowed length goes on to the Luhn check.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                final String unformattedPan =
                        StringUtils.removeSpaces(view.getText());

                if (getCardNumberState(unformattedPan, CardUtils.guessBrand(unformattedPan), false)
                        != CardUtils.CardNumberState.VALID) {
                    CreditCardNumberEditText.this.startAnimation(shakeAnim);
                } else {
                    fireCardChanged();
                }
            }
            // Returns true for every action, including ones not handled here, so all are consumed.
            return true;
        }
    }

    public class DRCardNumberTextWatcher extends ScrubbingTextWatcher {
        private final AppCompatEditText editText;
        private final ShakeAnimationListener shakeAnimationListener;

        public DRCardNumberTextWatcher(CreditCardNumberEditText cardNumberEditText, Scrubber scrubber, ShakeAnimationListener shakeAnimationListener) {
            super(scrubber, cardNumberEditText);
            this.editText = cardNumberEditText;
            this.shakeAnimationListener = shakeAnimationListener;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs the superclass first; afterText, inherited from it, is read only after that
            // call.
            super.afterTextChanged(s);

            final String unformattedText = StringUtils.removeSpaces(afterText);
            final CreditCard.Brand brand = CardUtils.guessBrand(unformattedText);

            // This must run before fireCardChanged, because getCard compares currentBrand
            // against the brand guessed from the text.
            updateBrand(brand);

            final CardUtils.CardNumberState state = getCardNumberState(
                    unformattedText, brand, true);

            // Only INVALID shakes; EMPTY, PARTIAL and VALID all fire the listener, which gets
            // onCardNumberInvalid for anything getCard rejects.
            if (state == CardUtils.CardNumberState.INVALID) {
                CreditCardNumberEditText.this.startAnimation(shakeAnim);
            } else {
                fireCardChanged();
                shakeAnimationListener.restoreOriginalTextColor();
            }
        }
    }
}
