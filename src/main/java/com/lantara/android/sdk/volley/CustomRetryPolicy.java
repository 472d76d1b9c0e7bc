/*
 * Sets Volley's DefaultRetryPolicy to a single 30-second attempt per request.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy of every request in this package. A long timeout and no retries, so a POST
 * such as a ride creation is never sent twice.
 */
public class CustomRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_RETRIES = 0;

    public CustomRetryPolicy() {
        // With zero retries the backoff multiplier never takes effect.
        super(TIMEOUT_MS, MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
