/*
 * A process-wide holder for one invoice's breakdown, filled field by field through setters and
 * read back through getters, with no logic between them. Each setter overwrites the stored value,
 * so a field keeps the previous invoice's value until it is set again. Before anything is set, the
 * numbers read 0, the flag false and the strings null.
 */
package com.jalnoria.eber.models;

/**
 * The invoice of the last trip whose invoice was parsed (ResponseParser.parseInvoice, also run by
 * parseTripDetail). Amounts are in the trip's currency, distances in its unit, times in minutes.
 */
public class AppSettings {
    /**
     * Created eagerly when the class loads and never replaced, so every caller of getInstance
     * shares these same fields.
     */
    private static final AppSettings instance = new AppSettings();

    /**
     * Stored exactly as given; the class applies no formatting or conversion to the amounts it
     * sits beside.
     */
    private String currency;
    /**
     * A bare int code that the class never interprets, so the distance fields only make sense read
     * together with it.
     */
    private int unit;
    /**
     * These codes are kept as ints and are not checked against any set of values here.
     */
    private int paymentMode;
    private String invoiceNumber;
    private int tripType;
    private double tripTypeAmount;
    /**
     * This is a real boolean, unlike isMinFareUsed and isPendingPayments, which are ints; compare
     * those with a number rather than treating them as true or false.
     */
    private boolean fixedFare;
    private double fixedPrice;
    private int isMinFareUsed;
    private double minFare;
    private int isPendingPayments;
    private double basePrice;
    /**
     * This is whole units while totalDistance is a double; comparing the two widens the int, e.g.
     * 3 against 4.7 becomes 3.0 < 4.7.
     */
    private int basePriceDistance;
    private double pricePerUnitDistance;
    private double priceForTotalTime;
    private double priceForWaitingTime;
    /**
     * tax, userCityTax and providerCityTax are set separately from taxFee, userCityTaxFee and
     * providerCityTaxFee, and none of them is derived from another here.
     */
    private double tax;
    private double userCityTax;
    private double providerCityTax;
    /**
     * Cost parts and totals are stored separately, and nothing here recomputes total from the
     * parts, so total is exactly what was set even if the parts add up differently.
     */
    private double distanceCost;
    private double timeCost;
    private double waitingTimeCost;
    private double surgeFee;
    private double surgeMultiplier;
    private double totalDistance;
    private double totalTime;
    private double totalWaitingTime;
    private double taxFee;
    /**
     * Amounts are binary doubles, so a sum built from parts can carry rounding, e.g. 0.1 + 0.2
     * gives 0.30000000000000004; round to the currency's decimals before showing or comparing.
     */
    private double total;
    private double totalAfterTaxFees;
    /**
     * The payment split fields are independent; setting one never adjusts remainingPayment or any
     * other share.
     */
    private double promoPayment;
    private double referralPayment;
    private double walletPayment;
    private double remainingPayment;
    private double cardPayment;
    private double cashPayment;
    private double tipAmount;
    private double tollAmount;
    /**
     * User and provider fees are kept apart, with one miscellaneous fee and one city tax fee for
     * each side.
     */
    private double userMiscellaneousFee;
    private double userCityTaxFee;
    private double providerMiscellaneousFee;
    private double providerCityTaxFee;

    private AppSettings() {
    }

