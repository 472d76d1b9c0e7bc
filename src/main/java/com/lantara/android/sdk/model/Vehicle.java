/*
 * Models a vehicle record whose fields map to JSON by their own names, except Id, which reads the
 * key "_id". The constructor fills only the seven values a caller supplies; id, label, photo,
 * user, vehicleNumber, approvalStatus and the three boolean flags keep their defaults until
 * setters or deserialization fill them. The nested enums supply the raw string and int values that
 * type and approvalStatus store.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.SerializedName;

public class Vehicle {
    /**
     * Maps the JSON key "_id" onto Id; without it Gson would look for a key named "Id".
     */
    @SerializedName("_id")
    private String Id;

    private String color;
    private String licensePlate;
    private String label;
    private String make;
    private String model;
    private String photo;
    private String type;
    private String user;
    private String year;
    private String vehicleNumber;
    private int seats;
    /**
     * Holds a raw int matched against ApprovalStatus values; a new Vehicle holds 0, the same value
     * as Approved, until set.
     */
    private int approvalStatus;

    private boolean luxury;
    private boolean wav;
    private boolean taxi;

    public Vehicle(String color, String licensePlate, String make, String model, String year, String type, int seats) {
        this.color = color;
        this.licensePlate = licensePlate;
        this.make = make;
        this.model = model;
        this.year = year;
        this.type = type;
        this.seats = seats;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public String getColor() {
        return color;
    }

    public String getId() {
        return Id;
    }

    public String getLabel() {
        return label;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getPhoto() { return photo; }

    public int getSeats() {
        return seats;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getYear() {
        return year;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public boolean isTaxi() {
        return taxi;
    }

    public boolean isWav() {
        return wav;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setLuxury(boolean luxury) { this.luxury = luxury; }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPhoto(String photo) { this.photo = photo; }

    public void setTaxi(boolean taxi) { this.taxi = taxi; }

    /**
     * Takes the raw string, so pass a Type value such as StretchSUV.getValue(), which is "stretch
     * suv", rather than the constant's name.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setVehicleNumber(String number) { this.vehicleNumber = number; }

    public void setWav(boolean wav) { this.wav = wav; }

    public void setYear(String year) { this.year = year; }

    /**
     * Vehicle Type enum
     * <p>
     * enum used to define the type of a Vehicle. The string from getValue()
     * can be passed to setType() to update a Vehicle type.
     * <p>
     */
    public enum Type {
        Unknown("unknown"),
        Sedan("sedan"),
        SUV("suv"),
        StretchLimo("stretch limo"),
        StretchSUV("stretch suv"),
        Minivan("minivan"),
        Van("van"),
        Sprinter("sprinter"),
        MiniBus("mini bus"),
        Bus("bus");

        /**
         * Differs from name(): Sedan.name() is "Sedan" but its value is "sedan", so Type.valueOf
         * cannot parse a stored type string.
         */
        private final String value;

        Type(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Gives the ints stored in approvalStatus; there is no lookup from int back to a constant, so
     * compare getApprovalStatus() with getValue(), e.g. a stored 1 equals Pending.getValue().
     */
    public enum ApprovalStatus {
        Approved(0),
        Pending(1),
        Rejected(2);

        private final int value;

        ApprovalStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
