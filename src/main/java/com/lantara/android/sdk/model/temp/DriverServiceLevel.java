/*
 * Describes a service level with Gson field mappings and an int levelType read against the nested
 * LevelType enum. Fields marked @Expose take part when the Gson instance excludes unexposed
 * fields; roundTripEnabled and photo lack the mark, so such an instance leaves them false and
 * null, and neither has a setter.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.InputField;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverServiceLevel {
    @Expose @SerializedName("_id") private String Id;
    @Expose private boolean destinationRequired;
    @Expose private boolean promptForPassengerCount;
    /**
     * Starts as an empty list; setInputFields replaces it wholesale and accepts null.
     */
    @Expose private List<InputField> inputFields = new ArrayList<>();
    private boolean roundTripEnabled;
    @Expose private int prescheduleInterval;
    /**
     * Raw int compared with LevelType values; unset it is 0, the value of Retail, not the -1 of
     * Unknown.
     */
    @Expose private int levelType;
    @Expose private String description;
    @Expose private String name;
    @Expose private String group;
    private String photo;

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

    public String getPhoto() {
        return photo;
    }

    public int getPrescheduleInterval() {
        return prescheduleInterval;
    }

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public boolean isPromptForPassengerCount() {
        return promptForPassengerCount;
    }

    public boolean isRoundTripEnabled() {
        return roundTripEnabled;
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

    public void setId(String Id) {
        this.Id = Id;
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

    public void setPrescheduleInterval(int prescheduleInterval) {
        this.prescheduleInterval = prescheduleInterval;
    }

    /**
     * Maps the int levelType values; there is no lookup from int back to a constant, so compare
     * with getValue().
     */
    public enum LevelType {
        Unknown(-1),
        Retail(0),
        Corporate(1);

        private int value;

        LevelType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
