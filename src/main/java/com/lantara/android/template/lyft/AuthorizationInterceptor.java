/*
 * An OkHttp interceptor that rewrites each outgoing request before passing it down the chain. The
 * credentials are fixed when the interceptor is built, so one instance serves one client.
 */
package com.lantara.android.template.lyft;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the client credentials to every request as HTTP basic authorization, client id as the
 * user name and client token as the password.
 */
public class AuthorizationInterceptor implements Interceptor {

    private final String clientId;
    private final String clientToken;

    public AuthorizationInterceptor(String clientId, String clientToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any Authorization header already on the request rather than adding a
        // second one. newBuilder makes a new request, so the incoming one is left unchanged.
        Request request = chain.request().newBuilder()
                .header("Authorization", Credentials.basic(clientId, clientToken))
                .build();
        return chain.proceed(request);
    }
}
