/*
 * Checks cards, end-of-ride charges and the payment-related booking refusals against the server,
 * with the rider and driver requests of Api. For its whole run the class sets the JVM default time
 * zone to America/Nassau and the server's tip window to zero, restoring both afterwards. The
 * server reads that property in the same JVM, so rides are charged when the driver ends them. Each
 * test signs up its own rider, and book, driveToEnd and failedRides chain rider and seeded-driver
 * requests. A ride's payment status is settled only once driveToEnd has taken it to its end.
 */
package fleetserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.testsupport.Await;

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

/** Issue 8: cards, charges at ride end, failed rides and the booking refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class BillingApiTest {
    /**
     * Saved by inNassau and restored by back, so classes run later in the same JVM keep their
     * default zone.
     */
    private static TimeZone deviceZone;
    private Api api;

    /** Pickup times are sent in the device's zone and read in the company's (Nassau). */
    @BeforeClass
    public static void inNassau() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Nassau"));
        // charge at the end call instead of after the rider's tip window
        System.setProperty("fleetserver.tipWindowSeconds", "0");
    }

    @AfterClass
    public static void back() {
        TimeZone.setDefault(deviceZone);
        // Cleared so later classes, which share the JVM and its server, get the server's own tip
        // window again.
        System.clearProperty("fleetserver.tipWindowSeconds");
    }

    @Before
    public void setUp() {
        api = new Api();
    }

    /**
     * Returns the unchecked result, so a test can either unwrap the card with api.ok or read a
     * refusal with Api.status.
     */
    private Await.Result<Card> addCard(String token, String stripeToken, String label) {
        Await.Result<Card> r = new Await.Result<>();
        return api.send(api.helper.BuildCreateCardRequest(token, stripeToken, label, r, r), r);
    }

    private List<Card> cards(String token) {
        Await.Result<List<Card>> r = new Await.Result<>();
        return api.ok(api.send(api.helper.BuildGetCardsRequest(token, r, r), r));
    }

    @Test
    public void cardAddedMadePrimaryEditedDeleted() {
        String token = api.signup("Cara", "example.com").getToken();
        // The token's parts come back as brand and last four, and the first card a rider adds
        // becomes primary.
        Card visa = api.ok(addCard(token, "tok_visa_4242_12_2031", "Personal"));
        assertEquals("Visa", visa.getBrand());
        assertEquals("4242", visa.getLastFour());
        assertTrue(visa.isPrimary());
        Card master = api.ok(addCard(token, "tok_mastercard_4444_01_2032", "Business"));
        assertFalse(master.isPrimary());
        // A token with a past expiry is refused with the card-expired code and adds no card, so
        // two cards remain.
        assertEquals(ErrorUtils.CODE_CARD_EXPIRED, Api.status(addCard(token, "tok_visa_0341_01_2020", "")));

        Await.Result<List<Card>> primary = new Await.Result<>();
        // The answer is the whole list in the order the cards were added: index 0 is the first
        // card and index 1 the one just made primary.
        List<Card> all = api.ok(api.send(api.helper.BuildSetPrimaryCardRequest(token, master.getId(), primary, primary), primary));
        assertEquals(2, all.size());
        assertFalse(all.get(0).isPrimary());
        assertTrue(all.get(1).isPrimary());

        // Expiry and label are changed on the returned Card, and the whole card is sent back.
        visa.setExpirationMonth(6);
        visa.setExpirationYear(2033);
        visa.setLabel("Travel");
        Await.Result<Card> edit = new Await.Result<>();
        Card edited = api.ok(api.send(api.helper.BuildUpdateCardRequest(token, visa, edit, edit), edit));
        assertEquals(2033, edited.getExpirationYear());
        assertEquals("Travel", edited.getLabel());

        Await.Result<Card> delete = new Await.Result<>();
        // Deletes the primary card, leaving only the first one.
        api.ok(api.send(api.helper.BuildDeleteCardRequest(token, master.getId(), delete, delete), delete));
        List<Card> left = cards(token);
        assertEquals(1, left.size());
        assertEquals(visa.getId(), left.get(0).getId());
        // the remaining card took over as primary
        assertTrue(left.get(0).isPrimary());
    }

    /** An Island Sedan ride, Schooner Bay to Marsh Harbour in five minutes. */
    private Await.Result<RiderRide> book(String token) {
        // Always starts five minutes ahead of the real java.time clock, with one passenger and no
        // optional surcharges. The result is returned unchecked so that refusals can be read.
        TempRide t = new TempRide();
        t.setFrom("Schooner Bay");
        t.setTo("Marsh Harbour");
        t.setPassengers(1);
        t.setServiceLevelId("5c0f00000000000000000101");
        t.setGroupId("5c0f00000000000000000001");
        t.setStartLoc(new ArrayList<>(Arrays.asList(26.1887f, -77.1864f)));
        t.setDestLoc(new ArrayList<>(Arrays.asList(26.5412f, -77.0636f)));
        t.setStartTime(new Date(java.time.Instant.now().toEpochMilli() + 5 * 60000L));
        Transaction transaction = new Transaction();
        // An empty list, not null, is sent for the optional surcharges.
        transaction.setOptionalSurcharges(new ArrayList<Surcharge>());
        t.setTransaction(transaction);
        Await.Result<RiderRide> r = new Await.Result<>();
        return api.send(api.helper.BuildCreateRideRequest(token, t, r, r), r);
    }

    private String driver() {
        Await.Result<Session> login = new Await.Result<>();
        // Logs the seeded driver in again on each call, so every caller gets a fresh token.
        return api.ok(api.send(api.helper.BuildEmailLoginRequest("driver@schoonerbaytaxi.example", "driverpass", null, login, login), login)).getToken();
    }

    /** The seeded driver takes the ride from acceptance to its end; returns its transaction then. */
    private Transaction driveToEnd(String rider, String rideId) {
        String driver = driver();
        Await.Result<Object> online = new Await.Result<>();
        // The driver goes online with a vehicle and company before taking the ride.
        api.ok(api.send(api.helper.BuildGoOnlineRequest(driver, "5c0f00000000000000000601", "5c0f00000000000000000001", "[26.2, -77.18]", online, online), online));
        Await.Result<Object> step = new Await.Result<>();
        // Fulfil, start and end are sent in that order, and the end is reported at the trip's
        // destination.
        api.ok(api.send(api.helper.BuildFulfillRideRequest(driver, rideId, step, step), step));
        step = new Await.Result<>();
        api.ok(api.send(api.helper.BuildStartRideRequest(driver, rideId, step, step), step));
        step = new Await.Result<>();
        api.ok(api.send(api.helper.BuildEndRideRequest(driver, rideId, 0, 0, new double[]{26.5412, -77.0636}, step, step), step));
        Await.Result<RiderRide> ride = new Await.Result<>();
        // Reads the ride as the rider, so the returned transaction is what the rider sees after
        // the charge attempt.
        RiderRide ended = api.ok(api.send(api.helper.BuildGetRiderRideRequest(rider, rideId, ride, ride), ride));
        assertEquals("completed", ended.getStatus());
        return ended.getTransaction();
    }

    private List<Ride> failedRides(String token) {
        Await.Result<List<Ride>> r = new Await.Result<>();
        return api.ok(api.send(api.helper.BuildGetFailedRidesRequest(token, r, r), r));
    }

    @Test
    public void ridesChargedAtTheirEndFailedChargeBlocksBookingUntilReconciled() {
        String token = api.signup("Dora", "example.com").getToken();
        // With no card on file, the booking is refused before any ride is made.
        assertEquals(ErrorUtils.CODE_NO_CARD, Api.status(book(token)));

        Card first = api.ok(addCard(token, "tok_visa_4242_12_2031", "Personal"));
        // With a zero tip window the charge happens at the end call, so it is already complete
        // when read.
        Transaction paid = driveToEnd(token, api.ok(book(token)).getId());
        assertEquals(Transaction.PaymentStatus.Complete.getValue(), paid.getStatus());
        assertTrue(paid.getAmount() > 0);

        // The only card is removed before the next ride ends: its charge fails.
        String second = api.ok(book(token)).getId();
        Await.Result<Card> delete = new Await.Result<>();
        api.ok(api.send(api.helper.BuildDeleteCardRequest(token, first.getId(), delete, delete), delete));
        // The ride was booked while the card existed but ends with none, so its charge fails and
        // it becomes the rider's only failed ride.
        assertEquals(Transaction.PaymentStatus.Failed.getValue(), driveToEnd(token, second).getStatus());
        List<Ride> failed = failedRides(token);
        assertEquals(1, failed.size());
        assertEquals(second, failed.get(0).getId());

        api.ok(addCard(token, "tok_mastercard_5100_03_2032", "Business"));
        // A new card does not settle the failed ride by itself: booking is still refused with the
        // outstanding-balance code.
        assertEquals(ErrorUtils.CODE_OUTSTANDING_BALANCE, Api.status(book(token)));
        Await.Result<List<Ride>> reconcile = new Await.Result<>();
        // The answer lists the failed rides still unpaid after reconciling; here there are none.
        assertTrue(api.ok(api.send(api.helper.BuildReconcileFailedRidesRequest(token, reconcile, reconcile), reconcile)).isEmpty());
        assertTrue(failedRides(token).isEmpty());
        // Once the balance is settled, booking succeeds again.
        assertEquals("scheduled", api.ok(book(token)).getStatus());
    }

    @Test
    public void unpaidRideChargedByTheDriverToANamedCard() {
        String token = api.signup("Gina", "example.com").getToken();
        Card first = api.ok(addCard(token, "tok_visa_4242_12_2031", "Personal"));
        String rideId = api.ok(book(token)).getId();
        Await.Result<Card> delete = new Await.Result<>();
        api.ok(api.send(api.helper.BuildDeleteCardRequest(token, first.getId(), delete, delete), delete));
        // The ride ends with no card on file, so its charge fails as in the previous test.
        assertEquals(Transaction.PaymentStatus.Failed.getValue(), driveToEnd(token, rideId).getStatus());
        api.ok(addCard(token, "tok_mastercard_5100_03_2032", "Business"));
        Card travel = api.ok(addCard(token, "tok_amex_0005_06_2033", "Travel"));
        // A card that belongs to another rider; the driver tries this id first.
        Card othersCard = api.ok(addCard(api.signup("Hal", "example.com").getToken(), "tok_visa_1881_01_2034", ""));

        String driver = driver();
        Await.Result<DriverEndedRide> charge = new Await.Result<>();
        api.send(api.helper.BuildChargeRideRequest(driver, rideId, othersCard.getId(), 0, true, charge, charge), charge);
        // Charging to another rider's card is answered with 404.
        assertEquals(404, Api.status(charge));
        charge = new Await.Result<>();
        // Charging to the named card clears the failed list. The receipt then names the 0005 card,
        // not the 5100 card added before it, so the charge went to the card the driver chose.
        api.ok(api.send(api.helper.BuildChargeRideRequest(driver, rideId, travel.getId(), 0, true, charge, charge), charge));
        assertTrue(failedRides(token).isEmpty());
        Await.Result<String> receipt = new Await.Result<>();
        assertTrue(api.ok(api.send(api.helper.BuildGetRideReceiptRequest(token, rideId, receipt, receipt), receipt))
          .contains("American Express ending in 0005"));
    }
}
