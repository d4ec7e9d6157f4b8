/*
 * One eagerly created instance holds the addresses of the trip being booked and the user's saved
 * places; it only stores values in fields and does no lookups of its own. Callers set the pickup
 * and destination fields one by one as each is chosen. reset and clearDestination wipe those
 * fields, while the home and work fields and the default position stay. Until set, coordinates and
 * strings are null, home and work coordinates read 0.0, and the destination address is "".
 */
package com.jalnoria.eber.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * In-memory cache of the booking addresses (pickup, destination and the pickup's city) and of the
 * user's saved home and work addresses.
 */
public class AppPreferences {
    /**
     * Created when the class loads; the private constructor makes it the only instance, and its
     * fields last only as long as the process.
     */
    private static final AppPreferences instance = new AppPreferences();

    private LatLng defaultLatLng;
    private LatLng pickupLatLng;
    private String pickupAddress;
    private String pickupDisplay;
    private LatLng destinationLatLng;
    /**
     * This starts as "" rather than null, matching what clearDestination writes, so callers can
     * test isEmpty() without a null check.
     */
    private String destinationAddress = "";
    private String destinationShortAddress;
    private String city;
    private String country;
    private String subAdminCity;
    private String homeAddress;
    private String homeShortAddress;
    /**
     * Home and work positions are kept as two doubles each, unlike the LatLng fields; they read
     * 0.0 until set, and reset leaves them untouched.
     */
    private double homeLat;
    private double homeLng;
    private String workAddress;
    private String workShortAddress;
    private double workLat;
    private double workLng;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Forgets the pickup, the destination and the city; the saved addresses stay.
     */
    public void reset() {
        pickupLatLng = null;
        // The chained assignment sets all five strings to null in one statement; order does not
        // matter, since each gets the same value.
        pickupAddress = pickupDisplay = city = country = subAdminCity = null;
        // Delegating here leaves the destination in exactly the clearDestination state: a null
        // position and "" strings, not null.
        clearDestination();
    }

    public void clearDestination() {
        destinationLatLng = null;
        // Both strings become "", so after a clear getDestinationShortAddress returns "", even
        // though it was null before any destination was set.
        destinationAddress = destinationShortAddress = "";
    }

    /**
     * The device's last known position.
     */
    public LatLng getDefaultLatLng() {
        return defaultLatLng;
    }

    public void setDefaultLatLng(LatLng defaultLatLng) {
        this.defaultLatLng = defaultLatLng;
    }

    public LatLng getPickupLatLng() {
        return pickupLatLng;
    }

    public void setPickupLatLng(LatLng pickupLatLng) {
        this.pickupLatLng = pickupLatLng;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    /**
     * The pickup address in its short form.
     */
    public String getPickupDisplay() {
        return pickupDisplay;
    }

    public void setPickupDisplay(String pickupDisplay) {
        this.pickupDisplay = pickupDisplay;
    }

    /**
     * null while no destination is chosen.
     */
    public LatLng getDestinationLatLng() {
        return destinationLatLng;
    }

    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    /**
     * "" while no destination is chosen.
     */
    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getDestinationShortAddress() {
        return destinationShortAddress;
    }

    public void setDestinationShortAddress(String destinationShortAddress) {
        this.destinationShortAddress = destinationShortAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The pickup's sub-admin area, or its admin area when it has none.
     */
    public String getSubAdminCity() {
        return subAdminCity;
    }

    public void setSubAdminCity(String subAdminCity) {
        this.subAdminCity = subAdminCity;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getHomeShortAddress() {
        return homeShortAddress;
    }

    public void setHomeShortAddress(String homeShortAddress) {
        this.homeShortAddress = homeShortAddress;
    }

    public double getHomeLat() {
        return homeLat;
    }

    public void setHomeLat(double homeLat) {
        this.homeLat = homeLat;
    }

    public double getHomeLng() {
        return homeLng;
    }

    public void setHomeLng(double homeLng) {
        this.homeLng = homeLng;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }

    public String getWorkShortAddress() {
        return workShortAddress;
    }

    public void setWorkShortAddress(String workShortAddress) {
        this.workShortAddress = workShortAddress;
    }

    public double getWorkLat() {
        return workLat;
    }

    public void setWorkLat(double workLat) {
        this.workLat = workLat;
    }

    public double getWorkLng() {
        return workLng;
    }

    public void setWorkLng(double workLng) {
        this.workLng = workLng;
    }
}
