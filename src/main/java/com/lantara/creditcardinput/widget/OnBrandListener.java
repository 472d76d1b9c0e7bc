/*
 * A single callback that carries the newly guessed card brand.
 */
package com.lantara.creditcardinput.widget;

import com.lantara.creditcardinput.data.CreditCard;

/**
 * Told when the brand guessed from the typed card number changes.
 */
public interface OnBrandListener {
    void onBrandChanged(CreditCard.Brand brand);
}
