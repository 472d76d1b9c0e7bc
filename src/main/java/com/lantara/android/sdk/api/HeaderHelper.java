/*
 * Produces the per-request HTTP header maps from the API key given at construction. Both public
 * builders start from getBaseHeader, which always adds the API key and adds the access token only
 * when one is passed. The JSON builder then adds the content type, and the upload builder adds the
 * optional file name. Each call returns a new mutable HashMap, so a caller may add entries without
 * affecting any other request.
 */
package com.lantara.android.sdk.api;

import com.lantara.android.sdk.model.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the header maps for RequestHelper. Every request carries the API key; the access token is
 * added only when one is given, so a null accessToken means "no access token header".
 */
public class HeaderHelper {

    /**
     * These names are public so other code can read or set the same headers without retyping the
     * strings.
     */
    public static final String HEADER_API_KEY       = "X-Api-Key";
    public static final String HEADER_ACCESS_TOKEN  = "X-Access-Token";
    public static final String HEADER_CONTENT_TYPE  = "Content-Type";
    public static final String HEADER_FILE_NAME     = "X-File-Name";

    public static final String CONTENT_TYPE_JSON    = "application/json";

    private final String mApiKey;
    /**
     * The helper's own reference to the device description; the device travels in the bodies.
     */
    private final DeviceInfo mDeviceInfo;

    public HeaderHelper(String apiKey, DeviceInfo deviceInfo) {
        mApiKey = apiKey;
        mDeviceInfo = deviceInfo;
    }

    /**
     * The JSON headers: the API key, the access token when accessToken is not null, and the JSON
     * content type of the body.
     */
    public Map<String, String> getStandardHeader(String accessToken) {
        Map<String, String> headers = getBaseHeader(accessToken);
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        return headers;
    }

    /**
     * The upload headers. No Content-Type here: the multipart request supplies its own, with the
     * boundary of its body.
     */
    public Map<String, String> getMultipartHeader(String accessToken, String fileName) {
        Map<String, String> headers = getBaseHeader(accessToken);
        // A null fileName leaves the header out instead of sending an empty value.
        if (fileName != null) {
            headers.put(HEADER_FILE_NAME, fileName);
        }
        return headers;
    }

    private Map<String, String> getBaseHeader(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_API_KEY, mApiKey);
        if (accessToken != null) {
            headers.put(HEADER_ACCESS_TOKEN, accessToken);
        }
        return headers;
    }
}
