/*
 * Used when the caller needs the whole NetworkResponse, status and headers included, rather than a
 * parsed body. The object returned by parseNetworkResponse passes unchanged through
 * deliverResponse to the listener. getBody and getHeaders fall back to Volley's defaults only when
 * the constructor's body or headers are null.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Sends an optional string body and delivers the raw NetworkResponse on a 200 status. Any other
 * status becomes an error that carries the response.
 */
public class CustomResponseRequest extends Request {

    // parameters
    private final Map<String, String> headers;
    private final String body;

    private final Response.Listener listener;

    public CustomResponseRequest(int method, String url, Map<String, String> headers, String body, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        if(response.statusCode == 200) {
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            return Response.error(new VolleyError(response));
        }
    }

    @Override
    public int compareTo(Object another) {
        return super.compareTo((Request) another);
    }

    @Override
    public void deliverResponse(Object response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return (body != null) ? body.getBytes() : super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map replaces the default headers rather than adding to them.
        return (headers == null) ? super.getHeaders() : headers;
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        // The given policy is discarded, and CustomRetryPolicy is always installed.
        return super.setRetryPolicy(new CustomRetryPolicy());
    }

}
