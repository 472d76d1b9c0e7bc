package com.lantara.android.shared.util;

import android.util.Log;

/**
 * Log wrapper for useful debugging output
 *
 */
public class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Logcat tag debug
     */
    public static void LOGD(String tag, String message) {
        // isLoggable defaults to INFO, so debug and verbose output stays off unless the level for
        // the tag is raised.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    /**
     * Logcat tag error
     */
    public static void LOGE(String tag, String message) {
        // Error, info and warning messages are always logged, with no level check.
        Log.e(tag, message);
    }

    /**
     * Logcat tag information
     */
    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Logcat tag verbose
     */
    public static void LOGV(String tag, String message) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    /**
     * Logcat tag warning
     */
    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logcat tag error with exception
     */
    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    /**
     * Logcat tag information with exception
     */
    public static void LOGI(String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    /**
     * Logcat tag warning with exception
     */
    public static void LOGW(String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    /**
     * Logcat tag debug with exception
     */
    public static void LOGD(String tag, String message, Throwable cause) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, cause);
        }
    }

    /**
     * Logcat tag verbose with exception
     */
    public static void LOGV(String tag, String message, Throwable cause) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message, cause);
        }
    }

    /**
     * The private constructor keeps this class static-only.
     */
    private LogUtils() {
    }

    public static String makeLogTag(Class clazz) {
        // The simple name is cut to 23 characters: on older Android releases, isLoggable throws
        // IllegalArgumentException for longer tags.
        String tag = clazz.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

}
