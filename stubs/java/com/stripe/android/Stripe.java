// Stand-in for com.stripe.android.Stripe (Stripe Android SDK 4.x), written from this app's calls:
// new Stripe(Context), setDefaultPublishableKey(String) and createToken(Card, TokenCallback).
// No card data leaves the device: createToken checks the card as Stripe would (number, expiry,
// CVC) and makes a token whose id carries only the card's brand, last four digits and expiry:
//   tok_<brand>_<last4>_<MM>_<YYYY>    e.g. tok_visa_4242_12_2031
// that is "tok", the card brand as one lower-case word (visa, mastercard, amex, discover, jcb,
// diners, or unknown for any other number), the last four digits of the number, the expiry month
// as two digits and the expiry year as four, joined by underscores. Never the whole number or the
// CVC. The replacement API server turns this id into the rider's card. The callback runs later on
// the main thread, as with the real SDK.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Locale;

public class Stripe {

    private String defaultPublishableKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Stripe(Context context) {
    }

    public void setDefaultPublishableKey(String publishableKey) {
        defaultPublishableKey = publishableKey;
    }

    /**
     * defaultPublishableKey is never read here, so a token is made even when no key was set;
     * Stripe's SDK refuses to create a token without a publishable key.
     */
    public void createToken(final Card card, final TokenCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateNumber()) {
                    callback.onError(new Exception("Your card number is incorrect."));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new Exception("Your card's expiration date is invalid."));
                } else if (!card.validateCVC()) {
                    callback.onError(new Exception("Your card's security code is invalid."));
                } else {
                    callback.onSuccess(new Token(tokenId(card)));
                }
            }
        });
    }

    private static String tokenId(Card card) {
        return String.format(Locale.US, "tok_%s_%s_%02d_%04d", brandSlug(card.getBrand()), card.getLast4(),
                card.getExpMonth(), card.getExpYear());
    }

    private static String brandSlug(String brand) {
        switch (brand) {
            case Card.VISA:
                return "visa";
            case Card.MASTERCARD:
                return "mastercard";
            case Card.AMERICAN_EXPRESS:
                return "amex";
            case Card.DISCOVER:
                return "discover";
            case Card.JCB:
                return "jcb";
            case Card.DINERS_CLUB:
                return "diners";
            default:
                return "unknown";
        }
    }
}
