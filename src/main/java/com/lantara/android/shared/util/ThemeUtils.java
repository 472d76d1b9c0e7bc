package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.lantara.android.shared.R;

/**
 * The theme name is cached in memory and stored as a string. Night mode comes from a separate
 * boolean preference.
 */
public class ThemeUtils {

    // Log tag constant
    private static final String TAG = LogUtils.makeLogTag(ThemeUtils.class);

    /**
     * Enum to keep all available themes agnostic.
     */
    public enum Theme {
        LIGHT, DARK;

        public static final String PREF_LIGHT = "light";
        public static final String PREF_DARK = "dark";

        public static Theme fromString(String value) {
            // A null value throws NullPointerException in the switch. Unknown strings fall back to
            // LIGHT with a warning.
            switch (value) {
                case PREF_LIGHT:
                    return LIGHT;
                case PREF_DARK:
                    return DARK;
                default:
                    Log.w(getTag(), "Tried to set theme with invalid string: " + value);
                    return LIGHT;
            }
        }
    }

    // The key to the theme saved in cache
    public static final String PREF_THEME = "pref_theme";

    // Optimize theme queries by keeping the current one in memory
    private static Theme sTheme;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the theme from the default shared preferences, creates it as a {@link Theme} to send it
     * back.
     *
     * @param context The context from which the shared preferences should be retrieved
     * @return the theme
     */
    public static Theme getTheme(Context context) {
        if (sTheme == null) {
            // Read only once. Later changes to the preference are not seen unless they go through
            // setTheme.
            sTheme = Theme.fromString(getSharedPreferences(context).getString(PREF_THEME, Theme.PREF_LIGHT));
        }
        return sTheme;
    }

    public static void setDefaultTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This boolean lives under a resource key, separate from PREF_THEME. When it is missing,
        // the default false selects light mode.
        String prefKey = context.getString(R.string.dr_prefs_theme_key);
        boolean defaultValue = false;
        boolean darkTheme = prefs.getBoolean(prefKey, defaultValue);

        int nightMode = darkTheme ? AppCompatDelegate.MODE_NIGHT_YES :
                AppCompatDelegate.MODE_NIGHT_NO;

        // setDefaultNightMode applies to every activity in the process.
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    /**
     * Sets a passed in theme {@link String} to the cache and persists it.
     *
     * @param context   The context that houses the shared preferences to cache the theme to
     * @param themeName The name of the theme as a string
     */
    public static void setTheme(Context context, String themeName) {
        sTheme = Theme.fromString(themeName);
        // The raw string is stored even when unknown, so later reads map it to LIGHT again.
        getSharedPreferences(context).edit().putString(PREF_THEME, themeName).apply();
    }

    public static String getTag() {
        return TAG;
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
