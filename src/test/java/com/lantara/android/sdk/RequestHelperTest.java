/*
 * Builds requests and inspects them without sending anything. Each test initializes a helper for a
 * chosen base URL and dev flag, then checks the method, URL, headers, body or query parameters of
 * the requests it builds. The cases are login, the access token on user requests, a multipart
 * photo upload, and time parameters written under a Persian locale in a non-UTC zone. Another case
 * shows the URL constants are the base when the property is unset.
 */
package com.lantara.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.android.volley.Request;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.TempRide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The requests RequestHelper builds: URL under the chosen base, the headers and the body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class RequestHelperTest {

    /**
     * Sets or clears the base property and then initializes, so each call yields a helper for that
     * base. With null, URLs fall back to the constants.
     */
    private static RequestHelper helper(String base, boolean isDev) {
        if (base == null) {
            System.clearProperty("lantara.api.base");
        } else {
            System.setProperty("lantara.api.base", base);
        }
        Application app = RuntimeEnvironment.getApplication();
        RequestHelper.initialize(app, "key-1", isDev);
        return RequestHelper.getInstance(app);
    }

    @After
    public void clearBase() {
        // Clearing after each test keeps one test's base from reaching later tests in the same
        // JVM.
        System.clearProperty("lantara.api.base");
    }

    @Test
    public void loginCarriesKeyBodyAndJsonHeadersButNoToken() throws Exception {
        Request<?> login = helper("http://127.0.0.1:8080", false)
                .BuildEmailLoginRequest("ann@example.com", "secret", "push-1", null, null);

        assertEquals(Request.Method.PUT, login.getMethod());
        assertEquals("http://127.0.0.1:8080/v1.1/login", login.getUrl());
        Map<String, String> headers = login.getHeaders();
        assertEquals("key-1", headers.get("X-Api-Key"));
        assertEquals("application/json", headers.get("Content-Type"));
        // Login is built before any session exists, so it carries only the API key.
        assertFalse(headers.containsKey("X-Access-Token"));

        JSONObject body = new JSONObject(new String(login.getBody()));
        assertEquals("ann@example.com", body.getString("email"));
        assertEquals("secret", body.getString("password"));
        assertEquals("push-1", body.getString("firebaseToken"));
        assertEquals("android", body.getJSONObject("device").getString("type"));
    }

    @Test
    public void tokenGoesWithUserRequestsAndUploadKeepsItsOwnContentType() throws Exception {
        RequestHelper helper = helper("http://127.0.0.1:8080", false);
        Map<String, String> headers = helper.BuildGetRiderRideRequest("tok-9", "r1", null, null).getHeaders();
        assertEquals("tok-9", headers.get("X-Access-Token"));
        assertEquals("key-1", headers.get("X-Api-Key"));

        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        Request<?> upload = helper.BuildUpdateUserPhotoRequest("tok-9", photo.getName(), photo, null, null);
        assertEquals("tok-9", upload.getHeaders().get("X-Access-Token"));
        // The upload leaves Content-Type out of its headers, so the type comes only from
        // getBodyContentType, which carries the multipart boundary.
        assertNull(upload.getHeaders().get("Content-Type"));
        assertTrue(upload.getBodyContentType().startsWith("multipart/form-data; boundary="));
    }

    @Test
    public void timesOnTheWireHaveAsciiDigits() {
        Locale deviceLocale = Locale.getDefault();
        TimeZone deviceZone = TimeZone.getDefault();
        // The Persian locale formats digits as non-ASCII by default, so a formatter that used the
        // default locale would fail the assertions below.
        Locale.setDefault(new Locale("fa"));
        // This zone is UTC-4 at that instant, so 14:05 UTC shows as 10:05 in both parameters.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Nassau"));
        try {
            RequestHelper helper = helper("http://127.0.0.1:8080", false);
            Date at = new Date(Instant.parse("2024-05-01T14:05:00Z").toEpochMilli());
            TempRide trip = new TempRide();
            trip.setStartTime(at);
            trip.setTransaction(new Transaction());
            trip.getTransaction().setOptionalSurcharges(new ArrayList<>());
            assertEquals("2024-05-01 10:05", Uri.parse(helper.BuildCreateQuoteRequest("tok-9", trip, null, null).getUrl())
                    .getQueryParameter("startTime"));

            PagingParams paging = new PagingParams();
            paging.setStartTime(at);
            assertEquals("2024-05-01T10:05Z", Uri.parse(helper.BuildGetDriverRidesRequest("tok-9", "d1", null, paging, null, null)
                    .getUrl()).getQueryParameter("startTime"));
        } finally {
            Locale.setDefault(deviceLocale);
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void withoutTheSettingTheConstantsAreTheBase() {
        // With no property and isDev set to true, the URL starts with URL_BASE_DEV.
        assertEquals(UrlHelper.URL_BASE_DEV + "/v1.1/login",
                helper(null, true).BuildEmailLoginRequest("a", "b", null, null, null).getUrl());
    }
}
