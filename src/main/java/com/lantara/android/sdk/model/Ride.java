/*
 * Models one ride as exchanged with the server: places and coordinate lists, notes, flight
 * details, pricing, transaction, offers, status and a set of timestamps, plus an optional linked
 * return ride of the same type. Most fields carry @Expose; cancellation, waypoints and type do
 * not, so a Gson instance set to require @Expose skips them. Plain getters and setters read and
 * write the fields, and isFutureRide is the one method with logic, comparing scheduledTime against
 * the clock. Nested enums and constant holders give the string values for status, ride type and
 * assignment lists, and RideUpdateParams groups values for an update.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Ride {

    @Expose
    private String airline;
    /**
     * The serialized name equals the field name, so this annotation does not change the JSON key.
     */
    @Expose
    @SerializedName("extras")
    private RideExtras extras;
    private Cancellation cancellation;
    @Expose
    private Company company;
    @Expose
    private String couponCode;
    @Expose
    private float distance;
    @Expose
    private String createdAt;
    @Expose
    private String customerNotes;
    /**
     * Coordinate lists start empty rather than null, so a freshly built Ride can be read without
     * null checks; a setter replaces the list with the caller's own instance, and getters hand
     * back that same instance.
     */
    @Expose
    private List<Float> currentLoc = new ArrayList<Float>();
    @Expose
    private List<Float> destLoc = new ArrayList<Float>();
    @Expose
    private List<Float> endLoc = new ArrayList<Float>();
    @Expose
    private String driverNotes;
    @Expose
    private String flightNumber;
    @Expose
    private String from;
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private int levelType;
    @Expose
    private List<Offer> offers;
    @Expose
    private int passengers;
    @Expose
    private Pricing pricing;
    @Expose
    private String reservationNumber;
    @Expose
    private Date returnTime;
    /**
     * Read from the returnData key; it is another Ride, so a return trip nests a full ride object,
     * which may itself be null.
     */
    @Expose
    @SerializedName("returnData")
    private Ride returnRide;
    @Expose
    private Date rideEndTime;
    @Expose
    private Date rideStartedTime;
    @Expose
    private Date scheduledTime;
    @Expose
    private Date startTime;
    @Expose
    private int startTimeOffset;
    @Expose
    private int startTimeUTCOffset;
    @Expose
    private String startTimeZone;
    @Expose
    private List<Float> startLoc = new ArrayList<Float>();
    @Expose
    private String status;
    @Expose
    private String to;
    @Expose
    private Transaction transaction;
    @Expose
    private int waitingTime;
    @Expose
    private boolean ratedByDriver;
    @Expose
    private boolean ratedByRider;
    private List<Waypoint> waypoints;
    private String type;

    public String getAirline() {
        return airline;
    }

    public Cancellation getCancellation() {
        return cancellation;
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

    public String getCustomerNotes() {
        return customerNotes;
    }

    public List<Float> getDestLoc() {
        return destLoc;
    }

    public float getDistance() {
        return distance;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public List<Float> getEndLoc() {
        return endLoc;
    }

    public RideExtras getExtras() {
        return extras;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getFrom() {
        return from;
    }

    /**
     * getGroup and setGroup read and write the company field; no accessor is named after company.
     */
    public Company getGroup() {
        return company;
    }

    public String getId() {
        return Id;
    }

    public int getLevelType() {
        return levelType;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public int getPassengers() {
        return passengers;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public String getReservationNumber() {
        return reservationNumber;
    }

    public Ride getReturnRide() {
        return returnRide;
    }

    public Date getReturnTime() {
        return returnTime;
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

    public List<Float> getStartLoc() {
        return startLoc;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getStartTimeOffset() {
        return startTimeOffset;
    }

    public int getStartTimeUTCOffset() {
        return startTimeUTCOffset;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public String getStatus() {
        return status;
    }

    public String getTo() {
        return to;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getType() {
        return type;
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

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrentLoc(List<Float> currentLoc) {
        this.currentLoc = currentLoc;
    }

    public void setCustomerNotes(String customerNotes) {
        this.customerNotes = customerNotes;
    }

    public void setDestLoc(List<Float> destLoc) {
        this.destLoc = destLoc;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public void setEndLoc(List<Float> endLoc) {
        this.endLoc = endLoc;
    }

    public void setExtras(RideExtras extras) {
        this.extras = extras;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGroup(Company company) {
        this.company = company;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public void setRatedByDriver(boolean ratedByDriver) {
        this.ratedByDriver = ratedByDriver;
    }

    public void setRatedByRider(boolean ratedByRider) {
        this.ratedByRider = ratedByRider;
    }

    public void setReturnRide(Ride returnRide) { this.returnRide = returnRide; }

    public void setReturnTime(Date returnTime) { this.returnTime = returnTime; }

    public void setRideEndTime(Date rideEndTime) {
        this.rideEndTime = rideEndTime;
    }

    /**
     * Writes startTimeUTCOffset despite its name; there is no setter for startTimeOffset or
     * startTimeZone.
     */
    public void setRideStartTimeUTCOffset(int startTimeUTCOffset) {
        this.startTimeUTCOffset = startTimeUTCOffset;
    }

    public void setRideStartedTime(Date rideStartedTime) {
        this.rideStartedTime = rideStartedTime;
    }

    public void setScheduledTime(Date scheduledTime) { this.scheduledTime = scheduledTime; }

    public void setStartLoc(List<Float> startLoc) {
        this.startLoc = startLoc;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    /**
     * Returns true when the scheduled time, shifted by the device's default time-zone offset at
     * that instant, falls after now plus five minutes. Example: with an offset of +2 h (7,200,000
     * ms), a ride scheduled at 10:00 UTC becomes 12:00; at 11:00 UTC the threshold is 11:05, so
     * the result is true. A shifted time equal to the threshold counts as not future.
     * scheduledTime must be non-null, as getTime() on null throws NullPointerException.
     */
    public boolean isFutureRide() {
        // 5 * 60 * 1000 is five minutes in milliseconds, so a ride due within the next five
        // minutes is not treated as future.
        Date currentTime = new Date(System.currentTimeMillis() + (5 * 60 * 1000));
        // getOffset takes the instant, so daylight-saving rules in force at the scheduled moment,
        // not at the current moment, decide the offset.
        int offset = TimeZone.getDefault().getOffset(scheduledTime.getTime());
        Date scheduledDate = new Date(scheduledTime.getTime() + offset);

        return scheduledDate.after(currentTime);
    }

    /**
     * Maps each status to its wire string; Cancelled uses the spelling canceled, so compare
     * against getValue() rather than the constant name.
     */
    public enum RideStatus {
        Scheduled("scheduled"),
        EnRoute("en_route"),
        Arrived("arrived"),
        InProgress("in_progress"),
        Completed("completed"),
        Cancelled("canceled"),
        NoShow("no_show");

        private final String value;

        RideStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Ride kinds and their wire strings; Ride.type is a plain String that nothing here converts to
     * this enum.
     */
    public enum Type {
        Standard("standard"),
        Hail("hail");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * String constants only, with no instances needed; accepted, available and pending match the
     * list names held by RideQueue.
     */
    public static class AssignmentType {
        public static final String ACCEPTED = "accepted";
        public static final String AVAILABLE = "available";
        public static final String FUTURE = "future";
        public static final String ON_DEMAND = "onDemand";
        public static final String PENDING = "pending";
    }

    /**
     * Groups values for updating a ride. waitingTime and passengers are boxed Integers that start
     * as null, so they can be left unset, unlike Ride's int fields which default to 0; the other
     * fields are object references that also start as null.
     */
    public static class RideUpdateParams {
        public Date scheduledTime;
        public Integer waitingTime = null;
        public Integer passengers = null;
        public Pricing pricing;
        public Transaction transaction;
    }
}
