/*
 * Holds an authenticated session: an access token and its expiry, a refresh token and its expiry,
 * and the signed-in user. It has only getters, so its fields can only be filled reflectively, as
 * Gson deserialization does.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Session {

    @Expose
    private Date expires;
    @Expose
    private String refreshToken;
    @Expose
    private Date refreshTokenExpires;
    @Expose
    private String token;
    @Expose
    private User user;

    public Date getExpires() {
        return expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getRefreshTokenExpires() {
        return refreshTokenExpires;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

}
