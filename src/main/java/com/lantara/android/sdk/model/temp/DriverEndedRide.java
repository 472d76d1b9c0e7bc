/*
 * Extends Ride with a rider that can be read and set, so one object carries both the ride fields
 * and its rider.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.google.gson.annotations.Expose;

/**
 * A ride as the driver sees it when it ends: the Ride fields plus the rider.
 */
public class DriverEndedRide extends Ride {
    @Expose private User rider;

    public User getRider() {
        return rider;
    }

    public void setRider(User rider) {
        this.rider = rider;
    }
}
