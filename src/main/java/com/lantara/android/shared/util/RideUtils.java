package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Class RideUtils.
 */
public class RideUtils {

    // Cached ride instance
    private static RiderRide mInstance;


    // The key to the ride saved in cache
    private static final String PREF_RIDE = "ride";

    /**
     * Dates are written with milliseconds and a literal trailing Z, the same pattern setRide uses.
     */
    public static String serializeRide(Ride ride){
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        return gson.toJson(ride);
    }

    /**
     * Gets the ride instance from cache if available.
     *
     * @param context the context
     * @return the ride instance
     */
    public static RiderRide getRide(Context context) {
        // Once setRide has run, the memory copy wins. A value parsed from preferences below is not
        // kept in it.
        if (mInstance != null) {
            return mInstance;
        }
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        final SharedPreferences prefs = getSharedPreferences(context);
        // Read with the date pattern that setRide writes with, so the dates come back as they
        // were kept.
        return gson.fromJson(prefs.getString(PREF_RIDE, ""), RiderRide.class);
    }

    /**
     * Sets the ride instance to the cache and also caches the ride.
     *
     * @param context the context
     * @param ride    the ride to set
     */
    public static void setRide(Context context, RiderRide ride) {
        // The memory copy is replaced even when ride is null.
        mInstance = ride;

        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_RIDE, gson.toJson(ride)).apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


}
