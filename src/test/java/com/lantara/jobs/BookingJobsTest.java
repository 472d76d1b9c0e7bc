/*
 * Runs the rider's booking screen end to end under Robolectric: each test registers a rider with
 * AppRun, launches MainActivity and drives pickup, service level, destination, time and booking
 * through the Booking helpers. It then checks both the screen and the ride as the server holds it.
 * The @Before step fixes the device's coordinates and geocoded street before any launch, and
 * launch() sends that fix once the activity exists, so the map's centre gets geocoded.
 * Booking.DeviceGeocoder is installed as a shadow, so a test can change the address it answers
 * with. Asynchronous results are waited for with Await.until instead of fixed sleeps.
 */
package com.lantara.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.LoginActivity;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.PlacesActivity;
import com.lantara.android.template.R;
import com.lantara.android.template.SplashActivity;
import com.lantara.testsupport.AppRun;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.Booking;
import com.lantara.testsupport.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Issue 10, jobs 1-5: the booking screen run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Booking.DeviceGeocoder.class)
public class BookingJobsTest {

    /** The rider's device: Bay Street, Marsh Harbour (inside the service area). */
    private static final double LAT = 26.5400, LNG = -77.0530;
    /**
     * STREET is both the address the shadow geocoder answers with and the text the pickup field is
     * expected to show.
     */
    private static final String STREET = "Bay Street, Marsh Harbour";

    /**
     * Robolectric's application context, used when a card is added and when a ride is read back
     * from the server.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Runs before every test, so each launch starts from the same fix and address; job1 then
        // changes the geocoder's address itself.
        Booking.device(LAT, LNG, STREET);
    }


    /** Launches the app and gives it the device's fix; the map's centre is then geocoded. */
    private MainActivity launch() {
        // The fix is sent only after get() returns the running activity, so the screen is there to
        // receive it.
        MainActivity main = AppRun.launch().get();
        Booking.moveDevice(LAT, LNG);
        return main;
    }

