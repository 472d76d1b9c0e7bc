/*
 * Turns Volley's asynchronous answers into plain blocking calls for tests. Result is one object
 * serving as both listeners of a request. send queues the request on VolleyHelper's queue, then
 * until polls, idling the paused main looper between checks, until Result.done is set. ok adds
 * failure on an error, so helpers read as calls that return the parsed answer.
 */
package com.lantara.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.volley.VolleyHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Waits for Volley under Robolectric. Robolectric's main looper is paused and Volley delivers its
 * answers on it, so a test has to idle the looper until the answer has come.
 *
 * <pre>
 *   Await.Result&lt;Session&gt; r = new Await.Result&lt;&gt;();          // both listeners in one
 *   Request&lt;?&gt; req = RequestHelper.getInstance(ctx).BuildEmailLoginRequest(mail, pw, null, r, r);
 *   Await.send(ctx, req, r);                                 // queue it, wait for the answer
 *   assertNull(r.error); assertEquals("u1", r.response.getUser().getId());
 *
 *   Await.until(() -&gt; activity.isFinishing());               // any other condition (app code
 *                                                             // queueing its own requests)
 * </pre>
 * Both waits give up after 20 s with an AssertionError.
 */
public final class Await {

    /**
     * With the 10 ms sleep in until, this allows roughly 2000 polls before the wait gives up.
     */
    public static final long TIMEOUT_MS = 20000;

    /** Records the first answer of a request: the response, or the error. */
    public static final class Result<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * The fields are volatile so the thread polling done sees what the listener wrote. done is
         * set after response or error, so once done is seen one of them is filled.
         */
        public volatile T response;
        public volatile VolleyError error;
        public volatile boolean done;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            done = true;
        }
    }

    private Await() {
    }

    /**
     * Adds the request to VolleyHelper's queue and waits until result got its answer. result must
     * be the listener and error listener the request was built with.
     */
    public static <T> Result<T> send(Context context, Request<?> request, Result<T> result) {
        VolleyHelper.getInstance(context).addToRequestQueue(request);
        // If neither listener is called, until fails with an AssertionError after TIMEOUT_MS.
        until(() -> result.done);
        return result;
    }

    /**
     * Builds a request with a new Result as both listeners, sends it through the app's queue and
     * returns the Result once answered.
     */
    public static <T> Result<T> send(Function<Result<T>, Request<?>> build) {
        Result<T> r = new Result<>();
        // The same Result goes to build and to send, so the listeners the request was built with
        // are the ones polled.
        return send(RuntimeEnvironment.getApplication(), build.apply(r), r);
    }

    /** As send(build), and returns the answer; fails on an error, with the server's error body. */
    public static <T> T ok(Function<Result<T>, Request<?>> build) {
        Result<T> r = send(build);
        if (r.error != null) {
            // When the server answered, its body is decoded with the default charset and shown. A
            // failure with no response, such as a timeout, shows the VolleyError itself.
            throw new AssertionError("request failed: " + (r.error.networkResponse == null ? r.error
                    : new String(r.error.networkResponse.data)), r.error);
        }
        return r.response;
    }

    /** Idles the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idling runs everything queued on the main looper, including Volley deliveries. The
            // condition is checked only afterwards, so until(() -> true) idles exactly once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a condition met on the last idle
            // still returns normally.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer within " + TIMEOUT_MS + " ms");
            }
            try {
                // The short sleep gives Volley's network threads time to answer before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
