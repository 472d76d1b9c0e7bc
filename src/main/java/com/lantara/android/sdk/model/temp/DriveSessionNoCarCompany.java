package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Permissions;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive Session No Car Company
 * <p>
 * A model representing the properties for a drive session with no car company.
 * </p>
 */
public class DriveSessionNoCarCompany {
    /**
     * Maps the JSON key "_id" onto Id.
     */
    @SerializedName("_id")
    @Expose private String Id;
    /**
     * email, the names, phone and photo are plain strings with no default, so each is null when
     * absent from JSON.
     */
    @Expose private String email;
    @Expose private String firstName;
    @Expose private String lastName;
    @Expose private String phone;
    @Expose private String photo;
    @Expose private Permissions permissions;
    /**
     * Holds a SessionStatus value as a raw int; the default 0 matches Offline, not Unknown (-1).
     */
    @Expose private int active;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    @Expose private String createdAt;
    /**
     * Both lists start empty, so a missing key gives an empty list rather than null.
     */
    @Expose private List<Float> currentLoc = new ArrayList<>();
    @Expose private List<Float> baseLoc = new ArrayList<>();

    /**
     * Get Permissions
     * <p>
     * Get permissions for driver session.
     * </p>
     *
     * @return permissions.
     */
    public Permissions getPermissions() {
        return permissions;
    }

    /**
     * Get Active
     * <p>
     * Get status of driver session based on status int.
     * </p>
     *
     * @return active.
     */
    public int getActive() {
        return active;
    }

    /**
     * Get Base Loc
     * <p>
     * Get base location of driver session.
     * </p>
     *
     * @return baseLoc
     */
    public List<Float> getBaseLoc() {
        // Returns the stored list itself, so changes made by the caller alter this session.
        return baseLoc;
    }

    /**
     * Get Created At
     * <p>
     * Get date when driver session was created.
     * </p>
     *
     * @return createdAt date.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Get Current Loc
     * <p>
     * Get current location of driver session.
     * </p>
     *
     * @return currentLoc.
     */
    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    /**
     * Get Email
     * <p>
     * Get email of driver session.
     * </p>
     *
     * @return email.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Get First Name
     * <p>
     * Get firstName of driver session.
     * </p>
     *
     * @return firstName.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Get Id
     * <p>
     * Get id of driver.
     * </p>
     *
     * @return Id.
     */
    public String getId() {
        return Id;
    }

    /**
     * Get Last Name
     * <p>
     * Get lastName of driver session.
     * </p>
     *
     * @return lastName.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Get Phone
     * <p>
     * Get phone of driver session.
     * </p>
     *
     * @return phone.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Get Photo
     * <p>
     * Get photo of driver session.
     * </p>
     *
     * @return photo.
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * Set Active
     * <p>
     * Set status of driver session based on status int.
     * </p>
     *
     * @param active a session status to update driver session.
     */
    public void setActive(int active) {
        // Any int is stored; nothing limits it to SessionStatus values.
        this.active = active;
    }

    /**
     * Set Base Loc
     * <p>
     * Set base location of driver session.
     * </p>
     *
     * @param baseLoc the location to update driver session.
     */
    public void setBaseLoc(List<Float> baseLoc) {
        // Stores the reference passed in, null included, replacing the initial empty list.
        this.baseLoc = baseLoc;
    }

    /**
     * Set Created At
     * <p>
     * Set date for when driver session was created.
     * </p>
     *
     * @param createdAt the date to update driver session.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Set Current Loc
     * <p>
     * Set current location of driver session.
     * </p>
     *
     * @param currentLoc a location to update driver session.
     */
    public void setCurrentLoc(List<Float> currentLoc) {
        // As with setBaseLoc, the reference is stored as given.
        this.currentLoc = currentLoc;
    }

    /**
     * Set Email
     * <p>
     * Set email of driver session.
     * </p>
     *
     * @param email a string to update driver session.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Set First Name
     * <p>
     * Set first name of driver session.
     * </p>
     *
     * @param firstName a string to update driver session.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Set Id
     * <p>
     * Set Id of driver session.
     * </p>
     *
     * @param Id a string to update driver session.
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     * Set Last Name
     * <p>
     * Set last name of driver session.
     * </p>
     *
     * @param lastName a string to update driver session.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Set Phone
     * <p>
     * Set phone of driver session.
     * </p>
     *
     * @param phone a string to update driver session.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Set Photo
     * <p>
     * Set photo of driver session.
     * </p>
     *
     * @param photo a string to update driver session.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * These numbers match the active field. Unknown (-1) is not the field's default, and there is
     * no lookup from an int back to a constant.
     */
    public enum SessionStatus {
        Unknown(-1),
        Offline(0),
        Online(1);

        private int value;

        private SessionStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
