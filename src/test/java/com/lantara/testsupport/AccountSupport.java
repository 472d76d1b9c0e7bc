/*
 * Helpers for the account tests that prepare server state through the app's own SDK requests and
 * then read what the screens show. The setup helpers (photo, card, rides) send through Await.ok
 * with the access token stored in SessionUtils, so a rider must already be stored, for example by
 * AppRun.rider. The image helpers build small JPEGs and serve them as gallery content.
 * centreColour and alike then compare what an ImageView shows with the colour that was uploaded.
 * leave and comeBack move MainActivity through the lifecycle around a child activity.
 */
package com.lantara.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

/** Helpers of the account job tests (AccountJobsTest): setup through the app's own requests, and reading screens. */
public final class AccountSupport {

    private AccountSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The token is read again on every call, so it always follows the session stored last.
     */
    public static String token() {
        return SessionUtils.getAccessToken(app());
    }

    /** A solid-colour JPEG, as a camera or gallery would hold it. */
    public static byte[] jpeg(int color) {
        // The image is 64 by 64 pixels in one colour. JPEG at quality 95 is lossy, so decoded
        // colours can drift a little per channel, which is what alike tolerates.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A content Uri the device's gallery answers with, its bytes served by the ContentResolver. */
    public static Uri galleryImage(int color) {
        // System.nanoTime gives each call its own Uri, so images of several colours registered in
        // one test do not replace each other.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        InputStream in = new ByteArrayInputStream(jpeg(color));
        // The shadow ContentResolver returns this stream when the Uri is opened for reading, so
        // app code that reads a gallery result gets these JPEG bytes.
        shadowOf(app().getContentResolver()).registerInputStream(uri, in);
        return uri;
    }

    /** Gives the logged-in rider a photo of the colour (upload, then the profile kept as the app keeps it). */
    public static void givePhoto(int color) throws Exception {
        // The upload request takes a File, so the bytes go to a temporary file first.
        // Try-with-resources closes the stream before the request reads the file.
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(color));
        }
        Await.ok(r -> RequestHelper.getInstance(app()).BuildUpdateUserPhotoRequest(token(), "p.jpg", f, r, r));
        // The private profile is fetched after the upload and stored with UserUtils, so the app's
        // current user carries what the server now holds.
        UserUtils.setUser(app(), Await.<User>ok(r -> RequestHelper.getInstance(app()).BuildGetUserPrivateProfileRequest(token(), r, r)));
    }

    /** Books n rides for tomorrow with the logged-in rider's new card (setup for the drawer's ride list). */
    public static void bookRides(int n) {
        RequestHelper api = RequestHelper.getInstance(app());
        // The card is created before any ride, so every ride below is booked by a rider who
        // already has one.
        Await.ok(r -> api.BuildCreateCardRequest(token(), "tok_visa_4242_12_2030", "Visa", r, r));
        ServiceLevel level = new ServiceLevel();
        level.setId("5c0f00000000000000000101");
        level.setGroup("5c0f00000000000000000001");
        for (int i = 0; i < n; i++) {
            // Ride i starts 24 + i hours from now. For n = 3 that gives 24, 25 and 26 hours ahead,
            // and the label carries the index.
            TempRide ride = TempRide.CreateNewRide(null, new Date(System.currentTimeMillis() + (24 + i) * 3600000L),
                    Arrays.asList(26.1887f, -77.1864f), null, "Schooner Bay " + i, null, 1, level, null);
            Await.ok(r -> api.BuildCreateRideRequest(token(), ride, r, r));
        }
    }

    /** GET on the replacement server (outside the API), e.g. "/mail/ann@x.example". */
    public static String serverGet(String path) throws Exception {
        // The path is appended to the base URL that TestServer publishes as a system property, so
        // the server must already be started.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(TestServer.PROPERTY_API_BASE) + path).openConnection();
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // body. An empty body has no token and gives the empty string.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Main goes to the background behind an activity it started (onPause, onStop). */
    public static void leave(ActivityController<MainActivity> main) {
        // pause then stop is what happens when a started activity covers MainActivity. until(() ->
        // true) idles the main looper once, running what the callbacks posted.
        main.pause().stop();
        Await.until(() -> true);
    }

    /** Main comes back to the front: onRestart, onStart, the child's result if any, onResume. */
    public static void comeBack(ActivityController<MainActivity> main, Activity child) {
        // restart runs onRestart and onStart. The child's result is then delivered before resume,
        // so the activity sees its result while started but not yet resumed.
        main.restart();
        if (child != null) {
            AppRun.deliverResult(main.get(), child);
        }
        main.resume();
        Await.until(() -> true);
    }

    /** The texts of the dialog shown last (title, message, fields), joined by "|". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Robolectric keeps the latest dialog even after it is dismissed. This assertion fails
        // only when no dialog was shown at all.
        assertNotNull("no dialog shown", d);
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // isShown needs the view and every ancestor to be visible, so hidden texts are skipped.
        // Buttons are TextViews too. Each kept text, even an empty one, is followed by '|', so
        // shown texts Error and Bad give Error|Bad|.
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * The text is set directly, with no key events, so text watchers run but no input method is
     * involved.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The colour at the centre of what the image view shows. */
    public static int centreColour(ImageView v) {
        // The drawable is drawn into a fresh 64 by 64 bitmap, whatever its own size and the view's
        // scaling. Pixel (32, 32) is therefore the middle of the image itself.
        Drawable d = v.getDrawable();
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 64, 64);
        d.draw(new Canvas(b));
        return b.getPixel(32, 32);
    }

    /** Whether two colours are alike (JPEG shifts them a little). */
    public static boolean alike(int a, int b) {
        // Alpha is ignored and each colour channel may differ by at most 23. Red 200 against 223
        // counts as alike; against 224 it does not.
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }
}
