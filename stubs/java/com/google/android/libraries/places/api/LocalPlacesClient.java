// Part of the Google Places stand-in (see Places.java): the PlacesClient that Places.createClient
// returns. Predictions are the places of places.json whose name and address hold every word of
// the query (case-insensitive): names starting with the query first, then names holding it, then
// the rest; within each group the places nearest the bias box's center come first. At most 5, as
// Google gives. Results come through completed Tasks, so listeners run on the main thread.
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class LocalPlacesClient implements PlacesClient {

    private static final int MAX_PREDICTIONS = 5;

    private final List<PlaceData.Record> places;

    LocalPlacesClient(List<PlaceData.Record> places) {
        this.places = places;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (query.isEmpty()) {
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
        }
        // A query such as ",main" splits into "" and "main"; the isEmpty check below skips the
        // empty piece so it cannot fail a match.
        String[] words = query.split("[\\s,]+");
        List<PlaceData.Record> matches = new ArrayList<>();
        for (PlaceData.Record place : places) {
            String text = (place.name + " " + place.address).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !text.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                matches.add(place);
            }
        }
        final String q = query;
        final LatLng center = request.getLocationBias() instanceof RectangularBounds
                ? centerOf((RectangularBounds) request.getLocationBias()) : null;
        Collections.sort(matches, new Comparator<PlaceData.Record>() {
            @Override
            public int compare(PlaceData.Record a, PlaceData.Record b) {
                // The group comes from the whole trimmed query, not from single words: for "main
                // st" a place named "Main Street Cafe" ranks 0, "Old Main St Diner" ranks 1, and a
                // place that matched only through its address ranks 2.
                int byRank = Integer.compare(rank(a, q), rank(b, q));
                if (byRank != 0 || center == null) {
                    return byRank;
                }
                return Double.compare(distance(center, a), distance(center, b));
            }
        });
        for (PlaceData.Record place : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            // When the address already begins with the name, the name is not printed twice.
            String fullText = place.address.startsWith(place.name) ? place.address : place.name + ", " + place.address;
            predictions.add(AutocompletePrediction.builder(place.id).setFullText(fullText).build());
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    /**
     * Only the requested fields are filled in; an unknown id fails the task with an ApiException.
     */
    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (PlaceData.Record record : places) {
            if (record.id.equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                Place.Builder builder = Place.builder();
                if (fields.contains(Place.Field.ID)) {
                    builder.setId(record.id);
                }
                if (fields.contains(Place.Field.NAME)) {
                    builder.setName(record.name);
                }
                if (fields.contains(Place.Field.ADDRESS)) {
                    builder.setAddress(record.address);
                }
                if (fields.contains(Place.Field.LAT_LNG)) {
                    builder.setLatLng(new LatLng(record.latitude, record.longitude));
                }
                if (fields.contains(Place.Field.TYPES)) {
                    List<Place.Type> types = new ArrayList<>();
                    if (record.types != null) {
                        for (String type : record.types) {
                            // A type string that is not one of Place.Type's four constants makes
                            // valueOf throw IllegalArgumentException, so the whole call fails
                            // instead of skipping that type.
                            types.add(Place.Type.valueOf(type.toUpperCase(Locale.ROOT)));
                        }
                    }
                    builder.setTypes(types);
                }
                return Tasks.forResult(FetchPlaceResponse.newInstance(builder.build()));
            }
        }
        // As with Google's client, an unknown id fails the task with an ApiException rather than
        // giving a null place.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "NOT_FOUND: no place with id " + request.getPlaceId())));
    }

    private static int rank(PlaceData.Record place, String query) {
        String name = place.name.toLowerCase(Locale.ROOT);
        if (name.startsWith(query)) {
            return 0;
        }
        return name.contains(query) ? 1 : 2;
    }

    private static LatLng centerOf(RectangularBounds bounds) {
        LatLng sw = bounds.getSouthwest();
        LatLng ne = bounds.getNortheast();
        return new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
    }

    /** Squared degrees, longitude scaled by the cosine of the latitude: enough for ordering. */
    private static double distance(LatLng from, PlaceData.Record place) {
        double dLat = place.latitude - from.latitude;
        double dLng = (place.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude));
        return dLat * dLat + dLng * dLng;
    }
}
