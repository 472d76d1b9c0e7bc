/*
 * Wraps the app's RequestHelper for the server tests. The constructor starts or reuses the
 * TestServer server and initialises the helper with the rider API key. send waits on Await for an
 * answer. ok unwraps a success or fails the test with the HTTP code and body, and status reads the
 * code a refusal carries. signup builds a rider with a fresh e-mail on top of these.
 */
package fleetserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.TestServer;

import org.robolectric.RuntimeEnvironment;

/** The app's RequestHelper pointed at the shared test server, with the waits the tests need. */
final class Api {
    static final String API_KEY = "schoonerbaytaxi-rider";

    final Application app;
    final RequestHelper helper;

    Api() {
        // Runs before initialize so the base-URL properties are already set when the helper is
        // created.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Initialised again for every Api, so each test's @Before gets a helper for the same
        // server.
        RequestHelper.initialize(app, API_KEY, false);
        helper = RequestHelper.getInstance(app);
    }

    /** Sends a request built with r as both listeners and returns r once answered. */
    <T> Await.Result<T> send(Request<?> request, Await.Result<T> r) {
        // r is both the success and the error listener, so its response or error field is set when
        // Await returns.
        return Await.send(app, request, r);
    }

    <T> T ok(Await.Result<T> r) {
        // Keeps the VolleyError as the cause, so its stack trace appears with the failure.
        if (r.error != null) {
            throw new AssertionError("request failed: " + describe(r.error), r.error);
        }
        return r.response;
    }

    /** The "status" of the error answer (ErrorUtils' code), or the HTTP code when there is no body. */
    static int status(Await.Result<?> r) {
        assertNotNull("expected an error", r.error);
        LantaraError e = ErrorUtils.getLantaraError(r.error);
        // The fallback reads networkResponse, so the error must carry an HTTP answer. For example,
        // a body with the user-exists status gives that code, and a 404 without a parsable body
        // gives 404.
        return e != null ? e.getStatus() : r.error.networkResponse.statusCode;
    }

    private static String describe(VolleyError e) {
        // Gives, for example, "401 " followed by the body decoded with the platform charset, or
        // the error's toString when there was no HTTP answer.
        return e.networkResponse == null ? String.valueOf(e) : e.networkResponse.statusCode + " " + new String(e.networkResponse.data);
    }

    /** A new rider with a unique e-mail; returns the Session. */
    Session signup(String firstName, String emailDomain) {
        // "Ann" with "example.com" gives "ann.<nanoTime>@example.com". The nanoTime part keeps
        // repeated runs against the shared server from clashing, and "secret-1" is the password
        // later logins use.
        String email = firstName.toLowerCase() + "." + System.nanoTime() + "@" + emailDomain;
        Await.Result<Session> r = new Await.Result<>();
        send(helper.BuildEmailSignupRequest(email, "secret-1", firstName, "Rolle", "+12423675599", null, r, r), r);
        Session s = ok(r);
        assertNull(r.error);
        return s;
    }
}
