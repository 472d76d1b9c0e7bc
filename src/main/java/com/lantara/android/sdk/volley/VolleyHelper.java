/*
 * Lazily creates one RequestQueue for the whole process and hands it out; requests enter it
 * through addToRequestQueue.
 */
package com.lantara.android.sdk.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one application-wide RequestQueue. It is built on the application context, so any
 * Context (Activity, Service, Application) may be passed without being leaked.
 */
public class VolleyHelper {

    private static VolleyHelper mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        // Volley.newRequestQueue also starts the queue, so it accepts requests at once.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that first calls from two threads still build only one queue. Only the first
     * caller's context is used, and later contexts are ignored.
     */
    public static synchronized VolleyHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyHelper(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
