/*
 * Lets tests act as the server's seeded driver and book rides for a rider, all through
 * RequestHelper's own builders, each call waiting in Await.ok. online logs in and brings the
 * driver online, and the returned instance carries his token into every ride step. drive calls the
 * steps in a fixed order (accept, en route, arrived, start, location updates, end) and returns the
 * ride as the rider reads it. The static book sends the rider's card and ride requests itself, and
 * completedRide chains book, online and drive into one ride ended at Marsh Harbour.
 */
package com.lantara.testsupport;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The replacement server's seeded driver (Marcus Albury, vehicle "Van 7") moving rides forward the
 * way the driver app does, through the SDK's own driver-side requests of RequestHelper. Also books
 * a ride for a rider through the app's own card and ride-create requests.
 *
 * <pre>
 *   Session rider = AppRun.rider("Ann");
 *   RiderRide ride = Driver.book(rider.getToken());          // card + ride, pickup now
 *   Driver driver = Driver.online();                         // log in, go online with Van 7
 *   driver.accept(ride.getId()); driver.enRoute(id); driver.moveTo(26.19, -77.18);
 *   driver.arrived(id); driver.start(id); driver.end(id, 26.54, -77.06);
 *   RiderRide done = Driver.completedRide(rider.getToken()); // all of the above at once
 * </pre>
 * Every call waits for the server's answer and fails the test on an error.
 */
public final class Driver {
    public static final String EMAIL = "driver@schoonerbaytaxi.example";
    public static final String PASSWORD = "driverpass";
    /** The driver's user id (DriveSession.getDriver() of his rides). */
    public static final String ID = "5c0f00000000000000000501";
    /**
     * This is sent with the go-online request as the driver's vehicle.
     */
    public static final String VEHICLE = "5c0f00000000000000000601";
    /**
     * This is sent as the go-online group and as each booked ride's group id.
     */
    public static final String COMPANY = "5c0f00000000000000000001";
    /** "Island Sedan", bookable for now. */
    public static final String SEDAN = "5c0f00000000000000000101";
    /**
     * Each place is latitude then longitude, the order the ride points and the location path use.
     */
    public static final double[] SCHOONER_BAY = {26.1887, -77.1864};
    public static final double[] MARSH_HARBOUR = {26.5412, -77.0636};

    /** The driver's access token. */
    public final String token;

