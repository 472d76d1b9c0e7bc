// Stand-in for com.lyft.deeplink.DeepLinkParams (Lyft Android SDK, deeplink module), written from
// this app's calls: new DeepLinkParams.Builder().setClientId(..).setRideType(..)
// .setPickupLocation(lat, lng).setDropoffLocation(lat, lng).build().
package com.lyft.deeplink;

public final class DeepLinkParams {

    private final Builder values;

    private DeepLinkParams(Builder values) {
        this.values = values;
    }

    public String getClientId() {
        return values.clientId;
    }

    public String getRideType() {
        return values.rideType;
    }

    /** Pickup {latitude, longitude}, or null. */
    public double[] getPickup() {
        return values.pickup;
    }

    /** Drop-off {latitude, longitude}, or null. */
    public double[] getDropoff() {
        return values.dropoff;
    }

    public static final class Builder {
        private String clientId;
        private String rideType;
        private double[] pickup;
        private double[] dropoff;

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setRideType(String rideType) {
            this.rideType = rideType;
            return this;
        }

        public Builder setPickupLocation(double latitude, double longitude) {
            this.pickup = new double[] {latitude, longitude};
            return this;
        }

        public Builder setDropoffLocation(double latitude, double longitude) {
            this.dropoff = new double[] {latitude, longitude};
            return this;
        }

        public DeepLinkParams build() {
            Builder copy = new Builder();
            copy.clientId = clientId;
            copy.rideType = rideType;
            copy.pickup = pickup;
            copy.dropoff = dropoff;
            return new DeepLinkParams(copy);
        }
    }
}
