package com.lantara.creditcardinput.data;

/**
 * This is an immutable holder. Values are kept exactly as passed, with no validation or null
 * check, so any field may be null or hold any string.
 */
public class PartialCard {

    private final CreditCard.Brand brand;
    private final String cvv;
    private final String expiration;
    private final String number;
    private final String zip;

    /**
     * @param brand      The card brand
     * @param number     The card number
     * @param expiration The expiration date
     * @param cvv        The security code
     * @param zip        The postal code
     */
    public PartialCard(CreditCard.Brand brand, String number,
                       String expiration, String cvv, String zip) {
        this.brand = brand;
        this.expiration = expiration;
        this.cvv = cvv;
        this.number = number;
        this.zip = zip;
    }

    public CreditCard.Brand getBrand() {
        return brand;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getNumber() {
        return number;
    }

    public String getZip() {
        return zip;
    }

}
