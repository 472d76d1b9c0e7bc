/*
 * Describes one service level: name, description, group, level type, corporate account, optional
 * surcharges, input fields and booking options such as whether a destination or passenger count is
 * required. Exposed fields have getters and setters; photo, prePaySettings and roundTripEnabled
 * lack @Expose and have getters only, so callers cannot set them and Gson skips them when it
 * requires @Expose.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Service Level Model
 */
public class ServiceLevel {
    @Expose
    private CorporateAccount corporateAccount;
    @Expose
    private String description;
    @Expose
    private boolean destinationRequired;
    @Expose
    private String group;
    @Expose
    @SerializedName("_id")
    private String Id;
    /**
     * Held as a raw int; LevelType below lists the codes, but nothing here converts between the
     * two.
     */
    @Expose
    private int levelType;
    @Expose
    private String name;
    /**
     * Starts null, unlike inputFields, so callers must check it before iterating.
     */
    @Expose
    private List<Surcharge> optionalSurcharges;
    @Expose
    private int prescheduleInterval;
    @Expose
    private boolean promptForPassengerCount;
    private String photo;
    private PrePaySettings prePaySettings;
    private boolean roundTripEnabled;
    /**
     * Starts as an empty list; setInputFields replaces it with the caller's list, which may be
     * null.
     */
    @Expose
    private List<InputField> inputFields = new ArrayList<InputField>();

    public CorporateAccount getCorporateAccount() {
        return corporateAccount;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public String getId() {
        return Id;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    public int getLevelType() {
        return levelType;
    }

    public String getName() {
        return name;
    }

    public List<Surcharge> getOptionalSurcharges() {
        return optionalSurcharges;
    }

    public String getPhoto() {
        return photo;
    }

    public PrePaySettings getPrePaySettings () { return prePaySettings; }

    public int getPrescheduleInterval() {
        return prescheduleInterval;
    }

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public boolean isPromptForPassengerCount() {
        return promptForPassengerCount;
    }

    /**
     * Defaults to false, because nothing in this class assigns roundTripEnabled.
     */
    public boolean isRoundTripEnabled() {
        return roundTripEnabled;
    }

    public void setCorporateAccount(CorporateAccount corporateAccount) {
        this.corporateAccount = corporateAccount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDestinationRequired(boolean destinationRequired) {
        this.destinationRequired = destinationRequired;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setInputFields(List<InputField> inputFields) {
        this.inputFields = inputFields;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptionalSurcharges(List<Surcharge> optionalSurcharges) {
        this.optionalSurcharges = optionalSurcharges;
    }

    public void setPrescheduleInterval(int prescheduleInterval) {
        this.prescheduleInterval = prescheduleInterval;
    }

    /**
     * Integer codes for level types, with -1 for Unknown; getValue() gives the int to compare
     * against getLevelType().
     */
    public enum LevelType {
        Unknown(-1),
        Retail(0),
        Corporate(1);

        private int value;

        LevelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
