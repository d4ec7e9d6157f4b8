/*
 * One object per vehicle type. Each fare value is stored exactly as given, and nothing here
 * computes a fare from them. The surge window is kept as strings alongside a separate boolean
 * flag, and the class does not relate the two. Selection lives in the public active field rather
 * than in any collection.
 */
package com.jalnoria.eber.models;

/**
 * A vehicle type offered in the pickup city with its fares and surge window
 * (ResponseParser.parseCityTypes). active marks the type chosen on the map.
 */
public class ServiceRequest {
    /**
     * Public and mutable, with a default of false. Nothing here clears it on other instances, so
     * whoever sets it must keep only one type active.
     */
    public boolean active;
    private String typeId;
    private String typeName;
    private String description;
    private String typeImageUrl;
    private String mapPinImageUrl;
    private String currency;
    /**
     * A bare int code that is not interpreted here; basePriceDistance and pricePerUnitDistance are
     * only meaningful together with it.
     */
    private int unit;
    private int maxSpace;
    /**
     * Whole units, while the price fields are doubles; multiplying them widens the int, e.g. 2 ×
     * 1.25 gives 2.5.
     */
    private int basePriceDistance;
    /**
     * Fare amounts are doubles in this type's currency, with no rounding applied on set.
     */
    private double basePrice;
    private double pricePerUnitDistance;
    private double priceForTotalTime;
    private double priceForWaitingTime;
    private double minimumFare;
    private double cancellationFee;
    private double tax;
    private double providerProfit;
    private String createdAt;
    private String updatedAt;
    /**
     * The hours are Strings, so compare them as numbers: as text, "9".compareTo("22") is positive,
     * which orders 9 after 22.
     */
    private String surgeStartHour;
    private String surgeEndHour;
    /**
     * A String here, while AppSettings keeps its surge multiplier as a double. Convert it before
     * use, e.g. Double.parseDouble("1.5") gives 1.5; a null value throws NullPointerException and
     * "" throws NumberFormatException.
     */
    private String surgeMultiplier;
    /**
     * Set independently of the hour strings, so the hours may hold values even when this flag is
     * false.
     */
    private boolean surgeHours;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypeImageUrl() {
        return typeImageUrl;
    }

    public void setTypeImageUrl(String typeImageUrl) {
        this.typeImageUrl = typeImageUrl;
    }

    public String getMapPinImageUrl() {
        return mapPinImageUrl;
    }

    public void setMapPinImageUrl(String mapPinImageUrl) {
        this.mapPinImageUrl = mapPinImageUrl;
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

    /**
     * Seats of the vehicle.
     */
    public int getMaxSpace() {
        return maxSpace;
    }

    public void setMaxSpace(int maxSpace) {
        this.maxSpace = maxSpace;
    }

    /**
     * Distance, in the city's unit, that the base price covers.
     */
    public int getBasePriceDistance() {
        return basePriceDistance;
    }

    public void setBasePriceDistance(int basePriceDistance) {
        this.basePriceDistance = basePriceDistance;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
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

    public double getMinimumFare() {
        return minimumFare;
    }

    public void setMinimumFare(double minimumFare) {
        this.minimumFare = minimumFare;
    }

    public void setCancellationFee(double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setProviderProfit(double providerProfit) {
        this.providerProfit = providerProfit;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Whole hour, e.g. "22", at which surge pricing starts.
     */
    public String getSurgeStartHour() {
        return surgeStartHour;
    }

    public void setSurgeStartHour(String surgeStartHour) {
        this.surgeStartHour = surgeStartHour;
    }

    public String getSurgeEndHour() {
        return surgeEndHour;
    }

    public void setSurgeEndHour(String surgeEndHour) {
        this.surgeEndHour = surgeEndHour;
    }

    public String getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setSurgeMultiplier(String surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    /**
     * Whether the type has a surge window at all.
     */
    public boolean isSurgeHours() {
        return surgeHours;
    }

    public void setSurgeHours(boolean surgeHours) {
        this.surgeHours = surgeHours;
    }
}