    @Test
    public void job1_pickupFromMapCentreOrSearch_destinationSearched_recentsKept() {
        AppRun.rider("Pia");
        // With a null address the geocoder has nothing for the device's place, so the pickup field
        // stays empty and setting it must be refused.
        Booking.DeviceGeocoder.address = null;
        MainActivity main = launch();
        // No address for the device's place: setting the pickup asks for one.
        assertEquals("", Booking.pickupShown(main));
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        // The dialog text is also the assertion message, so a failure shows what actually
        // appeared.
        assertTrue(Booking.latestDialog(), Booking.latestDialog().startsWith("Pickup not set"));

        // The rider pans the map: its new centre is geocoded and becomes the pickup.
        Booking.DeviceGeocoder.address = STREET;
        GoogleMap map = Booking.map(main);
        // Moves the camera to a point close to the device's fix; with the geocoder now answering
        // STREET, the new centre resolves to that street.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(26.5405, -77.0535), 16));
        assertEquals(STREET, Booking.pickupShown(main));
        // setPickup returns the list of service levels shown once the pickup is set, which must
        // include Island Sedan.
        RecyclerView levels = Booking.setPickup(main);
        assertEquals(STREET, Booking.text(main, R.id.tv_ride_setup_defaults_pickup));
        assertNotNull(Booking.find(levels, "Island Sedan"));

        // Back on the map (the sheet's pickup), the pickup is searched instead; the map moves there.
        main.findViewById(R.id.tv_ride_setup_defaults_pickup).performClick();
        // The search resolves "ferry dock" to the Crossing Beach Road address, and the camera
        // target's latitude of 26.5440 (checked to 1e-6) proves the map left 26.5405 for the found
        // place.
        Booking.searchPlace(main, R.id.cv_ride_setup_pickup_container, "ferry dock");
        assertEquals("Crossing Beach Road, Marsh Harbour, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_setup_values_pickup_value));
        assertEquals(26.5440, map.getCameraPosition().target.latitude, 1e-6);
        Booking.setPickup(main);
        assertEquals("Crossing Beach Road, Marsh Harbour, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_setup_defaults_pickup));

        // The destination is searched the same way; both places are kept as recents.
        Booking.searchPlace(main, R.id.tv_ride_setup_defaults_dropoff, "hope");
        // The dropoff shows the full resolved address, not the search term.
        assertEquals("Hope Town, Elbow Cay, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_setup_defaults_dropoff));
        main.findViewById(R.id.tv_ride_setup_defaults_dropoff).performClick();
        // Tapping the dropoff again opens PlacesActivity, whose recents hold exactly the two
        // searched places, with the ferry dock first under its place name.
        PlacesActivity places = AppRun.next(main, PlacesActivity.class);
        ListView recents = places.findViewById(R.id.lv_places_list);
        assertEquals(View.VISIBLE, recents.getVisibility());
        assertEquals(2, recents.getAdapter().getCount());
        assertEquals("Marsh Harbour Ferry Dock", recents.getAdapter().getItem(0));
        // Picking item 1 and passing PlacesActivity's result back to main puts Hope Town in the
        // dropoff again, so a recent choice round-trips through the activity result.
        shadowOf(recents).performItemClick(1);
        AppRun.deliverResult(main, places);
        assertEquals("Hope Town, Elbow Cay, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_setup_defaults_dropoff));
    }

    @Test
    public void job2_serviceLevels_quote_time_extraDetailsAndFields() {
        AppRun.rider("Quinn");
        // The card is added before launch, so the later booking is not refused for a missing
        // payment method.
        Booking.addCard(app);
        MainActivity main = launch();
        assertEquals(STREET, Booking.pickupShown(main));
        RecyclerView levels = Booking.setPickup(main);
        String shown = Booking.texts(levels);
        // The level list must contain both island levels but not Bay Resort, so not every level is
        // offered at this pickup.
        assertTrue(shown, shown.contains("Island Sedan") && shown.contains("Island Van") && !shown.contains("Bay Resort"));

        // On-demand level: "Now" with "book later" offered.
        Booking.chooseService(main, "Island Sedan");
        assertEquals("Now", Booking.text(main, R.id.tv_ride_setup_date_time));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ride_setup_button_book_later).getVisibility());

        // The van must be booked an hour ahead: a time is asked for and a sooner one refused.
        main.findViewById(R.id.rl_ride_service_container).performClick();
        Booking.chooseService(main, "Island Van");
        assertEquals("Choose pickup time", Booking.text(main, R.id.tv_ride_setup_date_time));
        Booking.searchPlace(main, R.id.tv_ride_setup_defaults_dropoff, "hope town");
        main.findViewById(R.id.tv_ride_setup_date_time).performClick();
        // A pickup time of "now" is refused because this level needs at least an hour's notice.
        Booking.pickDateTime(Calendar.getInstance());
        assertTrue(Booking.latestDialog(), Booking.latestDialog().contains("at least 60 minutes ahead"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        // The refusal is dismissed first; tomorrow at 10:00 is more than 60 minutes ahead whatever
        // the current time of day.
        Booking.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Booking.pickDateTime(tomorrow);
        assertTrue(Booking.text(main, R.id.tv_ride_setup_date_time).contains("10:00"));

        // The quote came with the time; the footer shows it and the dialog breaks it down.
        TextView estimate = main.findViewById(R.id.ride_service_footer_textview_estimate);
        Await.until(() -> estimate.getText().toString().startsWith("Estimate: $"));
        main.findViewById(R.id.ride_service_footer_linearlayout_estimate).performClick();
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("quoteDialog") != null);
        String quote = Booking.latestDialog();
        assertTrue(quote, quote.contains("Base fare: | $8.00"));
        // the footer gives the total to the nearest dollar
        String total = quote.replaceAll(".*Estimated total: \\| \\$([0-9.]+).*", "$1");
        assertEquals("Estimate: $" + new BigDecimal(total).setScale(0, RoundingMode.HALF_UP), estimate.getText().toString());

        // The level's fields and surcharges are in the sheet; extra details go through their dialog.
        View extras = main.findViewById(R.id.layout_ride_extras);
        String fields = Booking.texts(extras);
        // The sheet lists the flat-fee dock surcharge first, then the passenger stepper at 2, then
        // "None".
        assertTrue(fields, fields.startsWith("Dock pickup | $10.0 flat fee | Passengers | − | 2 | + | None"));
        Booking.find(extras, "Dock pickup").performClick();
        // The estimate is saved before the surcharge and the extra details are applied, so the
        // wait further down can show the quote was recomputed.
        String before = estimate.getText().toString();
        main.findViewById(R.id.ride_service_footer_extra_details).performClick();
        Await.until(() -> main.findViewById(R.id.ride_extra_details_edittext_promocode) != null);
        ((TextView) main.findViewById(R.id.ride_extra_details_edittext_driverinstructions)).setText("Gate code 4411");
        ((TextView) main.findViewById(R.id.ride_extra_details_edittext_promocode)).setText("ABACO10");
        // The save action is a menu item on the tb_lantara toolbar, so the loop climbs from the
        // promo field to the first ancestor that contains that toolbar.
        View details = (View) main.findViewById(R.id.ride_extra_details_edittext_promocode).getParent();
        while (details.findViewById(R.id.tb_lantara) == null) {
            details = (View) details.getParent();
        }
        ((Toolbar) details.findViewById(R.id.tb_lantara)).getMenu().performIdentifierAction(R.id.ride_extra_details_menuitem_save, 0);
        Await.until(() -> !estimate.getText().toString().equals(before));

        // tapBook returns the booked ride, and its id fetches the server's copy, so notes, coupon,
        // passengers and surcharge are checked as stored and not as shown.
        RiderRide ride = Booking.onServer(app, Booking.tapBook(main).getId());
        assertEquals("Gate code 4411", ride.getCustomerNotes());
        assertEquals("ABACO10", ride.getCouponCode());
        assertEquals(2, ride.getPassengers());
        assertEquals("Dock pickup", ride.getTransaction().getOptionalSurcharges().get(0).getDescription());
        String when = Booking.text(main, R.id.tv_ride_waiting_when);
        // The waiting screen shows the scheduled 10:00 time and closes its text with a
        // parenthesis.
        assertTrue(when, when.contains("10:00") && when.endsWith(")"));
    }

    @Test
    public void job3_nearbyDriversOnTheMapAndClosestDriverTime() {
        // The driver goes online at a point near the device before the rider launches, so the
        // first driver search can find them.
        Driver.online().moveTo(26.5420, -77.0560);
        AppRun.rider("Ray");
        MainActivity main = launch();
        // The screen looks for drivers every 8 s around the map's centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        TextView time = main.findViewById(R.id.tv_ride_setup_driver_duration);
        Await.until(() -> time.getVisibility() == View.VISIBLE);
        List<Marker> markers = Booking.map(main).getMarkers();
        // Exactly one marker is drawn, at the driver's latitude to within 1e-4.
        assertEquals(1, markers.size());
        assertEquals(26.5420, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals("1 min", time.getText().toString());
        time.performClick();
        // Tapping the duration explains it in a dialog in whole words.
        assertTrue(Booking.latestDialog(), Booking.latestDialog().contains("The closest driver is 1 minute away"));
    }

    @Test
    public void job4_guestIsAskedToLogInThenBooks_missingChoicesAndCardRefused() {
        // The rider is created and kept for the email, then the auth data and user are cleared, so
        // the app runs as a guest while the account still exists on the server.
        Session gus = AppRun.rider("Gus");
        SessionUtils.invalidateAuthData(app);
        UserUtils.invalidateUser(app);
        MainActivity main = launch();
        assertEquals(STREET, Booking.pickupShown(main));
        Booking.setPickup(main);
        View book = main.findViewById(R.id.ride_service_footer_button_schedule);
        // Booking is tried with each choice missing in turn: first no level, then no destination,
        // then the van with no pickup time.
        book.performClick();
        assertTrue(Booking.latestDialog(), Booking.latestDialog().startsWith("No service chosen"));
        Booking.chooseService(main, "Island Van");
        book.performClick();
        assertTrue(Booking.latestDialog(), Booking.latestDialog().startsWith("Destination not set"));
        Booking.searchPlace(main, R.id.tv_ride_setup_defaults_dropoff, "hope town");
        book.performClick();
        assertTrue(Booking.latestDialog(), Booking.latestDialog().startsWith("Invalid pickup time | Please choose a pickup time"));

        // A bookable choice: the guest is asked to sign up or log in first, then the ride is booked.
        main.findViewById(R.id.rl_ride_service_container).performClick();
        Booking.chooseService(main, "Island Sedan");
        book.performClick();
        // A bookable guest request opens SplashActivity, and its login button opens LoginActivity;
        // the results are passed back by hand, login to splash and then splash to main.
        SplashActivity splash = AppRun.next(main, SplashActivity.class);
        splash.findViewById(R.id.b_splash_login).performClick();
        LoginActivity login = AppRun.next(splash, LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_login_email)).setText(gus.getUser().getEmail());
        ((TextView) login.findViewById(R.id.et_login_password)).setText(AppRun.PASSWORD);
        login.findViewById(R.id.b_login_submit).performClick();
        // Logging in needs a server round trip, so the test waits for the login screen to close
        // itself.
        Await.until(login::isFinishing);
        AppRun.deliverResult(splash, login);
        assertTrue(splash.isFinishing());
        AppRun.deliverResult(main, splash);
        // No card yet: the server refuses (2103) and the add-card screen opens.
        Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        AddPaymentMethodActivity addCard = AppRun.next(main, AddPaymentMethodActivity.class);
        // The add-card screen receives status 2103 in its intent extra.
        assertEquals(2103, addCard.getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        // The card is added through the helper rather than the screen, which is then closed, and
        // booking is tapped again.
        Booking.addCard(app);
        addCard.finish();
        RiderRide ride = Booking.tapBook(main);
        // A ride of the on-demand level is held as "scheduled" on the server.
        assertEquals("scheduled", Booking.onServer(app, ride.getId()).getStatus());
        assertEquals("Hope Town, Elbow Cay, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_waiting_to_value));
    }

    @Test
    public void job5_waitingForADriverAndCancelling() {
        AppRun.rider("Wes");
        Booking.addCard(app);
        MainActivity main = launch();
        // Books a ride in one step from the given pickup search, dropoff search and level, and
        // returns it.
        RiderRide ride = Booking.book(main, "abaco beach resort", "hope town", "Island Sedan");
        assertEquals("Now", Booking.text(main, R.id.tv_ride_waiting_when));
        assertEquals("Contacting drivers", Booking.text(main, R.id.tv_ride_waiting_wait_text));
        // The waiting screen shows the full resolved pickup address.
        assertEquals("Bay Street, Marsh Harbour, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_waiting_from_value));
        assertEquals("Hope Town, Elbow Cay, Abaco, The Bahamas", Booking.text(main, R.id.tv_ride_waiting_to_value));
        // The toolbar's refresh reads the ride again; still no driver, so still waiting.
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
        Await.until(() -> true);
        // After the refresh the waiting fragment is still the one attached.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment"));

        shadowOf(main).clickMenuItem(R.id.action_ride_waiting_cancel);
        assertTrue(Booking.latestDialog(), Booking.latestDialog().startsWith("Cancel ride?"));
        Booking.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the cancel brings back the ride setup fragment; the server holds the ride as
        // "canceled" and the drawer count goes back to zero.
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("rideSetupFragment") != null);
        assertEquals("canceled", Booking.onServer(app, ride.getId()).getStatus());
        Await.until(() -> MainActivity.getMyRidesView(main).getText().toString().equals("My rides (0)"));
    }
}
