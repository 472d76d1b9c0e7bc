/*
 * Holds a user profile: id, names, email, phone fields, photo, a numeric type, current
 * coordinates, a push token and an access token. Fields are plain values with getters; setters
 * exist for all but phoneCountryCode and phoneFormatted, which can only be filled reflectively, as
 * Gson does.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class User {

    /**
     * Read from the JSON key access_token, unlike the camel-case keys of the other fields.
     */
    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    private String createdAt;
    @Expose
    private String email;
    /**
     * Starts as an empty list rather than null; setCurrentLoc stores the caller's list itself, and
     * getCurrentLoc returns that same instance.
     */
    @Expose
    private List<Float> currentLoc = new ArrayList<Float>();
    @Expose
    @SerializedName("_id")
    private String Id;
    /**
     * Stored and returned as given; nothing here validates or refreshes it.
     */
    @Expose
    private String firebaseToken;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    /**
     * phone, phoneCountryCode and phoneFormatted are separate fields; setPhone does not update the
     * other two.
     */
    @Expose
    private String phone;
    @Expose
    private String phoneCountryCode;
    @Expose
    private String phoneFormatted;
    @Expose
    private String photo;
    /**
     * A raw int code; no mapping to named types exists in this class.
     */
    @Expose
    private int type;

    public String getAccessToken() {
        return accessToken;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public String getEmail() {
        return email;
    }

    public String getFirebaseToken() { return firebaseToken; }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return Id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public String getPhoneFormatted() {
        return phoneFormatted;
    }

    public String getPhoto() {
        return photo;
    }

    public int getType() {
        return type;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrentLoc(List<Float> currentLoc) {
        this.currentLoc = currentLoc;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setType(int type) {
        this.type = type;
    }
}
