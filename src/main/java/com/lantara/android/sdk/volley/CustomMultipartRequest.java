/*
 * Uploads a single file as a multipart body, in a part named by KEY_PICTURE, and hands the raw
 * NetworkResponse to the caller's listener. Each constructor builds the HttpEntity at once, and
 * getBodyContentType and getBody both read that entity, so the header and the bytes share one
 * boundary. Caller headers replace the defaults, CustomRetryPolicy is always installed, and only
 * status 200 succeeds.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class CustomMultipartRequest extends Request {

    private static final String TAG = "MutlipartRequest";

    private static final String KEY_PICTURE                     = "picture";

    /**
     * Fixed boundary written between parts; it also appears in the Content-Type from
     * getBodyContentType, which is how the server splits the body.
     */
    private static final String HEADERVAL_BOUNDARY              = "DASHRIDEMULTIPARTITEMBOUNDARY";

    // parameters
    private Map<String, String> mHeaders;
    /**
     * Optional extra text, set only by the second constructor; getBody appends it after the whole
     * multipart entity.
     */
    private String mBody;
    private HttpEntity mHttpEntity;
    private com.android.volley.Response.Listener mListener;

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file, final com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mHeaders = headers;
        mListener = listener;
        mHttpEntity = buildMultipartEntity(file);
    }

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file, String body, final com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mHeaders = headers;
        mBody = body;
        mListener = listener;
        mHttpEntity = buildMultipartEntity(file);
    }

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, String filepath, final com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mHeaders = headers;
        mListener = listener;
        mHttpEntity = buildMultipartEntity(filepath);
    }

    @Override
    public int compareTo(Object o) {
        return super.compareTo((Request) o);
    }

    @Override
    public void deliverResponse(Object response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return mHttpEntity.getContentType().getValue();
    }

    private HttpEntity buildMultipartEntity(String filepath) {
        File file = new File(filepath);
        return buildMultipartEntity(file);
    }

    /**
     * The part is always labelled image/jpeg with the file's own name, whatever the file holds,
     * and its bytes are read when getBody writes the entity, so the file must still exist then.
     */
    private HttpEntity buildMultipartEntity(File file) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        String fileName = file.getName();

        builder.setBoundary(HEADERVAL_BOUNDARY);

        // File Image
        builder.addBinaryBody(KEY_PICTURE, file, ContentType.create("image/jpeg"), fileName);

        return builder.build();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // On IOException, such as a file removed after construction, the error is only logged
            // and the bytes written so far are sent.
            mHttpEntity.writeTo(bos);
            if (mBody != null) {
                bos.write(mBody.getBytes());
            }
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (mHeaders == null) ? super.getHeaders() : mHeaders;
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        // The argument is ignored, so every request of this type uses CustomRetryPolicy.
        return super.setRetryPolicy(new CustomRetryPolicy());
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        // Any other status, other 2xx codes included, becomes a VolleyError carrying the response,
        // so ErrorUtils.getLantaraError can still read its body.
        if(response.statusCode == 200) {
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            return Response.error(new VolleyError(response));
        }
    }

}
