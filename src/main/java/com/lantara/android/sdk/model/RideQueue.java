/*
 * Holds three lists of driver rides, accepted, pending and available, each starting empty.
 * getFuture and getOnDemand split the available list in two by asking each ride's isFutureRide,
 * building a fresh list on every call, while the plain getters hand back the stored lists
 * themselves.
 */
package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * RideQueue holds accepted, pending and available rides.
 * Available rides can be split into future and on-demand rides.
 */
public class RideQueue {

    @Expose
    private List<DriverRide> accepted = new ArrayList<>();
    @Expose
    private List<DriverRide> pending = new ArrayList<>();
    @Expose
    private List<DriverRide> available = new ArrayList<>();

    /**
     * Preserves the order of available; a null available list, possible through setAvailable,
     * makes size() throw.
     */
    public List<DriverRide> getFuture() {
        List<DriverRide> futureRides = new ArrayList<>();
        DriverRide ride;
        for (int i = 0; i < available.size(); i++) {
            ride = available.get(i);
            if (ride.isFutureRide()) {
                futureRides.add(ride);
            }
        }
        return futureRides;
    }

    /**
     * Takes exactly the rides getFuture rejects, evaluating isFutureRide again for each one.
     */
    public List<DriverRide> getOnDemand() {
        List<DriverRide> onDemandRides = new ArrayList<>();
        DriverRide ride;
        for (int i =0; i < available.size(); i++) {
            ride = available.get(i);
            if (!ride.isFutureRide()) {
                onDemandRides.add(ride);
            }
        }
        return onDemandRides;
    }


    public List<DriverRide> getAccepted() {
        return accepted;
    }

    public List<DriverRide> getAvailable() {
        return available;
    }

    public List<DriverRide> getPending() {
        return pending;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through the getters.
     */
    public void setAccepted(List<DriverRide> accepted) {
        this.accepted = accepted;
    }

    public void setAvailable(List<DriverRide> available) {
        this.available = available;
    }

    public void setPending(List<DriverRide> pending) {
        this.pending = pending;
    }
}
