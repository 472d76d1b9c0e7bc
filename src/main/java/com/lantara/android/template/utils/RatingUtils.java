/*
 * Every read and write goes through one static map shared by the whole process.
 */
package com.lantara.android.template.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the rating the rider gave each ride (0-10, stars x 2), by ride id. The methods take no
 * Context, so the ratings live in memory for the life of the process.
 */
public class RatingUtils {

    private static final Map<String, Integer> sRatings = new HashMap<>();

    /**
     * -1 when no rating is kept for the ride.
     */
    public static int getRating(String rideId) {
        Integer rating = sRatings.get(rideId);
        // A ride that was never rated has no key in the map and gives -1.
        return rating != null ? rating : -1;
    }

    public static void setRating(String rideId, int rating) {
        // A later call for the same ride id replaces the earlier rating.
        sRatings.put(rideId, rating);
    }
}
