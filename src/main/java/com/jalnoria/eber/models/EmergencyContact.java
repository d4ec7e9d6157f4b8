/*
 * Holds one contact's id, name and phone together with an int flag that says whether to share
 * every ride with them; the flag can be changed on the same object after an update.
 */
package com.jalnoria.eber.models;

/**
 * A contact the user shares ride details with (ResponseParser.parseEmergencyContacts and the
 * add/update replies of EmergencyContactsActivity).
 */
public class EmergencyContact {
    private String id;
    private String name;
    /**
     * Stored as a String, so any "+" or leading zeros are kept as given.
     */
    private String phone;
    /**
     * An int flag rather than a boolean; it is 0 until set.
     */
    private int isAlwaysShareRideDetail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIsAlwaysShareRideDetail(int isAlwaysShareRideDetail) {
        this.isAlwaysShareRideDetail = isAlwaysShareRideDetail;
    }

    public int getIsAlwaysShareRideDetail() {
        return isAlwaysShareRideDetail;
    }
}
