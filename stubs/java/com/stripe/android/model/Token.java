// Stand-in for com.stripe.android.model.Token (Stripe Android SDK), written from this app's call:
// getId(). See Stripe.createToken for the id's format.
package com.stripe.android.model;

public final class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
