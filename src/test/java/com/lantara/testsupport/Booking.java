/*
 * Plays a rider booking a ride on the setup screen inside MainActivity, and sets up the device
 * state that screen reads. device grants location, sets the single answer DeviceGeocoder gives
 * every look-up, and feeds a GPS fix, all before launch. book then takes the screen's steps in
 * order: wait for the map's own pickup look-up, search the pickup, set it, choose a level, search
 * the destination, tap book. Each step waits through Await until the screen shows its effect. The
 * view-tree searches measure and lay out RecyclerViews that Robolectric leaves unmeasured, so
 * their rows exist.
 */
package com.lantara.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.PlacesActivity;
import com.lantara.android.template.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The booking screen as a rider uses it (RideSetupFragment in MainActivity): the device's place,
 * pickup and destination searched in PlacesActivity, a service level chosen, the ride booked.
 *
 * <pre>
 *   Booking.device(26.5400, -77.0530, "Bay Street, Marsh Harbour");  // before AppRun.launch()
 *   AppRun.rider("Ann"); Booking.addCard(app);
 *   MainActivity main = AppRun.launch().get();
 *   RiderRide ride = Booking.book(main, "Abaco Beach", "Hope Town", "Island Sedan"); // now, waiting screen
 * </pre>
 * Tests that let the map's centre be geocoded run with {@code @Config(shadows = Booking.DeviceGeocoder.class)}.
 */
public final class Booking {

    /**
     * This is the card token addCard sends.
     */
    public static final String CARD_TOKEN = "tok_visa_4242_12_2030";

    private Booking() {
    }

