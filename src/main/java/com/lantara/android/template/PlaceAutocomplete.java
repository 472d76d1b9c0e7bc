/*
 * A plain holder of one suggestion's place id and description, created only within this package.
 */
package com.lantara.android.template;

/**
 * One autocomplete row. placeId is null for the free-text row offered in destination mode.
 * ArrayAdapter shows toString(), so the row reads the description.
 */
public class PlaceAutocomplete {

    public CharSequence placeId;
    public CharSequence description;

    PlaceAutocomplete(CharSequence placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        // description must not be null, since this method dereferences it.
        return description.toString();
    }
}
