/*
 * Extends DriverEndedRide with an accepted driver and a service level, and offers a factory that
 * lifts an existing DriverEndedRide into this type by copying its fields.
 */
package com.lantara.android.sdk.model.temp;

import com.google.gson.annotations.Expose;

public class DriverRide extends DriverEndedRide {
    @Expose private AcceptedDriverNoDriveSession acceptedDriver;
    @Expose private DriverServiceLevel serviceLevel;

    /**
     * Copies each listed field from endedRide through its getter into the matching setter of a new
     * instance; getStartTimeUTCOffset feeds setRideStartTimeUTCOffset despite the differing names.
     * acceptedDriver and serviceLevel stay null in the result, and a null endedRide throws
     * NullPointerException at getId().
     */
    public static DriverRide CreateDriverRide(DriverEndedRide endedRide) {
        DriverRide ride = new DriverRide();
        ride.setId(endedRide.getId());
        ride.setDistance(endedRide.getDistance());
        ride.setWaitingTime(endedRide.getWaitingTime());
        ride.setRider(endedRide.getRider());
        ride.setFrom(endedRide.getFrom());
        ride.setTo(endedRide.getTo());
        ride.setRideEndTime(endedRide.getRideEndTime());
        ride.setStartTime(endedRide.getStartTime());
        ride.setCouponCode(endedRide.getCouponCode());
        ride.setDriverNotes(endedRide.getDriverNotes());
        ride.setTransaction(endedRide.getTransaction());
        ride.setPassengers(endedRide.getPassengers());
        ride.setPricing(endedRide.getPricing());
        ride.setExtras(endedRide.getExtras());
        ride.setStatus(endedRide.getStatus());
        ride.setScheduledTime(endedRide.getScheduledTime());
        ride.setRideStartedTime(endedRide.getRideStartedTime());
        ride.setRideStartTimeUTCOffset(endedRide.getStartTimeUTCOffset());
        ride.setStartLoc(endedRide.getStartLoc());
        ride.setDestLoc(endedRide.getDestLoc());
        ride.setRatedByDriver(endedRide.isRatedByDriver());
        ride.setLevelType(endedRide.getLevelType());
        return ride;
    }

    public AcceptedDriverNoDriveSession getAcceptedDriver() {
        return acceptedDriver;
    }

    /**
     * With no setter, serviceLevel is filled from outside this class only by reflection such as
     * Gson.
     */
    public DriverServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    public void setAcceptedDriver(AcceptedDriverNoDriveSession driver) {
        this.acceptedDriver = driver;
    }
}
