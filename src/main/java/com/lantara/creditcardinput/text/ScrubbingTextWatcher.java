/*
 * Attach one instance per field, with its Scrubber. beforeTextChanged remembers the text;
 * afterTextChanged scrubs the new text, writes any difference back and may fire the validate
 * callback. Writing back re-enters both methods, and the scrubbing flag makes them return at once.
 */
package com.lantara.creditcardinput.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites the field's text through a {@link Scrubber} after every change, and calls back once
 * the scrubbed text reaches a set length.
 */
public class ScrubbingTextWatcher implements TextWatcher {

    private final Scrubber scrubber;
    private final EditText editText;

    private String beforeText = "";
    /** The field's text after the last change, as scrubbed. */
    protected String afterText = "";

    private int validateLength;
    private OnValidateCallback onValidateCallback;
    /** Set while the scrubbed text is written back, which fires this watcher again. */
    private boolean scrubbing;

    public ScrubbingTextWatcher(Scrubber scrubber, EditText editText) {
        this.scrubber = scrubber;
        this.editText = editText;
    }

    /**
     * Calls callback with the text each time a change leaves it exactly length characters long.
     */
    public void setOnValidateCallback(int length, OnValidateCallback callback) {
        this.validateLength = length;
        this.onValidateCallback = callback;
    }

    public void setLength(int length) {
        this.validateLength = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Skipped during the write-back, so beforeText keeps the user's text from before the edit
        // rather than the unscrubbed text.
        if (!scrubbing) {
            beforeText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (scrubbing) {
            return;
        }
        final String typed = s.toString();
        afterText = scrubber.scrub(beforeText, typed);
        // Only a changed result is written back, so text that is already in form keeps its cursor
        // position.
        if (!afterText.equals(typed)) {
            scrubbing = true;
            s.replace(0, s.length(), afterText);
            scrubbing = false;
            // After every rewrite the caret moves to the end, even when the edit was in the middle
            // of the text.
            editText.setSelection(s.length());
        }
        // Fires only on a change. With length 19, "4242 4242 4242 4242" fires once, and a rejected
        // keystroke that leaves the same text does not fire again.
        if (onValidateCallback != null && afterText.length() == validateLength
                && !afterText.equals(beforeText)) {
            onValidateCallback.OnValidate(afterText);
        }
    }

    public interface OnValidateCallback {
        void OnValidate(String contents);
    }
}
