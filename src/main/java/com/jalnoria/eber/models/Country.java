/*
 * Holds one country's name and phone code together with the bounds a phone number's length must
 * fall between, all set through setters.
 */
package com.jalnoria.eber.models;

/**
 * One entry of the server's country list (ResponseParser.parseCountries): phone code and the
 * allowed phone number lengths.
 */
public class Country {
    /**
     * A String, so a leading "+" or zeros are kept as given.
     */
    private String countryPhoneCode;
    private String countryName;
    /**
     * Both lengths are 0 until set, and the class does not check that the minimum is at most the
     * maximum.
     */
    private int phoneNumberMaxLength;
    private int phoneNumberMinLength;

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getPhoneNumberMaxLength() {
        return phoneNumberMaxLength;
    }

    public void setPhoneNumberMaxLength(int phoneNumberMaxLength) {
        this.phoneNumberMaxLength = phoneNumberMaxLength;
    }

    public int getPhoneNumberMinLength() {
        return phoneNumberMinLength;
    }

    public void setPhoneNumberMinLength(int phoneNumberMinLength) {
        this.phoneNumberMinLength = phoneNumberMinLength;
    }
}
