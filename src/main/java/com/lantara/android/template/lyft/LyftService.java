package com.lantara.android.template.lyft;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Lyft's API as DRLyftSDK calls it. Requests carry the client credentials added by
 * AuthorizationInterceptor.
 */
public interface LyftService {

    /**
     * Asks for a client access token. The body is the JSON DRLyftSDK.refreshClientToken builds
     * (grant_type client_credentials, scope public); the answer holds "access_token".
     */
    @POST("oauth/token")
    Call<ResponseBody> getAccessToken(@Body RequestBody body);
}
