// Stand-in for Stripe's Card (stripe-android 1.x): the card checks are done for real, offline:
// number by length and the Luhn sum, expiry not past, CVC length by brand.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private static final String AMERICAN_EXPRESS = "American Express";
    private static final String DISCOVER = "Discover";
    private static final String JCB = "JCB";
    private static final String DINERS_CLUB = "Diners Club";
    private static final String VISA = "Visa";
    private static final String MASTERCARD = "MasterCard";
    private static final String UNKNOWN = "Unknown";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    /** Spaces and dashes in the number are dropped. */
    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        for (int i = number.length() - 1, odd = 0; i >= 0; i--, odd ^= 1) {
            int digit = number.charAt(i) - '0';
            sum += odd == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        String brand = getBrand();
        int length = AMERICAN_EXPRESS.equals(brand) ? 15 : DINERS_CLUB.equals(brand) ? 14 : 16;
        return sum % 10 == 0 && number.length() == length;
    }

    /** A two-digit year is taken in the current century; the card runs to its month's end. */
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? now.get(Calendar.YEAR) / 100 * 100 + expYear : expYear;
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d+")) {
            return false;
        }
        String brand = getBrand();
        return AMERICAN_EXPRESS.equals(brand) ? cvc.length() == 4
                : UNKNOWN.equals(brand) ? cvc.length() == 3 || cvc.length() == 4 : cvc.length() == 3;
    }

    private String getBrand() {
        String n = number == null ? "" : number;
        if (n.matches("3[47].*")) {
            return AMERICAN_EXPRESS;
        } else if (n.matches("(60|62|64|65).*")) {
            return DISCOVER;
        } else if (n.matches("35.*")) {
            return JCB;
        } else if (n.matches("(300|301|302|303|304|305|309|36|38|39).*")) {
            return DINERS_CLUB;
        } else if (n.matches("4.*")) {
            return VISA;
        } else if (n.matches("(2221|222[2-9]|22[3-9]|2[3-6]|27[01]|2720|5[1-5]).*")) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? null : number.substring(number.length() - 4);
    }

    /** Stripe fills these from its own records only; nothing does here. */
    public String getCurrency() {
        return null;
    }

    public String getCountry() {
        return null;
    }
}
