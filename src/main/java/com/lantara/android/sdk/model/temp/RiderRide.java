/*
 * Extends Ride with an exposed accepted driver. It has only a getter, so the app reads this value
 * and never sets it.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Ride;
import com.google.gson.annotations.Expose;

/**
 * A ride as the rider sees it: the Ride fields plus the accepted driver, which stays null until a
 * driver takes the ride.
 */
public class RiderRide extends Ride {
    @Expose private AcceptedDriver acceptedDriver;

    public AcceptedDriver getAcceptedDriver() {
        return acceptedDriver;
    }
}
