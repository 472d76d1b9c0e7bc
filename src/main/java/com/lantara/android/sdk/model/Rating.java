/*
 * Carries one rating record: who gave it, the ride and drive sessions it refers to, a message, a
 * score and a creation time, with plain getters and setters for building or reading it.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rating {

    /**
     * createdAt stays a raw String; no date parsing happens in this class.
     */
    @Expose
    private String createdAt;
    @Expose
    private String driveSession;
    /**
     * The JSON key is _id, so Id is filled from that key rather than from one named Id.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String message;
    @Expose
    private String name;
    /**
     * No range check is made; setRating stores any int as given.
     */
    @Expose
    private int rating;
    @Expose
    private String rideSession;
    @Expose
    private String rider;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDriveSession() {
        return driveSession;
    }

    public String getId() {
        return Id;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    public String getRideSession() {
        return rideSession;
    }

    public String getRider() {
        return rider;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDriveSession(String driveSession) {
        this.driveSession = driveSession;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRideSession(String rideSession) {
        this.rideSession = rideSession;
    }

    public void setRider(String rider) {
        this.rider = rider;
    }
}
