package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.sdk.model.User;
import com.google.gson.Gson;

/**
 * User Utils
 */
public class UserUtils {

    // The key to the user saved in cache
    private static final String PREF_USER = "user";

    // Keep user in memory to optimize queries
    private static User sUser;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the user instance from cache if available.
     *
     * @param context the context
     * @return the user instance
     */
    public static User getUser(Context context) {

        // Once setUser has run, the memory copy wins. A user parsed from preferences is not kept
        // in it, so JSON is parsed again on each call before then.
        if (sUser != null) {
            return sUser;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userJson = prefs.getString(PREF_USER, "");

        final Gson gson = new Gson();
        return gson.fromJson(userJson, User.class);
    }

    /**
     * Sets the user instance to the cache and also caches the user.
     *
     * @param context the context
     * @param user    the user to set
     */
    public static void setUser(Context context, User user) {
        // A null user clears the memory copy. invalidateUser relies on this path.
        sUser = user;
        final Gson gson = new Gson();
        SharedPreferences prefs = getSharedPreferences(context);
        // apply writes asynchronously, but the memory copy is already current for later reads.
        prefs.edit().putString(PREF_USER, gson.toJson(user)).apply();
    }

    /**
     * Invalidate the user cache.
     *
     * @param context the context
     */
    public static void invalidateUser(Context context) {
        setUser(context, null);
    }

    /**
     * Check if a user id is the current user.
     *
     * @param userId the user id value to check
     * @param context the context
     * @return true, if user is current user
     */
    public static boolean isCurrentUser(Context context, String userId) {
        // Throws NullPointerException when no user is stored, or when the stored id or userId is
        // null. The comparison is exact and case-sensitive.
        return getUser(context).getId().contentEquals(userId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Gets the shared preferences for the activity.
     *
     * @param context the context
     * @return the shared preferences
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
