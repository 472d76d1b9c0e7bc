/*
 * Drives SessionUtils through validation, refresh and logout with sessions built from JSON, their
 * expiry times given as offsets from now. A local server answers /v1.1/session/refresh: the token
 * refresh-1 gets a new session, and any other token gets a 401 error. setUp points the request
 * base at this server, initializes RequestHelper, clears the stored auth data and registers a
 * callback that counts logouts. The field valid counts calls for a usable session. Refreshes are
 * asynchronous, so the tests wait with Await.until.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.testsupport.Await;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * When a session counts as valid, when it is refreshed with the refresh token, and when the user
 * is logged out. The refresh goes over HTTP to a small local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class SessionUtilsTest {

    /**
     * One day in milliseconds. Negative multiples give sessions that have already expired.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The same pattern both writes and reads the expiry times, so the two sides agree.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private HttpServer server;
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String sentRefreshToken;
    /**
     * Counts refresh calls. A count of 0 shows a session was judged without the network.
     */
    private volatile int refreshes;
    private Application app;
    private int valid;
    private int invalid;
    private final SessionUtils.Callback onValid = () -> valid++;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.1/session/refresh", ex -> {
            refreshes++;
            // The \A delimiter makes next() return the whole body as one token.
            String body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            try {
                sentRefreshToken = new JSONObject(body).getString("refreshToken");
            } catch (org.json.JSONException e) {
                // A body that is not JSON or has no refreshToken leaves null, which falls to the
                // 401 branch.
                sentRefreshToken = null;
            }
            if ("refresh-1".equals(sentRefreshToken)) {
                // The new access token lasts a day and the new refresh token thirty days.
                answer(ex, 200, sessionJson("access-2", DAY, "refresh-2", 30 * DAY));
            } else {
                answer(ex, 401, "{\"error\":\"Invalid refresh token\",\"status\":401}");
            }
        });
        server.start();
        System.setProperty("lantara.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        RequestHelper.initialize(app, "key-1", false);
        // Clears what an earlier test stored, so each test starts with no account.
        SessionUtils.invalidateAuthData(app);
        SessionUtils.initialize(() -> invalid++);
    }

    @After
    public void tearDown() {
        System.clearProperty("lantara.api.base");
        server.stop(0);
    }

    /**
     * Expiry times are now plus the offsets. For example, an expiresIn of -DAY gives an access
     * token that expired a day ago.
     */
    private static String sessionJson(String token, long expiresIn, String refreshToken, long refreshExpiresIn) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        long now = System.currentTimeMillis();
        return "{\"token\":\"" + token + "\",\"expires\":\"" + format.format(new Date(now + expiresIn))
                + "\",\"refreshToken\":\"" + refreshToken + "\",\"refreshTokenExpires\":\""
                + format.format(new Date(now + refreshExpiresIn)) + "\"}";
    }

    /**
     * Parsed with the same date pattern, so the dates in the Session match the ones written.
     */
    private static Session session(String token, long expiresIn, String refreshToken, long refreshExpiresIn) {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        return gson.fromJson(sessionJson(token, expiresIn, refreshToken, refreshExpiresIn), Session.class);
    }

    private static void answer(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void anUnexpiredAccessTokenIsValidAtOnce() {
        assertFalse(SessionUtils.hasActiveAccount(app));
        SessionUtils.setAuthData(app, session("access-1", DAY, "refresh-1", 30 * DAY));
        // An access token good for a day needs no refresh, so onValid runs at once and the server
        // gets no call.
        SessionUtils.validateSession(app, onValid);
        assertEquals(1, valid);
        assertEquals(0, refreshes);
        assertEquals("access-1", SessionUtils.getAccessToken(app));
        // having a token is what counts as logged in, even once it has expired
        SessionUtils.setAuthData(app, session("access-1", -DAY, "refresh-1", 30 * DAY));
        assertTrue(SessionUtils.hasActiveAccount(app));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedWithTheRefreshToken() {
        SessionUtils.setAuthData(app, session("access-1", -DAY, "refresh-1", 30 * DAY));
        SessionUtils.validateSession(app, onValid);
        assertEquals(0, valid); // the answer comes later
        // The refresh sends refresh-1, and the server's access-2 and refresh-2 are stored before
        // onValid runs.
        Await.until(() -> valid == 1);
        assertEquals("refresh-1", sentRefreshToken);
        assertEquals("access-2", SessionUtils.getAccessToken(app));
        assertEquals("refresh-2", SessionUtils.getRefreshToken(app));
        // the new token is now valid without another refresh
        SessionUtils.validateSession(app, onValid);
        // Runs at once, since access-2 is a day from expiry, so the refresh count stays at 1.
        assertEquals(2, valid);
        assertEquals(1, refreshes);
        assertEquals(0, invalid);
    }

    @Test
    public void anExpiredOrRejectedRefreshTokenLogsOut() {
        // Both tokens expired a day ago, so no refresh is tried: the logout is immediate and both
        // tokens are cleared.
        SessionUtils.setAuthData(app, session("access-1", -DAY, "refresh-1", -DAY));
        SessionUtils.validateSession(app, onValid);
        assertEquals(1, invalid);
        assertEquals(0, refreshes);
        assertNull(SessionUtils.getAccessToken(app));
        assertNull(SessionUtils.getRefreshToken(app));

        SessionUtils.setAuthData(app, session("access-1", -DAY, "revoked", 30 * DAY));
        // This refresh token is still in date, so it is sent. The server rejects revoked with a
        // 401, which logs the user out.
        SessionUtils.validateSession(app, onValid);
        Await.until(() -> invalid == 2);
        assertEquals("revoked", sentRefreshToken);
        assertNull(SessionUtils.getAccessToken(app));
        assertFalse(SessionUtils.hasActiveAccount(app));
        assertEquals(0, valid);
    }
}
