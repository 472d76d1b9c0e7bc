/*
 * Reports every backspace to registered listeners and shakes the field when told its content is
 * invalid. Hardware key presses reach the listeners through onKeyDown whatever the field holds.
 * Soft-keyboard deletions come through a wrapped input connection, which reports them to the
 * listeners only when the field is already empty. All three constructors run init, so the shake
 * animation always has its listener before onError can start it.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.lantara.creditcardinput.text.Scrubber;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.validation.ShakeAnimationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A card details field (expiration, CVV, postal code). It shakes on {@link #onError()} and tells
 * its delete-key listeners about every backspace, including one on an empty field, which sends
 * no text change.
 */
public class CreditCardEditText extends AppCompatEditText implements Scrubber.OnInvalidContentListener {

    /**
     * Kept in registration order with duplicates allowed, so a listener added twice is called
     * twice for each backspace.
     */
    private final List<OnDeleteKeyListener> onDeleteKeyListeners = new ArrayList<>();
    /**
     * One animation per field, given its listener in init.
     */
    private final Animation shakeAnim = new ShakeAnimation();

    public CreditCardEditText(Context context) {
        super(context);
        init();
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        shakeAnim.setAnimationListener(new ShakeAnimationListener(this, true));
    }

    public void addOnDeleteKeyListener(OnDeleteKeyListener listener) {
        onDeleteKeyListeners.add(listener);
    }

    /**
     * Marks the content as invalid: the field shakes with its text in the error colour.
     */
    @Override
    public void onError() {
        startAnimation(shakeAnim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listeners run before the superclass handles the key, so on a non-empty field they
        // still see the text as it was before the deletion.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            notifyDeleteKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the superclass gives no connection, null is passed on unchanged and no wrapper is
        // made.
        if (connection == null) {
            return null;
        }
        // Soft keyboards delete through the input connection rather than with key events, and
        // on an empty field that call changes nothing, so it is reported here.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // length() is read before super deletes anything, so it is the length before this
                // call. A beforeLength of 0 only removes text after the cursor, which is not a
                // backspace.
                if (length() == 0 && beforeLength > 0) {
                    notifyDeleteKey();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    private void notifyDeleteKey() {
        // Iterating over a copy lets a listener register another listener during its callback
        // without a ConcurrentModificationException.
        for (OnDeleteKeyListener listener : new ArrayList<>(onDeleteKeyListeners)) {
            listener.onDeleteKey(this);
        }
    }

    public interface OnDeleteKeyListener {
        void onDeleteKey(EditText editText);
    }
}