    private Driver(String token) {
        this.token = token;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static RequestHelper api() {
        return RequestHelper.getInstance(context());
    }

    /** Logs the driver in and takes him online with his vehicle near Schooner Bay. */
    public static Driver online() {
        TestServer.start();
        // Each call logs in anew, so each Driver holds its own fresh session token.
        Session session = Await.<Session>ok(r -> api().BuildEmailLoginRequest(EMAIL, PASSWORD, null, r, r));
        Driver driver = new Driver(session.getToken());
        // The builder puts its second argument under "group", the third under "car" and the fourth
        // under "currentLoc"; the server tells the ids apart by what they name.
        Await.ok(r -> api().BuildGoOnlineRequest(driver.token, VEHICLE, COMPANY, "[26.2, -77.18]", r, r));
        return driver;
    }

    public void accept(String rideId) {
        Await.ok(r -> api().BuildFulfillRideRequest(token, rideId, r, r));
    }

    public void enRoute(String rideId) {
        Await.ok(r -> api().BuildSetRideEnRouteRequest(token, rideId, r, r));
    }

    public void arrived(String rideId) {
        Await.ok(r -> api().BuildSetDriverArrivedRequest(token, rideId, r, r));
    }

    public void start(String rideId) {
        Await.ok(r -> api().BuildStartRideRequest(token, rideId, r, r));
    }

    /** Location updates: the points (lat, lng, lat, lng, ...) driven through, the last one where he is now. */
    public void moveTo(double... latLngs) {
        JSONArray path = new JSONArray();
        try {
            // Consecutive numbers are paired into [lat, lng] arrays: moveTo(1, 2, 3, 4) sends
            // [[1,2],[3,4]].
            for (int i = 0; i < latLngs.length; i += 2) {
                path.put(new JSONArray().put(latLngs[i]).put(latLngs[i + 1]));
            }
        } catch (JSONException e) {
            // org.json rejects NaN and infinite doubles. That is rethrown as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        // The SDK's GPS arguments are sent as bearing and speed; the history carries the points.
        Await.ok(r -> api().BuildUpdateLocationRequest(token, path, 0, 0, r, r));
    }

    /** Ends the ride where he stands; the server computes the fare from the distance driven. */
    public DriverEndedRide end(String rideId, double lat, double lng) {
        // Both numeric arguments are 0, and the end point goes as a two-element [lat, lng] array.
        return Await.ok(r -> api().BuildEndRideRequest(token, rideId, 0, 0, new double[]{lat, lng}, r, r));
    }

    public void cancel(String rideId) {
        Await.ok(r -> api().BuildDriverCancelRideRequest(token, rideId, r, r));
    }

    /** A chat message to the rider of the ride. */
    public Chat say(String rideId, String message) {
        return Await.ok(r -> api().BuildMessageRiderRequest(token, rideId, message, r, r));
    }

    /** The ride's chat as the driver sees it. */
    public Chat chat(String rideId) {
        return Await.ok(r -> api().BuildGetMessagesDriverRequest(token, rideId, null, r, r));
    }

    /**
     * Books an Island Sedan from Schooner Bay to Marsh Harbour for two, pickup now, for the rider
     * whose access token is given; a rider without a card first gets a Visa card (the Stripe
     * stand-in's token) through the app's own card request.
     */
    public static RiderRide book(String riderToken) {
        TestServer.start();
        // Cards are listed first, so a rider who already has one, for example from an earlier
        // book, does not get a second.
        List<?> cards = Await.ok(r -> api().BuildGetCardsRequest(riderToken, r, r));
        if (cards.isEmpty()) {
            Await.ok(r -> api().BuildCreateCardRequest(riderToken, "tok_visa_4242_12_2034", "Personal", r, r));
        }
        TempRide trip = new TempRide();
        trip.setFrom("Schooner Bay");
        trip.setTo("Marsh Harbour");
        trip.setPassengers(2);
        trip.setServiceLevelId(SEDAN);
        trip.setGroupId(COMPANY);
        // Coordinates are narrowed to float and wrapped in a modifiable ArrayList.
        trip.setStartLoc(new ArrayList<>(Arrays.asList((float) SCHOONER_BAY[0], (float) SCHOONER_BAY[1])));
        trip.setDestLoc(new ArrayList<>(Arrays.asList((float) MARSH_HARBOUR[0], (float) MARSH_HARBOUR[1])));
        // The app sends the pickup as the device's wall-clock time, which the server reads in the
        // company's zone (the Bahamas): the same wall-clock time whatever zone runs the test.
        long now = Instant.now().toEpochMilli();
        // In a test running in UTC while Nassau is on standard time, UTC-5, shift is -5 hours. The
        // start becomes now minus 5 hours plus one minute, whose UTC wall-clock digits equal
        // Nassau's time one minute ahead.
        long shift = TimeZone.getTimeZone("America/Nassau").getOffset(now) - TimeZone.getDefault().getOffset(now);
        trip.setStartTime(new Date(now + shift + 60000));
        Transaction transaction = new Transaction();
        // The transaction carries an empty list of optional surcharges.
        transaction.setOptionalSurcharges(new ArrayList<Surcharge>());
        trip.setTransaction(transaction);
        RiderRide ride = Await.ok(r -> api().BuildCreateRideRequest(riderToken, trip, r, r));
        // The driver's steps need the created ride's server id.
        assertNotNull(ride.getId());
        return ride;
    }

    /** A ride booked, driven Schooner Bay to Marsh Harbour and ended (not yet charged: the tip window is open). */
    public static RiderRide completedRide(String riderToken) {
        // The driver logs in anew, then drives the ride just booked.
        return online().drive(riderToken, book(riderToken).getId());
    }

    /** Takes the rider's booked ride from pickup to its end at Marsh Harbour; returns it as the rider sees it. */
    public RiderRide drive(String riderToken, String id) {
        accept(id);
        enRoute(id);
        arrived(id);
        start(id);
        // Three points are sent: the pickup, one in between, and the drop-off, so the distance
        // driven spans the whole trip.
        moveTo(SCHOONER_BAY[0], SCHOONER_BAY[1], 26.35, -77.12, MARSH_HARBOUR[0], MARSH_HARBOUR[1]);
        end(id, MARSH_HARBOUR[0], MARSH_HARBOUR[1]);
        // The ride is read back with the rider's token, so the result is what the rider sees after
        // the end.
        return Await.<RiderRide>ok(r -> api().BuildGetRiderRideRequest(riderToken, id, r, r));
    }
}
