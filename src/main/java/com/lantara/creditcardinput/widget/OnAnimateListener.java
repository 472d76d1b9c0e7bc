/*
 * Callbacks for the card view's two page flips, one for each direction.
 */
package com.lantara.creditcardinput.widget;

/**
 * Told when the card view flips between its number page and its details page.
 */
public interface OnAnimateListener {
    void OnShowCardDetails();

    void OnShowCardNumber();
}
