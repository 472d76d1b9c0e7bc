/*
 * Runs the card and payment flows from the launcher: the drawer's list of cards, adding a card by
 * typing and through the card.io scanner, editing a card, and booking when the rider has no card
 * or has unpaid rides. Server state is set up and checked directly through RequestHelper requests
 * wrapped in Await.ok, while the screens are driven by small helpers. choose, press and message
 * always act on ShadowDialog's latest dialog, so they must come right after the action that opens
 * it. Rows of the card list are found by the last four digits of their card number. failedRides
 * creates unpaid rides by booking with a card, deleting it, and having a seeded driver finish the
 * rides with the tip window set to zero.
 */
package com.lantara.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.PaymentMethodsActivity;
import com.lantara.android.template.R;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.lantara.testsupport.AppRun;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.Booking;
import com.lantara.testsupport.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Issue 11: the payment jobs (jobs.md 17, 18) run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Each call asks for the RequestHelper instance of the Robolectric application.
     */
    private static RequestHelper api() {
        return RequestHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The same callback r fills both listener slots of the builder, and the value of Await.ok is
     * the created card.
     */
    private static Card addCard(String token, String stripeToken, String label) {
        return Await.ok(r -> api().BuildCreateCardRequest(token, stripeToken, label, r, r));
    }

    private static List<Card> cards(String token) {
        return Await.ok(r -> api().BuildGetCardsRequest(token, r, r));
    }

    /**
     * Fails the test when no dialog is showing; the cast expects the androidx AlertDialog.
     */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", d != null && d.isShowing());
        return (AlertDialog) d;
    }

    /** Picks an entry of the list dialog showing. */
    private static void choose(int which) {
        AlertDialog d = dialog();
        // Position and id are both the index, and no row view is passed.
        d.getListView().performItemClick(null, which, which);
        Await.until(() -> true);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        Await.until(() -> true);
    }

    private static String message() {
        // android.R.id.message is the framework's message view inside an AlertDialog.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only laid-out children are searched, so the card's row must be on screen; an AssertionError
     * is thrown when no card number text contains the digits.
     */
    private static View row(RecyclerView list, String lastFour) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_payment_methods_card_number).contains(lastFour)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + lastFour);
    }

    /** Job 17: the drawer's payment item lists the cards; one made primary, one deleted. */
    @Test
    public void paymentMethodsFromTheDrawer() {
        // Both cards are added through the API before launch; the first one added shows as
        // primary.
        String token = AppRun.rider("Pam").getToken();
        addCard(token, "tok_visa_4242_12_2031", "Personal");
        addCard(token, "tok_mastercard_4444_01_2032", "Business");
        MainActivity main = AppRun.launch().get();
        main.findViewById(R.id.dr_navigation_footeritem_payment_container).performClick();
        PaymentMethodsActivity screen = AppRun.next(main, PaymentMethodsActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_payment_methods);
        Await.until(() -> list.getChildCount() == 2);
        View visa = row(list, "4242");
        assertEquals("Visa ending in 4242 (Primary)", text(visa, R.id.tv_payment_methods_card_number));
        assertEquals("Expires: 12 / 2031 - Personal", text(visa, R.id.tv_payment_methods_card_expiration));

        // the primary card can't be made primary again
        visa.performClick();
        // Entry 0 of a card's menu makes it primary; on the card that is already primary the app
        // only shows a toast.
        choose(0);
        assertEquals("This card is already your primary card.", ShadowToast.getTextOfLatestToast());

        row(list, "4444").performClick();
        choose(0);
        Await.until(() -> "Primary card set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MasterCard ending in 4444 (Primary)", text(row(list, "4444"), R.id.tv_payment_methods_card_number));
        // Relies on the server listing cards in the order they were added, so entry 1 is the
        // MasterCard.
        assertTrue(cards(token).get(1).isPrimary());

        // the primary card is not deleted
        row(list, "4444").performLongClick();
        // A long press asks to confirm the delete; confirming it on the primary card gives a
        // second dialog, which is dismissed with its positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The primary card cannot be deleted. Make another card primary first.", message());
        press(DialogInterface.BUTTON_POSITIVE);

        row(list, "4242").performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Await.until(() -> list.getChildCount() == 1);
        assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cards(token).size());
        // The empty-list message stays hidden while a card remains.
        assertFalse(screen.findViewById(R.id.message).isShown());
    }

    /**
     * Appends one character at a time so text watchers see each keystroke as in real typing,
     * rather than one change for the whole string.
     */
    private static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.getText().append(c);
        }
    }

    private static void backspace(EditText field) {
        // A down event and then an up event for the delete key; the add-card screen reacts to
        // backspace in an empty field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    /** A finger's tap on a view that acts on touch events. */
    private static void touch(View view) {
        // Both events share the down time t, the up event comes 50 ms later, and both are at (1,
        // 1) inside the view, for views that act on touch and not on performClick.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Await.until(() -> true);
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static PaymentMethodsActivity paymentMethods(MainActivity main) {
        main.findViewById(R.id.dr_navigation_footeritem_payment_container).performClick();
        return AppRun.next(main, PaymentMethodsActivity.class);
    }

    /**
     * On the add-card screen with the number typed: types expiry, CVV and ZIP, picks a label from
     * the label dialog, taps save and waits until the screen closed.
     */
    private static void details(Activity add, String expiry, String cvv, int label) {
        // Every card gets the same ZIP, 10001.
        type(field(add, R.id.dr_credit_card_input_view_card_expiration), expiry);
        type(field(add, R.id.dr_credit_card_input_view_card_cvv), cvv);
        type(field(add, R.id.dr_credit_card_input_view_card_zip), "10001");
        // The label field opens its list on touch; label index 1 gives "Personal" and index 0
        // gives "Business", as the tests below confirm.
        touch(add.findViewById(R.id.dr_add_card_label));
        choose(label);
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        Await.until(add::isFinishing);
        // The add-card screen must close with RESULT_OK for the caller to continue.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /** Fills in the pickup, level and destination on the booking screen and taps "book". */
    private static void tapBook(MainActivity main) {
        // The pickup is searched instead of geocoded from the device.
        Booking.searchPlace(main, R.id.cv_ride_setup_pickup_container, "Abaco Beach");
        Booking.setPickup(main);
        Booking.chooseService(main, "Island Sedan");
        Booking.searchPlace(main, R.id.tv_ride_setup_defaults_dropoff, "Hope Town");
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Starts with request code 500 are queued place searches and are skipped, so the first
        // other start must carry 7000.
        while (started.requestCode == 500) { // the place searches
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(7000, started.requestCode);
    }

    private static void booked(MainActivity main, String token) {
        // Once the waiting fragment is attached, the server must have exactly one ride, the same
        // one the app holds.
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment") != null);
        List<RiderRide> rides = Await.ok(r -> api().BuildGetRidesRequest(token, r, r));
        assertEquals(1, rides.size());
        assertEquals(RideUtils.getRide(main).getId(), rides.get(0).getId());
    }

    /** Job 9/18: a booking without a card opens the add-card screen; once added, the ride is booked. */
    @Test
    public void bookingWithoutACard() {
        // This class has no @Before, so the device's fix is set here.
        Booking.device(26.5400, -77.0530, "Bay Street, Marsh Harbour");
        String token = AppRun.rider("Nia").getToken();
        MainActivity main = AppRun.launch().get();
        tapBook(main);
        AddPaymentMethodActivity add = AppRun.next(main, AddPaymentMethodActivity.class);
        // Status 2103 comes with the intent, and the screen shows the add-card notice.
        assertEquals(2103, add.getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        assertEquals("Please add a card to book a ride.", text(add.getWindow().getDecorView(), R.id.tv_add_payment_method_notice));
        EditText number = field(add, R.id.dr_credit_card_input_view_card_number);
        // The number field is focused first; a valid number moves the focus on to the expiry
        // field.
        number.requestFocus();
        type(number, "4242424242424242");
        // 0830 is typed as plain digits, and label index 1 becomes "Personal".
        details(add, "0830", "123", 1);
        // Passing the result back to main resumes the booking that was refused.
        AppRun.deliverResult(main, add);
        booked(main, token);
        assertEquals("Personal", cards(token).get(0).getLabel());
    }

    /** Job 17: the card typed, then scanned, labelled, tokenised by Stripe and saved. */
    @Test
    public void addACard() {
        String token = AppRun.rider("Abe").getToken();
        MainActivity main = AppRun.launch().get();
        PaymentMethodsActivity screen = paymentMethods(main);
        Await.until(() -> screen.findViewById(R.id.message).isShown());
        // A rider with no cards sees the empty-list message.
        assertEquals("No cards added yet", ((TextView) screen.findViewById(R.id.message)).getText().toString());
        screen.findViewById(R.id.fab_payment_methods).performClick();
        AddPaymentMethodActivity add = AppRun.next(screen, AddPaymentMethodActivity.class);

        // the scan button asks for the camera, then opens card.io's scanner
        add.findViewById(R.id.fl_cardio_container).performClick();
        // Camera permission is granted through AppRun.allow; the next started activity must then
        // be card.io's scanner with an expiry required.
        AppRun.allow(add, Manifest.permission.CAMERA);
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("io.card.payment.requireExpiry", false));
        // the scanner opens from the manifest's entry; its native reader can't run here, so it
        // answers at once with no card
        CardIOActivity scanner = Robolectric.buildActivity(CardIOActivity.class, scan).setup().get();
        assertTrue(scanner.isFinishing());
        assertFalse(shadowOf(scanner).getResultIntent().hasExtra(CardIOActivity.EXTRA_SCAN_RESULT));
        // The scanner's empty result is handed back to the add-card screen, which leaves the
        // number blank.
        shadowOf(add).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        EditText number = field(add, R.id.dr_credit_card_input_view_card_number);
        assertEquals("", number.getText().toString());
        EditText expiry = field(add, R.id.dr_credit_card_input_view_card_expiration);
        View labelLayout = add.findViewById(R.id.dr_add_card_label_inputlayout);
        number.requestFocus();
        type(number, "378282246310006"); // fails the Luhn check: shaken, stays on the number
        assertNotNull(number.getAnimation());
        assertFalse(labelLayout.isShown());
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        // Saving with an invalid number shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Swapping the last digit for 5 makes the number valid, which brings in the details page.
        number.getText().delete(number.length() - 1, number.length());
        type(number, "5"); // valid: the details page and the label come in
        assertTrue(labelLayout.isShown());
        assertTrue(expiry.hasFocus());
        // Backspace in the empty expiry field goes back to the number page; retyping the last
        // digit moves forward again.
        backspace(expiry); // back to the number page, and forth again
        assertFalse(labelLayout.isShown());
        assertTrue(number.hasFocus());
        number.getText().delete(number.length() - 1, number.length());
        type(number, "5");
        assertTrue(labelLayout.isShown());

        // the scanner again: card.io hands back a number and expiry, which replace the typed number
        add.findViewById(R.id.fl_cardio_container).performClick();
        scan = shadowOf(add).getNextStartedActivityForResult().intent;
        // The scanner answers RESULT_CARD_INFO with a card expiring in month 3 of 2032; the screen
        // groups the number in fours and writes the expiry as "03/32".
        shadowOf(add).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(
                CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4000056655665556", 3, 2032, null, null, null)));
        assertEquals("4000 0566 5566 5556", number.getText().toString());
        assertEquals("03/32", expiry.getText().toString());
        // The expiry is already filled by the scan, so none is typed; label index 0 is "Business".
        details(add, "", "123", 0);
        AppRun.deliverResult(screen, add);

        RecyclerView list = screen.findViewById(R.id.rv_payment_methods);
        Await.until(() -> list.getChildCount() == 1);
        assertEquals("Visa ending in 5556 (Primary)", text(list.getChildAt(0), R.id.tv_payment_methods_card_number));
        // The list writes the month without a leading zero, as "3 / 2032".
        assertEquals("Expires: 3 / 2032 - Business", text(list.getChildAt(0), R.id.tv_payment_methods_card_expiration));
        Card saved = cards(token).get(0);
        assertEquals("5556", saved.getLastFour());
        assertEquals("Business", saved.getLabel());
    }

    /** Job 17: a card's expiry and label edited. */
    @Test
    public void editACard() {
        String token = AppRun.rider("Eve").getToken();
        addCard(token, "tok_visa_4242_12_2031", "Personal");
        MainActivity main = AppRun.launch().get();
        PaymentMethodsActivity screen = paymentMethods(main);
        RecyclerView list = screen.findViewById(R.id.rv_payment_methods);
        Await.until(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Entry 1 of a card's menu opens the editor.
        choose(1);
        EditCardActivity edit = AppRun.next(screen, EditCardActivity.class);
        EditText expiry = field(edit, R.id.dr_credit_card_input_view_card_expiration);
        assertEquals("12/31", expiry.getText().toString());
        EditText label = field(edit, R.id.dr_edit_card_label);
        assertEquals("Personal", label.getText().toString());

        // The expiry is cleared and 0633 typed, which the list later shows as "6 / 2033".
        expiry.setText("");
        type(expiry, "0633");
        touch(label);
        // The typed text becomes the label only after this list choice.
        choose(2); // free text
        type(label, "Travel");
        edit.findViewById(R.id.dr_edit_card_save).performClick();
        Await.until(edit::isFinishing);
        assertEquals("Card updated", ShadowToast.getTextOfLatestToast());
        AppRun.deliverResult(screen, edit);
        // The list refreshes after the editor's result, so the test waits for the new label before
        // checking the whole line.
        Await.until(() -> text(list.getChildAt(0), R.id.tv_payment_methods_card_expiration).contains("Travel"));
        assertEquals("Expires: 6 / 2033 - Travel", text(list.getChildAt(0), R.id.tv_payment_methods_card_expiration));
        Card saved = cards(token).get(0);
        assertEquals(2033, saved.getExpirationYear());
        assertEquals("Travel", saved.getLabel());
    }

    /** A ride of the level for now, Schooner Bay to Marsh Harbour, booked with the app's own request. */
    private static String book(String token, String level) {
        // Builds the ride request directly, without the booking screen, for one passenger between
        // fixed coordinates.
        TempRide trip = new TempRide();
        trip.setFrom("Schooner Bay");
        trip.setTo("Marsh Harbour");
        trip.setPassengers(1);
        trip.setServiceLevelId(level);
        trip.setGroupId(Driver.COMPANY);
        trip.setStartLoc(new ArrayList<>(Arrays.asList(26.1887f, -77.1864f)));
        trip.setDestLoc(new ArrayList<>(Arrays.asList(26.5412f, -77.0636f)));
        long now = Instant.now().toEpochMilli(); // the device's wall clock, read in Nassau
        // Start is one minute from now, shifted by the Nassau offset minus the JVM's default
        // offset; with a UTC default and Nassau at UTC−5 that is now + 60,000 − 18,000,000 ms, so
        // the UTC reading of the date matches Nassau's local time a minute ahead.
        trip.setStartTime(new Date(now + 60000 + TimeZone.getTimeZone("America/Nassau").getOffset(now) - TimeZone.getDefault().getOffset(now)));
        Transaction transaction = new Transaction();
        transaction.setOptionalSurcharges(new ArrayList<Surcharge>());
        trip.setTransaction(transaction);
        // Only the created ride's id is returned.
        return Await.<RiderRide>ok(r -> api().BuildCreateRideRequest(token, trip, r, r)).getId();
    }

    /**
     * Rides of these levels whose charge fails: booked with a card that the rider deletes before
     * the seeded driver ends them (charged at once: no tip window).
     */
    private static void failedRides(String token, String... levels) {
        // The card is added with an empty label.
        Card card = addCard(token, "tok_visa_4242_12_2031", "");
        List<String> rides = new ArrayList<>();
        for (String level : levels) {
            rides.add(book(token, level));
        }
        // The card is deleted after the rides are booked, so charging them when they end fails.
        Await.ok(r -> api().BuildDeleteCardRequest(token, card.getId(), r, r));
        Driver driver = Driver.online();
        // setProperty returns the previous value, which the finally block restores, or clears when
        // there was none, so later tests keep their tip window.
        String window = System.setProperty("fleetserver.tipWindowSeconds", "0");
        try {
            for (String id : rides) {
                // For each ride the driver accepts, starts and ends it at Marsh Harbour, in that
                // order.
                driver.accept(id);
                driver.start(id);
                driver.end(id, Driver.MARSH_HARBOUR[0], Driver.MARSH_HARBOUR[1]);
            }
        } finally {
            if (window == null) {
                System.clearProperty("fleetserver.tipWindowSeconds");
            } else {
                System.setProperty("fleetserver.tipWindowSeconds", window);
            }
        }
    }

    /**
     * Job 18: a booking refused for unpaid rides (in US and Bahamian dollars) opens the payment
     * methods with the overdue notice and the unpaid rides; a good card made primary settles them
     * and the ride is booked.
     */
    @Test
    public void bookingWithUnpaidRides() {
        Booking.device(26.5400, -77.0530, "Bay Street, Marsh Harbour");
        String token = AppRun.rider("Una").getToken();
        // Two rides: one of Driver.SEDAN and one of a level given by its id.
        failedRides(token, Driver.SEDAN, "5c0f00000000000000000104");
        List<Ride> failed = Await.ok(r -> api().BuildGetFailedRidesRequest(token, r, r));
        assertEquals(2, failed.size());
        // Two more cards are added after the failures, and the Business one later settles the
        // debt.
        addCard(token, "tok_mastercard_4444_01_2032", "");
        addCard(token, "tok_amex_0005_03_2031", "Business");

        MainActivity main = AppRun.launch().get();
        tapBook(main);
        PaymentMethodsActivity screen = AppRun.next(main, PaymentMethodsActivity.class);
        // The payment methods screen opens with status 2102 in its intent extra.
        assertEquals(2102, screen.getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        View notice = screen.findViewById(R.id.payment_methods_notice_container);
        Await.until(() -> screen.findViewById(R.id.tv_payment_methods_click_notice).isShown());
        assertEquals("You have 2 rides with overdue payments. Tap to see them.",
                text(notice, R.id.tv_payment_methods_notice));
        // Tapping the notice lists the unpaid rides in both currencies; the dialog is dismissed
        // before going on.
        notice.performClick();
        Await.until(() -> true);
        String unpaid = Booking.latestDialog();
        assertTrue(unpaid, unpaid.contains("Unpaid Rides") && unpaid.contains("BSD") && unpaid.contains("$"));
        ShadowDialog.getLatestDialog().dismiss();

        // the add-card screen, left before its overdue rides came, drops them and asks again when back
        screen.findViewById(R.id.fab_payment_methods).performClick();
        ActivityController<AddPaymentMethodActivity> add = AppRun.leaveBeforeAnswer(AddPaymentMethodActivity.class,
                shadowOf(screen).getNextStartedActivity(), "rides/failed");
        View addNotice = add.get().findViewById(R.id.tv_add_payment_method_notice);
        // The notice is still empty because the screen was left before its failed-rides answer
        // arrived.
        assertEquals("", ((TextView) addNotice).getText().toString());
        // Restarting the screen makes it ask again, and the notice then fills in; it is destroyed
        // afterwards.
        add.restart().resume().visible();
        Await.until(() -> ((TextView) addNotice).getText().toString().startsWith("You have 2 rides with overdue payments"));
        add.pause().stop().destroy();

        RecyclerView list = screen.findViewById(R.id.rv_payment_methods);
        Await.until(() -> list.getChildCount() == 2);
        // Making the Business card primary settles the rides: the screen finishes with RESULT_OK
        // and the server lists no failed rides.
        row(list, "0005").performClick();
        choose(0);
        Await.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(Await.<List<Ride>>ok(r -> api().BuildGetFailedRidesRequest(token, r, r)).isEmpty());
        // Passing the result back to main resumes the refused booking.
        AppRun.deliverResult(main, screen);
        booked(main, token);
    }
}
