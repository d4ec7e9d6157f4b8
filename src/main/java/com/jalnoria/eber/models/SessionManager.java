/*
 * Holds one process-wide store of the live trip, its provider, the fare breakdown and the pickup
 * city's settings, shared by every screen through getInstance(). Reply parsing writes values
 * through the setters, and the trip, invoice and map screens read them back. The getters return
 * the fields themselves; only the language list keeps one fixed object whose contents change.
 * clearData() is the single reset path. It runs once from the constructor and again whenever a
 * session must start over, so it also decides every value a screen sees before the first reply
 * arrives.
 */
package com.jalnoria.eber.models;

import java.util.ArrayList;

/**
 * The current trip, its provider and the pickup city's booking data, kept in memory for the
 * screens of one session. clearData() empties it so that a new login starts without a trip.
 * Getters with no setter are values no reply the parser reads carries; they keep their empty
 * value.
 */
public class SessionManager {
    /**
     * Built eagerly when the class is initialised, so getInstance() never returns null and all
     * callers read and write the same fields.
     */
    private static final SessionManager instance = new SessionManager();

    /**
     * The field is final, so the list object never changes; setLanguages and clearData only change
     * its contents, and a reference taken from getLanguages() stays valid for the whole process.
     */
    private final ArrayList<Language> languages = new ArrayList<>();
    private int tripStatus;
    private int isProviderAccepted;
    private int isTripEnd;
    private int isProviderRated;
    private int paymentMode;
    private String uniqueId;
    private String pickupAddress;
    /**
     * Pickup coordinates are plain doubles, so a session without a pickup reads 0.0, 0.0, a real
     * map point, instead of null.
     */
    private double sourceLatitude;
    private double sourceLongitude;
    private String destinationAddress;
    /**
     * Destination coordinates are text rather than doubles; the no-destination case is the text
     * noted on getDestinationLatitude, not a number, so readers compare strings before parsing.
     */
    private String destinationLatitude;
    private String destinationLongitude;
    private String providerId;
    private String providerFirstName;
    private String providerLastName;
    private String providerProfileImage;
    private String providerPhone;
    private String providerCountryPhoneCode;
    private String providerLatitude;
    private String providerLongitude;
    private String carModel;
    private String carNumber;
    private String mapPinImageUrl;
    private String currency;
    private int unit;
    /**
     * Fare parts are doubles that read 0.0 after clearData, so a screen that reads them before the
     * invoice values arrive gets zero rather than a missing value.
     */
    private double total;
    private double totalAfterSurgeFees;
    private double promoPayment;
    private double referralPayment;
    private double cancellationFee;
    private boolean fixedFare;
    private boolean isTipEnabled;
    private int isPromoUsed;
    private int tripType;
    private double tripTypeAmount;
    private double priceForWaitingTime;
    private String waitingTimeStartAfterMinute;
    private int totalWaitTime;
    private String serverTime;
    private String timeZone;
    private boolean fixedRateAvailable;
    private double estimatedFare;
    private double distance;
    private int time;
    private double baseFare;
    private int surgeFlag;
    private double discount;
    private double totalAfterPayment;
    private int isPaid;
    private int isInvoiceShown;
    private int tripAction;
    private String destinationGeocode;

    /**
     * Private, so getInstance() is the only way to reach the store.
     */
    private SessionManager() {
        // Field initialisers have already run, so languages exists here; the call matters mainly
        // for destinationGeocode, which would otherwise start as null rather than the "" clearData
        // gives it.
        clearData();
    }

    /**
     * Always the same object, so state left by one screen is what the next one sees.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Resets every value, in place, since screens keep this instance.
     */
    public void clearData() {
        // Chained assignment sets every String field to null, so getters such as getCurrency() or
        // getProviderPhone() return null until the next trip reply fills them, and callers that
        // format them must allow for null.
        uniqueId = pickupAddress = destinationAddress = destinationLatitude =
                destinationLongitude = providerId = providerFirstName = providerLastName =
                providerProfileImage = providerPhone = providerCountryPhoneCode =
                providerLatitude = providerLongitude = carModel = carNumber = mapPinImageUrl =
                currency = waitingTimeStartAfterMinute = serverTime = timeZone = null;
        // Every int goes to 0; for getTripStatus() that is none of the listed status values, and
        // for getPaymentMode() it is the card value.
        tripStatus = isProviderAccepted = isTripEnd = isProviderRated = paymentMode = unit =
                isPromoUsed = tripType = totalWaitTime = time = surgeFlag = isPaid =
                isInvoiceShown = tripAction = 0;
        // The int literal 0 widens to 0.0 in each double of the chain.
        sourceLatitude = sourceLongitude = total = totalAfterSurgeFees = promoPayment =
                referralPayment = cancellationFee = tripTypeAmount = priceForWaitingTime =
                estimatedFare = distance = baseFare = discount = totalAfterPayment = 0;
        // getIsTipEnabled() and isFixedRateAvailable() read false until the city data sets them
        // again.
        fixedFare = isTipEnabled = fixedRateAvailable = false;
        destinationGeocode = "";
        // Emptied in place rather than replaced, so an adapter bound to the list shows zero items
        // after a reset.
        languages.clear();
    }

    /**
     * Never null: the list is filled in place, so an adapter keeps seeing it.
     */
    public ArrayList<Language> getLanguages() {
        return languages;
    }

    /**
     * Copies the elements into the kept list, so later changes to the caller's list do not reach
     * the session; the argument must not be null, because addAll would throw only after clear()
     * had already emptied the list.
     */
    public void setLanguages(ArrayList<Language> languages) {
        this.languages.clear();
        this.languages.addAll(languages);
    }

