// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK for
// Android), written from this app's calls: getName, getAddress, getLatLng, getTypes, the Field
// constants asked for in FetchPlaceRequest and Type.AIRPORT (with the few other types the stand-in's
// place data uses). Fields that were not requested are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG, TYPES
    }

    /**
     * Only four types exist here, while Google's Place.Type has many more; places.json may use
     * only these four.
     */
    public enum Type {
        AIRPORT, ESTABLISHMENT, LOCALITY, LODGING
    }

    /**
     * The id is stored but has no getter, unlike Google's Place, which has getId.
     */
    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<Type> types;

    private Place(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.address = builder.address;
        this.latLng = builder.latLng;
        this.types = builder.types;
    }

    public static Builder builder() {
        return new Builder();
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

    public List<Type> getTypes() {
        return types;
    }

    public static final class Builder {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;
        private List<Type> types;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Builder setTypes(List<Type> types) {
            this.types = types;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
