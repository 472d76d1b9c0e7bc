/*
 * Holds a ride record mapped from JSON by Gson, with getters and setters over plain fields and no
 * logic between them. Its nine status booleans are independent flags: each setter touches only its
 * own, and nothing here keeps them exclusive, so several can read true at once. Location fields
 * are float lists, times are Date values apart from createdAt, and the company object is reached
 * through getGroup and setGroup rather than by its field name.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Offer;
import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.Transaction;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RideNoAcceptedDriver {
    /**
     * Maps the JSON key "_id" onto Id.
     */
    @Expose @SerializedName("_id") private String Id;
    @Expose private Transaction transaction;
    @Expose private String from;
    @Expose private String to;
    @Expose private String couponCode;
    @Expose private String driverNotes;
    /**
     * This waitingTime, not the waitTime field further down, is the one getWaitingTime and
     * setWaitingTime read and write.
     */
    @Expose private int waitingTime;
    @Expose private float distance;
    @Expose private RideExtras rideCustomFields;
    @Expose private Pricing pricing;
    /**
     * Serialized under the key "company" because the field name sets the key; only the accessors
     * call it group.
     */
    @Expose private Company company;
    @Expose private int levelType;
    /**
     * Each status flag defaults to false and changes only through its own setter or
     * deserialization.
     */
    @Expose private boolean statusConfirmed;
    @Expose private boolean statusInProgress;
    @Expose private boolean statusDriverCancelled;
    @Expose private boolean statusDriverReported;
    @Expose private boolean statusArrived;
    @Expose private boolean statusComplete;
    @Expose private boolean statusRiderNoShow;
    @Expose private boolean statusRiderCancelled;
    @Expose private boolean statusRiderReported;
    @Expose private int waitTime;
    /**
     * Holds the service level as a String, unlike pricing and company, which are held as objects.
     */
    @Expose private String serviceLevel;
    @Expose private Date scheduledTime;
    @Expose private boolean ratedByDriver;
    @Expose private boolean ratedByRider;
    /**
     * Kept as the raw String from JSON, while the Date fields below are parsed with whatever date
     * format the Gson instance is configured with.
     */
    @Expose private String createdAt;
    @Expose private Date startTime;
    @Expose private Date rideEndTime;
    @Expose private Date rideStartedTime;
    /**
     * Null until set or deserialized, unlike the location lists below.
     */
    @Expose private List<Offer> offers;
    @Expose private int passengers;
    /**
     * Start as empty lists, so a new instance, or one read by Gson from JSON lacking these keys,
     * returns an empty list rather than null; the setters may still store null.
     */
    @Expose private List<Float> endLoc = new ArrayList<>();
    @Expose private List<Float> destLoc = new ArrayList<>();
    @Expose private List<Float> currentLoc = new ArrayList<>();
    @Expose private List<Float> startLoc = new ArrayList<>();

    /**
     * Writes company, the same field getGroup reads.
     */
    public void setGroup(Company company) {
        this.company = company;
    }

    /**
     * Writes pricing, the field getPricing reads.
     */
    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public List<Float> getDestLoc() {
        return destLoc;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public List<Float> getEndLoc() {
        return endLoc;
    }

    public String getFrom() {
        return from;
    }

    public Company getGroup() {
        return company;
    }

    public String getId() {
        return Id;
    }

    public int getLevelType() {
        return levelType;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<Offer> getOffers() {
        return offers;
    }

    /**
     * Returns 0 when passengers was never set or deserialized.
     */
    public int getPassengers() {
        return passengers;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public RideExtras getRideCustomFields() {
        return rideCustomFields;
    }

    public Date getRideEndTime() {
        return rideEndTime;
    }

    public Date getRideStartedTime() {
        return rideStartedTime;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public List<Float> getStartLoc() {
        return startLoc;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getTo() {
        return to;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public boolean isRatedByDriver() {
        return ratedByDriver;
    }

    public boolean isRatedByRider() {
        return ratedByRider;
    }

    public boolean isStatusArrived() {
        return statusArrived;
    }

    public boolean isStatusComplete() {
        return statusComplete;
    }

    public boolean isStatusConfirmed() {
        return statusConfirmed;
    }

    public boolean isStatusDriverCancelled() {
        return statusDriverCancelled;
    }

    public boolean isStatusDriverReported() {
        return statusDriverReported;
    }

    public boolean isStatusInProgress() {
        return statusInProgress;
    }

    public boolean isStatusRiderCancelled() {
        return statusRiderCancelled;
    }

    public boolean isStatusRiderNoShow() {
        return statusRiderNoShow;
    }

    public boolean isStatusRiderReported() {
        return statusRiderReported;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Stores the reference as given, so later changes the caller makes to that list show through
     * getCurrentLoc.
     */
    public void setCurrentLoc(List<Float> currentLoc) {
        this.currentLoc = currentLoc;
    }

    public void setDestLoc(List<Float> destLoc) {
        this.destLoc = destLoc;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public void setEndLoc(List<Float> endLoc) {
        this.endLoc = endLoc;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    /**
     * Stores the list as given; the caller's later edits to it show through getOffers.
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public void setPassengers(int passengers) { this.passengers = passengers; }

    public void setRatedByDriver(boolean ratedByDriver) {
        this.ratedByDriver = ratedByDriver;
    }

    public void setRatedByRider(boolean ratedByRider) {
        this.ratedByRider = ratedByRider;
    }

    public void setRideCustomFields(RideExtras rideCustomFields) {
        this.rideCustomFields = rideCustomFields;
    }

    /**
     * Stores the Date as given; Date is mutable, so changing it afterwards also changes this
     * ride's end time.
     */
    public void setRideEndTime(Date rideEndTime) {
        this.rideEndTime = rideEndTime;
    }

    public void setRideStartedTime(Date rideStartedTime) {
        this.rideStartedTime = rideStartedTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public void setStartLoc(List<Float> startLoc) {
        this.startLoc = startLoc;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets only statusArrived; the other status flags keep their values.
     */
    public void setStatusArrived(boolean statusArrived) {
        this.statusArrived = statusArrived;
    }

    public void setStatusComplete(boolean statusComplete) {
        this.statusComplete = statusComplete;
    }

    public void setStatusConfirmed(boolean statusConfirmed) {
        this.statusConfirmed = statusConfirmed;
    }

    public void setStatusDriverCancelled(boolean statusDriverCancelled) {
        this.statusDriverCancelled = statusDriverCancelled;
    }

    public void setStatusDriverReported(boolean statusDriverReported) {
        this.statusDriverReported = statusDriverReported;
    }

    public void setStatusInProgress(boolean statusInProgress) {
        this.statusInProgress = statusInProgress;
    }

    public void setStatusRiderCancelled(boolean statusRiderCancelled) {
        this.statusRiderCancelled = statusRiderCancelled;
    }

    public void setStatusRiderNoShow(boolean statusRiderNoShow) {
        this.statusRiderNoShow = statusRiderNoShow;
    }

    public void setStatusRiderReported(boolean statusRiderReported) {
        this.statusRiderReported = statusRiderReported;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Writes waitingTime only; waitTime is left as it was.
     */
    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }
}
