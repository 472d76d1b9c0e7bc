package com.lantara.android.shared.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.google.gson.internal.$Gson$Preconditions;

/**
 * Session Helper
 */
public class SessionUtils {

    // Log tag constant
    private static final String TAG = LogUtils.makeLogTag(SessionUtils.class);

    // The handler to call if we fail our authentication attempt
    private static SessionInvalidCallback sessionInvalidCallback;

    // The key to the preferences where we store our authentication data
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_ACCESS_TOKEN_EXPIRATION = "access_token_expiration";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_REFRESH_TOKEN_EXPIRATION = "refresh_token_expiration";

    // Values are to be kept minimally, the main access will be via the
    // preferences
    private static String sAccessToken;
    /**
     * Zero means both "not loaded" and "no expiration", so a stored zero is read from preferences
     * again on every call.
     */
    private static long sAccessTokenExpiration;
    private static String sRefreshToken;
    private static long sRefreshTokenExpiration;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the access token.<br/>
     *
     * If the token is not cached, it will provide access to the preference to
     * get its value.
     *
     * @param context the context
     * @return the access token if valid, null otherwise
     */
    public static String getAccessToken(Context context) {
        // A missing preference leaves this null, so preferences are read again on each call until
        // a token is set.
        if (sAccessToken == null) {
            final SharedPreferences prefs = getSharedPreferences(context);
            sAccessToken = prefs.getString(PREF_ACCESS_TOKEN, null);
        }
        return sAccessToken;
    }

    /**
     * Gets the access token expiration.</br>
     *
     * If the token expiration is not cached, it will provide access to the
     * preference to get its value.
     *
     * @param context the context
     * @return the access token expiration in milliseconds
     */
    private static long getAccessTokenExpiration(Context context) {
        // A missing expiration reads as 0, and validateSession treats that as expired.
        if (sAccessTokenExpiration == 0L) {
            final SharedPreferences prefs = getSharedPreferences(context);
            sAccessTokenExpiration = prefs.getLong(
                    PREF_ACCESS_TOKEN_EXPIRATION, 0L);
        }
        return sAccessTokenExpiration;
    }

