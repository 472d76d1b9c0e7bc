/*
 * Value object for a chosen place. The constructor fixes the name, address and coordinates, and
 * only the airport flag can change afterwards. equals and hashCode agree with each other, so a
 * place can serve as a set element or a map key.
 */
package com.lantara.android.template.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place the rider picked, kept in the recents list and handed back to the caller as JSON. name
 * and latLng are null for a typed address. Two places are equal when name, address and
 * coordinates match; the airport flag follows from the place, so it is not compared.
 */
public class RecentPlace {
    private String name;
    private String address;
    private LatLng latLng;
    /**
     * Defaults to false and is set only through setAirport, since the constructor does not take
     * it.
     */
    private boolean airport;

    public RecentPlace(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setAirport(boolean airport) {
        this.airport = airport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecentPlace)) return false;
        RecentPlace place = (RecentPlace) o;
        // Coordinates are compared by value, since a place read back from JSON holds a new LatLng.
        boolean sameLatLng = latLng == null ? place.latLng == null
                : place.latLng != null
                && Double.compare(latLng.latitude, place.latLng.latitude) == 0
                && Double.compare(latLng.longitude, place.latLng.longitude) == 0;
        return sameLatLng && TextUtils.equals(name, place.name) && TextUtils.equals(address, place.address);
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals compares, with airport left out, so two places that
        // differ only in that flag hash alike. Double.hashCode agrees with Double.compare, so 0.0
        // and -0.0 differ in both.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        // A null latLng adds nothing to the hash, just as equals counts two places without
        // coordinates as equal on that part.
        if (latLng != null) {
            result = 31 * result + Double.valueOf(latLng.latitude).hashCode();
            result = 31 * result + Double.valueOf(latLng.longitude).hashCode();
        }
        return result;
    }
}