    /**
     * Provider status of the trip (is_provider_status): 1 accepted, 2 coming, 4 arrived, 6 started,
     * 9 completed; the trip and feedback screens set 2 when they hand back to the map.
     */
    public int getTripStatus() {
        return tripStatus;
    }

    /**
     * Stored as given with no range check, so a value outside the listed statuses is kept and
     * returned unchanged.
     */
    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    public int getIsProviderAccepted() {
        return isProviderAccepted;
    }

    public void setIsProviderAccepted(int isProviderAccepted) {
        this.isProviderAccepted = isProviderAccepted;
    }

    public int getIsTripEnd() {
        return isTripEnd;
    }

    public void setIsTripEnd(int isTripEnd) {
        this.isTripEnd = isTripEnd;
    }

    public void setIsProviderRated(int isProviderRated) {
        this.isProviderRated = isProviderRated;
    }

    /**
     * 0 card, 1 cash.
     */
    public int getPaymentMode() {
        return paymentMode;
    }

    /**
     * Any int is accepted; only 0 and 1 carry the meanings noted on the getter.
     */
    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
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

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public double getSourceLatitude() {
        return sourceLatitude;
    }

    public void setSourceLatitude(double sourceLatitude) {
        this.sourceLatitude = sourceLatitude;
    }

    public double getSourceLongitude() {
        return sourceLongitude;
    }

    public void setSourceLongitude(double sourceLongitude) {
        this.sourceLongitude = sourceLongitude;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    /**
     * The text "null" when the trip has no destination.
     */
    public String getDestinationLatitude() {
        return destinationLatitude;
    }

    public void setDestinationLatitude(String destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public String getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(String destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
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

    public String getProviderProfileImage() {
        return providerProfileImage;
    }

    public void setProviderProfileImage(String providerProfileImage) {
        this.providerProfileImage = providerProfileImage;
    }

    public String getProviderPhone() {
        return providerPhone;
    }

    public void setProviderPhone(String providerPhone) {
        this.providerPhone = providerPhone;
    }

    public String getProviderCountryPhoneCode() {
        return providerCountryPhoneCode;
    }

    public void setProviderCountryPhoneCode(String providerCountryPhoneCode) {
        this.providerCountryPhoneCode = providerCountryPhoneCode;
    }

    public void setProviderLatitude(String providerLatitude) {
        this.providerLatitude = providerLatitude;
    }

    public void setProviderLongitude(String providerLongitude) {
        this.providerLongitude = providerLongitude;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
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

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotalAfterSurgeFees() {
        return totalAfterSurgeFees;
    }

    public void setTotalAfterSurgeFees(double totalAfterSurgeFees) {
        this.totalAfterSurgeFees = totalAfterSurgeFees;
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

    public double getCancellationFee() {
        return cancellationFee;
    }

    public void setCancellationFee(double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public void setFixedFare(boolean fixedFare) {
        this.fixedFare = fixedFare;
    }

    public boolean getIsTipEnabled() {
        return isTipEnabled;
    }

    public void setIsTipEnabled(boolean isTipEnabled) {
        this.isTipEnabled = isTipEnabled;
    }

    public int getIsPromoUsed() {
        return isPromoUsed;
    }

    public void setIsPromoUsed(int isPromoUsed) {
        this.isPromoUsed = isPromoUsed;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public void setTripTypeAmount(double tripTypeAmount) {
        this.tripTypeAmount = tripTypeAmount;
    }

    public double getPriceForWaitingTime() {
        return priceForWaitingTime;
    }

    public void setPriceForWaitingTime(double priceForWaitingTime) {
        this.priceForWaitingTime = priceForWaitingTime;
    }

    public void setWaitingTimeStartAfterMinute(String waitingTimeStartAfterMinute) {
        this.waitingTimeStartAfterMinute = waitingTimeStartAfterMinute;
    }

    /**
     * Seconds waited so far; negative while the free waiting time lasts.
     */
    public int getTotalWaitTime() {
        return totalWaitTime;
    }

    /**
     * A negative value is stored as is, which is how the free waiting period described on the
     * getter is carried.
     */
    public void setTotalWaitTime(int totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public String getServerTime() {
        return serverTime;
    }

    /**
     * Kept as the reply's text; nothing here parses it or applies getTimeZone() to it.
     */
    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Whether the city lets the user ask for a fixed fare.
     */
    public boolean isFixedRateAvailable() {
        return fixedRateAvailable;
    }

    public void setFixedRateAvailable(boolean fixedRateAvailable) {
        this.fixedRateAvailable = fixedRateAvailable;
    }

    public double getEstimatedFare() {
        return estimatedFare;
    }

    public void setEstimatedFare(double estimatedFare) {
        this.estimatedFare = estimatedFare;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    /**
     * surgeFlag, discount, totalAfterPayment, isInvoiceShown and tripAction are written only by
     * clearData, so these getters return 0 or 0.0 for the life of the process.
     */
    public int getSurgeFlag() {
        return surgeFlag;
    }

    public double getDiscount() {
        return discount;
    }

    public double getTotalAfterPayment() {
        return totalAfterPayment;
    }

    public int getIsPaid() {
        return isPaid;
    }

    /**
     * An int flag rather than a boolean; any value is stored and read back unchanged.
     */
    public void setIsPaid(int isPaid) {
        this.isPaid = isPaid;
    }

    public int getIsInvoiceShown() {
        return isInvoiceShown;
    }

    public int getTripAction() {
        return tripAction;
    }

    /**
     * Returns "" rather than null, because clearData is its only writer.
     */
    public String getDestinationGeocode() {
        return destinationGeocode;
    }
}
