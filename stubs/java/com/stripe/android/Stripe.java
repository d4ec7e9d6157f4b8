// Stand-in for Stripe's Stripe client (stripe-android 1.x), a billing service that is not rebuilt
// here: creating a token answers onError (unpaid), on the main thread, unless a test's own call to
// setTestTokenSuccess(true) lets it succeed; then onSuccess gets a token with a generated id
// holding the card.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.UUID;

public class Stripe {
    private static volatile boolean tokenSuccess;

    /** Test only: whether createToken succeeds from now on. */
    public static void setTestTokenSuccess(boolean succeed) {
        tokenSuccess = succeed;
    }

    /**
     * The key is ignored and nothing is sent, whereas Stripe's client posts the card with this key
     * to Stripe's API.
     */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        final boolean succeed = tokenSuccess;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (succeed) {
                    String id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                    callback.onSuccess(new Token(id, false, new Date(), false, card));
                } else {
                    callback.onError(new Exception("card payments are not available"));
                }
            }
        });
    }
}
