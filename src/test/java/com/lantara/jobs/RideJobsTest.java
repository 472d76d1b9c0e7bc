/*
 * Runs the rider app under Robolectric through the life of a booked ride: a driver taking it, a
 * call and a cancel, chat with a failed send offered again, the completed ride's totals, tip and
 * rating, the drawer and the paged history with a receipt, and push notifications with a token
 * refresh. Each test makes its own rider session and online Driver, books rides through Driver,
 * launches MainActivity with open() and waits for the fragment shown under a tag through screen().
 * Server state is read back afterwards through RequestHelper requests wrapped in Await.ok, such as
 * onServer, so each assertion compares what the screen shows with what the server stored. The
 * helpers keep no shared state, and chat() puts the default ProxySelector back in a finally block.
 */
package com.lantara.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.template.ChatActivity;
import com.lantara.android.template.DRFirebaseInstanceIDService;
import com.lantara.android.template.DRFirebaseMessagingService;
import com.lantara.android.template.RatingDialog;
import com.lantara.android.template.RideHistoryActivity;
import com.lantara.android.template.RideHistoryAdapter;
import com.lantara.android.template.RideReceiptActivity;
import com.lantara.android.template.TipDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.R;
import com.lantara.testsupport.AppRun;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Issue 10, jobs 6-10: the ride after booking, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {



    /**
     * Polls until a fragment with the tag is attached and visible, then looks it up again and
     * casts it to the type the caller assigns it to. The cast is unchecked, so a wrong target type
     * fails with a ClassCastException only where the caller uses it. Waiting for isVisible, not
     * just for presence, keeps callers from reading the views of a fragment that is still being
     * added.
     */
    private static <T extends Fragment> T screen(MainActivity main, String tag) {
        Await.until(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        @SuppressWarnings("unchecked") T f = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    /**
     * Reads a TextView's current text by id under the given root; the id must exist under that
     * root and name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Formats an app string resource with the arguments through the application context, so
     * expected texts come from the same resources the screens use.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Taps the toolbar's refresh item; tests call it after changing a ride on the server, because
     * nothing else in these tests makes the screen reload.
     */
    private static void refresh(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
    }

    /** Presses the positive button of the dialog on screen. */
    private static void confirm() {
        // Takes the dialog Robolectric recorded last and requires it to be showing, so an already
        // dismissed dialog fails here instead of having its button clicked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is always true, so the wait ends on its first check; the call is here for
        // what Await.until does before that check, not for the condition.
        Await.until(() -> true);
    }

    /**
     * The map is handed over through an asynchronous callback, so the lambda stores it in a
     * one-element array and the wait polls until it is set. Markers are matched by title against
     * the driver_location string, and null is returned when none matches.
     */
    private static Marker driverMarker(Fragment active) {
        SupportMapFragment map = (SupportMapFragment) active.getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map);
        GoogleMap[] got = new GoogleMap[1];
        map.getMapAsync(m -> got[0] = m);
        Await.until(() -> got[0] != null);
        for (Marker m : got[0].getMarkers()) {
            if (m.getTitle().equals(string(R.string.driver_location))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The launcher's screen for a logged-in rider; it loads his rides and opens the current one.
     * (AppRun.launch idles between onResume and the window being shown, so a quick answer can
     * come while no screen is visible yet: the toolbar refresh then loads them again.)
     */
    private static MainActivity open() {
        MainActivity main = AppRun.launch().get();
        refresh(main);
        return main;
    }

    /**
     * Waits for the ride screen's status with the clock running, so that the screen polls the ride
     * as on a device: a driver ETA that was asked for earlier may still overwrite a newer status
     * until the next poll.
     */
    private static void awaitStatus(MainActivity main, String expected) {
        // Each poll moves the main looper's clock on by 500 ms, so delayed work posted by the
        // screen, such as its ride poll, gets to run; the wait ends when the status text equals
        // the expected one.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return text(main.getWindow().getDecorView(), R.id.tv_ride_confirmed_active_status).equals(expected);
        });
    }

    /**
     * Fetches the ride as the server holds it now, through the app's own request builder; the same
     * object r is given as both success and error listener.
     */
    private static RiderRide onServer(String rider, String rideId) {
        return Await.ok(r -> RequestHelper.getInstance(RuntimeEnvironment.getApplication()).BuildGetRiderRideRequest(rider, rideId, r, r));
    }

    /** Job 6: the driver takes the ride; call him, cancel; the next ride's screen follows him. */
    @Test
    public void activeRide() {
        String rider = AppRun.rider("Ann").getToken();
        Driver driver = Driver.online();
        // The ride is booked and accepted before the app starts, so the first load already finds
        // an accepted ride and opens the active screen.
        String first = Driver.book(rider).getId();
        driver.accept(first);

        MainActivity main = open();
        View v = screen(main, "rideActiveFragment").getView();
        assertEquals("Marcus A.", text(v, R.id.tv_ride_confirmed_driver_label));
        assertEquals("Van 7", text(v, R.id.tv_ride_confirmed_vehicle_label));
        // The status must become driver_arriving_eta filled in with "2 minutes".
        Await.until(() -> text(v, R.id.tv_ride_confirmed_active_status).equals(string(R.string.driver_arriving_eta, "2 minutes")));

        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_call);
        Intent[] dial = new Intent[1];
        Await.until(() -> { // past the launch's location permission request
            Intent next = shadowOf(main).getNextStartedActivity();
            // Started activities are taken one at a time and anything that is not a dial intent is
            // skipped, so the earlier permission request does not end the wait.
            dial[0] = next != null && Intent.ACTION_DIAL.equals(next.getAction()) ? next : dial[0];
            return dial[0] != null;
        });
        assertEquals("tel:+12423661234", dial[0].getDataString()); // the company's proxy number

        // Cancelling asks for confirmation; once confirmed the app goes back to ride setup, and
        // the server must hold the ride as canceled with the rider's reason.
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_cancel);
        confirm();
        screen(main, "rideSetupFragment");
        assertEquals("canceled", onServer(rider, first).getStatus());
        assertEquals("Canceled by the rider", onServer(rider, first).getCancellation().getReason());

        // The next ride: without pushes each step shows on the toolbar's refresh.
        String id = Driver.book(rider).getId();
        driver.accept(id);
        // The refresh makes the app load the rides again and switch to the active screen for the
        // newly accepted ride.
        refresh(main);
        Fragment active = screen(main, "rideActiveFragment");
        // enRoute and moveTo change the ride on the server only; the refresh after them is what
        // makes the app read the driver's new position.
        driver.enRoute(id);
        driver.moveTo(26.195, -77.183);
        refresh(main);
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the marker glides there
            LatLng at = driverMarker(active).getPosition();
            // The tolerance of 1e-5 degrees allows for floating point error in the marker's final
            // position; the longitude is compared by adding 77.183 because the target is -77.183,
            // so a correct position gives a sum near 0.
            return Math.abs(at.latitude - 26.195) < 1e-5 && Math.abs(at.longitude + 77.183) < 1e-5;
        });
        driver.arrived(id);
        refresh(main);
        awaitStatus(main, string(R.string.driver_has_arrived));
        driver.start(id);
        refresh(main);
        awaitStatus(main, string(com.lantara.android.shared.R.string.ride_in_progress));
        // Once the ride is in progress the cancel item must be hidden, and the server must agree
        // that the ride has started.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_ride_confirmed_cancel).isVisible());
        assertEquals("in_progress", onServer(rider, id).getStatus());
    }

    /**
     * Reads the chat list's adapter directly, not its laid-out rows, and collects each item's
     * message in adapter order; every item is cast to ChatMessage.
     */
    private static List<String> messages(ChatActivity chat) {
        ListAdapter a = ((ListView) chat.findViewById(com.lantara.android.shared.R.id.lv_chat)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            texts.add(((ChatMessage) a.getItem(i)).getMessage());
        }
        return texts;
    }

    /**
     * Fills the input and clicks the send control, the same path a user's tap takes.
     */
    private static void send(ChatActivity chat, String message) {
        ((EditText) chat.findViewById(com.lantara.android.shared.R.id.et_chat)).setText(message);
        chat.findViewById(com.lantara.android.shared.R.id.fl_chat_send).performClick();
    }

    /**
     * Asks the server, through the Driver helper, for the ride's chat and lists the texts the
     * driver's side sees.
     */
    private static List<String> driverSees(Driver driver, String rideId) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : driver.chat(rideId).getMessages()) {
            texts.add(m.getMessage());
        }
        return texts;
    }

    /** Job 7: chat both ways; a message that could not go out (no connection) is offered again. */
    @Test
    public void chat() throws Exception {
        String rider = AppRun.rider("Bea").getToken();
        Driver driver = Driver.online();
        String id = Driver.book(rider).getId();
        driver.accept(id);
        // The driver's message reaches the server before the app starts, so the chat opens with it
        // as its only entry.
        driver.say(id, "Two minutes away");

        MainActivity main = open();
        screen(main, "rideActiveFragment");
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_chat);
        ChatActivity chat = AppRun.next(main, ChatActivity.class);
        Await.until(() -> messages(chat).equals(Arrays.asList("Two minutes away")));
        assertEquals("Chat with Marcus", chat.getTitle().toString());

        send(chat, "At the gate");
        // The first message goes out normally and the test waits until the driver's side has it.
        Await.until(() -> driverSees(driver, id).contains("At the gate"));
        // deleting one character of a longer text leaves the send button on
        EditText input = chat.findViewById(com.lantara.android.shared.R.id.et_chat);
        input.setText("Here");
        // Deleting index 3 turns "Here" into "Her"; the text is still not empty, so the send
        // control must stay clickable.
        input.getText().delete(3, 4);
        assertTrue(chat.findViewById(com.lantara.android.shared.R.id.fl_chat_send).isClickable());
        input.setText("");

        // The phone loses its connection: every request fails to connect.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Connection failures are ignored, so the selector keeps returning the same proxy for
            // every request.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        ListView list = chat.findViewById(com.lantara.android.shared.R.id.lv_chat);
        // The row is kept outside the lambda so it can be clicked once the network is back.
        View[] row = new View[1];
        try {
            send(chat, "Blue umbrella");
            // Position 2 is the third message, after the driver's greeting and the first sent
            // message; the wait ends when that row's failed-send icon is visible.
            Await.until(() -> (row[0] = list.getAdapter().getView(2, null, list)
                    .findViewById(com.lantara.android.shared.R.id.iv_chat_send_failed)).getVisibility() == View.VISIBLE);
        } finally {
            ProxySelector.setDefault(network);
        }
        // The failed send also shows the no-connection toast, and the server never received the
        // message.
        assertEquals(string(com.lantara.android.shared.R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(driverSees(driver, id).contains("Blue umbrella"));
        // Tapping the failed row offers the message again in a dialog; confirming resends it over
        // the restored network, and the list must end with all three messages in order, none
        // doubled.
        row[0].performClick();
        confirm();
        Await.until(() -> driverSees(driver, id).contains("Blue umbrella"));
        Await.until(() -> messages(chat).equals(Arrays.asList("Two minutes away", "At the gate", "Blue umbrella")));
    }

    /**
     * Formats cents as a USD price with the app's own formatter, so expected texts match the
     * screen's format exactly.
     */
    private static String usd(int cents) {
        return TextUtils.formatPriceAsString(cents, "USD");
    }

    /** Job 8: the completed ride's totals and charges; a 20% tip, five stars, the driver preferred; done. */
    @Test
    public void rideComplete() {
        String rider = AppRun.rider("Cy").getToken();
        Driver driver = Driver.online();
        String id = Driver.book(rider).getId();
        driver.accept(id);
        // The ride is started before launch, so the app opens on the active screen of a ride
        // already in progress.
        driver.start(id);
        MainActivity main = open();
        screen(main, "rideActiveFragment");
        // The driver moves through two coordinate pairs and the ride ends at the second; the
        // refresh after that brings the app to the completed screen.
        driver.moveTo(Driver.SCHOONER_BAY[0], Driver.SCHOONER_BAY[1], Driver.MARSH_HARBOUR[0], Driver.MARSH_HARBOUR[1]);
        driver.end(id, Driver.MARSH_HARBOUR[0], Driver.MARSH_HARBOUR[1]);
        refresh(main);
        View v = screen(main, "rideCompleteFragment").getView();
        // Expected amounts come from the server's transaction instead of fixed numbers, so the
        // checks hold whatever fare the server computes; the screen shows surcharge and tax added
        // together on one row.
        Transaction t = onServer(rider, id).getTransaction();
        assertEquals(usd(t.getSubtotal()), text(v, R.id.subtotal));
        assertEquals(usd(t.getSurcharge() + t.getTax()), text(v, R.id.tax_fees_surcharges));
        assertEquals(usd(t.getAmount()), text(v, R.id.total));
        assertEquals(string(com.lantara.android.shared.R.string.add_tip), text(v, R.id.tv_ride_confirmed_complete_tip));
        // Clicking the charges row opens a list dialog that must hold exactly one line, the tax,
        // showing the server's tax amount.
        v.findViewById(R.id.ride_confirmed_complete_tablerow_charges).performClick();
        AlertDialog charges = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter lines = charges.getListView().getAdapter();
        assertEquals(1, lines.getCount());
        assertEquals(string(R.string.tax), text(lines.getView(0, null, charges.getListView()), com.lantara.android.shared.R.id.line_item_textview_label));
        assertEquals(usd(t.getTax()), text(lines.getView(0, null, charges.getListView()), com.lantara.android.shared.R.id.line_item_textview_value));
        charges.dismiss();

        // a tip chosen, then its field cleared, is no tip
        v.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        // The condition is always true; the call is here for what Await.until does before its
        // first check, not for the condition.
        Await.until(() -> true);
        // The tip dialog is a dialog fragment found by its tag; its Dialog is used to press the
        // buttons directly.
        Dialog cleared = ((TipDialog) main.getSupportFragmentManager().findFragmentByTag("tipDialog")).getDialog();
        cleared.findViewById(R.id.b_tip_twenty).performClick();
        ((EditText) cleared.findViewById(R.id.et_tip_value)).setText("");
        ((AlertDialog) cleared).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog recorded last after confirming is taken as the sending dialog; once it
        // closes, the tip request has finished and the server must hold a tip of 0.
        Dialog sending = ShadowDialog.getLatestDialog();
        Await.until(() -> !sending.isShowing());
        assertEquals(0, onServer(rider, id).getTransaction().getTip());

        v.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        Await.until(() -> true);
        Dialog tip = ((TipDialog) main.getSupportFragmentManager().findFragmentByTag("tipDialog")).getDialog();
        tip.findViewById(R.id.b_tip_twenty).performClick();
        ((AlertDialog) tip).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Twenty percent of the subtotal in whole cents, rounded down by integer division: a
        // subtotal of 1234 gives 1234 * 20 / 100 = 246. The screen's tip text, the grown total and
        // the server's tip must all match this figure.
        int cents = t.getSubtotal() * 20 / 100;
        Await.until(() -> text(v, R.id.tv_ride_confirmed_complete_tip).equals(string(R.string.tip) + ": " + usd(cents)));
        assertEquals(usd(t.getAmount() + cents), text(v, R.id.total));
        assertEquals(cents, onServer(rider, id).getTransaction().getTip());

        View stars = v.findViewById(R.id.rb_ride_confirmed_complete);
        // A down and an up event at (10, 10) make a tap on the rating bar, after which the rating
        // dialog fragment is looked up by its tag.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Await.until(() -> true);
        Dialog rating = ((RatingDialog) main.getSupportFragmentManager().findFragmentByTag("RatingDialog")).getDialog();
        // submitted without stars, it asks for them and stays open
        ((AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);
        // The rating dialog must still be showing, and the dialog recorded last is a separate
        // message with invalid_rating_text, which is dismissed before the stars are set.
        assertTrue(rating.isShowing());
        assertEquals(string(com.lantara.android.shared.R.string.invalid_rating_text),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        ((RatingBar) rating.findViewById(R.id.rb_rate_driver_rating_value)).setRating(5);
        ((EditText) rating.findViewById(R.id.et_rate_driver_message_value)).setText("Smooth ride");
        ((AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the rating one that is showing and asks the
        // preferred-driver question; checking all three conditions keeps a leftover dialog with
        // another text from ending the wait.
        Await.until(() -> ShadowDialog.getLatestDialog() != rating && ShadowDialog.getLatestDialog().isShowing()
                && string(R.string.set_driver_preference_preferred_message).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
        confirm(); // "set preference?"
        Await.until(() -> string(R.string.driver_preference_updated).equals(ShadowToast.getTextOfLatestToast()));
        // Read back from the server, the rider's metadata must list this driver first among the
        // preferred drivers, and the ride must be marked as rated by the rider.
        UserMetadata meta = Await.ok(r -> RequestHelper.getInstance(main).BuildGetUserMetadataRequest(rider, r, r));
        assertEquals(Driver.ID, meta.getPreferredDrivers().get(0).getId());
        assertTrue(onServer(rider, id).isRatedByRider());
        Await.until(() -> text(v, R.id.tv_ride_confirmed_complete_rate).equals(string(R.string.driver_rated)));

        // The done button leaves the completed ride and returns to ride setup.
        v.findViewById(R.id.b_ride_confirmed_complete).performClick();
        screen(main, "rideSetupFragment");
    }

    /** Lays a list out on a phone-sized screen, so its rows exist as they would on screen. */
    private static void layOut(View view) {
        // EXACTLY specs force a 1080 by 2400 size whatever the view's layout params ask for, and
        // layout then places the rows inside that box.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2400);
    }

    /**
     * Each poll moves the clock on by 50 ms and calls computeScroll so the drawer's slide steps
     * forward; the wait ends once the start drawer counts as open.
     */
    private static void drawerOpens(MainActivity main) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // it slides open, frame by frame
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.START);
        });
    }

    /** Job 9: my rides in the drawer, the toolbar refresh; the history, paged; a receipt sent again, the driver blocked from it. */
    @Test
    public void myRidesHistoryAndReceipt() {
        String rider = AppRun.rider("Dee").getToken();
        Driver driver = Driver.online();
        // Eleven rides are booked and driven to their end, one more than the 10 the history shows
        // first below, so reaching the eleventh needs a second page.
        for (int i = 0; i < 11; i++) {
            driver.drive(rider, Driver.book(rider).getId());
        }
        Driver.book(rider); // two rides ahead
        String second = Driver.book(rider).getId();
        MainActivity main = open();
        drawerOpens(main);
        // The drawer's heading must show my_rides formatted with 2, the two rides booked but not
        // driven.
        assertEquals(string(R.string.my_rides, 2), MainActivity.getMyRidesView(main).getText().toString());
        RecyclerView drawer = main.findViewById(R.id.dr_recycler_view_drawer_main);
        layOut(drawer);
        List<View> rows = new ArrayList<>();
        // Only children holding a tv_ride_from view are ride rows; other entries in the drawer
        // list are skipped.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i).findViewById(R.id.tv_ride_from) != null) {
                rows.add(drawer.getChildAt(i));
            }
        }
        assertEquals(2, rows.size());
        assertEquals(string(R.string.from) + ": Schooner Bay", text(rows.get(1), R.id.tv_ride_from));
        // Clicking the second row makes that ride current: the app shows the waiting screen and
        // RideUtils holds its id, and accepting it plus a refresh moves the app to the active
        // screen.
        rows.get(1).performClick();
        screen(main, "rideWaitingFragment");
        assertEquals(second, RideUtils.getRide(main).getId());
        driver.accept(second);
        refresh(main);
        screen(main, "rideActiveFragment");

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START); // the toolbar's menu button
        drawerOpens(main);
        layOut(drawer);
        main.findViewById(R.id.dr_navigation_footeritem_history_container).performClick();
        RideHistoryActivity history = AppRun.next(main, RideHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Await.until(() -> list.getAdapter().getItemCount() == 10);
        layOut(list);
        // Scrolling to position 9, the last row loaded, and laying out again makes the list load
        // more, which brings the count from 10 to 11.
        list.scrollToPosition(9);
        layOut(list);
        Await.until(() -> list.getAdapter().getItemCount() == 11);
        // Scrolling back and laying out again gives position 0 a bound view holder, because
        // findViewHolderForAdapterPosition only returns rows that are laid out.
        list.scrollToPosition(0);
        layOut(list);
        View latest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Marcus A.", text(latest, R.id.dr_ride_history_driver_label));
        latest.performClick();
        // left before the receipt came, the screen drops it and asks again when it is back
        ActivityController<RideReceiptActivity> receiptScreen = AppRun.leaveBeforeAnswer(RideReceiptActivity.class,
                shadowOf(history).getNextStartedActivity(), "/receipt");
        RideReceiptActivity receipt = receiptScreen.get();
        WebView page = receipt.findViewById(R.id.wv_ride_receipt);
        // No page has been loaded into the WebView, since the receipt answer came while the screen
        // was away.
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
        receiptScreen.restart().resume().visible();
        // The ride handed to the receipt screen is parsed back from its intent extra as JSON, to
        // know which reservation number the loaded page must contain.
        RiderRide shown = new Gson().fromJson(receipt.getIntent().getStringExtra("com.lantara.android.extra.RIDE"), RiderRide.class);
        Await.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(shown.getReservationNumber()));

        // Sending the receipt asks for confirmation and reports success with a toast; the
        // preferences panel is then visible, and rejecting the driver, once confirmed, must put
        // this driver first among the rejected drivers on the server.
        shadowOf(receipt).clickMenuItem(R.id.action_ride_receipt_send);
        confirm();
        Await.until(() -> string(R.string.receipt_sent).equals(ShadowToast.getTextOfLatestToast()));
        View panel = receipt.findViewById(R.id.dr_ride_receipt_preferences_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        receipt.findViewById(R.id.dr_ride_receipt_reject).performClick();
        confirm();
        Await.until(() -> string(R.string.driver_preference_updated).equals(ShadowToast.getTextOfLatestToast()));
        UserMetadata meta = Await.ok(r -> RequestHelper.getInstance(main).BuildGetUserMetadataRequest(rider, r, r));
        assertEquals(Driver.ID, meta.getRejectedDrivers().get(0).getId());

        // a history row bound again to a ride with no driver, time, price or places keeps none of the last ride's
        RideHistoryAdapter rides = new RideHistoryAdapter(history);
        rides.updateData(Arrays.asList(shown, new RiderRide()));
        RideHistoryAdapter.ViewHolder row = rides.onCreateViewHolder(list, 0);
        rides.onBindViewHolder(row, 0);
        assertEquals("Marcus A.", text(row.itemView, R.id.dr_ride_history_driver_label));
        rides.onBindViewHolder(row, 1);
        for (int field : new int[]{R.id.dr_ride_history_driver_label, R.id.dr_ride_history_date, R.id.dr_ride_history_price,
                R.id.dr_ride_history_start, R.id.dr_ride_history_end}) {
            // Each field must be the empty string, not the text left in the reused view by the
            // previous ride.
            assertEquals("", text(row.itemView, field));
        }
    }

    /**
     * Builds the messaging service under Robolectric and hands it a remote message made by hand,
     * with the text, the mode as a decimal string and the ride id as data fields, so no Firebase
     * connection is used.
     */
    private static void push(String message, int mode, String rideId) {
        DRFirebaseMessagingService service = Robolectric.buildService(DRFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("rider").addData("message", message)
                .addData("lantara_mode", String.valueOf(mode)).addData("lantara_objectId", rideId).build());
    }

    /** Job 10: a ride event and a chat push; a new push token sent to the server. */
    @Test
    public void pushes() {
        Driver driver = Driver.online(); // first: the phone shares its device details with the driver's login
        Session me = AppRun.rider("Eve");
        String rider = me.getToken();
        String id = Driver.book(rider).getId();
        driver.accept(id);
        // The controller is kept, not only the activity, so the test can pause and resume the
        // screen later.
        ActivityController<MainActivity> mainScreen = AppRun.launch();
        MainActivity main = mainScreen.get();
        refresh(main);
        // a screen opened over it and closed pauses and resumes it: it still counts once as open
        int open = ActivityUtils.getOpenActivities();
        mainScreen.pause().resume();
        // The count of open activities must be the same after the pause and resume.
        assertEquals(open, ActivityUtils.getOpenActivities());
        screen(main, "rideActiveFragment");
        Await.until(() -> text(main.getWindow().getDecorView(), R.id.tv_ride_confirmed_active_status)
                .equals(string(R.string.driver_arriving_eta, "2 minutes")));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        driver.arrived(id);
        push("Your driver has arrived", 2, id); // a ride event: any mode but chat (5) and the silent 12-14
        // The notification id equals the pushed mode, 2 here, and the chat push below is read back
        // under id 5.
        Notification event = notifications.getNotification(2);
        assertEquals("Your driver has arrived", event.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        awaitStatus(main, string(R.string.driver_has_arrived));
        assertNull(notifications.getNotification(2)); // taken off by the screen showing the ride

        driver.say(id, "By the gate");
        push("Marcus: By the gate", 5, id);
        Notification message = notifications.getNotification(5);
        assertEquals(string(com.lantara.android.shared.R.string.new_chat_message), message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent saved in the notification's tap PendingIntent starts the chat, so this builds
        // the same activity a tap would open.
        Intent tapped = shadowOf(message.contentIntent).getSavedIntent();
        ActivityController<ChatActivity> opening = Robolectric.buildActivity(ChatActivity.class, tapped).create().start().postCreate(null).resume();
        // a chat push's broadcast comes before the ride has loaded
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("com.lantara.android.action.NEWCHAT"));
        // sendBroadcastSync delivers to receivers at once, before the chat is visible; the chat
        // must still end up showing only the driver's one message.
        ChatActivity chat = opening.visible().get();
        Await.until(() -> messages(chat).equals(Arrays.asList("By the gate")));

        // a reply typed into the notification is sent once, also when the chat is made anew
        Notification.Action replyAction = message.actions[0];
        // The reply action's saved intent is copied and the typed text is added under
        // EXTRA_VOICE_REPLY as RemoteInput results, as the system does when a user replies from
        // the notification.
        Intent replied = new Intent(shadowOf(replyAction.actionIntent).getSavedIntent());
        Bundle typed = new Bundle();
        typed.putCharSequence(ChatActivity.EXTRA_VOICE_REPLY, "Coming out");
        android.app.RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), replied, typed);
        ActivityController<ChatActivity> replyChat = Robolectric.buildActivity(ChatActivity.class, replied).setup();
        Await.until(() -> driverSees(driver, id).contains("Coming out"));
        replyChat.recreate();
        Await.until(() -> messages(replyChat.get()).contains("Coming out"));
        // recreate builds the activity again from the same intent that carries the reply, so
        // exactly one "Coming out" in the list means the reply was not sent a second time.
        assertEquals(1, Collections.frequency(messages(replyChat.get()), "Coming out"));

        boolean[] sent = new boolean[1];
        // The listener flags any request that finishes on the app's Volley queue, so the wait ends
        // when the token refresh's request, or any other request, has finished.
        VolleyHelper.getInstance(main).getRequestQueue().addRequestFinishedListener(request -> sent[0] = true);
        Robolectric.buildService(DRFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        Await.until(() -> sent[0]);
        // Firebase gives no token here: the session sent without one is the rider's own, still logged in.
        assertEquals(rider, SessionUtils.getAccessToken(main));
        // The server's private profile must be the rider's own and hold no Firebase token.
        User profile = Await.ok(r -> RequestHelper.getInstance(main).BuildGetUserPrivateProfileRequest(rider, r, r));
        assertEquals(me.getUser().getId(), profile.getId());
        assertNull(profile.getFirebaseToken());
    }
}
