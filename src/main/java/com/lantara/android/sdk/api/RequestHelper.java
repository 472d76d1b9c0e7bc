/*
 * Builds, without sending, the Volley requests an app uses to reach its backend: accounts and
 * sessions, rides, driver sessions and location, vehicles, chat, ratings, surcharges and payment
 * cards. initialize must run before getInstance, which otherwise throws; initialize reads device
 * details from android.os.Build and the package manager and creates the single instance. Each
 * Build method takes an endpoint from UrlHelper (fixed to the dev flag), headers from HeaderHelper
 * (holding the API key and device info) and a body from BodyHelper. It wraps these with the
 * caller's listeners in one of four request types. GsonRequest parses replies into a model class
 * or, through TypeToken, a collection, while the three Custom request classes cover receipts,
 * plain replies and file uploads. The caller must add the returned request to a Volley queue.
 */
package com.lantara.android.sdk.api;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lantara.android.sdk.model.Airline;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Calls;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.DriveHistoryWrapper;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.CustomMultipartRequest;
import com.lantara.android.sdk.volley.CustomResponseRequest;
import com.lantara.android.sdk.volley.CustomStringRequest;
import com.lantara.android.sdk.volley.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The private constructor means instances come only from initialize. Every Build method is final
 * and only reads the helper fields, never assigning them, so the one instance serves all callers.
 */
public class RequestHelper {

    // region Fields

    private static RequestHelper mInstance;
    /**
     * Static, so there is one copy, and each constructor run overwrites it with the Application
     * passed to initialize.
     */
    private static Context mCtx;

    /**
     * Dev flag from initialize. Here it is used only to configure UrlHelper in the constructor, so
     * assigning this field later would not change any URL.
     */
    private boolean mIsDev;
    /**
     * API key from initialize. It is handed to HeaderHelper once, at construction.
     */
    private String mApiKey;

    /**
     * Source of every endpoint URL. Built once with the dev flag, so the choice of URLs is fixed
     * for this instance's lifetime.
     */
    private UrlHelper mUrlHelper;
    /**
     * Source of both header kinds used below: getStandardHeader for ordinary calls and
     * getMultipartHeader for file uploads.
     */
    private HeaderHelper mHeaderHelper;
    /**
     * Stateless-looking builder of request bodies. It is created with no arguments, and every call
     * passes all its inputs.
     */
    private BodyHelper mBodyHelper;

    /**
     * The same DeviceInfo given to HeaderHelper. It is also placed into the login, signup,
     * session-create and session-update bodies, so headers and bodies describe the same device.
     */
    private DeviceInfo mDeviceInfo;

    // endregion Fields

    // region Methods

    private RequestHelper(Application application, boolean isDev, String apiKey, DeviceInfo deviceInfo) {
        // Writes the static field, so a later initialize replaces the context for the class as a
        // whole, not just for the new instance.
        mCtx = application;
        mIsDev = isDev;
        mApiKey = apiKey;

        // The dev flag is copied into UrlHelper here. A primitive is passed by value, so UrlHelper
        // keeps its own copy.
        mUrlHelper = new UrlHelper(mIsDev);
        // HeaderHelper receives the key and device info before mDeviceInfo is stored. Both hold
        // the same object, so the order does not matter.
        mHeaderHelper = new HeaderHelper(mApiKey, deviceInfo);
        mBodyHelper = new BodyHelper();

        mDeviceInfo = deviceInfo;
    }

    /**
     * Returns whatever the most recent initialize stored and never creates an instance itself.
     */
    public static synchronized RequestHelper getInstance(Context context) {
        if (mInstance == null)
        {
            // Thrown instead of building a default instance, because the API key and dev flag
            // exist only as initialize arguments.
            throw new RuntimeException("ApiHelper not initialized.");
        }

        return mInstance;
    }

