/*
 * Sends requests end to end to an in-process HTTP server on a free loopback port, a fresh server
 * for each test. The server address goes into the lantara.api.base property before RequestHelper
 * is initialized, so the helper builds its URLs under it. The handlers record the API key and
 * access token headers and answer with a canned ride, a 402 error body or an empty 204. Await.send
 * queues a request and blocks until its Result holds either a response or an error, which the
 * tests then inspect. A separate test sends an InputField through a Parcel and back.
 */
package com.lantara.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.testsupport.Await;
import com.sun.net.httpserver.HttpServer;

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

/** Requests over HTTP to a small local server: what goes on the wire and how answers are read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class ApiRoundTripTest {

    /**
     * Nested extras plus an accepted driver with a chat, so parsing is checked several levels
     * deep: status, an extras value, the driver's first name and the user of the first message.
     */
    private static final String RIDE = "{\"_id\":\"r1\",\"status\":\"en_route\",\"from\":\"1 Harbour St\","
            + "\"startTime\":\"2024-05-01T14:05:09.000Z\",\"startLoc\":[10.5,-61.3],"
            + "\"extras\":{\"names\":[\"Flight#\"],\"values\":[\"LA123\"]},"
            + "\"acceptedDriver\":{\"driver\":{\"_id\":\"ds1\",\"driver\":\"u9\",\"firstName\":\"Dana\","
            + "\"currentLoc\":[10.6,-61.2]},\"chat\":{\"riderChatUnread\":1,\"messages\":[{\"user\":\"u9\","
            + "\"message\":\"Outside\",\"createdAt\":\"2024-05-01T14:06:00.000Z\"}]}}}";

    private HttpServer server;
    /**
     * volatile because the server handler writes these on its own thread and the test thread reads
     * them after Await returns.
     */
    private volatile String seenKey;
    private volatile String seenToken;
    private RequestHelper helper;
    private Application app;

    @Before
    public void start() throws Exception {
        // Port 0 asks the system for a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.1/ride/r1", ex -> {
            seenKey = ex.getRequestHeaders().getFirst("X-Api-Key");
            seenToken = ex.getRequestHeaders().getFirst("X-Access-Token");
            answer(ex, 200, RIDE);
        });
        server.createContext("/v1.1/ride/r2", ex ->
                answer(ex, 402, "{\"error\":\"Your card has expired\",\"status\":2104}"));
        server.createContext("/v1.1/logout", ex -> {
            // A length of -1 sends no body, which fits a 204 answer.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        // Set before initialize and getInstance, so the helper is created while this base is in
        // place. stop clears it so other tests do not inherit it.
        System.setProperty("lantara.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        RequestHelper.initialize(app, "key-1", false);
        helper = RequestHelper.getInstance(app);
    }

    @After
    public void stop() {
        System.clearProperty("lantara.api.base");
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length counts UTF-8 bytes rather than characters, because the bytes are what gets
        // written.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void rideAnswerParsesIntoRiderRideWithItsAcceptedDriver() {
        Await.Result<RiderRide> r = new Await.Result<>();
        // The same Result serves as both the listener and the error listener. send waits on it, so
        // the assertions below see the finished answer.
        Await.send(app, helper.BuildGetRiderRideRequest("tok-9", "r1", r, r), r);

        // Checking the error first reports a failed request here instead of as a null pointer
        // further down.
        assertNull(r.error);
        assertEquals("key-1", seenKey);
        assertEquals("tok-9", seenToken);
        RiderRide ride = r.response;
        assertEquals("en_route", ride.getStatus());
        assertNotNull(ride.getStartTime());
        assertEquals("LA123", ride.getExtras().getValues().get(0));
        assertEquals("Dana", ride.getAcceptedDriver().getDriver().getFirstName());
        assertEquals("u9", ride.getAcceptedDriver().getChat().getMessages().get(0).getUser());
    }

    @Test
    public void inputFieldKeepsItsTypeAndFlagsThroughAParcel() {
        InputField field = new InputField();
        field.setInputType(InputField.InputType.Checkbox.getValue());
        field.setRequired(true);
        field.setFullWidth(true);
        Parcel parcel = Parcel.obtain();
        field.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        InputField copy = (InputField) InputField.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(InputField.InputType.Checkbox.getValue(), copy.getInputType());
        assertTrue(copy.isRequired());
        assertTrue(copy.isFullWidth());
    }

    @Test
    public void errorBodyBecomesLantaraError() {
        Await.Result<RiderRide> r = new Await.Result<>();
        Await.send(app, helper.BuildGetRiderRideRequest("tok-9", "r2", r, r), r);

        LantaraError error = ErrorUtils.getLantaraError(r.error);
        // The status 2104 in the 402 body must equal CODE_CARD_EXPIRED. The HTTP code itself is
        // not what is compared.
        assertEquals(ErrorUtils.CODE_CARD_EXPIRED, error.getStatus());
        assertEquals("Your card has expired", error.getError());
        // a body without the marker words is not read as an app error
        assertNull(ErrorUtils.getLantaraError(new VolleyError(new NetworkResponse("Bad Gateway".getBytes()))));
        // nor is a page that only happens to hold them
        assertNull(ErrorUtils.getLantaraError(new VolleyError(new NetworkResponse(
                "<html>error: status unknown</html>".getBytes()))));

        // a success other than 200 reaches the error listener with its response
        Await.Result<Object> logout = new Await.Result<>();
        Await.send(app, helper.BuildLogoutRequest("tok-9", logout, logout), logout);
        assertEquals(204, logout.error.networkResponse.statusCode);
    }
}
