// Stand-in for com.stripe.android.TokenCallback (Stripe Android SDK), written from this app's
// calls: the onSuccess(Token)/onError(Exception) callback of Stripe.createToken.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
