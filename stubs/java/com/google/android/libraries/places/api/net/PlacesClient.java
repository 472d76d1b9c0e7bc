// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Google Places SDK for
// Android), written from this app's calls: findAutocompletePredictions and fetchPlace, answered
// through the served Tasks API. Places.createClient returns the stand-in's implementation.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
