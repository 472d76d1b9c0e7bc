/*
 * Issues a GET through Volley's StringRequest, which delivers the body as a String. It sends the
 * caller's header map in place of the defaults when that map is non-null, and it always installs
 * CustomRetryPolicy whatever policy is passed in.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class CustomStringRequest extends StringRequest {

    private final Map<String, String> headers;

    public CustomStringRequest(String url, Map<String, String> map, final Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        headers = map;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers == null) ? super.getHeaders() : headers;
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        return super.setRetryPolicy(new CustomRetryPolicy());
    }
}
