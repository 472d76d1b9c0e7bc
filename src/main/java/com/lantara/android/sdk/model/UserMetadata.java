/*
 * Carries a user's saved locations and preferred and rejected drivers as Gson-exposed lists with
 * plain getters and setters; each list is null until a setter or deserialization fills it.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UserMetadata {
    @Expose private List<Location> locations;
    @Expose private List<User> preferredDrivers;
    @Expose private List<User> rejectedDrivers;

    public List<Location> getLocations() {
        return locations;
    }

    public List<User> getPreferredDrivers() {
        return preferredDrivers;
    }

    public List<User> getRejectedDrivers() {
        return rejectedDrivers;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public void setPreferredDrivers(List<User> preferredDrivers) {
        this.preferredDrivers = preferredDrivers;
    }

    public void setRejectedDrivers(List<User> rejectedDrivers) {
        this.rejectedDrivers = rejectedDrivers;
    }

    /**
     * Holds the same three lists as public, unannotated fields that callers fill directly; any
     * list left unset stays null.
     */
    public static class UserMetadataUpdateParams {
        public List<Location> locations;
        public List<User> preferredDrivers;
        public List<User> rejectedDrivers;
    }
}