    /**
     * Returns the same object on every call, and the class has no reset, so clearing a previous
     * invoice means setting each field again.
     */
    public static AppSettings getInstance() {
        return instance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getTripType() {
        return tripType;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public double getTripTypeAmount() {
        return tripTypeAmount;
    }

    public void setTripTypeAmount(double tripTypeAmount) {
        this.tripTypeAmount = tripTypeAmount;
    }

    public boolean isFixedFare() {
        return fixedFare;
    }

    public void setFixedFare(boolean fixedFare) {
        this.fixedFare = fixedFare;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public int getIsMinFareUsed() {
        return isMinFareUsed;
    }

    public void setIsMinFareUsed(int isMinFareUsed) {
        this.isMinFareUsed = isMinFareUsed;
    }

    public double getMinFare() {
        return minFare;
    }

    public void setMinFare(double minFare) {
        this.minFare = minFare;
    }

    public void setIsPendingPayments(int isPendingPayments) {
        this.isPendingPayments = isPendingPayments;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public int getBasePriceDistance() {
        return basePriceDistance;
    }

    public void setBasePriceDistance(int basePriceDistance) {
        this.basePriceDistance = basePriceDistance;
    }

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public double getPriceForTotalTime() {
        return priceForTotalTime;
    }

    public void setPriceForTotalTime(double priceForTotalTime) {
        this.priceForTotalTime = priceForTotalTime;
    }

    public void setPriceForWaitingTime(double priceForWaitingTime) {
        this.priceForWaitingTime = priceForWaitingTime;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getUserCityTax() {
        return userCityTax;
    }

    public void setUserCityTax(double userCityTax) {
        this.userCityTax = userCityTax;
    }

    public double getProviderCityTax() {
        return providerCityTax;
    }

    public void setProviderCityTax(double providerCityTax) {
        this.providerCityTax = providerCityTax;
    }

    public double getDistanceCost() {
        return distanceCost;
    }

    public void setDistanceCost(double distanceCost) {
        this.distanceCost = distanceCost;
    }

    public double getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(double timeCost) {
        this.timeCost = timeCost;
    }

    public double getWaitingTimeCost() {
        return waitingTimeCost;
    }

    public void setWaitingTimeCost(double waitingTimeCost) {
        this.waitingTimeCost = waitingTimeCost;
    }

    public double getSurgeFee() {
        return surgeFee;
    }

    public void setSurgeFee(double surgeFee) {
        this.surgeFee = surgeFee;
    }

    public double getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setSurgeMultiplier(double surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(double totalTime) {
        this.totalTime = totalTime;
    }

    public double getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(double totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public double getTaxFee() {
        return taxFee;
    }

    public void setTaxFee(double taxFee) {
        this.taxFee = taxFee;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setTotalAfterTaxFees(double totalAfterTaxFees) {
        this.totalAfterTaxFees = totalAfterTaxFees;
    }

    public double getPromoPayment() {
        return promoPayment;
    }

    public void setPromoPayment(double promoPayment) {
        this.promoPayment = promoPayment;
    }

    public double getReferralPayment() {
        return referralPayment;
    }

    public void setReferralPayment(double referralPayment) {
        this.referralPayment = referralPayment;
    }

    public double getWalletPayment() {
        return walletPayment;
    }

    public void setWalletPayment(double walletPayment) {
        this.walletPayment = walletPayment;
    }

    public double getRemainingPayment() {
        return remainingPayment;
    }

    public void setRemainingPayment(double remainingPayment) {
        this.remainingPayment = remainingPayment;
    }

    public double getCardPayment() {
        return cardPayment;
    }

    public void setCardPayment(double cardPayment) {
        this.cardPayment = cardPayment;
    }

    public double getCashPayment() {
        return cashPayment;
    }

    public void setCashPayment(double cashPayment) {
        this.cashPayment = cashPayment;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public double getTollAmount() {
        return tollAmount;
    }

    public void setTollAmount(double tollAmount) {
        this.tollAmount = tollAmount;
    }

    public double getUserMiscellaneousFee() {
        return userMiscellaneousFee;
    }

    public void setUserMiscellaneousFee(double userMiscellaneousFee) {
        this.userMiscellaneousFee = userMiscellaneousFee;
    }

    public double getUserCityTaxFee() {
        return userCityTaxFee;
    }

    public void setUserCityTaxFee(double userCityTaxFee) {
        this.userCityTaxFee = userCityTaxFee;
    }

    public double getProviderMiscellaneousFee() {
        return providerMiscellaneousFee;
    }

    public void setProviderMiscellaneousFee(double providerMiscellaneousFee) {
        this.providerMiscellaneousFee = providerMiscellaneousFee;
    }

    public double getProviderCityTaxFee() {
        return providerCityTaxFee;
    }

    public void setProviderCityTaxFee(double providerCityTaxFee) {
        this.providerCityTaxFee = providerCityTaxFee;
    }
}
