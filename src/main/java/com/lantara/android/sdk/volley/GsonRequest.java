/*
 * Decodes a JSON response with Gson into T, which the caller names either as a Class or, for
 * generic targets such as a list, as a reflective Type. Each constructor sets exactly one of clazz
 * and type and leaves the other null. parseNetworkResponse uses whichever is set, and
 * deliverResponse passes the decoded value to the listener. An optional string body, caller
 * headers and a forced CustomRetryPolicy complete the request.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    /**
     * The quoted 'Z' is matched as a literal character, so date strings must end in Z and no zone
     * offset is read from them.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    private final Class<T> clazz;
    /**
     * Set only by the Type constructors, for example from a Gson TypeToken's getType() for a List
     * of T; it is null when clazz is used.
     */
    private final Type type;
    private final Map<String, String> headers;
    private final String body;

    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Type type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, type, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.clazz = clazz;
        this.type = null;

        this.headers = headers;
        this.body = body;

        this.listener = listener;
    }

    public GsonRequest(int method, String url, Type type, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.clazz = null;
        this.type = type;

        this.headers = headers;
        this.body = body;

        this.listener = listener;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley's parseCharset takes the charset from the Content-Type header and falls back
            // to ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body makes Gson return null, which is delivered as a successful null
            // result; malformed JSON becomes a ParseError instead.
            return Response.success(gson.fromJson(json, (clazz != null ? clazz : type)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body == null ? super.getBody() : body.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        return super.setRetryPolicy(new CustomRetryPolicy());
    }
}
