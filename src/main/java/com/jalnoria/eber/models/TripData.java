/*
 * Carries one trip row from the parsed reply to the history, detail and scheduled-trip screens as
 * a plain holder with no logic of its own. Each value is set once and read back unchanged:
 * amounts, times and distances stay as the reply's text, coordinates are LatLng objects, and the
 * travelled path stays as the raw JSONArray. Nothing is derived or checked here, so formatting and
 * unit handling belong to the code that shows the values.
 */
package com.jalnoria.eber.models;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

/**
 * One trip of the user's history, its detail, or a scheduled trip (ResponseParser.parseTripHistory,
 * parseTripDetail and parseScheduledTrips). TripHistoryActivity also uses it for date header rows.
 */
public class TripData {
    /**
     * Any field never set keeps its Java default, null for objects and 0 for numbers, so a row
     * built without trip data returns null from most getters.
     */
    private String tripId;
    /**
     * A value separate from tripId; the two are set independently and need not match.
     */
    private String uniqueId;
    private String date;
    private String time;
    private String scheduledDate;
    private String scheduledTime;
    /**
     * Amounts, durations and distances are strings, so no rounding or unit conversion happens in
     * this class; getUnit() carries the unit separately.
     */
    private String total;
    private String totalTime;
    private String totalDistance;
    private String currency;
    private int unit;
    private String sourceAddress;
    private String destinationAddress;
    /**
     * Held as map LatLng objects rather than the text or doubles SessionManager keeps for
     * coordinates.
     */
    private LatLng sourceLatLng;
    private LatLng destinationLatLng;
    private JSONArray startTripToEndTripLocations;
    private String providerFirstName;
    private String providerLastName;
    private String providerPicture;
    private String providerPhone;
    /**
     * Status flags are ints rather than booleans, so whatever number the reply sends is kept as
     * is.
     */
    private int isTripCompleted;
    private int isTripCancelled;
    private int isTripCancelledByUser;
    /**
     * Holds a double, unlike the int flags beside it.
     */
    private double isCancellationFee;
    private int isProviderRated;
    private int isUserRated;
    private int isInvoiceAvailable;

    public String getTripId() {
        return tripId;
    }

    /**
     * Set and returned as given; nothing here checks that it is non-null or non-empty.
     */
    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    /**
     * The trip number shown to the user.
     */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The scheduled pair is separate from date and time; an object whose scheduled setters were
     * never called returns null from both scheduled getters.
     */
    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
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

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public LatLng getSourceLatLng() {
        return sourceLatLng;
    }

    public void setSourceLatLng(LatLng sourceLatLng) {
        this.sourceLatLng = sourceLatLng;
    }

    /**
     * null when the trip has no destination.
     */
    public LatLng getDestinationLatLng() {
        return destinationLatLng;
    }

    /**
     * Accepts null, which is how the no-destination case of the getter arises.
     */
    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    /**
     * The travelled path: an array of [latitude, longitude] pairs.
     */
    public JSONArray getStartTripToEndTripLocations() {
        return startTripToEndTripLocations;
    }

    /**
     * Stores the array itself, not a copy, so later changes to the caller's array show through the
     * getter.
     */
    public void setStartTripToEndTripLocations(JSONArray startTripToEndTripLocations) {
        this.startTripToEndTripLocations = startTripToEndTripLocations;
    }

    public String getProviderFirstName() {
        return providerFirstName;
    }

    public void setProviderFirstName(String providerFirstName) {
        this.providerFirstName = providerFirstName;
    }

    public String getProviderLastName() {
        return providerLastName;
    }

    public void setProviderLastName(String providerLastName) {
        this.providerLastName = providerLastName;
    }

    public String getProviderPicture() {
        return providerPicture;
    }

    public void setProviderPicture(String providerPicture) {
        this.providerPicture = providerPicture;
    }

    public void setProviderPhone(String providerPhone) {
        this.providerPhone = providerPhone;
    }

    public int getIsTripCompleted() {
        return isTripCompleted;
    }

    /**
     * Any int is stored; callers decide which values count as completed.
     */
    public void setIsTripCompleted(int isTripCompleted) {
        this.isTripCompleted = isTripCompleted;
    }

    public void setIsTripCancelled(int isTripCancelled) {
        this.isTripCancelled = isTripCancelled;
    }

    public int getIsTripCancelledByUser() {
        return isTripCancelledByUser;
    }

    public void setIsTripCancelledByUser(int isTripCancelledByUser) {
        this.isTripCancelledByUser = isTripCancelledByUser;
    }

    public void setIsCancellationFee(double isCancellationFee) {
        this.isCancellationFee = isCancellationFee;
    }

    public int getIsProviderRated() {
        return isProviderRated;
    }

    public void setIsProviderRated(int isProviderRated) {
        this.isProviderRated = isProviderRated;
    }

    /**
     * No reply the parser reads carries this flag, so it stays 0.
     */
    public int getIsUserRated() {
        return isUserRated;
    }

    /**
     * No reply the parser reads carries this flag, so it stays 0.
     */
    public int getIsInvoiceAvailable() {
        return isInvoiceAvailable;
    }
}
