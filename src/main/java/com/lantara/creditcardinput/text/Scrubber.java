/*
 * Implementations never touch the view: they take both texts and return one, and the watcher
 * writes the result back.
 */
package com.lantara.creditcardinput.text;

/**
 * Turns what the user typed into what the field shows. ScrubbingTextWatcher hands it the text
 * before and after each change.
 */
public interface Scrubber {

    /**
     * @param oldText the field's text before the change
     * @param newText the field's text after the change
     * @return the text the field should show; returning oldText rejects the change
     */
    String scrub(String oldText, String newText);

    /**
     * Told when typed content is rejected as invalid.
     */
    interface OnInvalidContentListener {
        /**
         * The listener is not told which field raised the error.
         */
        void onError();
    }
}
