// Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK for Android),
// written from this app's calls: initialize(Context, apiKey) and createClient(Context). The client
// answers from the place list in places.json on the class path (stubs/data), not from Google.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String sApiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static boolean isInitialized() {
        return sApiKey != null;
    }

    /**
     * @throws IllegalStateException when initialize has not been called
     */
    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        // The client answers from the cached list in PlaceData and never calls Google.
        return new LocalPlacesClient(PlaceData.get());
    }
}
