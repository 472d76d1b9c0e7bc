/*
 * Wraps Lyft access: builds a standalone public API client, keeps one shared Retrofit LyftService
 * whose requests carry an authorization interceptor, fetches a client-credentials access token
 * through that service, and opens the Lyft app by deep link to book a ride. initialize must run
 * before getInstance or refreshClientToken; otherwise getInstance throws
 * LyftSDKNotInitializedException. The service lives in a static field shared by every caller, and
 * each initialize call replaces it. Token results arrive asynchronously through
 * TokenRefreshedCallback.
 */
package com.lantara.android.template.lyft;

import android.content.Context;

import com.lantara.android.template.model.DetailedService;
import com.google.android.gms.maps.model.LatLng;
import com.lyft.deeplink.DeepLink;
import com.lyft.deeplink.DeepLinkParams;
import com.lyft.networking.ApiConfig;
import com.lyft.networking.LyftApiFactory;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DRLyftSDK {

    /**
     * Builds a client through LyftApiFactory that is separate from the lyftService field, so it
     * works without calling initialize.
     */
    public static LyftPublicApi createPublicApi(String clientId, String clientToken) {
        ApiConfig config = new ApiConfig.Builder()
            .setClientId(clientId)
            .setClientToken(clientToken)
            .build();
        return new LyftApiFactory(config).getLyftPublicApi();
    }

    /**
     * Null until initialize runs, then reassigned on each later initialize call.
     */
    private static LyftService lyftService;

    public static LyftService getInstance() {
        if (lyftService != null) {
            return lyftService;
        }
        throw new LyftSDKNotInitializedException("The Lyft SDK was not initialized!");
    }

    /**
     * The interceptor receives clientId and clientToken and is attached as a network interceptor,
     * so it runs on every request made by the shared service.
     */
    public static void initialize(String clientId, String clientToken) {

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new AuthorizationInterceptor(clientId, clientToken))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LYFT_API)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        lyftService = retrofit.create(LyftService.class);

    }

    /**
     * Retrofit requires a base URL that ends in "/", which this one does.
     */
    private static final String LYFT_API = "https://api.lyft.com/";

    /**
     * Sends {"grant_type":"client_credentials","scope":"public"} as JSON through getAccessToken,
     * so initialize must have run first.
     */
    public static void refreshClientToken(final TokenRefreshedCallback tokenCallback) {

        JSONObject json = new JSONObject();
        // Puts with literal keys and values; if one did fail, the body would be sent without that
        // field.
        try {
            json.put("grant_type", "client_credentials");
            json.put("scope", "public");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString()
        );

        DRLyftSDK.getInstance().getAccessToken(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx status reports failure without reading the body.
                if (!response.isSuccessful()) {
                    tokenCallback.onTokenRefreshFailed();
                } else {
                    ResponseBody responseBody = response.body();
                    JSONObject json = null;
                    try {
                        // An unreadable body or non-JSON text leaves json null.
                        json = new JSONObject(responseBody.string());
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    // A success with unparsable JSON or no "access_token" key still calls
                    // onTokenRefreshed, with null rather than onTokenRefreshFailed.
                    String accessToken = null;
                    if (json != null) {
                        try {
                            accessToken = (String) json.get("access_token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    tokenCallback.onTokenRefreshed(accessToken);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Covers network errors and requests that could not be executed.
                tokenCallback.onTokenRefreshFailed();
            }
        });

    }

    public interface TokenRefreshedCallback {
        void onTokenRefreshed(String accessToken);
        void onTokenRefreshFailed();
    }

    /**
     * The ride type comes from detailedService.getType(), which only setType fills, because the
     * three-argument DetailedService constructor leaves it null.
     */
    public static void scheduleRide(Context context, String clientId, LatLng startLocation, LatLng endLocation,
                                    DetailedService detailedService) {

        DeepLinkParams params = new DeepLinkParams.Builder()
                .setClientId(clientId)
                .setRideType(detailedService.getType())
                .setPickupLocation(startLocation.latitude, startLocation.longitude)
                .setDropoffLocation(endLocation.latitude, endLocation.longitude)
                .build();

        DeepLink.launchLyftApp(context, params);

    }

}
