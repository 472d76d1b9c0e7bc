/*
 * Exercises the account requests of the app's RequestHelper against the TestServer server, through
 * Api. signupLoginRefreshLogout follows one rider's session from signup through the refusals, a
 * second login, a token refresh and logout. The other test changes the profile, photo, password
 * and metadata, then joins a corporate account. Each test makes its own rider with a unique
 * e-mail, so neither depends on the other's data. The steps within a test must run in order,
 * because each uses the token or values of the one before.
 */
package fleetserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.testsupport.Await;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 6: accounts, sessions, profile, metadata and corporate accounts on the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class AccountApiTest {
    /**
     * Created for each test; its constructor initialises RequestHelper against the running server.
     */
    private Api api;

    @Before
    public void setUp() {
        api = new Api();
    }

    @Test
    public void signupLoginRefreshLogout() {
        Session s = api.signup("Ann", "example.com");
        String email = s.getUser().getEmail();
        // The refresh token must outlive the access token it renews.
        assertTrue(s.getRefreshTokenExpires().after(s.getExpires()));
        // Api.signup sends +12423675599, and it comes back in national form without the country
        // code.
        assertEquals("(242) 367-5599", s.getUser().getPhoneFormatted());

        Await.Result<Session> taken = new Await.Result<>();
        // Reuses the e-mail just registered, so the server answers with the user-exists code
        // instead of making a second account.
        api.send(api.helper.BuildEmailSignupRequest(email, "x", "A", "B", "+12425550000", null, taken, taken), taken);
        assertEquals(ErrorUtils.CODE_USEREXISTS, Api.status(taken));
        Await.Result<Session> wrong = new Await.Result<>();
        api.send(api.helper.BuildEmailLoginRequest(email, "not-it", null, wrong, wrong), wrong);
        assertEquals(ErrorUtils.CODE_INVALIDPASSWORD, Api.status(wrong));
        Await.Result<Session> unknown = new Await.Result<>();
        // nanoTime gives an address no rider has signed up with, so the answer is the no-such-user
        // code rather than the wrong-password one.
        api.send(api.helper.BuildEmailLoginRequest("nobody." + System.nanoTime() + "@example.com", "x", null, unknown, unknown), unknown);
        assertEquals(ErrorUtils.CODE_NOUSEREXISTS, Api.status(unknown));

        Await.Result<Session> login = new Await.Result<>();
        // Uses the password Api.signup sets; a successful login returns the same user under a new
        // session.
        api.send(api.helper.BuildEmailLoginRequest(email, "secret-1", "push-1", login, login), login);
        Session second = api.ok(login);
        assertEquals(s.getUser().getId(), second.getUser().getId());

        Await.Result<Session> refreshed = new Await.Result<>();
        // Renews with the login session's refresh token. The new access token must differ, and the
        // token it replaced is refused afterwards.
        api.send(api.helper.BuildCreateSessionRequest(second.getRefreshToken(), refreshed, refreshed), refreshed);
        Session third = api.ok(refreshed);
        assertNotEquals(second.getToken(), third.getToken());
        Await.Result<User> old = new Await.Result<>();
        api.send(api.helper.BuildGetUserPrivateProfileRequest(second.getToken(), old, old), old);
        // Reads the raw HTTP code, because the check is for an unauthorised answer, not an
        // ErrorUtils code.
        assertEquals(401, old.error.networkResponse.statusCode);

        Await.Result<Object> out = new Await.Result<>();
        // After logout even the newest token is refused.
        api.ok(api.send(api.helper.BuildLogoutRequest(third.getToken(), out, out), out));
        Await.Result<User> after = new Await.Result<>();
        api.send(api.helper.BuildGetUserPrivateProfileRequest(third.getToken(), after, after), after);
        assertEquals(401, after.error.networkResponse.statusCode);
    }

    @Test
    public void profilePhotoPasswordMetadataAndCorporateAccount() throws Exception {
        // This domain matches a corporate account, which the last checks rely on.
        Session s = api.signup("Ben", "schoonerbayresort.example");
        String token = s.getToken();
        User me = s.getUser();

        // The changes are made on the User from the signup Session, and the whole object is sent
        // with the update request.
        me.setFirstName("Benjamin");
        me.setPhone("+15551234567");
        Await.Result<User> updated = new Await.Result<>();
        api.ok(api.send(api.helper.BuildUpdateUserRequest(token, me, updated, updated), updated));
        File jpeg = File.createTempFile("profile", ".jpg");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(jpeg.toPath(), picture);
        Await.Result<Object> upload = new Await.Result<>();
        // The upload's file name carries the user's id.
        api.ok(api.send(api.helper.BuildUpdateUserPhotoRequest(token, "profileimage-" + me.getId() + ".jpg", jpeg, upload, upload), upload));
        Await.Result<User> profile = new Await.Result<>();
        User fresh = api.ok(api.send(api.helper.BuildGetUserPrivateProfileRequest(token, profile, profile), profile));
        assertEquals("Benjamin", fresh.getFirstName());
        assertEquals("(555) 123-4567", fresh.getPhoneFormatted());
        // The country code is derived from the +1 number: "US", with the national format "(555)
        // 123-4567".
        assertEquals("US", fresh.getPhoneCountryCode());
        // Opens the photo URL the server returned and expects exactly the uploaded bytes, so the
        // server must store and serve the file unchanged.
        try (InputStream in = new URL(fresh.getPhoto()).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }

        Await.Result<User> badPw = new Await.Result<>();
        // A wrong current password is refused with the invalid-password code and leaves "secret-1"
        // in force, which is why the next change from "secret-1" succeeds.
        api.send(api.helper.BuildChangePasswordRequest(token, "wrong", "secret-2", badPw, badPw), badPw);
        assertEquals(ErrorUtils.CODE_INVALIDPASSWORD, Api.status(badPw));
        Await.Result<User> pw = new Await.Result<>();
        api.ok(api.send(api.helper.BuildChangePasswordRequest(token, "secret-1", "secret-2", pw, pw), pw));
        Await.Result<Session> login = new Await.Result<>();
        // A login with the new password shows the change took effect.
        api.ok(api.send(api.helper.BuildEmailLoginRequest(fresh.getEmail(), "secret-2", null, login, login), login));

        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        Location home = new Location();
        home.setLabel("Home");
        home.setAddress("Schooner Bay, Abaco");
        home.setCoordinate(Arrays.asList(26.1887f, -77.1864f));
        params.locations = Collections.singletonList(home);
        // Only the driver's id is sent; the first name checked below is filled in by the server
        // from its own record.
        User driver = new User();
        driver.setId("5c0f00000000000000000501");
        params.preferredDrivers = Collections.singletonList(driver);
        Await.Result<UserMetadata> put = new Await.Result<>();
        api.ok(api.send(api.helper.BuildUpdateUserMetadataRequest(token, params, put, put), put));
        Await.Result<UserMetadata> get = new Await.Result<>();
        UserMetadata meta = api.ok(api.send(api.helper.BuildGetUserMetadataRequest(token, get, get), get));
        assertEquals("Home", meta.getLocations().get(0).getLabel());
        assertEquals("Marcus", meta.getPreferredDrivers().get(0).getFirstName());

        Await.Result<CorporateAccount> unknown = new Await.Result<>();
        api.send(api.helper.BuildJoinCorporateAccountRequest(token, "NO-0000", unknown, unknown), unknown);
        // An unknown join code fails with 404, either as the error body's status or as the bare
        // HTTP code.
        assertEquals(404, Api.status(unknown));
        Await.Result<CorporateAccount> join = new Await.Result<>();
        assertEquals("Marsh Harbour Marina", api.ok(api.send(api.helper.BuildJoinCorporateAccountRequest(token, "MHM-2002", join, join), join)).getBusinessName());
        Await.Result<List<CorporateAccount>> mine = new Await.Result<>();
        List<CorporateAccount> accounts = api.ok(api.send(api.helper.BuildGetCorporateAccountsRequest(token, mine, mine), mine));
        // the resort by the e-mail's domain, the marina by joining
        assertEquals(2, accounts.size());
        // Order is part of the check: the domain-matched account comes before the joined one.
        assertEquals("Schooner Bay Resort", accounts.get(0).getBusinessName());
    }
}
