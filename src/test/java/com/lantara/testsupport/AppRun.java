/*
 * Drives the app under Robolectric the way a user moves through it, against TestServer, which
 * rider and launch start first. Screens are never built by hand. next builds the activity the
 * previous one asked for from its recorded intent, and deliverResult returns a finished child's
 * result to its parent. Every step ends by idling the main looper through Await, so posted work
 * and Volley answers have landed before the test looks. leaveBeforeAnswer covers leaving a screen
 * while its request is in flight, and allow answers a runtime permission prompt.
 */
package com.lantara.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app as a user does: started from its launcher against the replacement API server
 * (TestServer), with activities opened the way the app opens them.
 *
 * <pre>
 *   AppRun.rider("Ann");                                    // a new rider, logged in (optional)
 *   MainActivity main = AppRun.launch().get();               // the launcher's activity, set up
 *   main.findViewById(R.id.some_button).performClick();
 *   LoginActivity login = AppRun.next(main, LoginActivity.class);   // what the click started
 *   ... login.finish() with a result ...
 *   AppRun.deliverResult(main, login);                       // back to the activity that asked
 * </pre>
 */
public final class AppRun {

    /**
     * Every rider signed up by rider gets this password.
     */
    public static final String PASSWORD = "secret-pass-1";

    private AppRun() {
    }

    /**
     * Signs a new rider up on the server through the app's own request and keeps the session and
     * user as LoginActivity does. The e-mail is firstName.(unique)@rider.example.
     */
    public static Session rider(String firstName) {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The first name is lower-cased and System.nanoTime is added, so each call gets its own
        // address. rider("Ann") gives ann., then the nano time, then @rider.example.
        String email = firstName.toLowerCase() + "." + System.nanoTime() + "@rider.example";
        Await.Result<Session> r = new Await.Result<>();
        Await.send(app, RequestHelper.getInstance(app).BuildEmailSignupRequest(email, PASSWORD, firstName,
                "Rolle", "+12423675599", null, r, r), r);
        // The message of a failed signup carries the VolleyError.
        assertNotNull("signup failed: " + r.error, r.response);
        // The session and user are stored the way a login stores them, so activities launched
        // afterwards start logged in. This is why rider comes before launch.
        SessionUtils.setAuthData(app, r.response);
        UserUtils.setUser(app, r.response.getUser());
        return r.response;
    }

    /** Starts the app from its launcher intent and idles until the main looper is quiet. */
    public static ActivityController<MainActivity> launch() {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The test fails if the manifest's launcher is no longer MainActivity, because the next
        // line builds MainActivity directly.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, then makes the window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Await.until(() -> true);
        return controller;
    }

    /** The activity that from started last, created and shown with the intent it was given. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // This is the intent of the last startActivity the activity recorded. The class check
        // fails the test if a tap opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from that same intent, so its extras reach the new screen as they
        // would in the app.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        Await.until(() -> true);
        return activity;
    }

    /** Hands the result the finished child set back to the activity that started it for result. */
    public static void deliverResult(Activity parent, Activity child) {
        // The child's own launch intent identifies which startActivityForResult call this answers,
        // so Robolectric passes the matching request code to the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        Await.until(() -> true);
    }

    /**
     * Opens the screen with the intent and leaves it (pause, stop) before the answer to its request
     * to a URL holding urlPart is handed over; returns once that request has ended, answered or
     * cancelled. The screen is not made visible, which would hand over answers already in.
     */
    public static <T extends Activity> ActivityController<T> leaveBeforeAnswer(Class<T> screen, Intent intent, String urlPart) {
        boolean[] ended = new boolean[1];
        // A one-element array lets the lambda set a flag. Any finished request whose URL contains
        // urlPart sets it, whether answered or cancelled, and |= keeps it set once seen.
        RequestQueue.RequestFinishedListener<Object> listener = request -> ended[0] |= request.getUrl().contains(urlPart);
        RequestQueue queue = VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.addRequestFinishedListener(listener);
        // The lifecycle goes up to resume without visible(), so the request goes out but no answer
        // has been handed over yet.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume();
        // No idle has happened before pause and stop, so any answer can arrive only after the
        // screen is stopped.
        controller.pause().stop();
        Await.until(() -> ended[0]);
        // The listener is removed so it does not stay on the shared queue into later tests.
        queue.removeRequestFinishedListener(listener);
        return controller;
    }

    /** The user allows the permission the activity asked for last: granted, and the answer handed back. */
    public static void allow(Activity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first permission of the last request is checked and answered.
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant is made on the application, so later permission checks agree with the answer
        // delivered below.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // The callback is called directly, as the system does after the user allows.
        activity.onRequestPermissionsResult(request.requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
