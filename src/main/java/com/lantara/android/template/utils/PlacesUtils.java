/*
 * Stores the recent-places list as one Gson JSON string in default SharedPreferences under the
 * "places" key. setRecentPlaces writes that string, getRecentPlaces parses it back, and
 * hasRecentPlaces only checks that the key exists.
 */
package com.lantara.android.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PlacesUtils {

    private static final String PREF_PLACES = "places";

    public static List<RecentPlace> getRecentPlaces(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored the default is an empty string, and Gson parses empty input to null,
        // so callers get null rather than an empty list.
        String places = prefs.getString(PREF_PLACES, "");
        Gson gson = new Gson();
        return gson.fromJson(places, new TypeToken<ArrayList<RecentPlace>>(){}.getType());
    }

    public static boolean hasRecentPlaces(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true even when the stored list is empty ("[]").
        return prefs.contains(PREF_PLACES);
    }

    public static void setRecentPlaces(Context context, List<RecentPlace> places) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(places);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so an
        // immediate getRecentPlaces sees the new list.
        prefs.edit().putString(PREF_PLACES, json).apply();
    }


}
