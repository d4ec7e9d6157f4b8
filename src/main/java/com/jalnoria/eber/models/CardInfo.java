/*
 * A plain holder for one saved card. Setters store each value as given, without parsing the date
 * strings or checking the flag.
 */
package com.jalnoria.eber.models;

/**
 * A saved payment card as the server lists it (ResponseParser.parsePaymentCards and parseCard).
 */
public class CardInfo {
    private String id;
    private String cardType;
    /**
     * Kept as a String, so leading zeros such as "0042" survive.
     */
    private String lastFour;
    private String createdAt;
    private String updatedAt;
    private String paymentToken;
    private String customerId;
    /**
     * An int flag rather than a boolean; it stays 0 until set, so compare it with 1 instead of
     * testing it for non-zero.
     */
    private int isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * 1 marks the card the server charges by default.
     */
    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
