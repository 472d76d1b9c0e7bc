/*
 * Follows a ride through the SDK's rider and driver requests against the server: quote, booking,
 * acceptance, location, chat, arrival, start, end, tip, rating, charge, history and receipt, then
 * the booking and cancelling refusals. Build turns a lambda into a request made from a result
 * holder, so send and ok create the holder and wait for the answer, and ok also fails on an error.
 * The class sets the JVM default time zone to America/Nassau and restores it afterwards. It leaves
 * the server's tip window at its default, so a just-ended ride is still pending and can take a
 * tip.
 */
package fleetserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Request;
import com.lantara.android.sdk.model.Calls;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.testsupport.Await;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Issue 7: a ride from quote to history through the SDK's rider and driver requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK alone; TemplateApp's start-up is not needed here
public class RideApiTest {
    /**
     * Seeded ids for the service levels, the luggage surcharge, the company and the driver's
     * vehicle, passed through unchanged.
     */
    static final String SEDAN = "5c0f00000000000000000101";
    static final String VAN = "5c0f00000000000000000102";
    static final String CORPORATE = "5c0f00000000000000000103";
    static final String LUGGAGE = "5c0f00000000000000000201";
    static final String COMPANY = "5c0f00000000000000000001";
    static final String VEHICLE = "5c0f00000000000000000601";
    private static TimeZone deviceZone;
    private Api api;

    /**
     * The lambda receives the holder that send created and passes it as both listeners.
     */
    interface Build<T> {
        Request<?> with(Await.Result<T> r);
    }

