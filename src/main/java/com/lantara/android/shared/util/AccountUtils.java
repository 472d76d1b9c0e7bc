package com.lantara.android.shared.util;

import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Utility functions related to account functions.
 *
 */
public class AccountUtils {

    /**
     * Creates a PhoneNumber object from a national number and country code.  This is the format
     * that LibPhoneNumber interacts the easiest.
     *
     * @param nationalNumber A national number.
     * @param countryCode Country code for national number.
     * @return A PhoneNumber object based on the arguments.
     */
    public static Phonenumber.PhoneNumber createPhoneNumber(String nationalNumber, String countryCode) {
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        // Non-numeric text throws NumberFormatException, and leading zeros are lost because the
        // number is stored as a long.
        phoneNumber.setNationalNumber(Long.valueOf(nationalNumber));
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // countryCode is a region such as "US" and becomes its calling code, 1; an unknown region
        // gives 0.
        phoneNumber.setCountryCode(phoneUtil.getCountryCodeForRegion(countryCode));
        return phoneNumber;
    }

    /**
     * Formats a phone number into E164 format.
     *
     * @param phoneNumber PhoneNumber to format.
     * @return E164 formatted phone number.
     */
    public static String formatPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // E164 is a plus sign, the calling code and the national number with no separators.
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Validates an email address.
     *
     * @param target An email address to validates.
     * @return true if the email address is well formed, false otherwise.
     */
    public static boolean isEmailValid(CharSequence target) {
        // target must not be null, since matcher() rejects null input.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Validates a phone number.
     *
     * @param phoneNumber A phone number to validate.
     * @return true if the phone number is valid for its region, false otherwise.
     */
    public static boolean isPhoneValid(Phonenumber.PhoneNumber phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The region comes from the number itself, so this checks the number against the region
        // its own calling code and digits point to.
        String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
        return phoneUtil.isValidNumberForRegion(phoneNumber, regionCode);

    }
}
