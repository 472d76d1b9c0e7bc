package com.lantara.android.shared.util;

import com.lantara.android.sdk.model.AppConfig;

/**
 * Helper class to store a single AppConfig object as a static member.
 *
 */
public class AppConfigHelper {
    private static AppConfig sAppConfig;

    /**
     * Gets the AppConfig object stored in this class.
     *
     * @return An AppConfig object.
     */
    public static AppConfig getAppConfig() {
        // Null until setAppConfig is called; the one value is shared across the whole process.
        return sAppConfig;
    }
    /**
     * Sets the AppConfig object to be stored in this class.
     *
     * @param appConfig The application's AppConfig object.
     */
    public static void setAppConfig(AppConfig appConfig) {
        sAppConfig = appConfig;
    }
}
