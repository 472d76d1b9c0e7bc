// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics,
// firebase-analytics), written from this app's calls: getInstance(Context), setUserId,
// setUserProperty and logEvent(String, Bundle). Nothing is sent anywhere: the user id, user
// properties and logged events are kept in memory so tests can read them (getLoggedEvents,
// getUserId, getUserProperties). There is one instance per application (a new Application, as in
// each Robolectric test, gets a fresh one).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics sInstance;

    private final Context appContext;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The check compares application contexts by reference, so any other Application object
        // gets a fresh instance with no events, user id or properties.
        if (sInstance == null || sInstance.appContext != appContext) {
            sInstance = new FirebaseAnalytics(appContext);
        }
        return sInstance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** A null value clears the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    /** (Stand-in accessor for tests.) */
    public synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** (Stand-in accessor for tests.) */
    public synchronized String getUserId() {
        return userId;
    }

    /** (Stand-in accessor for tests.) */
    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new HashMap<>(userProperties));
    }
}