    /**
     * Builds a fresh DeviceInfo and replaces any existing instance on every call. Requests already
     * built from an earlier instance keep that instance's helpers and headers.
     */
    public static void initialize(Application application, String apiKey, boolean isDev) {
        // Device info
        String deviceDetails = Build.BRAND + " - " + Build.DISPLAY;
        // Joined as "manufacturer - model", in the same " - " style as the brand and display line
        // above.
        String manufacturerDetails = Build.MANUFACTURER + " - " + Build.MODEL;
        // Kernel version from the os.version system property plus the numeric API level. For
        // example, "5.10.0" and level 33 give "5.10.0 (SDK: 33)".
        String platformVersion = System.getProperty("os.version") + " (SDK: " + Build.VERSION.SDK_INT + ")";
        // The app's visible label with every non-word character removed, since \\W matches
        // anything outside letters, digits and underscore. A label "My App!" becomes "MyApp", and
        // a label made only of symbols becomes an empty string.
        String appID = application.getApplicationInfo().loadLabel(application.getPackageManager()).toString().replaceAll("\\W", "");
        // Version string as returned by SystemUtils.GetPackageVersion for this app's own package
        // name.
        String appVersion = SystemUtils.GetPackageVersion(application.getPackageManager(), application.getPackageName());

        // Built once per initialize and then reused unchanged by every request this instance
        // builds. The trailing literal is the same for every app.
        DeviceInfo deviceInfo = new DeviceInfo(deviceDetails, manufacturerDetails, platformVersion, appID, appVersion, "1.1");
        // The constructor called here also overwrites the static context, so both statics change
        // together.
        mInstance = new RequestHelper(application, isDev, apiKey, deviceInfo);
    }

    // endregion Methods

    // region Request Builders

    // region Standard

