package com.lantara.android.shared.util;

/**
 * Utility function to help check activity status
 *
 */
public class ActivityUtils {
    /**
     * Process-wide state that starts at 0 and false and resets when the process restarts; the
     * count is only right if every increment is paired with a decrement.
     */
    private static int OPEN_ACTIVITIES;
    private static boolean IS_IN_CHAT;

    /**
     * Decrement the number of open activities.
     */
    public static void decrementOpenActivities() {
        OPEN_ACTIVITIES--;
    }

    /**
     * Gets the number of open activities.
     *
     * @return The number of open activities.
     */
    public static int getOpenActivities() {
        return OPEN_ACTIVITIES;
    }

    /**
     * Increment the number of open activities.
     */
    public static void incrementOpenActivities() {
        OPEN_ACTIVITIES++;
    }

    /**
     * Whether or not the chat activity is open.
     *
     * @return true if the chat activity is open, false otherwise.
     */
    public static boolean isInChat() {
        return IS_IN_CHAT;
    }

    /**
     * Set whether or not the chat activity is open.
     *
     * @param isInChat Whether or not the chat activity is open.
     */
    public static void setInChat(boolean isInChat) {
        IS_IN_CHAT = isInChat;
    }
}
