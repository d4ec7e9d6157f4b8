/*
 * Pairs an int payment id with the name shown for it; both are filled through setters after
 * construction.
 */
package com.jalnoria.eber.models;

/**
 * A payment method offered in a city: the server's gateways, or the cash entry the trip screen
 * adds itself.
 */
public class PaymentGateway {
    private int paymentId;
    private String name;

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