    /**
     * The device's geocoder: every Geocoder the app makes answers with the address set by
     * {@link #device} (Robolectric's own ShadowGeocoder keeps its answer per instance, and the app
     * makes a new Geocoder for each look-up).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The field is static so one value applies to every Geocoder the app creates. null makes
         * every look-up find no address.
         */
        public static volatile String address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (address == null) {
                return Collections.emptyList();
            }
            // A new Address is built per call at the looked-up coordinates, with the one address
            // line. maxResults is not consulted.
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, address);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            // The single answer is returned in a new ArrayList, not the immutable singleton, so
            // the list can be modified.
            return new ArrayList<>(Collections.singletonList(a));
        }
    }

    /** Grants the location permission and gives the device a GPS fix and the geocoder's answer. */
    public static void device(double lat, double lng, String address) {
        Application app = RuntimeEnvironment.getApplication();
        // The grant is made on the application, so the app's own permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The address is set before the fix, so any look-up the fix starts already gets it.
        DeviceGeocoder.address = address;
        moveDevice(lat, lng);
    }

    /** A new GPS fix (delivered to the app's location listeners). */
    public static void moveDevice(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The shadow hands the fix to registered location listeners. The following idle runs what
        // they post.
        shadowOf(lm).simulateLocation(l);
        Await.until(() -> true);
    }

    /** Adds a Visa card for the logged-in rider through the app's card request. */
    public static Card addCard(Context context) {
        Await.Result<Card> r = new Await.Result<>();
        // The token comes from the stored session, so a rider must already be stored.
        Await.send(context, RequestHelper.getInstance(context).BuildCreateCardRequest(
                SessionUtils.getAccessToken(context), CARD_TOKEN, "Personal", r, r), r);
        assertNotNull("card not added: " + r.error, r.response);
        return r.response;
    }

    /** The text of a view of the activity (or of its setup fragment's bottom sheet). */
    public static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps the field, types the query in PlacesActivity, taps the first suggestion and hands the
     * place back to main (request 500). Returns the places screen (finished).
     */
    public static PlacesActivity searchPlace(MainActivity main, int field, String query) {
        // Tapping the field starts PlacesActivity. next fails the test unless that is the screen
        // it opened.
        main.findViewById(field).performClick();
        PlacesActivity places = AppRun.next(main, PlacesActivity.class);
        AutoCompleteTextView box = places.findViewById(R.id.autocomplete_places);
        box.setText(query);
        // Suggestions arrive asynchronously, so this waits until the adapter holds at least one,
        // up to the timeout.
        Await.until(() -> box.getAdapter().getCount() > 0);
        // The box's item-click listener is called as a tap on row 0 would call it, with null
        // parent and view.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The screen finishes itself after setting its result. Only then is there a result to
        // deliver.
        Await.until(places::isFinishing);
        AppRun.deliverResult(main, places);
        return places;
    }

    /** Taps "set pickup" and waits for the service levels in the bottom sheet. */
    public static RecyclerView setPickup(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // The list is looked up before the tap. The wait ends once its adapter holds at least one
        // service level.
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        Await.until(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps the row of the service level with this name in the bottom sheet's list. */
    public static void chooseService(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // find lays the list out first. Without that no rows are bound and no name could match.
        View row = find(list, name);
        if (row == null) {
            throw new AssertionError("no service row " + name + " in " + texts(list));
        }
        // This climbs from the matching TextView to the row the list holds directly, so the click
        // goes to the whole row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        Await.until(() -> true);
        // The sheet's name field shows the chosen level once the tap has taken effect.
        assertEquals(name, text(main, R.id.tv_service_name));
    }

    /** Lays the list out (the sheet is not measured under Robolectric) and finds the view showing text. */
    public static View find(RecyclerView list, String text) {
        // The list is 1080 wide exactly and at most 4000 tall. RecyclerView binds rows only within
        // the measured area, so this makes a short list create all its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // The cast selects the View overload, which walks the children. Without it the call would
        // recurse into this method.
        return find((View) list, text);
    }

    /** The view under v that shows exactly this text, or null. */
    public static View find(View v, String text) {
        // contentEquals compares characters, so only an exact full-text match counts. The search
        // is depth-first and returns the first hit.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under v (visible views only), joined by " | ". */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // A view that is not VISIBLE ends the walk there, so texts inside a hidden group are
        // skipped as well.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Each kept text is followed by " | ", so texts A and B give "A
        // | B | ".
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            b.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** The texts of the dialog shown last (title, message, buttons, views). */
    public static String latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        // A dismissed dialog is still reported but marked (closed), so a failing assertion shows
        // it was no longer showing.
        return d.isShowing() ? texts(d.getWindow().getDecorView()) : "(closed) " + texts(d.getWindow().getDecorView());
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    public static void tapDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Both the platform and the AppCompat AlertDialog are handled. Any other dialog type fails
        // the cast.
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        }
        Await.until(() -> true);
    }

    /** The stand-in map of the setup screen. */
    public static GoogleMap map(MainActivity main) {
        // The setup fragment is found by its tag. The last SupportMapFragment among its child
        // fragments is used.
        Fragment setup = main.getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
        SupportMapFragment mapFragment = null;
        for (Fragment f : setup.getChildFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                mapFragment = (SupportMapFragment) f;
            }
        }
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync may answer later on the looper, so the map is caught in an array and waited
        // for.
        mapFragment.getMapAsync(m -> map[0] = m);
        Await.until(() -> map[0] != null);
        return map[0];
    }

    /** Waits until the geocoder's answer for the map's centre is in the pickup field; returns it. */
    public static String pickupShown(MainActivity main) {
        View progress = main.findViewById(R.id.dr_ride_setup_pickup_progressbar);
        // The progress bar shows while the centre is being geocoded. Either GONE or INVISIBLE ends
        // the wait.
        Await.until(() -> progress.getVisibility() != View.VISIBLE);
        return text(main, R.id.tv_ride_setup_values_pickup_value);
    }

    /** Picks a date, then a time, in the two pickers the screen opens (taps OK on each). */
    public static void pickDateTime(Calendar when) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePicker months both start at 0, so the value passes unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is accepted. Waiting until it is the latest
        // dialog keeps the next cast from hitting the date picker.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle runs what accepting the time posted.
        Await.until(() -> true);
    }

    /** The ride as the server holds it (GET ride/{id} with the rider's token). */
    public static RiderRide onServer(Context context, String rideId) {
        Await.Result<RiderRide> r = new Await.Result<>();
        // The request uses the stored session's token.
        Await.send(context, RequestHelper.getInstance(context).BuildGetRiderRideRequest(
                SessionUtils.getAccessToken(context), rideId, r, r), r);
        assertNotNull("ride not read: " + r.error, r.response);
        return r.response;
    }

    /** Taps "book" and waits until the ride's screen replaced the setup screen. */
    public static RiderRide tapBook(MainActivity main) {
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        // The wait ends when the waiting fragment has been added. The ride is then read where the
        // app keeps it, and it must already carry a server id.
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment") != null);
        RiderRide ride = RideUtils.getRide(main);
        assertNotNull(ride);
        assertTrue(ride.getId() != null);
        return ride;
    }

    /**
     * Books a ride for now as the logged-in rider (who has a card) through the booking screen:
     * pickup and destination searched by name, the level chosen, "book" tapped.
     */
    public static RiderRide book(MainActivity main, String pickup, String destination, String level) {
        pickupShown(main); // a geocoder answer still under way would overwrite the searched pickup
        // Pickup is searched and set first, which loads the service levels the choice is made
        // from. The destination is searched last, just before booking.
        searchPlace(main, R.id.cv_ride_setup_pickup_container, pickup);
        setPickup(main);
        chooseService(main, level);
        searchPlace(main, R.id.tv_ride_setup_defaults_dropoff, destination);
        return tapBook(main);
    }
}
