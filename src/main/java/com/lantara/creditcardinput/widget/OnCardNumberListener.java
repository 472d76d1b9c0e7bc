/*
 * Reports after each number change either the complete valid card or that it is not valid yet.
 */
package com.lantara.creditcardinput.widget;

import com.lantara.creditcardinput.data.CreditCard;

/**
 * Told after each change of the card number whether it now makes a complete, valid card.
 */
public interface OnCardNumberListener {
    void onCardNumberValid(CreditCard creditCard);

    void onCardNumberInvalid();
}
