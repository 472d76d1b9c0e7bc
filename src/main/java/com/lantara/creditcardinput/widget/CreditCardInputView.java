/*
 * A card-entry widget that shows either the card number field or a details row (expiration, CVV,
 * postal) inside an animator, and flips between them. The number field reports brand changes to
 * this view and announces a valid number; a known brand with the number focused then shows the
 * last digits and animates to the details. The detail fields move focus forward when complete and
 * backward on delete in an empty field, and validate on focus loss and on the editor Next or Done
 * action, marking errors. The current brand sets the CVV length, scrubber rules, glyph and CVV
 * width, and getCard builds a card only when every shown field passes.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.data.PartialCard;
import com.lantara.creditcardinput.text.CVVScrubber;
import com.lantara.creditcardinput.text.ExpirationScrubber;
import com.lantara.creditcardinput.text.ScrubbingTextWatcher;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.DebouncedOnEditorActionListener;
import com.lantara.creditcardinput.util.StringUtils;

public class CreditCardInputView extends LinearLayout implements OnBrandListener {

    /**
     * Holds the number field and the details container as children; animateTo takes the view to
     * show, then the incoming and outgoing animations.
     */
    private PersistentViewAnimator animator;

    private Animation detailsInAnim;
    private Animation detailsOutAnim;
    private Animation numberInAnim;
    private Animation numberOutAnim;

    private ViewGroup details;
    private CreditCardNumberEditText number;
    private ImageView cardGlyph;
    private TextView numberLastDigits;
    private CreditCardEditText expiration;
    private CreditCardEditText cvv;
    private CreditCardEditText postal;
    private ImageView mZipToggleView;

    /**
     * Starts as UNKNOWN and is replaced only through onBrandChanged; the CVV checks, the CVV focus
     * icon and the watcher length all read it at call time.
     */
    private CreditCard.Brand cardBrand = CreditCard.Brand.UNKNOWN;
    /**
     * Kept as a field so onBrandChanged can give it the new brand's rules after construction.
     */
    private final CVVScrubber cvvScrubber = new CVVScrubber();
    private final ScrubbingTextWatcher cvvTextWatcher;

    /**
     * Read from XML attributes with a default of true; the setters store the flag, which later
     * validation and focus moves read.
     */
    private boolean mShowCVV;
    private boolean mShowCardNumber;
    private boolean mShowZip;

    private OnAnimateListener mOnAnimateListener;

    public CreditCardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources.Theme theme = context.getTheme();
        // The TypedArray is recycled in the finally block, so it is released even if reading an
        // attribute throws.
        TypedArray a = theme.obtainStyledAttributes(attrs,
                R.styleable.CreditCardInputView, 0, 0);
        try {
            mShowCardNumber = a.getBoolean(R.styleable.CreditCardInputView_showNumber, true);
            mShowCVV = a.getBoolean(R.styleable.CreditCardInputView_showCVV, true);
            mShowZip = a.getBoolean(R.styleable.CreditCardInputView_showZip, true);
        } finally {
            a.recycle();
        }

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.dr_credit_card_input_view, this);
        setBackgroundResource(R.drawable.dr_selector_edit_text);
        setGravity(Gravity.CENTER_VERTICAL);
        // Lets the background selector show the focused or pressed state of whichever child field
        // has it.
        setAddStatesFromChildren(true);

        // make sure at least one line of text is showing
        final float scale = getResources().getDisplayMetrics().density;
        // 48 density-independent pixels converted to pixels, e.g. a density of 2.0 gives 96.
        setMinimumHeight((int) (48 * scale));

        cardGlyph = findViewById(R.id.dr_credit_card_input_view_card_brand);
        // Shared by the glyph and the last-digits label; it does nothing when the number field is
        // hidden, as there is no number to show.
        final View.OnClickListener flipToNumber = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShowCardNumber) {
                    animator.animateTo(number, numberInAnim,
                            detailsOutAnim);
                }
            }
        };
        cardGlyph.setOnClickListener(flipToNumber);
        number = findViewById(R.id.dr_credit_card_input_view_card_number);
        number.setOnBrandListener(this);
        number.setOnPanListener(new OnCardNumberListener() {
            @Override
            public void onCardNumberValid(CreditCard creditCard) {
                // Only a known brand triggers the flip, and only while the number field has focus,
                // so a number set while another field has focus updates the label but keeps the
                // current child.
                boolean cardBrandFound = creditCard.getBrand() != CreditCard.Brand.UNKNOWN;
                if (cardBrandFound) {
                    // For the digits "4111111111111111" the label becomes "1111".
                    numberLastDigits.setText(readCardNumberLastDigits());
                    if (number.hasFocus()) {
                        animator.animateTo(details, detailsInAnim,
                                numberOutAnim);
                        if(mOnAnimateListener!=null){
                            mOnAnimateListener.OnShowCardDetails();
                        }
                    }
                }
            }

            @Override
            public void onCardNumberInvalid() {

            }
        });
        numberLastDigits = findViewById(R.id.dr_credit_card_input_view_card_last_four);
        numberLastDigits.setOnClickListener(flipToNumber);
        details = findViewById(R.id.dr_credit_card_input_view_card_details_container);
        expiration = findViewById(R.id.dr_credit_card_input_view_card_expiration);
        cvv = findViewById(R.id.dr_credit_card_input_view_card_cvv);
        postal = findViewById(R.id.dr_credit_card_input_view_card_zip);
        mZipToggleView = findViewById(R.id.dr_credit_card_input_view_zip_toggle);

        final ExpirationScrubber expiryScrubber = new ExpirationScrubber();
        // The expiration field itself receives reports of invalid content from its scrubber.
        expiryScrubber.setOnInvalidContentListener(expiration);
        ScrubbingTextWatcher expiryTextWatcher = new ScrubbingTextWatcher(expiryScrubber,
                expiration);
        // Registered with a length of 5; when it runs, the digits are extracted again and must
        // number exactly four, so text "12/25" gives "1225" and passes.
        expiryTextWatcher.setOnValidateCallback(5, new ScrubbingTextWatcher.OnValidateCallback() {
            @Override
            public void OnValidate(String contents) {
                // isExpirationValid marks the field in error when it fails, so an incomplete date
                // shows an error instead of moving on; with neither CVV nor postal shown, focus
                // stays put.
                if (isExpirationValid(extractCardExpiration())) {
                    if (mShowCVV) {
                        focusNextView(cvv);
                    }
                    else if(mShowZip) {
                        focusNextView(postal);
                    }
                }
            }
        });
        expiration.addTextChangedListener(expiryTextWatcher);
        expiration.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
            @Override
            public void onDeleteKey(EditText editText) {
                // Backspace in an empty expiration returns to the number field and flips back;
                // skipped when the number is hidden, since there is nothing to flip to.
                if (mShowCardNumber && editText.length() == 0) {
                    focusNextView(number);
                    flipBackToNumber();
                }
            }
        });
        expiration.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Empty fields are not flagged on leaving; the result is discarded and the call is
                // made for its error-marking effect.
                if(!hasFocus && expiration.length()>0){
                    isExpirationValid(extractCardExpiration());
                }
            }
        });

        expiration.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
            //if the input is entered then validate
            @Override
            public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {

                    // Returning true consumes the Next (or, as the last field, Done) action, so
                    // focus stays on the invalid field. An empty field returns false and lets
                    // focus move on.
                    if(!StringUtils.isEmpty(extractCardExpiration()) && !expirationValid(extractCardExpiration())) {
                        expiration.onError();
                        return true;
                    }

                }
                return false;
            }
        });

        cvvTextWatcher = new ScrubbingTextWatcher(cvvScrubber, cvv);
        // The initial length comes from the UNKNOWN brand; onBrandChanged later changes it through
        // setLength.
        cvvTextWatcher.setOnValidateCallback(cardBrand.getCvvLength(), new ScrubbingTextWatcher
                .OnValidateCallback() {
            @Override
            public void OnValidate(String contents) {

                // Reads the cardBrand field when the callback runs, not the brand at registration,
                // so a later brand change is respected.
                final boolean isCvvValid = isCVVValid(extractCvv(), cardBrand);
                if (isCvvValid) {
                    if(mShowZip) {
                        focusNextView(postal);
                    }
                }
            }
        });

        cvvScrubber.setOnInvalidContentListener(cvv);
        cvv.addTextChangedListener(cvvTextWatcher);
        cvv.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
            @Override
            public void onDeleteKey(EditText editText) {
                // Backspace in an empty CVV moves to expiration; no flip is needed because both
                // sit in the details row.
                if (editText.length() == 0) {
                    focusNextView(expiration);
                }
            }
        });
        cvv.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //validate when leaving a non-empty field
                if(!hasFocus && cvv.length()>0){
                    isCVVValid(extractCvv(), cardBrand);
                }

                //flip the glyph to show where the cvv is found while it is being entered
                if (hasFocus) {
                    // While the CVV has focus the glyph shows where the code is printed, with a
                    // separate image for American Express; on leaving, the brand image is
                    // restored.
                    int idResource = (cardBrand == CreditCard.Brand.AMERICAN_EXPRESS) ?
                            R.drawable.ic_cvc_amex : R.drawable.ic_cvc_default;
                    flipCardImage(cardGlyph, idResource);
                } else if (cardBrand != null) {
                    flipCardImage(cardGlyph, cardBrand.getImageResource());
                }
            }
        });
        cvv.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
            @Override
            public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Next action is checked here; any other action returns false and is left
                // to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_NEXT)) {

                    if(!StringUtils.isEmpty(extractCvv()) && cardBrand!=null) {
                        if (!cvvValid(extractCvv(), cardBrand)) {
                            cvv.onError();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        postal.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
            @Override
            public void onDeleteKey(EditText editText) {

                // Backspace in an empty postal field moves focus to the CVV.
                if (editText.length() == 0) {
                    focusNextView(cvv);
                }
            }
        });

        postal.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving a valid, non-empty postal hides the keyboard toggle; any other change,
                // including gaining focus or leaving empty, shows it and resets the field to a
                // numeric keyboard.
                if(!hasFocus && postal.length()>0){
                    String postalText = extractPostal();
                    if(isZipValid(postalText)){
                        mZipToggleView.setVisibility(View.GONE);
                    }
                }else{
                    mZipToggleView.setVisibility(View.VISIBLE);
                    postal.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        postal.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
            @Override
            public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {

                    if(!StringUtils.isEmpty(extractPostal())) {
                        String postalText = extractPostal();
                        if(!isZipValid(postalText)){
                            postal.onError();
                            return true;
                        }
                    }
                }
                return false;
            }
        });


        mZipToggleView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){


                // Switches between a numeric keyboard and capitalised text; the icon then shows
                // the mode the next tap will switch to.
                if(postal.getInputType()==InputType.TYPE_CLASS_NUMBER){
                    postal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mZipToggleView.setImageResource(R.drawable.ic_dialpad_black_24dp);
                }else{
                    postal.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mZipToggleView.setImageResource(R.drawable.ic_keyboard_black_24dp);
                }
            }
        });


        // Looked up after the listeners are set up; they only reach it when they run later.
        animator = findViewById(R.id
                .dr_credit_card_input_view_animator);

        if (!mShowCardNumber) {
            // With the number hidden, the details row is shown at once, without animation.
            animator.setDisplayedChild(animator.indexOfChild(details));
        }

        number.setVisibility(mShowCardNumber ? View.VISIBLE : View.GONE);
        cvv.setVisibility(mShowCVV ? View.VISIBLE : View.GONE);
        postal.setVisibility(mShowZip ? View.VISIBLE : View.GONE);

        // With neither CVV nor postal, expiration is the last field, so its action becomes Done,
        // which its editor listener also checks.
        if (!mShowCVV && !mShowZip) {
            expiration.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }


        detailsInAnim = AnimationUtils.loadAnimation(context, R.anim.card_editor_details_in);
        detailsOutAnim = AnimationUtils.loadAnimation(context, R.anim.card_editor_details_out);
        numberInAnim = AnimationUtils.loadAnimation(context, R.anim.card_editor_number_in);
        numberOutAnim = AnimationUtils.loadAnimation(context, R.anim.card_editor_number_out);
        // Runs the override below with the current flag, copying it to all four child fields.
        setSaveEnabled(isSaveEnabled());
    }

    /**
     * Does not check mShowCardNumber itself; both callers check it before calling.
     */
    private void flipBackToNumber() {
        animator.animateTo(number, numberInAnim, detailsOutAnim);
        if(this.mOnAnimateListener!=null)
            this.mOnAnimateListener.OnShowCardNumber();
    }

    private void flipCardImage(final ImageView glyphView, @DrawableRes int newGlyph) {
        glyphView.startAnimation(new FlipAnimation(glyphView, newGlyph, false));
    }

    /**
     * The instance checks mark the field in error on failure, while the static checks beside them
     * are pure and used where the caller decides whether to flag.
     */
    private boolean isCVVValid(String cvvString, CreditCard.Brand cardBrand) {
        if (StringUtils.isEmpty(cvvString) ||
                cardBrand == null ||
                !cvvValid(cvvString, cardBrand)) {
            cvv.onError();
            return false;
        }
        return true;
    }

    private static boolean cvvValid(String cvvString, CreditCard.Brand cardBrand) {
        // For a brand whose CVV length is 3, "123" passes while "12" and "1234" fail.
        return cvvString.length() == cardBrand.getCvvLength();
    }

    private boolean isExpirationValid(String expirationString) {
        if (StringUtils.isEmpty(expirationString) ||
                !expirationValid(expirationString)) {
            expiration.onError();
            return false;
        }
        return true;
    }

    private boolean isZipValid(String zipString) {
        if (!zipValid(zipString)) {
            postal.onError();
            return false;
        }
        return true;
    }

    private static boolean expirationValid(String expirationString) {
        // Only the digit count is checked, e.g. "1225" passes; the month and year values are not
        // checked.
        return expirationString.length() == 4;
    }

    private boolean zipValid(String zipString) {
        // Only the length is checked: "1234" passes, "123" fails, whatever the characters.
        return zipString.length() > 3;
    }

    private String readCardNumber() {
        return StringUtils.removeSpaces(number.getText());
    }

    private String readCardNumberLastDigits() {
        String cardNumber = readCardNumber();
        // Needs at least four digits; with fewer, the start index is negative and substring
        // throws.
        return cardNumber.substring(cardNumber.length() - 4);
    }

    /**
     * @return a valid {@link CreditCard} object if the fields are properly
     * formatted. Returns null if the card is invalid.
     */
    public CreditCard getCard() {
        // With the number hidden, the card starts with an empty number and the current brand.
        final CreditCard result;
        if (mShowCardNumber) {
            result = number.getCard();
        } else {
            result = new CreditCard("", cardBrand);
        }

        // A null result is possible only when the number is shown, which keeps result non-null
        // below.
        if (mShowCardNumber && result == null) {
            return null;
        }

        String cardExpiration = extractCardExpiration();
        String cardCVV = extractCvv();
        String cardPostal = extractPostal();

        final boolean isValid;
        // The chain stops at the first failure, so only that field is flagged; expiration is
        // always checked, even though it has no show flag.
        if (!isExpirationValid(cardExpiration)) {
            isValid = false;
        } else if (mShowCVV && !isCVVValid(cardCVV, result.getBrand())) {
            isValid = false;
        } else if (mShowZip && !isZipValid(cardPostal)) {
            isValid = false;
        } else {
            isValid = true;
        }
        if (isValid) {
            // CVV and postal text are stored even when those fields are hidden and were not
            // checked.
            result.setExpiration(cardExpiration);
            result.setCvv(cardCVV);
            result.setZip(cardPostal);
            return result;
        } else {
            return null;
        }
    }


    private String extractCardExpiration() {
        // Separators are dropped, so "12/25" becomes "1225".
        return StringUtils.removeNonDigits(expiration.getText());
    }

    /**
     * CVV and postal are returned as typed, with no stripping or trimming.
     */
    private String extractCvv(){
        return cvv.getText().toString();
    }

    private String extractPostal(){
        return postal.getText().toString();
    }



    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When attached with an empty number, the number child is shown and the listener is told,
        // whichever child was showing.
        if (mShowCardNumber && StringUtils.isEmpty(number.getText())) {
            flipBackToNumber();
        }

    }


    private void focusNextView(View nextView) {
        nextView.requestFocus();
    }

    @Override
    public void onBrandChanged(CreditCard.Brand brand) {
        // The glyph flips only on an actual change, so a repeated report of the same brand does
        // not replay the animation.
        if (brand != cardBrand) {
            flipCardImage(cardGlyph, brand.getImageResource());
        }
        cardBrand = brand;
        cvvScrubber.setBrand(cardBrand);
        int cvvLength = cardBrand.getCvvLength();
        cvvTextWatcher.setLength(cvvLength);
        // The minimum width fits four or three zeros in the field's own paint, so the field is
        // sized to the expected CVV length.
        if (cvvLength >= 4) {
            cvv.setMinWidth((int) cvv
                    .getPaint()
                    .measureText("0000", 0, 4));
        } else {
            cvv.setMinWidth((int) cvv
                    .getPaint()
                    .measureText("000", 0, 3));
        }
    }


    @Override
    public void setSaveEnabled(boolean enabled) {
        // Called from the end of the constructor, when all four child fields have been found.
        super.setSaveEnabled(enabled);
        number.setSaveEnabled(enabled);
        cvv.setSaveEnabled(enabled);
        expiration.setSaveEnabled(enabled);
        postal.setSaveEnabled(enabled);
    }


    /**
     * Runs the full getCard check, so it also flags the first invalid field.
     */
    public boolean hasCard() {
        return getCard() != null;
    }


    public void setBrand(String brandString) {
        // Converts the string to a brand and follows the same path as a brand reported by the
        // number field.
        onBrandChanged(CardUtils.getBrandFromString(brandString));
    }

    public boolean isShowCVV() {
        return mShowCVV;
    }

    public void setShowCVV(boolean showCVV) {
        mShowCVV = showCVV;
        invalidate();
        requestLayout();
    }

    public boolean isShowCardNumber() {
        return mShowCardNumber;
    }

    public void setShowCardNumber(boolean showCardNumber) {
        mShowCardNumber = showCardNumber;
        invalidate();
        requestLayout();
    }

    public boolean isShowZip() {
        return mShowZip;
    }

    public void setShowZip(boolean showZip) {
        mShowZip = showZip;
        invalidate();
        requestLayout();
    }


    /**
     * Returns the raw text of each field, formatting included and unvalidated, together with the
     * current brand.
     */
    public PartialCard getPartialCard() {

        return new PartialCard(this.cardBrand,number.getText().toString(),
                cvv.getText().toString(),expiration.getText().toString(),
                postal.getText().toString());
    }


    public void setExpiration(String expiryString) {
        // The text passes through the watchers attached in the constructor.
        this.expiration.setText(expiryString);
    }

    public void setNumber(String number) {
        this.number.setText(number);
    }

    public void setNumberLastDigits(String lastDigits){
        // Sets the label directly; it is not checked against the number field.
        this.numberLastDigits.setText(lastDigits);
    }

    public void setOnAnimateListener(OnAnimateListener onAnimateListener) {
        // Only one listener is kept; a new one replaces the old, and null stops the callbacks.
        this.mOnAnimateListener = onAnimateListener;
    }
}
