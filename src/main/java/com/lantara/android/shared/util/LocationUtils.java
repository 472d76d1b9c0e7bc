package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conversions between position formats. The last known position is kept both in memory and in the
 * default shared preferences.
 */
public class LocationUtils {

    /**
     * The key to the shared preference to store the last latitude and longitude
     * for constant use
     */
    private static final String PREF_LAST_LATLNG = "last_latLng";

    // Keep at the class level for easy reference
    private static LatLng sLatLng;

    /**
     * Gets the distance between two points
     *
     * @param point1 the first point
     * @param point2 the second point
     * @return the distance
     */
    public static double calculateDistance(LatLng point1, LatLng point2) {
        float results[] = new float[1];
        // Only results[0], the distance in meters, is filled, because no bearings are requested.
        Location.distanceBetween(point1.latitude, point1.longitude,
                point2.latitude, point2.longitude, results);
        return results[0];
    }

    /**
     * Converts a {@link LatLng} to a two element list.
     *
     * @param latLng the latitude/longitude pair
     * @return the list representing a LatLng position
     */
    public static List<Float> convertLatLngToList(LatLng latLng) {
        List<Float> positionList = new ArrayList<>();
        // Float keeps about 7 significant digits. Near longitude 100 the step is 2^-17, about
        // 0.0000076 degrees.
        positionList.add((float) latLng.latitude);
        positionList.add((float) latLng.longitude);
        return positionList;
    }

    /**
     * Create a {@link JSONArray} representing a latitude longitude pair
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the {@link JSONArray} representing a latitude longitude pair
     */
    public static JSONArray createLatLngJSONArray(double latitude, double longitude) {
        JSONArray array = new JSONArray();
        try {
            // JSONArray.put(double) throws for NaN or infinite values. In that case the returned
            // array may hold fewer than two elements.
            array.put(latitude);
            array.put(longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Gets the cached last lat lng.
     *
     * @param context the context
     * @return the last lat lng if stored, null otherwise
     */
    public static LatLng getLastLatLng(Context context) {
        // sLatLng is only set by setLastLatLng. A value read from preferences below is not kept in
        // it.
        if (sLatLng != null) {
            return sLatLng;
        }

        final SharedPreferences prefs = getSharedPreferences(context);

        // Retrieve the last known lat lng
        String latLngJson = prefs.getString(PREF_LAST_LATLNG, null);

        // The last known lat lng
        final Gson gson = new Gson();
        // Gson returns null for a null string, which gives the documented null when nothing is
        // stored.
        return gson.fromJson(latLngJson, LatLng.class);
    }

    /**
     * Convert a two element position list to {@link LatLng}.
     *
     * @param positionList the position list
     * @return the latitude longitude position element if valid, null otherwise
     */
    public static LatLng getLatLngFromList(List<Float> positionList) {
        // Only the list size is checked. A null element throws NullPointerException when it is
        // unboxed below.
        if (isValidLatLng(positionList)) {
            // Retrieve lat/lng coordinates
            double latitude = positionList.get(0);
            double longitude = positionList.get(1);

            return new LatLng(latitude, longitude);
        }
        return null;
    }

    /**
     * Sets the last lat lng.
     *
     * @param context the context
     * @param latLng  the lat lng
     */
    public static void setLastLatLng(Context context, LatLng latLng) {
        if (latLng == null) {
            // Null is ignored, so this method never clears a stored position.
            return;
        }

        sLatLng = latLng;

        // Get an instance of the shared preferences
        final SharedPreferences prefs = getSharedPreferences(context);

        // Convert the LatLng to json
        final Gson gson = new Gson();
        String latLngJson = gson.toJson(latLng);
        // apply writes asynchronously, but the memory copy is already updated, so reads that
        // follow see the new value.
        prefs.edit().putString(PREF_LAST_LATLNG, latLngJson).apply();
    }

    public static LatLng convertLocationtoLatLang(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static double[] createLatLngDoubleArray(double latitude, double longitude){
        return new double[] {latitude, longitude};
    }

    /**
     * Create a lat,long string from the given latitude and longitude doubles.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the created lat,long coordinate string
     */
    public static String createLatLngString(double latitude, double longitude) {
        // Locale.US keeps a period as the decimal separator. %f gives six decimals, so 40.7, -74.0
        // becomes "40.700000,-74.000000".
        return String.format(Locale.US, "%f,%f", latitude, longitude);
    }

    /**
     * Gets the shared preferences for the activity.
     *
     * @param context the context
     * @return the shared preferences
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Checks if is the list is a valid lat lng pair by checking its size.
     *
     * @param positionList the position list
     * @return true, if is valid lat lng
     */
    public static boolean isValidLatLng(List<Float> positionList) {
        // Only the size is checked, not whether the values are in range.
        return positionList != null && positionList.size() == 2;
    }


}