    /** The device is in the Bahamas: the pickup times it sends are read in the company's zone. */
    @BeforeClass
    public static void inNassau() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Nassau"));
    }

    @AfterClass
    public static void back() {
        TimeZone.setDefault(deviceZone);
    }

    @Before
    public void setUp() {
        api = new Api();
    }

    private <T> Await.Result<T> send(Build<T> build) {
        Await.Result<T> r = new Await.Result<>();
        return api.send(build.with(r), r);
    }

    private <T> T ok(Build<T> build) {
        return api.ok(send(build));
    }

    private String driverOnline() {
        String driver = api.ok(this.<com.lantara.android.sdk.model.Session>send(r ->
          api.helper.BuildEmailLoginRequest("driver@schoonerbaytaxi.example", "driverpass", null, r, r))).getToken();
        // Each call logs the seeded driver in with a new token and puts the driver online with the
        // vehicle and company.
        ok(r -> api.helper.BuildGoOnlineRequest(driver, VEHICLE, COMPANY, "[26.2, -77.18]", r, r));
        return driver;
    }

    /** Schooner Bay to Marsh Harbour for two, at the given time. */
    private static TempRide trip(String level, Date at, String... surchargeIds) {
        TempRide t = new TempRide();
        t.setFrom("Schooner Bay");
        t.setTo("Marsh Harbour");
        t.setPassengers(2);
        t.setServiceLevelId(level);
        t.setGroupId(COMPANY);
        t.setStartLoc(new ArrayList<>(Arrays.asList(26.1887f, -77.1864f)));
        t.setDestLoc(new ArrayList<>(Arrays.asList(26.5412f, -77.0636f)));
        t.setStartTime(at);
        Transaction transaction = new Transaction();
        List<Surcharge> chosen = new ArrayList<>();
        for (String id : surchargeIds) {
            Surcharge s = new Surcharge();
            s.setId(id);
            chosen.add(s);
        }
        transaction.setOptionalSurcharges(chosen);
        t.setTransaction(transaction);
        return t;
    }

    private static Date minutesFromNow(int minutes) {
        // The long literal makes the product a long, so large minute counts do not overflow int.
        return new Date(java.time.Instant.now().toEpochMilli() + minutes * 60000L);
    }

    private RiderRide riderRide(String rider, String id) {
        return ok(r -> api.helper.BuildGetRiderRideRequest(rider, id, r, r));
    }

    @Test
    public void rideFromQuoteToReceipt() throws Exception {
        String rider = api.signup("Rita", "example.com").getToken();
        ok(r -> api.helper.BuildCreateCardRequest(rider, "tok_visa_4242_12_2031", "Personal", r, r));
        String driver = driverOnline();

        List<ServiceLevel> levels = ok(r -> api.helper.BuildGetServiceLevelsRequest(rider, new double[]{26.1887, -77.1864}, true, r, r));
        assertEquals(3, levels.size()); // retail only: Rita is in no corporate account

        // Quote: 2 passengers, extra luggage ($5 flat, taxable), 10% tax.
        TempRide trip = trip(SEDAN, minutesFromNow(10), LUGGAGE);
        Quote quote = ok(r -> api.helper.BuildCreateQuoteRequest(rider, trip, r, r));
        assertTrue(quote.isValidEstimate());
        // The quoted route distance in metres, within 50.
        assertEquals(41061, quote.getDistance(), 50);
        double miles = quote.getDistance() / 1609.344;
        // 500 base, 300 per mile, 30 per minute of duration and 200 per passenger, with a minimum
        // of 1500. From 41061 m, about 25.51 miles give 7654, so the fare is 500 + 7654 + 400 =
        // 8554 plus the time part. If the duration were 1800 seconds, that part would be 900 and
        // the fare 9454.
        int fare = (int) Math.max(1500, 500 + Math.round(300 * miles) + Math.round(30 * quote.getDuration() / 60) + 2 * 200);
        assertEquals(fare, quote.getSubtotal());
        assertEquals(500, quote.getSurcharge());
        // Tax is 10% of fare plus surcharge, rounded. With the 9454 fare above, round(9954 * 0.10)
        // = 995, for a total of 10949.
        assertEquals(Math.round((fare + 500) * 0.10), quote.getTax());
        assertEquals(fare + 500 + quote.getTax(), quote.getTotal());
        assertEquals("USD", quote.getPricing().getCurrency());

        // Booking with the quote's id ties the ride to that quote.
        trip.setQuoteId(quote.getId());
        RiderRide booked = ok(r -> api.helper.BuildCreateRideRequest(rider, trip, r, r));
        assertEquals("scheduled", booked.getStatus());
        assertNull(booked.getAcceptedDriver());
        String id = booked.getId();
        List<RiderRide> current = ok(r -> api.helper.BuildGetRidesRequest(rider, r, r));
        // The new ride comes first in the rider's current rides.
        assertEquals(id, current.get(0).getId());

        // The seeded driver takes the ride; the rider sees him and, after a location update, where he is.
        ok(r -> api.helper.BuildFulfillRideRequest(driver, id, r, r));
        RiderRide accepted = riderRide(rider, id);
        assertEquals("Marcus", accepted.getAcceptedDriver().getDriver().getFirstName());
        assertEquals("Van 7", accepted.getAcceptedDriver().getDriver().getVehicle().getLabel());
        // Holds the assigned driver's id, which addresses the rider's message and selects the chat
        // when the rider reads it.
        String session = accepted.getAcceptedDriver().getDriver().getId();
        ok(r -> api.helper.BuildSetRideEnRouteRequest(driver, id, r, r));
        JSONArray nearPickup = new JSONArray("[26.19, -77.18]");
        ok(r -> api.helper.BuildUpdateLocationRequest(driver, nearPickup, 0, 0, r, r));
        RiderRide enRoute = riderRide(rider, id);
        assertEquals("en_route", enRoute.getStatus());
        // The driver's position is the last location sent, checked within 1e-4.
        assertEquals(26.19f, enRoute.getAcceptedDriver().getDriver().getCurrentLoc().get(0), 1e-4);

        // Chat both ways, with the unread counts of each side.
        ok(r -> api.helper.BuildMessageDriverRequest(rider, id, session, "At the gate", r, r));
        Chat driverSide = ok(r -> api.helper.BuildGetMessagesDriverRequest(driver, id, null, r, r));
        assertEquals("At the gate", driverSide.getMessages().get(0).getMessage());
        Chat reply = ok(r -> api.helper.BuildMessageRiderRequest(driver, id, "Two minutes", r, r));
        // The driver's send returns the chat with one unread message for the rider, and the
        // rider's ride shows the same count until it is read.
        assertEquals(1, reply.getRiderChatUnread());
        assertEquals(1, riderRide(rider, id).getAcceptedDriver().getChat().getRiderChatUnread());
        Chat riderSide = ok(r -> api.helper.BuildGetMessagesRiderRequest(rider, id, session, r, r));
        // Reading as the rider clears the count; index 0 holds the rider's own message and index 1
        // the reply.
        assertEquals(0, riderSide.getRiderChatUnread());
        assertEquals("Two minutes", riderSide.getMessages().get(1).getMessage());
        Calls calls = ok(r -> api.helper.BuildGetProxyPhoneNumberRequest(rider, id, r, r));
        assertEquals("+12423661234", calls.proxyPhone);

        ok(r -> api.helper.BuildSetDriverArrivedRequest(driver, id, r, r));
        assertEquals("arrived", riderRide(rider, id).getStatus());
        ok(r -> api.helper.BuildStartRideRequest(driver, id, r, r));
        assertEquals("in_progress", riderRide(rider, id).getStatus());
        // Driven 12 km as the location updates tell; the fare follows the distance driven.
        JSONArray driven = new JSONArray("[[26.25, -77.16], [26.30, -77.15]]");
        ok(r -> api.helper.BuildUpdateLocationRequest(driver, driven, 0, 0, r, r));
        DriverEndedRide ended = ok(r -> api.helper.BuildEndRideRequest(driver, id, 0, 0, new double[]{26.30, -77.15}, r, r));
        assertEquals("Rita", ended.getRider().getFirstName());
        RiderRide done = riderRide(rider, id);
        assertEquals("completed", done.getStatus());
        // 12550 m matches the path from the last location before the start, [26.19, -77.18],
        // through [26.25, -77.16] and [26.30, -77.15]: about 7.0 km plus 5.6 km. Ending at the
        // last point adds nothing.
        assertEquals(12550, done.getDistance(), 100);
        Transaction t = done.getTransaction();
        // The shorter driven distance gives a lower subtotal than the quote's.
        assertTrue(t.getSubtotal() < quote.getSubtotal());
        assertEquals(t.getSubtotal() + t.getSurcharge() + t.getTax(), t.getAmount());
        // The tip window is still open, so the payment is still pending.
        assertEquals(Transaction.PaymentStatus.Pending.getValue(), t.getStatus());

        // Tip and rating on the completed ride; once charged the tip is refused.
        assertNull(send(r -> api.helper.BuildTipRideRequest(rider, id, 500, r, r)).error);
        // The tip is added straight to the amount, 500 more.
        assertEquals(t.getAmount() + 500, riderRide(rider, id).getTransaction().getAmount());
        Rating rating = ok(r -> api.helper.BuildRateDriverRequest(rider, id, 9, "Great", r, r));
        assertEquals(9, rating.getRating());
        // Charging closes the ride to tips, which are then refused with the denied code.
        ok(r -> api.helper.BuildChargeRideRequest(driver, id, 0, true, r, r));
        assertEquals(ErrorUtils.CODE_DENIED, Api.status(send(r -> api.helper.BuildTipRideRequest(rider, id, 800, r, r))));

        List<RiderRide> history = ok(r -> api.helper.BuildGetRideHistoryRiderRequest(rider, 0, r, r));
        assertEquals(id, history.get(0).getId());
        // The rating given above marks the ride as rated in the history.
        assertTrue(history.get(0).isRatedByRider());
        String receipt = ok(r -> api.helper.BuildGetRideReceiptRequest(rider, id, r, r));
        assertTrue(receipt.contains(booked.getReservationNumber()));
        // The receipt shows the amount including the tip, in dollars: if the amount were 10449,
        // the receipt would read "$109.49".
        assertTrue(receipt.contains(String.format("$%.2f", (t.getAmount() + 500) / 100.0)));
        assertTrue(receipt.contains("Visa ending in 4242"));
        User sentTo = ok(r -> api.helper.BuildResendRideReceiptRequest(rider, id, r, r));
        // The receipt goes to the signup address, which Api.signup starts with the lowercased
        // first name and a dot.
        assertTrue(sentTo.getEmail().startsWith("rita."));
    }

    @Test
    public void bookingAndCancellingRules() {
        String rider = api.signup("Omar", "example.com").getToken();
        ok(r -> api.helper.BuildCreateCardRequest(rider, "tok_visa_1881_10_2032", "", r, r));
        // The van needs an hour's notice; the resort's level is for its members only.
        assertEquals(400, Api.status(send(r -> api.helper.BuildCreateRideRequest(rider, trip(VAN, minutesFromNow(20)), r, r))));
        // This rider's domain matches no corporate account, so a quote for that level is denied.
        assertEquals(ErrorUtils.CODE_DENIED, Api.status(send(r -> api.helper.BuildCreateQuoteRequest(rider, trip(CORPORATE, null), r, r))));
        // Ninety minutes ahead is enough for the van.
        RiderRide van = ok(r -> api.helper.BuildCreateRideRequest(rider, trip(VAN, minutesFromNow(90)), r, r));
        Ride canceled = ok(r -> api.helper.BuildRiderCancelRideRequest(rider, van.getId(), r, r));
        assertEquals("canceled", canceled.getStatus());

        // A driver who arrived and cancels records a no-show; the ride is no longer to be had.
        RiderRide sedan = ok(r -> api.helper.BuildCreateRideRequest(rider, trip(SEDAN, minutesFromNow(5)), r, r));
        String driver = driverOnline();
        ok(r -> api.helper.BuildFulfillRideRequest(driver, sedan.getId(), r, r));
        // Once fulfilled, the ride is no longer available, even to the same driver.
        assertEquals(ErrorUtils.CODE_RIDE_NOT_AVAILABLE, Api.status(send(r -> api.helper.BuildFulfillRideRequest(driver, sedan.getId(), r, r))));
        ok(r -> api.helper.BuildSetDriverArrivedRequest(driver, sedan.getId(), r, r));
        ok(r -> api.helper.BuildDriverCancelRideRequest(driver, sedan.getId(), r, r));
        RiderRide noShow = riderRide(rider, sedan.getId());
        assertEquals("no_show", noShow.getStatus());
        assertEquals("The rider did not show up", noShow.getCancellation().getReason());
        List<RiderRide> current = ok(r -> api.helper.BuildGetRidesRequest(rider, r, r));
        // Canceled and no-show rides both leave the current list, so it is empty.
        assertTrue(current.isEmpty());
    }
}
