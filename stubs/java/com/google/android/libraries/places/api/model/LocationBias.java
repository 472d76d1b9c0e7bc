// Stand-in for com.google.android.libraries.places.api.model.LocationBias (Google Places SDK for
// Android): the type FindAutocompletePredictionsRequest.Builder.setLocationBias takes;
// RectangularBounds is one.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