    /**
     * Gets the refresh token.<br/>
     *
     * If the token is not cached, it will provide access to the preference to
     * get its value.
     *
     * @param context the context
     * @return the refresh token if valid, null otherwise
     */
    public static String getRefreshToken(Context context) {
        if (sRefreshToken == null) {
            final SharedPreferences prefs = getSharedPreferences(context);
            sRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, null);
        }
        return sRefreshToken;
    }

    /**
     * Gets the refresh token expiration.</br>
     *
     * If the token expiration is not cached, it will provide access to the
     * preference to get its value.
     *
     * @param context the context
     * @return the refresh token expiration in milliseconds
     */
    private static long getRefreshTokenExpiration(Context context) {
        if (sRefreshTokenExpiration == 0L) {
            final SharedPreferences prefs = getSharedPreferences(context);
            sRefreshTokenExpiration = prefs.getLong(
                    PREF_REFRESH_TOKEN_EXPIRATION, 0L);
        }
        return sRefreshTokenExpiration;
    }

    /**
     * Invalidates the current tokens and expiration values that are stores in
     * the preferences.<br/>
     * <br/>
     *
     * @param context the activity's context
     */
    public static void invalidateAuthData(Context context) {
        // The fields are reset to their "not loaded" values, and the preferences are emptied
        // below, so the getters then return null and 0.
        sAccessToken = null;
        sAccessTokenExpiration = 0L;
        sRefreshToken = null;
        sRefreshTokenExpiration = 0L;
        final SharedPreferences sharedPreferences = getSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_ACCESS_TOKEN);
        editor.remove(PREF_ACCESS_TOKEN_EXPIRATION);
        editor.remove(PREF_REFRESH_TOKEN);
        editor.remove(PREF_REFRESH_TOKEN_EXPIRATION);
        // commit writes synchronously, so the removal is on disk before a following recreate runs.
        editor.commit();
    }

    /**
     * Invalidate the current tokens and expiration values that are storess in
     * the preferences as well as refreshing the current UI . <br/>
     * <br/>
     * If the context that is passed in is not an {@link Activity} nothing will
     * happen to the UI.
     *
     * @param context the activity's context
     */
    public static void invalidateAuthDataAndRefresh(Context context) {
        invalidateAuthData(context);
        // Only an Activity is recreated. For any other context, the auth data is just cleared.
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    public static void initialize(SessionInvalidCallback callback) {
        // The callback is kept in a static field until it is replaced.
        sessionInvalidCallback = callback;
    }

    /**
     * Checks if a user is currently logged in or not.
     *
     * @param context the context
     * @return true, if logged in, false otherwise
     */
    public static boolean hasActiveAccount(Context context) {
        final String token = getAccessToken(context);
        // Only the presence of an access token counts here. Its expiration is not checked.
        return !TextUtils.isEmpty(token);
    }

    /**
     * Handler for a successful session validation.
     */
    public interface Callback {
        /**
         * On session is valid.
         */
        void onSessionValid();
    }

    /**
     * Handler for handling actions to perform when there is an invalid session
     */
    public interface SessionInvalidCallback {
        /**
         * On session is invalid.
         */
        void onSessionInvalid();
    }

    /**
     * Sets our authentication data after initialization or revalidation.
     *
     * @param context the context
     * @param session the session data to cache
     */
    public static void setAuthData(Context context, Session session) {
        // A null session throws before any field changes.
        $Gson$Preconditions.checkNotNull(session);

        sAccessToken = session.getToken();

        // A session with no expiry keeps the previous expiration value rather than resetting it.
        if (session.getExpires() != null) {
            sAccessTokenExpiration = session.getExpires().getTime();
        }

        sRefreshToken = session.getRefreshToken();

        if (session.getRefreshTokenExpires() != null) {
            sRefreshTokenExpiration = session.getRefreshTokenExpires().getTime();
        }

        final SharedPreferences prefs = getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, sAccessToken);
        editor.putLong(PREF_ACCESS_TOKEN_EXPIRATION, sAccessTokenExpiration);
        editor.putString(PREF_REFRESH_TOKEN, sRefreshToken);
        editor.putLong(PREF_REFRESH_TOKEN_EXPIRATION, sRefreshTokenExpiration);
        // commit is synchronous, so a validateSession call right after reads the new values.
        editor.commit();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Validates the current session, refreshing the access token if needed.
     * If the session cannot be validated, the auth data is invalidated and
     * the current activity is recreated.
     *
     * @param context the context
     * @param callback  the callback
     */
    public static void validateSession(final Context context,
                                       final Callback callback) {
        // With no dialog, there is nothing to dismiss on failure.
        validateSession(context, null, callback);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the shared preferences for the activity.
     *
     * @param context the context
     * @return the shared preferences
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Refresh access token.
     *
     * @param context  the context
     * @param callback the callback
     */
    private static void refreshAccessToken(final Context context,
                                           final Callback callback) {
        refreshAccessToken(context, null, callback);
    }

    private static void refreshAccessToken(final Context context,
                                           ProgressDialog dialog,
                                           final Callback callback) {
        RequestHelper helper = RequestHelper.getInstance(context);
        Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session session) {
                // The new tokens are stored before the callback runs, so any requests it makes see
                // them.
                setAuthData(context, session);
                callback.onSessionValid();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Session is invalid.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Same order as the expired-refresh path in validateSession: dismiss, notify, then
                // clear the data and recreate.
                if (getSessionInvalidCallback() != null) {
                    getSessionInvalidCallback().onSessionInvalid();
                }

                invalidateAuthDataAndRefresh(context);
            }
        };

        // The stored refresh token is sent to get a new session.
        final Request<Session> request = helper.BuildCreateSessionRequest(
                SessionUtils.getRefreshToken(context),
                listener, errorListener);

        // Tagging with the context lets all requests for it be cancelled together through the
        // queue's tag cancel.
        request.setTag(context);
        VolleyHelper.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Validates the current session, refreshing the access token if needed.
     * If the session cannot be validated, the dialog is dismissed, the auth
     * data is invalidated and the current activity is recreated.
     *
     * @param context  the context
     * @param dialog   the dialog
     * @param callback  the callback
     */
    public static void validateSession(final Context context,
                                       ProgressDialog dialog,
                                       final Callback callback) {
        // Expirations are epoch milliseconds from Date.getTime, so they compare directly with this
        // value.
        final long currentTime = System.currentTimeMillis();
        final String accessToken = getAccessToken(context);
        final long accessTokenExpiration = getAccessTokenExpiration(context);
        // The expiration must be strictly later than now. A value of 0, meaning never stored,
        // always fails.
        if (accessToken != null && accessTokenExpiration > currentTime) {
            // Still valid
            callback.onSessionValid();
        } else {
            // Invalid access token, either missing or expired, let's check if
            // the refresh token is still valid.
            final String refreshToken = getRefreshToken(context);
            final long refreshTokenExpiration = getRefreshTokenExpiration(context);
            // The refresh is asynchronous. The callback fires later, from the response listener,
            // not before this method returns.
            if (refreshToken != null && refreshTokenExpiration > currentTime) {
                // We have a refresh token and it is still valid
                refreshAccessToken(context, dialog, callback);

            } else {
                // Session is invalid.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The listener is notified before the auth data is cleared and the activity
                // recreated.
                if (sessionInvalidCallback != null) {
                    sessionInvalidCallback.onSessionInvalid();
                }
                invalidateAuthDataAndRefresh(context);
            }
        }
    }

    /**
     * Gets the {@link SessionInvalidCallback} singleton. Will return null if it is not set.
     *
     * @return {@link SessionInvalidCallback} object instance
     */
    public static SessionInvalidCallback getSessionInvalidCallback() {
        return sessionInvalidCallback;
    }

}
