// Stand-in for Stripe's Token (stripe-android 1.x).
package com.stripe.android.model;

import java.util.Date;

public class Token {
    private final String id;
    private final Card card;

    /**
     * Only id and card are kept, whereas Stripe's Token also keeps livemode, created and used.
     */
    public Token(String id, boolean livemode, Date created, Boolean used, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
