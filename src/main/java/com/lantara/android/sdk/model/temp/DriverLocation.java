package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Vehicle;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver Location
 * <p>
 * A model representing the location properties of a drive session driver.
 * </p>
 */
public class DriverLocation {
    /**
     * Maps JSON "_id" onto Id. There are no setters, so every field here is filled only by
     * deserialization.
     */
    @SerializedName("_id")
    private String Id;
    /**
     * Starts empty, so a missing key gives an empty list; a missing bearing reads as 0.
     */
    private List<Float> currentLoc = new ArrayList<>();
    /**
     * null when absent from JSON.
     */
    private Vehicle vehicle;
    private float currentLocBearing;

    /**
    * Get Current Loc
    * <p>
    * Gets current location for drive session driver location.
    * </p>
    *
    * @return currentLoc
    */
    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    /**
    * Get Current Loc Bearing
    * <p>
    * Gets current location bearing for drive session driver location.
    * </p>
    *
    * @return currentLocBearing
    */
    public float getCurrentLocBearing() {
        return currentLocBearing;
    }

    /**
    * Get Id
    * <p>
    * Gets id for drive session driver location.
    * </p>
    *
    * @return Id
    */
    public String getId() {
        return Id;
    }

    /**
    * Get Vehicle
    * <p>
    * Gets vehicle for drive session driver location.
    * </p>
    *
    * @return vehicle
    */
    public Vehicle getVehicle() {
        return vehicle;
    }
}