    public final GsonRequest BuildChangePasswordRequest(String accessToken, String oldPassword, String newPassword, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with the caller's token. Old and new passwords go to BodyHelper together, and the
        // reply is parsed into a User.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getChangePasswordURL(),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getChangePasswordBody(oldPassword, newPassword),
                listener,
                error);
    }

    public final GsonRequest BuildChangeTemporaryPasswordRequest(String tempPassword, String newPassword, String confirmNewPassword, Response.Listener listener,
                                                                 Response.ErrorListener error) {
        // getStandardHeader(null) supplies no access token. The three password strings reach
        // BodyHelper unchecked, so any match between newPassword and confirmNewPassword is not
        // enforced here.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getChangeTemporaryPasswordURL(),
                User.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getChangeTemporaryPasswordBody(tempPassword, newPassword, confirmNewPassword),
                listener,
                error);
    }

    public final GsonRequest BuildCreateRideRequest(String accessToken, TempRide ride, Response.Listener listener, Response.ErrorListener error) {
        // Sends the TempRide as BodyHelper serializes it, but parses the reply as RiderRide, a
        // different type from the one sent.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getCreateRideURL(),
                RiderRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getCreateRideBody(ride),
                listener,
                error);
    }

    public final GsonRequest BuildCreateSurchargeRequest(String accessToken, String rideId, Surcharge surcharge, Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener error) {
        // A null surcharge id makes getSurchargesURL produce the ride's surcharge collection path,
        // which is the same path the list builder uses. The update and delete builders pass an id
        // instead.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getSurchargesURL(rideId, null),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getSurchargeBody(surcharge),
                listener,
                error);
    }

    public final GsonRequest BuildCreateVehicleRequest(String accessToken, Vehicle vehicle, Response.Listener listener, Response.ErrorListener error) {
        // POSTs the vehicle body from BodyHelper and parses the created vehicle back into a
        // Vehicle.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getCreateVehicleURL(),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getCreateVehicleBody(vehicle),
                listener,
                error);
    }

    public final GsonRequest BuildDeclineRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with an explicit null body, so the ride id in the URL and the headers are all that
        // is sent.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getDeclineRideURL(rideId),
                Ride.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildDeleteSurchargeRequest(String accessToken, String rideId, String surchargeId, Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener error) {
        // A DELETE through the six-argument GsonRequest constructor, with no body argument.
        // Passing the surcharge id makes the URL name one surcharge instead of the collection.
        return new GsonRequest(Request.Method.DELETE,
                mUrlHelper.getSurchargesURL(rideId, surchargeId),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildDeleteVehicleRequest(String accessToken, String vehicleId, Response.Listener listener, Response.ErrorListener error) {
        // The vehicle id goes into the URL and no body is sent. The reply is parsed into a
        // Vehicle.
        return new GsonRequest(Request.Method.DELETE,
                mUrlHelper.getDeleteVehicleURL(vehicleId),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildDriverCancelRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // The driver-side cancel. It has the same shape as BuildRiderCancelRideRequest, with the
        // same null body and Ride reply, but a different URL.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getDriverCancelRideURL(rideId),
                Ride.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final CustomResponseRequest BuildDriverTipRideRequest(String accessToken, String rideId, int amount, Response.Listener listener,
                                                                 Response.ErrorListener error) {
        // The int tip amount goes to getTipRideBody. No response class is supplied, because
        // CustomResponseRequest takes the reply instead of GsonRequest.
        return new CustomResponseRequest(Request.Method.PUT,
                mUrlHelper.getDriverTipRideURL(rideId),
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getTipRideBody(amount),
                listener,
                error);
    }

    public final GsonRequest BuildEmailLoginRequest(String email, String password, String pushToken, Response.Listener listener, Response.ErrorListener error) {
        // The header has no token. mDeviceInfo, the credentials and the push token all go into the
        // body, and a Session is parsed from the reply.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getEmailLoginURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getEmailLoginBody(mDeviceInfo, email, password, pushToken),
                listener,
                error);
    }

    public final GsonRequest BuildEmailSignupRequest(String email, String password, String firstName, String lastName, String phoneNumber, String pushToken,
                                                     Response.Listener listener, Response.ErrorListener error) {
        // POSTs to the signup URL with no token. Device info and all profile fields go into one
        // body, and the reply is a Session like login's.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getEmailSignupURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getEmailSignupBody(mDeviceInfo, email, password, firstName, lastName, phoneNumber, pushToken),
                listener,
                error);
    }

    public final GsonRequest BuildEndRideRequest(String accessToken, String rideId, double actualDist, int waitingTime, double[] destinationLocation,
                                                 Response.Listener listener, Response.ErrorListener error) {
        // Distance, waiting time and the destination coordinate array go to BodyHelper together.
        // The ride id only selects the URL, and the reply is parsed as DriverEndedRide.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getEndRideURL(rideId),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getEndRideBody(actualDist, waitingTime, destinationLocation),
                listener,
                error);
    }

    /**
     * The server reply is handled by CustomResponseRequest rather than parsed with Gson. redirectUrl
     * is passed through to the body as given.
     */
    public final CustomResponseRequest BuildForgotPasswordRequest(String email, String redirectUrl, Response.Listener listener, Response.ErrorListener error) {
        // getStandardHeader receives null, so no access token accompanies the reset request.
        return new CustomResponseRequest(Request.Method.PUT,
                mUrlHelper.getForgotPasswordURL(),
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getForgotPasswordBody(email, redirectUrl),
                listener,
                error);
    }

    public final GsonRequest BuildFulfillRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with a null body. Like the other driver ride-state calls, the reply is parsed as
        // DriverRide.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getFulfillRideURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildGetDriveSessionRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // A GET with no body. The current drive session comes back as DriveSessionNoCarCompany,
        // the same type that go-online and go-offline return.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getDriveSessionURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetDriverRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // Fetches one ride from the driver's side as DriverRide. BuildGetRiderRideRequest fetches
        // the rider's view as RiderRide instead.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getDriverRideURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetDriverRidesRequest(String accessToken, String userId, String statuses, PagingParams pagingParams,
                                                        Response.Listener<List<DriverRide>> listener, Response.ErrorListener error) {
        // User id, status filter and paging parameters are all encoded by getDriverRidesURL. The
        // anonymous TypeToken subclass keeps Collection<DriverRide> available at runtime, which a
        // class literal cannot express because of generic erasure.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getDriverRidesURL(userId, statuses, pagingParams),
                new TypeToken<Collection<DriverRide>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetDriversNearbyRequest(String accessToken, List<Float> currentLocation, Response.Listener<List<DriverLocation>> listener,
                                                          Response.ErrorListener error) {
        // The current location list is encoded into the URL, not the body. The reply is parsed as
        // a collection of DriverLocation.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getDriversNearbyURL(currentLocation),
                new TypeToken<Collection<DriverLocation>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetMessagesDriverRequest(String accessToken, String rideId, String since, Response.Listener listener,
                                                           Response.ErrorListener error) {
        // The driver-side chat fetch, with only the ride id in the URL. The whole conversation is
        // parsed into one Chat object.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getMessagesDriverURL(rideId),
                Chat.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetMessagesRiderRequest(String accessToken, String rideId, String driverId, Response.Listener listener,
                                                          Response.ErrorListener error) {
        // The rider-side chat fetch. Its URL is built from both the ride id and the driver id,
        // unlike the driver-side fetch.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getMessagesRiderURL(rideId, driverId),
                Chat.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetProxyPhoneNumberRequest(String accessToken, String rideId, Response.Listener<Calls> listener,
                                                             Response.ErrorListener error) {
        // Uses POST but gives no body argument, because it calls the six-argument constructor. The
        // reply is parsed into Calls.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getProxyPhoneNumberURL(rideId),
                Calls.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetRideHistoryDriverRequest(String accessToken, int skipNum, Response.Listener listener, Response.ErrorListener error) {
        // skipNum is passed to the URL builder as the offset. The page comes back inside
        // DriveHistoryWrapper, not as a bare collection as in the rider history.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRideHistoryDriverURL(skipNum),
                DriveHistoryWrapper.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final CustomStringRequest BuildGetRideReceiptRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // Unlike every other builder here, no HTTP method and no response class are passed. Only
        // the URL, headers and listeners are given.
        return new CustomStringRequest(mUrlHelper.getRideReceiptURL(rideId),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetRiderRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // The rider's view of one ride from getRideURL, parsed as RiderRide.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRideURL(rideId),
                RiderRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetUserMetadataRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // A GET of the user's metadata. BuildUpdateUserMetadataRequest sends a PUT to this same
        // URL.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getUserMetadataURL(),
                UserMetadata.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetUserPrivateProfileRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // The private-profile URL takes no id argument. The reply is parsed into User.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getUserPrivateProfileURL(),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetUserPublicProfileRequest(String accessToken, String userId, Response.Listener listener, Response.ErrorListener error) {
        // The target user id goes into the URL. The reply is parsed into the same User type as the
        // private profile.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getUserPublicProfileURL(userId),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetVehicleRequest(String accessToken, String vehicleId, Response.Listener<Vehicle> listener,
                                                    Response.ErrorListener error) {
        // Fetches a single vehicle by id, and the listener is typed for Vehicle.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getVehicleURL(vehicleId),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGoOfflineRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with a null body. The session state that comes back uses the same type as the
        // go-online reply.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getGoOfflineURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    /**
     * A POST with company, vehicle and location in the body. It returns the drive session as the
     * same type BuildGetDriveSessionRequest parses.
     */
    public final GsonRequest BuildGoOnlineRequest(String accessToken, String companyId, String vehicleId, String currentLoc,
                                                  Response.Listener listener, Response.ErrorListener error) {
        // currentLoc is a single string that is passed straight into the body.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getGoOnlineURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getGoOnlineBody(companyId, vehicleId, currentLoc),
                listener,
                error);
    }

    public final GsonRequest BuildJoinCorporateAccountRequest(String accessToken, String accountNumber, Response.Listener listener, Response.ErrorListener error) {
        // The account number goes in the body, not the URL. The reply is parsed as a single
        // CorporateAccount.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getJoinCorporateAccountURL(),
                CorporateAccount.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getJoinCorporateAccountBody(accountNumber),
                listener,
                error);
    }

    public final GsonRequest BuildLegacyEmailLoginRequest(String email, String password, String pushToken, Response.Listener listener,
                                                          Response.ErrorListener error) {
        // Same URL, method, header and reply type as BuildEmailLoginRequest. Only the body
        // differs, since it comes from getLegacyEmailLoginBody.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getEmailLoginURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getLegacyEmailLoginBody(mDeviceInfo, email, password, pushToken),
                listener,
                error);
    }

    public final GsonRequest BuildLegacyEmailSignupRequest(String email, String password, String firstName, String lastName, String phoneNumber,
                                                           String pushToken, Response.Listener listener, Response.ErrorListener error) {
        // Shares the signup URL and reply type with BuildEmailSignupRequest. Only the body builder
        // differs.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getEmailSignupURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getLegacyEmailSignupBody(mDeviceInfo, email, password, firstName, lastName, phoneNumber, pushToken),
                listener,
                error);
    }

    public final CustomResponseRequest BuildLogoutRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // CustomResponseRequest with a null body, so only the URL and the token header are sent.
        return new CustomResponseRequest(Request.Method.PUT,
                mUrlHelper.getLogoutURL(),
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildMessageDriverRequest(String accessToken, String rideId, String driverId, String message, Response.Listener listener,
                                                       Response.ErrorListener error) {
        // The URL combines the ride id and driver id. The text is wrapped by getMessageBody, which
        // is shared with BuildMessageRiderRequest.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getMessageDriverURL(rideId, driverId),
                Chat.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getMessageBody(message),
                listener,
                error);
    }

    public final GsonRequest BuildMessageRiderRequest(String accessToken, String rideId, String message, Response.Listener listener,
                                                      Response.ErrorListener error) {
        // Only the ride id is in this URL, unlike the driver-message variant, which also carries a
        // driver id.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getMessageRiderURL(rideId),
                Chat.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getMessageBody(message),
                listener,
                error);
    }

    public final GsonRequest BuildRateDriverRequest(String accessToken, String rideId, int rating, String comment, Response.Listener listener, Response.ErrorListener error) {
        // rating and comment pass to getRatingBody with no range check in this class.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getRateDriverURL(rideId),
                Rating.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getRatingBody(rating, comment),
                listener,
                error);
    }

    public final GsonRequest BuildRateRiderRequest(String accessToken, String rideId, int rating, String comment, Response.Listener listener, Response.ErrorListener error) {
        // Uses the same body builder and Rating reply as BuildRateDriverRequest. Only the URL
        // differs.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getRateRiderURL(rideId),
                Rating.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getRatingBody(rating, comment),
                listener,
                error);
    }

    public final GsonRequest BuildReportDriverRequest(String accessToken, String rideId, String reason, Response.Listener listener, Response.ErrorListener error) {
        // The reason text goes through getReportBody, and the reply is parsed as a Ride.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getReportDriverURL(rideId),
                Ride.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getReportBody(reason),
                listener,
                error);
    }

    public final GsonRequest BuildResendRideReceiptRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // A POST with an explicit null body. The reply is parsed into User.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getResendRideReceiptURL(rideId),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildRiderCancelRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // The rider-side cancel. It is a PUT with a null body that returns a Ride, mirroring
        // BuildDriverCancelRideRequest.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getRiderCancelRideURL(rideId),
                Ride.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildSetDriverArrivedRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // A ride-state PUT with a null body that returns DriverRide, like the fulfill and start
        // calls.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getSetDriverArrivedURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildSetRideEnRouteRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // Unlike the other ride-state PUTs, this uses the six-argument constructor, so no body
        // argument is given at all rather than an explicit null.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getSetRideEnRouteURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildStartRideRequest(String accessToken, String rideId, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with a null body. The updated DriverRide is parsed from the reply.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getStartRideURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final CustomResponseRequest BuildTipRideRequest(String accessToken, String rideId, int amount, Response.Listener listener,
                                                           Response.ErrorListener error) {
        // Sends the same getTipRideBody as the driver-side tip. Only the URL builder differs.
        return new CustomResponseRequest(Request.Method.PUT,
                mUrlHelper.getTipRideURL(rideId),
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getTipRideBody(amount),
                listener,
                error);
    }

    /**
     * Sends the buffered location history together with the bearing and speed in one body.
     */
    public final GsonRequest BuildUpdateLocationRequest(String accessToken, JSONArray locationHistory, float bearing, float speed,
                                                        Response.Listener listener, Response.ErrorListener error) {
        // The URL takes no ride or user id, so nothing but the token header and the body tells
        // requests apart. The reply is parsed as User.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUpdateLocationURL(),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getUpdateLocationBody(locationHistory, bearing, speed),
                listener,
                error);
    }

    public final GsonRequest BuildUpdateRideRequest(String accessToken, String rideId, Ride.RideUpdateParams updateParams, Response.Listener listener,
                                                    Response.ErrorListener error) {
        // The ride id selects the URL. RideUpdateParams is serialized by getUpdateRideBody, and
        // the reply is parsed as DriverRide.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUpdateRideURL(rideId),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getUpdateRideBody(updateParams),
                listener,
                error);
    }

    /**
     * The listener is typed for Session, which is the refreshed session parsed from the reply.
     */
    public final GsonRequest BuildUpdateSessionRequest(String pushToken, Response.Listener<Session> listener, Response.ErrorListener error) {
        // No token header. The session is identified through the device info and push token in the
        // body.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUpdateSessionURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getUpdateSessionBody(mDeviceInfo, pushToken),
                listener,
                error);
    }

    public final GsonRequest BuildUpdateSurchargeRequest(String accessToken, String rideId, Surcharge surcharge, Response.Listener<Surcharge> listener,
                                                         Response.ErrorListener error) {
        // surcharge.getId() is called while the request is being built, so a null surcharge throws
        // NullPointerException here. The id narrows the URL to one surcharge, and the whole object
        // still goes into the body.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getSurchargesURL(rideId, surcharge.getId()),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getSurchargeBody(surcharge),
                listener,
                error);
    }

    public final GsonRequest BuildUpdateUserMetadataRequest(String accessToken, UserMetadata.UserMetadataUpdateParams updateParams, Response.Listener listener,
                                                            Response.ErrorListener error) {
        // Same URL as the metadata GET, but a PUT whose body comes from UserMetadataUpdateParams.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUserMetadataURL(),
                UserMetadata.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getUpdateUserMetadataBody(updateParams),
                listener,
                error);
    }

    public final CustomMultipartRequest BuildUpdateUserPhotoRequest(String accessToken, String fileName, File image, Response.Listener listener,
                                                                    Response.ErrorListener error) {
        // A multipart PUT. fileName goes into the header through getMultipartHeader, and the File
        // is handed straight to CustomMultipartRequest without any BodyHelper body.
        return new CustomMultipartRequest(Request.Method.PUT,
                mUrlHelper.getUpdateUserPhotoURL(),
                mHeaderHelper.getMultipartHeader(accessToken, fileName),
                image,
                listener,
                error);
    }

    public final GsonRequest BuildUpdateUserRequest(String accessToken, User updateUser, Response.Listener listener, Response.ErrorListener error) {
        // The whole User object is passed to getUpdateUserBody, and the updated User is parsed
        // back.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUpdateUserURL(),
                User.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getUpdateUserBody(updateUser),
                listener,
                error);
    }

    public final CustomMultipartRequest BuildUpdateVehiclePhotoRequest(String accessToken, String vehicleId, String fileName, File image, Response.Listener listener,
                                                                       Response.ErrorListener error) {
        // Uses POST rather than the PUT of the user-photo upload. It also passes an extra body
        // from getUpdateVehiclePhotoBody alongside the image.
        return new CustomMultipartRequest(Request.Method.POST,
                mUrlHelper.getUpdateVehiclePhotoURL(vehicleId),
                mHeaderHelper.getMultipartHeader(accessToken, fileName),
                image,
                mBodyHelper.getUpdateVehiclePhotoBody(),
                listener,
                error);
    }

    public final CustomMultipartRequest BuildUploadTipSignatureRequest(String accessToken, String rideId, String fileName, File image, Response.Listener listener,
                                                                       Response.ErrorListener error) {
        // Uploads the signature image with POST and the multipart header. No extra body is passed.
        return new CustomMultipartRequest(Request.Method.POST,
                mUrlHelper.getUploadTipSignatureURL(rideId),
                mHeaderHelper.getMultipartHeader(accessToken, fileName),
                image,
                listener,
                error);
    }


    // endregion Standard

    // region Card Endpoints

    public final GsonRequest BuildChargeRideRequest(String accessToken, String rideId, int paymentMethod, boolean emailReceipt,
                                                    Response.Listener listener, Response.ErrorListener error) {
        // With no card id, this is a PUT to the ride's charge URL. The payment-method code and
        // receipt flag go in the body.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getChargeRideURL(rideId),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getChargeRideBody(paymentMethod, emailReceipt),
                listener,
                error);
    }

    public final GsonRequest BuildChargeRideRequest(String accessToken, String rideId, String cardId, int paymentMethod, boolean emailReceipt,
                                                    Response.Listener listener, Response.ErrorListener error) {
        // With a card id, this becomes a POST, and getChargeRideURL also receives the card. The
        // body and DriverEndedRide reply match the card-less overload.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getChargeRideURL(rideId, cardId),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getChargeRideBody(paymentMethod, emailReceipt),
                listener,
                error);
    }

    public final GsonRequest BuildCreateCardRequest(String accessToken, String stripeToken, String label, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id, which getCreateCardURL receives unchanged.
        return this.BuildCreateCardRequest(accessToken, null, stripeToken, label, listener, error);
    }

    public final GsonRequest BuildCreateCardRequest(String accessToken, String userId, String stripeToken, String label, Response.Listener listener,
                                                    Response.ErrorListener error) {
        // The Stripe token and label go in the body. userId only affects the URL built by
        // getCreateCardURL.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getCreateCardURL(userId),
                Card.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getCreateCardBody(stripeToken, label),
                listener,
                error);
    }

    public final GsonRequest BuildCreateQuoteRequest(String accessToken, TempRide rideParams, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with checkCache set to false.
        return this.BuildCreateQuoteRequest(accessToken, rideParams, false, listener, error);
    }

    public final GsonRequest BuildCreateQuoteRequest(String accessToken, TempRide rideParams, boolean checkCache, Response.Listener listener, Response.ErrorListener error) {
        // A GET whose ride parameters are handed to getQuoteURL. No body argument is given, and
        // the reply is parsed into Quote.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getQuoteURL(rideParams),
                Quote.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildCreateSessionRequest(String refreshToken, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with null metadata, which getCreateSessionBody receives unchanged.
        return this.BuildCreateSessionRequest(refreshToken, null, listener, error);
    }

    public final GsonRequest BuildCreateSessionRequest(String refreshToken, Map<String, Object> metadata, Response.Listener listener,
                                                       Response.ErrorListener error) {
        // No token header, since this call creates the session. The body carries the device info,
        // refresh token and any metadata.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getCreateSessionURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getCreateSessionBody(mDeviceInfo, refreshToken, metadata),
                listener,
                error);
    }

    public final GsonRequest BuildDeleteCardRequest(String accessToken, String cardId, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id, which getDeleteCardURL receives together with the card
        // id.
        return this.BuildDeleteCardRequest(accessToken, null, cardId, listener, error);
    }

    public final GsonRequest BuildDeleteCardRequest(String accessToken, String userId, String cardId, Response.Listener listener, Response.ErrorListener error) {
        // Both the user id and the card id go into the URL. The deleted card is parsed as Card.
        return new GsonRequest(Request.Method.DELETE,
                mUrlHelper.getDeleteCardURL(userId, cardId),
                Card.class,
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetCardsRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id.
        return this.BuildGetCardsRequest(accessToken, null, listener, error);
    }

    public final GsonRequest BuildGetCardsRequest(String accessToken, String userId, Response.Listener listener, Response.ErrorListener error) {
        // The user id only affects the URL. The reply is read as Collection<Card> through
        // TypeToken.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getCardsURL(userId),
                new TypeToken<Collection<Card>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetCompaniesRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // The token-authenticated list of companies, parsed as Collection<Company>.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getCompaniesURL(),
                new TypeToken<Collection<Company>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetCorporateAccountsRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Lists corporate accounts as Collection<CorporateAccount>.
        // BuildJoinCorporateAccountRequest instead returns a single account.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getCorporateAccountsURL(),
                new TypeToken<Collection<CorporateAccount>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Defaults to a null search query and skipNum 0.
        return this.BuildGetDriverVehiclesRequest(accessToken, null, 0, listener, error);
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(String accessToken, String searchQuery, int skipNum, Response.Listener listener, Response.ErrorListener error) {
        // searchQuery and skipNum are both passed to getDriverVehiclesURL, with skipNum as the
        // offset. The reply is a collection of Vehicle.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getDriverVehiclesURL(searchQuery, skipNum),
                new TypeToken<Collection<Vehicle>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetFailedRidesRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id.
        return this.BuildGetFailedRidesRequest(accessToken, null, listener, error);
    }

    public final GsonRequest BuildGetFailedRidesRequest(String accessToken, String userId, Response.Listener listener, Response.ErrorListener error) {
        // The user id only shapes the URL. Failed rides come back as Collection<Ride>.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Defaults to a null search query and skipNum 0.
        return this.BuildGetFleetVehiclesRequest(accessToken, null, 0, listener, error);
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(String accessToken, String searchQuery, int skipNum, Response.Listener listener, Response.ErrorListener error) {
        // Mirrors BuildGetDriverVehiclesRequest, with the same parameters and reply type. Only the
        // URL builder differs.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getFleetVehiclesURL(searchQuery, skipNum),
                new TypeToken<Collection<Vehicle>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetRidesRequest(String accessToken , Response.Listener listener, Response.ErrorListener error) {
        // The URL takes no parameters. All rides are parsed as Collection<RiderRide>.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRidesURL(),
                new TypeToken<Collection<RiderRide>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    /**
     * skipNum is the offset for the URL. Unlike the driver history, the reply is a bare
     * Collection<RiderRide> with no wrapper.
     */
    public final GsonRequest BuildGetRideHistoryRiderRequest(String accessToken, int skipNum, Response.Listener listener, Response.ErrorListener error) {
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRideHistoryRiderURL(skipNum),
                new TypeToken<Collection<RiderRide>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetAirlinesRequest(String accessToken, Response.Listener<List<Airline>> listener, Response.ErrorListener error) {
        // Passes an explicit null body through the seven-argument constructor. The airlines come
        // back as a collection.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getAirlinesURL(),
                new TypeToken<Collection<Airline>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    /**
     * Takes no token argument at all, so it can be built before any session exists.
     */
    public final GsonRequest BuildGetAppConfigRequest(Response.Listener<List<AppConfig>> listener, Response.ErrorListener error) {
        // Needs no access token. The response is read as a list of config entries.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getAppConfigURL(),
                new TypeToken<Collection<AppConfig>>(){}.getType(),
                mHeaderHelper.getStandardHeader(null),
                listener,
                error);
    }

    public final GsonRequest BuildGetRatingsDriverRequest(String accessToken, String driverId, Response.Listener listener, Response.ErrorListener error) {
        // The driver id goes into the URL. The driver's ratings are parsed as Collection<Rating>.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRatingsDriverURL(driverId),
                new TypeToken<Collection<Rating>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetRatingsRiderRequest(String accessToken, String riderId, Response.Listener listener, Response.ErrorListener error) {
        // Same shape as the driver ratings, with the rider id in the URL instead.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getRatingsRiderURL(riderId),
                new TypeToken<Collection<Rating>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    /**
     * The location array and the flag are both handed to getServiceLevelsURL. Service levels come
     * back as a collection.
     */
    public final GsonRequest BuildGetServiceLevelsRequest(String accessToken, double[] location, boolean isForLocation, Response.Listener listener,
                                                          Response.ErrorListener error) {
        // isForLocation picks the URL path.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getServiceLevelsURL(location, isForLocation),
                new TypeToken<Collection<ServiceLevel>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildGetSurchargesRequest(String accessToken, String rideId, Response.Listener<List<Surcharge>> listener, Response.ErrorListener error) {
        // Uses the same URL as the create builder, since the surcharge id is null. As a GET, it
        // returns the ride's full surcharge collection.
        return new GsonRequest(Request.Method.GET,
                mUrlHelper.getSurchargesURL(rideId, null),
                new TypeToken<Collection<Surcharge>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                listener,
                error);
    }

    public final GsonRequest BuildReconcileFailedRidesRequest(String accessToken, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id.
        return this.BuildReconcileFailedRidesRequest(accessToken, null, listener, error);
    }

    public final GsonRequest BuildReconcileFailedRidesRequest(String accessToken, String userId, Response.Listener listener, Response.ErrorListener error) {
        // A POST with an explicit null body. The reconciled rides come back as Collection<Ride>.
        return new GsonRequest(Request.Method.POST,
                mUrlHelper.getReconcileFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildSetPrimaryCardRequest(String accessToken, String cardId, Response.Listener listener, Response.ErrorListener error) {
        // Delegates with a null user id.
        return this.BuildSetPrimaryCardRequest(accessToken, null, cardId, listener, error);
    }

    public final GsonRequest BuildSetPrimaryCardRequest(String accessToken, String userId, String cardId, Response.Listener listener, Response.ErrorListener error) {
        // A PUT with a null body. The reply is parsed as the whole Collection<Card>, not as the
        // single card that was made primary.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getSetPrimaryCardURL(userId, cardId),
                new TypeToken<Collection<Card>>(){}.getType(),
                mHeaderHelper.getStandardHeader(accessToken),
                null,
                listener,
                error);
    }

    public final GsonRequest BuildUpdateCardRequest(String accessToken, Card updateCard, Response.Listener listener, Response.ErrorListener error) {
        // updateCard.getId() runs first, so updateCard must be non-null. The id selects the URL,
        // and the whole card goes to getUpdateCardBody.
        return new GsonRequest(Request.Method.PUT,
                mUrlHelper.getUpdateCardURL(updateCard.getId()),
                Card.class,
                mHeaderHelper.getStandardHeader(accessToken),
                mBodyHelper.getUpdateCardBody(updateCard),
                listener,
                error);
    }

    // endregion Card Endpoints

    // endregion Request Builders
}
