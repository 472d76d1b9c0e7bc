/*
 * Robolectric tests that drive the rider app's screens against the test server, covering password
 * change, settings links, saved home and work places, driver preferences, corporate accounts, the
 * login deep link with Branch start-up, and analytics and crash-reporting identity. Each test
 * creates or signs in a rider through the support helpers, then launches MainActivity and walks
 * from screen to screen with AppRun.next and AppRun.deliverResult. Results are checked both in the
 * views and through RequestHelper calls made with the same application context. Asynchronous work
 * is awaited with Await.until before any assertion that depends on a server reply.
 */
package com.lantara.jobs;

import static com.lantara.testsupport.SettingsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.ChangePasswordActivity;
import com.lantara.android.template.LoginActivity;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.PlacesActivity;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.template.R;
import com.lantara.android.template.SettingsActivityNew;
import com.lantara.android.template.SplashActivity;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.lantara.testsupport.AppRun;
import com.lantara.testsupport.Booking;
import com.lantara.testsupport.Driver;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.SettingsSupport;
import com.lantara.testsupport.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 9, jobs 7-12: settings, places, driver preferences, accounts, login link, analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The application context shared by every request, resource lookup and package-manager query
     * in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Taps the navigation footer's settings entry and returns the SettingsActivityNew that this
     * tap started.
     */
    private SettingsActivityNew openSettings(MainActivity main) {
        tap(main, R.id.dr_navigation_footeritem_settings_container);
        return AppRun.next(main, SettingsActivityNew.class);
    }

    /**
     * Attempts an email login through the API and reports whether it succeeded. A null error
     * counts as success, so these tests can check which password the server currently accepts.
     */
    private boolean logsIn(String email, String password) {
        return Await.send(r -> RequestHelper.getInstance(app).BuildEmailLoginRequest(email, password, null, r, r)).error == null;
    }

    /** Types the query into PlacesActivity's search and taps the first place offered. */
    private void pick(PlacesActivity places, String query) {
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(query);
        Await.until(() -> search.getAdapter().getCount() > 0);
        // Calls the list's click listener directly for position 0, passing null views. This works
        // only because the adapter already holds at least one result, which the wait above
        // guarantees.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Choosing a place finishes PlacesActivity, so the caller can deliver its result once this
        // returns.
        Await.until(places::isFinishing);
    }

    @Test
    public void job7_changePassword() {
        String email = AppRun.rider("Cora").getUser().getEmail();
        MainActivity main = AppRun.launch().get();
        SettingsActivityNew settings = openSettings(main);
        tapPreference(settings, R.string.dr_pref_change_password_key);
        ChangePasswordActivity screen = AppRun.next(settings, ChangePasswordActivity.class);
        String refused = screen.getString(com.lantara.android.shared.R.string.invalid_password_text);
        // Two inputs that the form should reject before anything reaches the server: a short pair
        // that matches, and a pair whose new and confirmation values differ. Both must produce the
        // same invalid-password dialog.
        String[][] bad = {{"abc12", "abc12"}, {"newpass-22", "newpass-23"}};
        for (String[] pw : bad) {
            type(screen, R.id.et_change_password_current, AppRun.PASSWORD);
            type(screen, R.id.et_change_password_new, pw[0]);
            type(screen, R.id.et_change_password_confirm, pw[1]);
            tap(screen, R.id.b_change_password_save);
            assertEquals(refused, dialogMessage());
            closeDialog();
        }
        type(screen, R.id.et_change_password_current, "not-my-password");
        type(screen, R.id.et_change_password_new, "newpass-22");
        type(screen, R.id.et_change_password_confirm, "newpass-22");
        tap(screen, R.id.b_change_password_save);
        Await.until(() -> dialogMessage() != null);
        assertEquals("The current password is not correct.", dialogMessage());
        closeDialog();
        assertTrue(logsIn(email, AppRun.PASSWORD));

        // The new and confirmation fields still hold the values typed above, so only the current
        // password has to be corrected before saving again.
        type(screen, R.id.et_change_password_current, AppRun.PASSWORD);
        tap(screen, R.id.b_change_password_save);
        Await.until(screen::isFinishing);
        assertEquals(screen.getString(com.lantara.android.shared.R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(logsIn(email, "newpass-22"));
        assertFalse(logsIn(email, AppRun.PASSWORD));
    }

    @Test
    public void job8_settingsEntriesAndSavedPlaces() {
        AppRun.rider("Dana");
        MainActivity main = AppRun.launch().get();
        // Opens settings only after the app config has loaded, because the link and contact
        // entries checked below depend on it.
        Await.until(() -> AppConfigHelper.getAppConfig() != null);
        SettingsActivityNew settings = openSettings(main);
        tapPreference(settings, R.string.dr_pref_link_one_key);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + TestServer.start() + "/pages/how-it-works.html", started.getAction() + " " + started.getDataString());
        Intent[] contact = new Intent[2];
        // The contact entry opens a chooser dialog. Item 0 is expected to start an email intent
        // and item 1 a phone dial, and each pass reads the activity that the chosen item started.
        for (int which = 0; which < 2; which++) {
            tapPreference(settings, R.string.dr_pref_link_two_key);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
            contact[which] = shadowOf(settings).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO + " mailto:", contact[0].getAction() + " " + contact[0].getDataString());
        assertArrayEquals(new String[]{"dispatch@schoonerbaytaxi.example"}, contact[0].getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.app_name) + " Android", contact[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_DIAL + " tel:+12423660000", contact[1].getAction() + " " + contact[1].getDataString());
        tapPreference(settings, R.string.dr_pref_share_key);
        started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        tapPreference(settings, R.string.dr_pref_lantara_key);
        assertEquals("https://www.lantara.example", shadowOf(settings).getNextStartedActivity().getDataString());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
        assertEquals(SystemUtils.GetPackageVersion(app.getPackageManager(), app.getPackageName()),
                prefs.findPreference(app.getString(R.string.dr_pref_build_version_key)).getSummary());

        String[][] saved = {{"Hope Town", "Hope Town, Elbow Cay, Abaco, The Bahamas"},
                {"Ferry Dock", "Crossing Beach Road, Marsh Harbour, Abaco, The Bahamas"}};
        // Index 0 saves the home place and index 1 the work place. The summaries and the server's
        // location order below both follow this order.
        int[] keys = {R.string.dr_pref_home_key, R.string.dr_pref_work_key};
        for (int i = 0; i < 2; i++) {
            Preference row = tapPreference(settings, keys[i]);
            PlacesActivity places = AppRun.next(settings, PlacesActivity.class);
            // When PlacesActivity is opened from a settings row, its saved home row is hidden,
            // because the screen is being used to choose the place itself.
            assertFalse(places.findViewById(R.id.dr_places_home_container).isShown());
            pick(places, saved[i][0]);
            // Hands the picked place back to settings. The row summary changes only after the save
            // request completes, which is why the next line waits for it.
            AppRun.deliverResult(settings, places);
            String address = saved[i][1];
            Await.until(() -> address.equals(String.valueOf(row.getSummary())));
        }
        UserMetadata meta = Await.<UserMetadata>send(r -> RequestHelper.getInstance(app)
                .BuildGetUserMetadataRequest(SessionUtils.getAccessToken(app), r, r)).response;
        // The server must hold exactly the two saved locations in save order, so the second one is
        // labelled Work.
        assertEquals(2, meta.getLocations().size());
        assertEquals("Work " + saved[1][1], meta.getLocations().get(1).getLabel() + " " + meta.getLocations().get(1).getAddress());
        assertEquals(26.5403, meta.getLocations().get(0).getCoordinate().get(0), 1e-6);

        // Reopening settings shows that the summaries are loaded back from the server and are not
        // leftover in-memory state.
        settings.finish();
        PreferenceFragment again = (PreferenceFragment) openSettings(main).getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
        Await.until(() -> saved[1][1].equals(String.valueOf(again.findPreference(app.getString(R.string.dr_pref_work_key)).getSummary())));
        assertEquals(saved[0][1], again.findPreference(app.getString(R.string.dr_pref_home_key)).getSummary());
        // Both saved places must also appear as home and work rows in the pickup search screen.
        tap(main, R.id.cv_ride_setup_pickup_container);
        PlacesActivity rows = AppRun.next(main, PlacesActivity.class);
        Await.until(() -> rows.findViewById(R.id.dr_places_work_container).isShown());
        assertEquals(saved[0][1], text(rows.getWindow().getDecorView(), R.id.dr_places_home));
        assertEquals(saved[1][1], text(rows.getWindow().getDecorView(), R.id.dr_places_work));
    }

    /** The texts the list's rows show (a header's title, a driver's name). */
    private static List<String> rows(RecyclerView list, int textId) {
        // Waits until the RecyclerView has laid out its children. Only attached children are read,
        // so rows scrolled off screen are not returned.
        Await.until(() -> !list.isLayoutRequested());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows use the platform text1 view. Any row without it is treated as an item
            // row and read through textId.
            TextView t = row.findViewById(row.findViewById(android.R.id.text1) != null ? android.R.id.text1 : textId);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void job9_driverPreferences() {
        String token = AppRun.rider("Eve").getToken();
        RequestHelper api = RequestHelper.getInstance(app);
        User marcus = Await.<User>send(r -> api.BuildGetUserPublicProfileRequest(token, Driver.ID, r, r)).response;
        UserMetadata.UserMetadataUpdateParams seed = new UserMetadata.UserMetadataUpdateParams();
        // Seeds the same driver into both the preferred and the blocked lists, so the screen
        // should show that driver under both headers.
        seed.preferredDrivers = Collections.singletonList(marcus);
        seed.rejectedDrivers = Collections.singletonList(marcus);
        assertNull(Await.send(r -> api.BuildUpdateUserMetadataRequest(token, seed, r, r)).error);
        MainActivity main = AppRun.launch().get();
        SettingsActivityNew settings = openSettings(main);
        tapPreference(settings, R.string.dr_pref_driver_key);
        DriverPreferencesActivity screen = AppRun.next(settings, DriverPreferencesActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Await.until(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Preferred drivers", "Marcus Albury", "Blocked drivers", "Marcus Albury"), rows(list, R.id.dr_driver_preference_name));

        // Child 1 is the driver row under the preferred header. Confirming the dialog removes that
        // entry, which leaves only the blocked header and its row, two items in all.
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Blocked drivers", "Marcus Albury"), rows(list, R.id.dr_driver_preference_name));
        UserMetadata meta = Await.<UserMetadata>send(r -> api.BuildGetUserMetadataRequest(token, r, r)).response;
        assertEquals(0, meta.getPreferredDrivers().size());
        assertEquals(Driver.ID, meta.getRejectedDrivers().get(0).getId());
    }

    @Test
    public void job10_corporateAccounts() {
        // A unique email for each run, so the new rider has not yet added the account that this
        // test adds below.
        SettingsSupport.rider("nia." + System.nanoTime() + "@mhmarina.example");
        MainActivity main = AppRun.launch().get();
        tap(main, R.id.dr_navigation_footeritem_corporate_container);
        CorporateAccountsActivity accounts = AppRun.next(main, CorporateAccountsActivity.class);
        RecyclerView list = accounts.findViewById(R.id.recycler_view);
        Await.until(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(Collections.singletonList("Marsh Harbour Marina"), rows(list, R.id.corporate_account_item_name));

        tap(accounts, R.id.corporate_accounts_fab);
        AddCorporateAccountActivity add = AppRun.next(accounts, AddCorporateAccountActivity.class);
        TextInputLayout number = add.findViewById(R.id.add_corporate_account_textinputlayout_accountnumber);
        // With an empty number, the form shows an error on the input layout and sends no request.
        tap(add, R.id.add_corporate_account_button);
        assertEquals(add.getString(R.string.error_invalid_account_number), String.valueOf(number.getError()));
        number.getEditText().setText("XYZ-0000");
        tap(add, R.id.add_corporate_account_button);
        Await.until(() -> dialogMessage() != null);
        assertEquals("No corporate account has the number XYZ-0000.", dialogMessage());
        closeDialog();
        // A valid number finishes the screen with a success toast. After reopening, the new
        // account is expected first, ahead of the one listed originally.
        number.getEditText().setText("SBR-1001");
        tap(add, R.id.add_corporate_account_button);
        Await.until(add::isFinishing);
        assertEquals(add.getString(R.string.success_account_added), ShadowToast.getTextOfLatestToast());

        accounts.finish();
        tap(main, R.id.dr_navigation_footeritem_corporate_container);
        RecyclerView again = AppRun.next(main, CorporateAccountsActivity.class).findViewById(R.id.recycler_view);
        Await.until(() -> again.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Schooner Bay Resort", "Marsh Harbour Marina"), rows(again, R.id.corporate_account_item_name));

        // Once a pickup is set, the offered services must include the account-linked option as
        // well as a standard one.
        Booking.searchPlace(main, R.id.cv_ride_setup_pickup_container, "Abaco Beach");
        RecyclerView services = Booking.setPickup(main);
        assertNotNull(Booking.texts(services), Booking.find(services, "Bay Resort Account"));
        assertNotNull(Booking.find(services, "Island Sedan"));
    }

    @Test
    public void job11_loginLinkAndBranchSession() throws Exception {
        String email = "gus." + System.nanoTime() + "@rider.example";
        RequestHelper api = RequestHelper.getInstance(app);
        assertNull(Await.send(r -> api.BuildEmailSignupRequest(email, AppRun.PASSWORD, "Gus", "Knowles", "+12423675599", null, r, r)).error);
        String pkg = app.getPackageName();
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg + "://" + pkg + "/signup?email=" + email));
        // A signup-path link must not resolve to any activity in this package. Only the login path
        // is routed.
        assertNull(app.getPackageManager().resolveActivity(other, PackageManager.MATCH_DEFAULT_ONLY));
        // The email is URI-encoded so that its characters survive the query string. The browsable
        // category lets the link resolve the way a browser-launched link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg + "://" + pkg + "/login?email=" + Uri.encode(email)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(LoginActivity.class.getName(), target.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link.setClassName(pkg, target.name)).setup().get();
        // LoginActivity fills the email field from the link's query parameter, so only the
        // password needs to be typed.
        assertEquals(email, ((EditText) login.findViewById(R.id.et_login_email)).getText().toString());
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        tap(login, R.id.b_login_submit);
        Await.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Branch's private methods for reading its current activity and its init state are opened
        // by reflection.
        Method current = Branch.class.getDeclaredMethod("getCurrentActivity");
        Method state = Branch.class.getDeclaredMethod("getInitState");
        current.setAccessible(true);
        state.setAccessible(true);
        // The launcher activity is only created and started here, not resumed. At this point
        // Branch must already be tracking it and still be initialising.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(pkg)).create().start();
        assertSame(launch.get(), current.invoke(Branch.getInstance()));
        assertEquals("INITIALISING", String.valueOf(state.invoke(Branch.getInstance())));
        // After resume, the navigation header shows the email from the login above, which means
        // the session persisted across activities.
        MainActivity main = launch.postCreate(null).resume().visible().get();
        Await.until(() -> true);
        assertEquals(email, text(main.getWindow().getDecorView(), R.id.email_navigation_header));
    }

    /** What Segment's client has queued on disk for upload (its payloads, as JSON text). */
    private String segmentQueue() {
        StringBuilder all = new StringBuilder();
        // A missing queue directory gives null, which is treated as an empty queue. Every file is
        // joined into one string so callers can search it with contains.
        File[] files = app.getDir("segment-disk-queue", Context.MODE_PRIVATE).listFiles();
        for (File f : files == null ? new File[0] : files) {
            try {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A read failure fails the test directly, instead of looking like an empty queue.
                throw new AssertionError(e);
            }
        }
        return all.toString();
    }

    @Test
    public void job12_analyticsAndCrashReporting() throws Exception {
        String email = "hal." + System.nanoTime() + "@rider.example";
        // Signing up through the API does not sign the app in, so tapping the header below leads
        // to the splash screen.
        Session rider = Await.<Session>send(r -> RequestHelper.getInstance(app).BuildEmailSignupRequest(email,
                AppRun.PASSWORD, "Hal", "Pinder", "+12423675599", null, r, r)).response;
        String id = rider.getUser().getId();
        MainActivity main = AppRun.launch().get();
        ((View) main.findViewById(R.id.picture_navigation_header).getParent()).performClick();
        SplashActivity splash = AppRun.next(main, SplashActivity.class);
        tap(splash, R.id.b_splash_login);
        LoginActivity login = AppRun.next(splash, LoginActivity.class);
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        tap(login, R.id.b_login_submit);
        Await.until(login::isFinishing);
        // Results are passed back in reverse launch order, from login to splash and then from
        // splash to main, so each screen sees the result of the one it started.
        AppRun.deliverResult(splash, login);
        AppRun.deliverResult(main, splash);
        // After login, the crash reporter must carry the rider's id, email and first name.
        assertEquals(id + " " + email + " Hal", Crashlytics.getUserIdentifier() + " " + Crashlytics.getUserEmail() + " " + Crashlytics.getUserName());
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        assertEquals(id, firebase.getUserId());
        assertEquals(email, firebase.getUserProperties().get(app.getString(com.lantara.android.shared.R.string.analytics_key_email)));
        // Segment updates its traits asynchronously, so this waits instead of asserting at once.
        Await.until(() -> id.equals(Analytics.with(app).getAnalyticsContext().traits().userId()));

        tapPreference(openSettings(main), R.string.dr_pref_change_password_key);
        List<String> logged = new ArrayList<>();
        // Collects the names of events logged to Firebase so far. Both the settings tap and the
        // change-password tap must be among them.
        for (FirebaseAnalytics.Event e : firebase.getLoggedEvents()) {
            logged.add(e.name);
        }
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList("settings_button_clicked", "change_password_button_clicked")));
        // Segment writes its disk queue asynchronously. Waiting for the last event logged makes it
        // reasonable to check the earlier event, the user id and the app-open event right after.
        Await.until(() -> segmentQueue().contains("\"event\":\"change_password_button_clicked\""));
        assertTrue(segmentQueue().contains("\"event\":\"settings_button_clicked\""));
        assertTrue(segmentQueue().contains("\"userId\":\"" + id + "\""));
        assertTrue(segmentQueue().contains("\"event\":\"Application Opened\""));
    }
}
