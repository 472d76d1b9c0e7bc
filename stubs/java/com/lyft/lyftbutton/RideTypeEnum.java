// Stand-in for com.lyft.lyftbutton.RideTypeEnum (Lyft Android SDK, button module), written from
// this app's call: RideTypeEnum.ALL.toString(), the ride_type value of an ETA/cost request. ALL
// gives an empty value (no single ride type).
package com.lyft.lyftbutton;

public enum RideTypeEnum {
    ALL("");

    private final String rideTypeKey;

    RideTypeEnum(String rideTypeKey) {
        this.rideTypeKey = rideTypeKey;
    }

    @Override
    public String toString() {
        return rideTypeKey;
    }
}
