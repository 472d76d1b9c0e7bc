/*
 * Runs the app's account flows end to end under Robolectric with native graphics: start-up,
 * sign-up, log-in, password reset, log-out and profile edit. Each job launches MainActivity
 * through AppRun and moves from screen to screen by clicks. It takes each next activity with
 * AppRun.next, hands results back with AppRun.deliverResult, and waits with Await.until for work
 * that finishes later. Riders are made on TestServer beforehand with AppRun.rider, which also logs
 * them in. Results are checked both in the UI and on the server, by logging in directly or by
 * reading the server's records.
 */
package com.lantara.jobs;

import static com.lantara.testsupport.AccountSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.model.LocaleCountry;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.android.template.EditProfileActivity;
import com.lantara.android.template.LoginActivity;
import com.lantara.android.template.MainActivity;
import com.lantara.android.template.R;
import com.lantara.android.template.SignupActivity;
import com.lantara.android.template.SplashActivity;
import com.lantara.testsupport.AppRun;
import com.lantara.testsupport.Await;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;



/** Issue 9, jobs 1-6: the account jobs run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Solid colours for test photos. A photo is recognised by the colour at the centre of the
     * drawer picture, so two colours tell two photos apart.
     */
    private static final int RED = Color.rgb(220, 30, 30);
    private static final int BLUE = Color.rgb(30, 60, 220);

    /**
     * The controller and activity of the current launch; each launch replaces both.
     */
    private ActivityController<MainActivity> c;
    private MainActivity main;

    private void launch() {
        c = AppRun.launch();
        main = c.get();
    }

    private View header() {
        // The picture's parent is the drawer header view that takes the click.
        return (View) main.findViewById(R.id.picture_navigation_header).getParent();
    }

    private void assertDrawer(String name, String email, Integer photo) {
        // The email is awaited because the drawer fills in after start-up. Once it shows, the name
        // and its visibility are checked at once. A null photo skips the picture check.
        Await.until(() -> email.equals(text(main, R.id.email_navigation_header)));
        assertEquals(name, text(main, R.id.name_navigation_header));
        assertEquals(View.VISIBLE, main.findViewById(R.id.name_navigation_header).getVisibility());
        Await.until(() -> photo == null || alike(photo, centreColour((ImageView) main.findViewById(R.id.picture_navigation_header))));
    }

    private void assertGuestDrawer() {
        // Checked without waiting: a guest drawer shows the log-in prompt in place of the email,
        // with the name and the settings row hidden.
        assertEquals(main.getString(R.string.log_in_signup), text(main, R.id.email_navigation_header));
        assertEquals(View.GONE, main.findViewById(R.id.name_navigation_header).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dr_navigation_footeritem_settings_container).getVisibility());
    }

    /** Guest drawer header -> SplashActivity -> the button's screen. */
    private <T extends Activity> T throughSplash(int button, Class<T> screen, SplashActivity[] splash) {
        // Clicking the guest header opens SplashActivity, and its button opens the requested
        // screen. The splash is returned through the one-element array, because the caller later
        // delivers the result to it and returns to main.
        header().performClick();
        leave(c);
        splash[0] = AppRun.next(main, SplashActivity.class);
        splash[0].findViewById(button).performClick();
        return AppRun.next(splash[0], screen);
    }

    private static Await.Result<Session> login(String email, String password) {
        // Logs in straight through RequestHelper, outside any screen, with r as both the listener
        // and the error listener. Callers use it to check what the server holds: error is set when
        // the login fails.
        Await.Result<Session> r = new Await.Result<>();
        return Await.send(RuntimeEnvironment.getApplication(), RequestHelper.getInstance(RuntimeEnvironment.getApplication())
                .BuildEmailLoginRequest(email, password, null, r, r), r);
    }

    private static void submitAndSee(Activity a, int button, String... texts) {
        a.findViewById(button).performClick();
        // Waits until dialogText() contains every given string; other text may appear with them.
        Await.until(() -> {
            String shown = dialogText();
            for (String t : texts) {
                if (!shown.contains(t)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void pick(AlertDialog dialog, int item) {
        // Clicks the list row at that index as a user would, so the dialog's item listener runs.
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        Await.until(() -> true);
    }

    @Test
    public void job1_startUpShowsConfigGuestDrawerThenRidersDrawerAndRides() throws Exception {
        launch();
        // The app config arrives from the server after launch, so it is awaited before its email
        // is read.
        Await.until(() -> AppConfigHelper.getAppConfig() != null);
        assertEquals("dispatch@schoonerbaytaxi.example", AppConfigHelper.getAppConfig().getEmail());
        assertGuestDrawer();

        // A rider with a red photo and two booked rides. The second launch must show that rider in
        // the drawer and in the rides list.
        Session s = AppRun.rider("Ann");
        givePhoto(RED);
        bookRides(2);
        launch();
        assertDrawer("Ann Rolle", s.getUser().getEmail(), RED);
        Await.until(() -> text(main, R.id.dr_my_rides_textview).equals("My rides (2)"));
        assertEquals("From: Schooner Bay 0", text(main, R.id.tv_ride_from));
    }

    @Test
    public void job2_signUpFromGuestDrawer() {
        launch();
        SplashActivity[] splash = new SplashActivity[1];
        SignupActivity signup = throughSplash(R.id.b_splash_signup, SignupActivity.class, splash);
        // The nanoTime suffix gives each run an address that has not been signed up before.
        String email = "zoe." + System.nanoTime() + "@rider.example";
        // First an address with no @, which the form must refuse.
        type(signup, R.id.et_signup_email, "zoe.rider.example");
        type(signup, R.id.et_signup_password, "zoe-pass-99");
        type(signup, R.id.et_signup_first_name, "Zoe");
        type(signup, R.id.et_signup_last_name, "Knowles");
        LantaraPhoneNumberView phone = signup.findViewById(R.id.dr_signup_phone_number_view);
        // A touch-down, not a click, is dispatched to the country button; the country list is then
        // read from the latest dialog.
        phone.mCountryButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        // Scans the list's adapter for the row named Bahamas; that index is then clicked.
        int bahamas = 0;
        while (!"Bahamas".equals(((LocaleCountry) countries.getListView().getAdapter().getItem(bahamas)).getName())) {
            bahamas++;
        }
        pick(countries, bahamas);
        assertEquals("BS", phone.mCountryButton.getISO());
        phone.mEditText.setText("242 367 1234");

        // The invalid email is reported first. With a valid email, the unticked terms box is
        // reported next. The failed login right after shows that no account was created.
        submitAndSee(signup, R.id.b_signup_submit, "Invalid email", "Please enter a valid email address.");
        type(signup, R.id.et_signup_email, email);
        submitAndSee(signup, R.id.b_signup_submit, "Terms not accepted");
        assertNotNull("nothing was sent", login(email, "zoe-pass-99").error);

        ((android.widget.CheckBox) signup.findViewById(R.id.dr_signup_checkbox_privacypolicy)).setChecked(true);
        signup.findViewById(R.id.b_signup_submit).performClick();
        Await.until(signup::isFinishing);
        // The finished sign-up's result is handed to the splash, which must then finish, and main
        // is brought back to show the new rider.
        AppRun.deliverResult(splash[0], signup);
        assertTrue(splash[0].isFinishing());
        comeBack(c, splash[0]);
        assertDrawer("Zoe Knowles", email, null);
        // The local number, typed with Bahamas picked, is stored with the calling code in front,
        // and the new account must accept its password at once.
        assertEquals("+12423671234", UserUtils.getUser(main).getPhone());
        assertNull(login(email, "zoe-pass-99").error);
    }

    @Test
    public void job3_logInWrongPasswordThenRight() {
        Session s = AppRun.rider("Lee");
        // AppRun.rider leaves the rider logged in, so the saved session and user are cleared to
        // start as a guest.
        SessionUtils.invalidateAuthData(RuntimeEnvironment.getApplication());
        UserUtils.invalidateUser(RuntimeEnvironment.getApplication());
        launch();
        assertGuestDrawer();
        SplashActivity[] splash = new SplashActivity[1];
        LoginActivity login = throughSplash(R.id.b_splash_login, LoginActivity.class, splash);
        type(login, R.id.et_login_email, s.getUser().getEmail());
        type(login, R.id.et_login_password, "not-the-password");
        submitAndSee(login, R.id.b_login_submit, "The password is not correct.");
        assertFalse(SessionUtils.hasActiveAccount(login));

        // left while the login is on its way, it is dropped, and its progress dialog with it
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        login.findViewById(R.id.b_login_submit).performClick();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Stopping the screen mid-request dismisses the progress dialog. After it is restarted
        // through to resumed, the dropped reply must not have logged the rider in.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
        assertFalse(progress.isShowing());
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        assertFalse(SessionUtils.hasActiveAccount(login));

        login.findViewById(R.id.b_login_submit).performClick(); // the right password is still typed
        Await.until(login::isFinishing);
        AppRun.deliverResult(splash[0], login);
        comeBack(c, splash[0]);
        assertEquals("Lee Rolle", text(main, R.id.name_navigation_header));
        assertEquals(s.getUser().getEmail(), text(main, R.id.email_navigation_header));
        // A fresh log-in must bring a token other than the one AppRun.rider got.
        assertNotEquals(s.getToken(), SessionUtils.getAccessToken(main));
    }

    @Test
    public void job4_resetPasswordFromLoginLink() throws Exception {
        String email = AppRun.rider("Max").getUser().getEmail();
        SessionUtils.invalidateAuthData(RuntimeEnvironment.getApplication());
        launch();
        LoginActivity login = throughSplash(R.id.b_splash_login, LoginActivity.class, new SplashActivity[1]);
        type(login, R.id.et_login_email, email);
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        // The reset dialog is a DialogFragment tagged resetPassword that appears later, so it is
        // awaited. It must come pre-filled with the email typed on the log-in screen.
        Await.until(() -> login.getSupportFragmentManager().findFragmentByTag("resetPassword") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("resetPassword")).getDialog();
        assertEquals(email, ((TextView) dialog.findViewById(R.id.et_reset_email_value)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> login.getString(R.string.password_reset_email_message).equals(ShadowToast.getTextOfLatestToast()));
        // Reads what the server recorded as mailed to that address; it must name the address and
        // carry the app's log-in link.
        String mail = serverGet("/mail/" + email);
        assertTrue(mail, mail.contains("\"email\":\"" + email + "\""));
        assertTrue(mail, mail.contains("com.lantara.clients.schoonerbaytaxi://com.lantara.clients.schoonerbaytaxi/login"));
    }

    @Test
    public void job5_logOutFromDrawer() {
        Session s = AppRun.rider("Sam");
        bookRides(1);
        launch();
        Await.until(() -> text(main, R.id.dr_my_rides_textview).equals("My rides (1)"));
        // The header dropdown reveals the log-out row, and the dialog's positive button confirms
        // the log-out.
        main.findViewById(R.id.dr_dropdown_container_navigation_header).performClick();
        Await.until(() -> main.findViewById(R.id.dr_navigation_headeritem_logout_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.dr_navigation_headeritem_logout_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> !SessionUtils.hasActiveAccount(main));
        assertGuestDrawer();
        Await.Result<Object> r = new Await.Result<>();
        // The old token is tried on the server after log-out, and it must be refused with a 401.
        Await.send(main, RequestHelper.getInstance(main).BuildGetRidesRequest(s.getToken(), r, r), r);
        VolleyError e = r.error;
        assertNotNull("the old token still works", e);
        assertEquals(401, e.networkResponse.statusCode);

        // logged in again, the menu is collapsed, with the ride's row shown under the headers
        SplashActivity[] splash = new SplashActivity[1];
        LoginActivity login = throughSplash(R.id.b_splash_login, LoginActivity.class, splash);
        type(login, R.id.et_login_email, s.getUser().getEmail());
        type(login, R.id.et_login_password, AppRun.PASSWORD);
        login.findViewById(R.id.b_login_submit).performClick();
        Await.until(login::isFinishing);
        AppRun.deliverResult(splash[0], login);
        comeBack(c, splash[0]);
        assertEquals(View.GONE, main.findViewById(R.id.dr_navigation_headeritem_logout_container).getVisibility());
        assertEquals(5 + 1 + 1, ((RecyclerView) main.findViewById(R.id.dr_recycler_view_drawer_main)).getAdapter().getItemCount());
    }

    @Test
    public void job6_profileSavedForARiderWithNoPhoneYet() {
        User user = AppRun.rider("Ivy").getUser();
        // The stored user has its phone cleared, so the profile screen has no phone to start from.
        user.setPhone(null);
        UserUtils.setUser(RuntimeEnvironment.getApplication(), user);
        // EditProfileActivity is started directly and reads the user saved just before.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((LantaraPhoneNumberView) edit.findViewById(R.id.dr_edit_profile_phone_number_view)).mEditText.setText("242 367 4321");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        Await.until(edit::isFinishing);
        assertEquals("+12423674321", UserUtils.getUser(edit).getPhone());
    }

    @Test
    public void job6_profileEditFromDrawerPhoto() throws Exception {
        Session s = AppRun.rider("Ada");
        launch();
        main.findViewById(R.id.picture_navigation_header).performClick();
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("profileDialog") != null);
        // The profile dialog's text must hold the name and email joined by a | and part of the
        // rider's phone number.
        assertTrue(dialogText(), dialogText().contains("Ada Rolle|" + s.getUser().getEmail()));
        assertTrue(dialogText(), dialogText().contains("242"));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profileDialog")).getDialog()
                .findViewById(R.id.b_profile_edit).performClick();
        leave(c);
        EditProfileActivity edit = AppRun.next(main, EditProfileActivity.class);
        assertEquals("Ada", text(edit, R.id.et_edit_profile_first_name_value));

        edit.findViewById(R.id.fl_edit_profile_photo_container).performClick();
        // Row 1 of the photo source dialog starts a gallery pick wrapped in a chooser; row 0, used
        // below, starts the camera.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        Intent pickIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The chooser gets back a blue gallery image. The photo counts as saved once the stored
        // user's photo is set, which the toast confirms.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryImage(BLUE)));
        Await.until(() -> UserUtils.getUser(edit).getPhoto() != null);
        assertEquals(edit.getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());

        // then one from the camera, allowed, which writes into the file the screen hands it
        String galleryPhoto = UserUtils.getUser(edit).getPhoto();
        ShadowToast.reset();
        edit.findViewById(R.id.fl_edit_profile_photo_container).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        // AppRun.allow answers the camera permission request, after which the capture intent is
        // started.
        AppRun.allow(edit, Manifest.permission.CAMERA);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera. It writes a red JPEG through the content resolver into the
        // URI the screen passed as EXTRA_OUTPUT, then reports success with no data.
        try (OutputStream out = edit.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(RED));
        }
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // The stored photo must change from the gallery one. The drawer later shows red, so the
        // camera photo replaced the blue one.
        Await.until(() -> !galleryPhoto.equals(UserUtils.getUser(edit).getPhoto()));
        assertEquals(edit.getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());

        String email = "ada.new." + System.nanoTime() + "@rider.example";
        type(edit, R.id.et_edit_profile_first_name_value, "Adaline");
        type(edit, R.id.et_edit_profile_email_value, email);
        ((LantaraPhoneNumberView) edit.findViewById(R.id.dr_edit_profile_phone_number_view)).mEditText.setText("242 367 4321");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        Await.until(edit::isFinishing);
        assertEquals(edit.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        // comeBack with no splash returns straight to main, whose drawer must show the new name,
        // email and red photo.
        comeBack(c, null);
        assertDrawer("Adaline Rolle", email, RED);
        // Logging in with the new email shows that the server saved it, along with the new phone
        // and first name.
        User saved = login(email, AppRun.PASSWORD).response.getUser();
        assertEquals("+12423674321", saved.getPhone());
        assertEquals("Adaline", saved.getFirstName());
    }
}
