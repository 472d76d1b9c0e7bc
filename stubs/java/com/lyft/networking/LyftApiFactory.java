// Stand-in for com.lyft.networking.LyftApiFactory (Lyft Android SDK, networking module), written
// from this app's calls: new LyftApiFactory(config).getLyftPublicApi(), a Retrofit client of
// Lyft's public API that sends the config's client token as a bearer token.
package com.lyft.networking;

import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LyftApiFactory {

    private static final String LYFT_API_BASE = "https://api.lyft.com/";

    private final ApiConfig config;

    public LyftApiFactory(ApiConfig config) {
        this.config = config;
    }

    public LyftPublicApi getLyftPublicApi() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", "Bearer " + config.getClientToken())
                                .build());
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(LYFT_API_BASE)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LyftPublicApi.class);
    }
}
