/*
 * Builds the absolute URL strings for calls to a versioned HTTP API, starting from one base Uri
 * fixed at construction. That base is an environment host, or a host supplied through a system
 * property, followed by a version segment. Each getter copies the base with buildUpon, appends its
 * path segments in order, optionally adds query parameters, and returns the result as a string.
 * Because the shared base is never changed, the getters can be called in any order and from any
 * number of places after construction. Uri.Builder percent-encodes every path segment and query
 * key and value.
 */
package com.lantara.android.sdk.api;

import android.net.Uri;
import android.text.TextUtils;

import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.TempRide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class UrlHelper {
	/**
	 * Candidate hosts; the constructor picks one of these two by its flag, but a set system
	 * property replaces both.
	 */
	public static final String URL_BASE_PROD = "https://api.fleetservice.example";
	public static final String URL_BASE_DEV = "https://api.dev.fleetservice.example";
	public static final String API_VERSION = "1.1";

	/**
	 * Formatted with API_VERSION into the single segment "v1.1", which every built URL carries
	 * right after the host.
	 */
	public static final String PATH_BASE_API_VERSION = "v%s";
	public static final String PATH_ADD = "add";
	public static final String PATH_AIRLINES = "airlines";
	public static final String PATH_ENROUTE = "enroute";
	public static final String PATH_APP_CONFIGURATION = "app-configuration";
	public static final String PATH_BILLING = "billing";
	public static final String PATH_CANCEL = "cancel";
	public static final String PATH_CAR = "car";
	public static final String PATH_CARD = "card";
	public static final String PATH_CARDS = "cards";
	public static final String PATH_CARS = "cars";
	public static final String PATH_CHANGE = "change";
	public static final String PATH_CHARGE = "charge";
	public static final String PATH_COMPANY = "company";
	public static final String PATH_COMPLETE = "complete";
	public static final String PATH_CORPORATE = "corporate";
	public static final String PATH_CREATE = "create";
	public static final String PATH_CURRENT = "current";
	public static final String PATH_DECLINE = "decline";
	public static final String PATH_DEFAULT = "default";
	public static final String PATH_DETAILS = "details";
	public static final String PATH_DRIVERS = "drivers";
	public static final String PATH_DRIVER = "driver";
	public static final String PATH_END = "end";
	public static final String PATH_FAILED = "failed";
	public static final String PATH_FEEDBACK = "feedback";
	public static final String PATH_FLIGHTS = "flights";
	public static final String PATH_FLIGHTSTATS = "flight-stats";
	public static final String PATH_FORGOT = "forgot";
	public static final String PATH_FULFILL = "fulfill";
	public static final String PATH_GROUPS = "groups";
	public static final String PATH_HISTORY = "history";
	public static final String PATH_LOCATION = "location";
	public static final String PATH_LOGIN = "login";
	public static final String PATH_LOGOUT = "logout";
	public static final String PATH_MESSAGES = "messages";
	public static final String PATH_METADATA = "metadata";
	public static final String PATH_NEARBY = "nearby";
	public static final String PATH_PASSWORD = "password";
	public static final String PATH_PHOTO = "photo";
	public static final String PATH_PHOTOS = "photos";
	public static final String PATH_PRIMARY = "primary";
	public static final String PATH_PROFILE = "profile";
	public static final String PATH_QUEUE = "queue";
	public static final String PATH_QUOTE = "quote";
	public static final String PATH_RATINGS = "ratings";
	public static final String PATH_RATEDRIVER = "rateDriver";
	public static final String PATH_RATERIDER = "rateRider";
	public static final String PATH_RECEIPT = "receipt";
	public static final String PATH_RECONCILE = "reconcile";
	public static final String PATH_REFRESH = "refresh";
	public static final String PATH_REPORT = "report";
	public static final String PATH_RESET = "reset";
	public static final String PATH_RIDE = "ride";
	public static final String PATH_RIDER = "rider";
	public static final String PATH_RIDES = "rides";
	public static final String PATH_SEND = "send";
	public static final String PATH_SERVICE_LEVELS = "service_levels";
	public static final String PATH_SERVICES = "services";
	public static final String PATH_SESSION = "session";
	public static final String PATH_SIGNATURE = "signature";
	public static final String PATH_SIGNUP = "signup";
	public static final String PATH_START = "start";
	public static final String PATH_STOP = "stop";
	public static final String PATH_SURCHARGES = "surcharges";
	public static final String PATH_TIP = "tip";
	public static final String PATH_UPDATE = "update";
	public static final String PATH_USER = "user";
	public static final String PATH_VEHICLES = "vehicles";
	public static final String PATH_FOR_EMAIL = "for_email";
	public static final String PATH_FOR_LOCATION = "for_location";
	public static final String PATH_JOIN = "join";
	public static final String PATH_ALL = "all";
	public static final String PATH_ARRIVED = "arrived";
	public static final String PATH_CALLS = "calls";

	public static final String CHAR_QUESTION = "?";
	public static final String CHAR_AND = "&";

	/**
	 * Query keys. The ones ending in "[]" are appended repeatedly, once per coordinate or id, and
	 * Uri.Builder percent-encodes their brackets along with the rest of the key.
	 */
	public static final String PARAM_SEARCHQUERY = "searchQuery";
	public static final String PARAM_SKIPNUM = "skipNum";
	public static final String PARAM_STARTLOC_ARRAY = "startLoc[]";
	public static final String PARAM_DESTLOC_ARRAY = "destLoc[]";
	public static final String PARAM_PERPAGE = "perPage";
	public static final String PARAM_STARTID = "startId";
	public static final String PARAM_STARTTIME = "startTime";
	public static final String PARAM_TYPE = "type";
	public static final String CHAR_SLASH = "/";

	/**
	 * Immutable base shared by all getters; each getter calls buildUpon to get a fresh builder, so
	 * segments appended for one URL never leak into another.
	 */
	private final Uri BASE_URL;

	// Base URL is the chosen environment host followed by the versioned API path, e.g. "/v1.1".
	public UrlHelper(boolean isDevelopmentEnvironment) {
		// A non-null "lantara.api.base" system property overrides the flag's choice of host. The
		// version segment is still appended below, so a property value that already ends in the
		// version path would carry it twice.
		String base = System.getProperty("lantara.api.base", isDevelopmentEnvironment ? URL_BASE_DEV : URL_BASE_PROD);
		BASE_URL = Uri.parse(base)
		  .buildUpon()
		  .appendPath(String.format(PATH_BASE_API_VERSION, API_VERSION))
		  .build();
	}

	/**
	 * Flight lookups sit under flight-stats: airlines here, flights in getFlightsURL.
	 */
	public final String getAirlinesURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_FLIGHTSTATS)
		  .appendPath(PATH_AIRLINES)
		  .build()
		  .toString();
	}

	/**
	 * A null userId drops the id segment, giving billing/user/cards instead of
	 * billing/user/{userId}/cards; the other billing getters that take a userId treat null the
	 * same way.
	 */
	public final String getCardsURL(String userId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_CARDS)
		  .build()
		  .toString();
	}

	/**
	 * Password routes share the user/password prefix: change here, reset in the temporary-password
	 * getter, forgot in the recovery getter.
	 */
	public final String getChangePasswordURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_PASSWORD)
		  .appendPath(PATH_CHANGE)
		  .build()
		  .toString();
	}

	public final String getChangeTemporaryPasswordURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_PASSWORD)
		  .appendPath(PATH_RESET)
		  .build()
		  .toString();
	}

	/**
	 * Companies are listed from driver/groups, while setting the default company uses
	 * user/groups/default instead.
	 */
	public final String getCompaniesURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_GROUPS)
		  .build()
		  .toString();
	}

	/**
	 * Builds exactly the same URL as getCardsURL for the same userId.
	 */
	public final String getCreateCardURL(String userId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_CARDS)
		  .build()
		  .toString();
	}

	public final String getCreateRideURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(PATH_CREATE)
		  .build()
		  .toString();
	}


	/**
	 * Points at the bare driver/vehicles collection, the same URL getDriverVehiclesURL returns
	 * when neither filter is set.
	 */
	public final String getCreateVehicleURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_VEHICLES)
		  .build()
		  .toString();
	}

	/**
	 * Driver-side ride actions share the shape driver/rides/{rideId}/{action}. Here the action is
	 * decline; the cancel, tip, end, fulfill, start, arrived, update, enroute, rateRider, charge
	 * and details getters follow the same pattern.
	 */
	public final String getDeclineRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_DECLINE)
		  .build()
		  .toString();
	}

	/**
	 * The card id follows cards, so with a null userId the result is billing/user/cards/{cardId}.
	 */
	public final String getDeleteCardURL(String userId, String cardId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_CARDS)
		  .appendPath(cardId)
		  .build()
		  .toString();
	}

	public final String getDeleteVehicleURL(String vehicleId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_VEHICLES)
		  .appendPath(vehicleId)
		  .build()
		  .toString();
	}

	public final String getDriveSessionURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_CURRENT)
		  .build()
		  .toString();
	}

	public final String getDriverCancelRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_CANCEL)
		  .build()
		  .toString();
	}

	public final String getDriverTipRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_TIP)
		  .build()
		  .toString();
	}


	/**
	 * Both filters are optional: an empty or null searchQuery and a skipNum of zero or less add
	 * nothing. For example ("van", 20) ends in ?searchQuery=van&skipNum=20, while (null, 0) yields
	 * the bare driver/vehicles path.
	 */
	public final String getDriverVehiclesURL(String searchQuery, int skipNum) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_VEHICLES);
		if (!TextUtils.isEmpty(searchQuery)) {
			builder.appendQueryParameter(PARAM_SEARCHQUERY, searchQuery);
		}
		if (skipNum > 0) {
			builder.appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum));
		}
		return builder.build()
		  .toString();
	}

	/**
	 * Reads exactly the first two list elements and sends them as two startLoc[] parameters in
	 * list order. A list shorter than two throws IndexOutOfBoundsException, and any extra elements
	 * are ignored. Each Float is written with String.valueOf, so 12.5f becomes "12.5".
	 */
	public final String getDriversNearbyURL(List<Float> startLoc) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVERS)
		  .appendPath(PATH_NEARBY)
		  .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(startLoc.get(0)))
		  .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(startLoc.get(1)))
		  .build()
		  .toString();
	}

	public final String getEmailSignupURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_SIGNUP)
		  .build()
		  .toString();
	}

	public final String getEndRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_END)
		  .build()
		  .toString();
	}

	/**
	 * Path billing/user/{userId}/rides/failed; getReconcileFailedRidesURL extends this same path
	 * with a reconcile segment.
	 */
	public final String getFailedRidesURL(String userId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_RIDES)
		  .appendPath(PATH_FAILED)
		  .build()
		  .toString();
	}

	/**
	 * Takes the same optional filters as getDriverVehiclesURL, with the same skip rules, but under
	 * driver/vehicles/company.
	 */
	public final String getFleetVehiclesURL(String searchQuery, int skipNum) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_VEHICLES)
		  .appendPath(PATH_COMPANY);
		if (!TextUtils.isEmpty(searchQuery)) {
			builder.appendQueryParameter(PARAM_SEARCHQUERY, searchQuery);
		}
		if (skipNum > 0) {
			builder.appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum));
		}
		return builder.build()
		  .toString();
	}

	public final String getFlightsURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_FLIGHTSTATS)
		  .appendPath(PATH_FLIGHTS)
		  .build()
		  .toString();
	}

	public final String getForgotPasswordURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_PASSWORD)
		  .appendPath(PATH_FORGOT)
		  .build()
		  .toString();
	}

	public final String getFulfillRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_FULFILL)
		  .build()
		  .toString();
	}

	/**
	 * Offline and online are sibling paths under driver: stop here, start in getGoOnlineURL.
	 */
	public final String getGoOfflineURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_STOP)
		  .build()
		  .toString();
	}

	public final String getGoOnlineURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_START)
		  .build()
		  .toString();
	}

	public final String getLogoutURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_LOGOUT)
		  .build()
		  .toString();
	}

	/**
	 * Path ride/{rideId}/{driverId}/messages/send. The two ids are appended in parameter order, so
	 * swapped arguments still produce a well-formed but different URL.
	 */
	public final String getMessageDriverURL(String rideId, String driverId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(driverId)
		  .appendPath(PATH_MESSAGES)
		  .appendPath(PATH_SEND)
		  .build()
		  .toString();
	}

	/**
	 * Driver-side counterpart with no second id: driver/rides/{rideId}/messages/send.
	 * getMessagesDriverURL below is the same path without send.
	 */
	public final String getMessageRiderURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_MESSAGES)
		  .appendPath(PATH_SEND)
		  .build()
		  .toString();
	}

	public final String getMessagesDriverURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_MESSAGES)
		  .build()
		  .toString();
	}

	/**
	 * Path ride/{rideId}/{riderId}/messages, the shape of getMessageDriverURL without the send
	 * segment.
	 */
	public final String getMessagesRiderURL(String rideId, String riderId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(riderId)
		  .appendPath(PATH_MESSAGES)
		  .build()
		  .toString();
	}

	/**
	 * Uses the plural rides segment at the top level, the same rides/{rideId} prefix as
	 * getSurchargesURL, rather than the ride/{rideId} prefix of the rider-side getters.
	 */
	public final String getProxyPhoneNumberURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_CALLS)
		  .build()
		  .toString();
	}

	public final String getQuoteURL(TempRide ride) {
		// A ride without a passenger count is quoted for one passenger.
		int passengers = ride.getPassengers() != 0 ? ride.getPassengers() : 1;
		// The draft's scalar fields go into the query first, in the fixed order from, to,
		// passengers, couponCode, serviceLevel, group. Coordinates, start time and surcharges
		// follow.
		final Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(PATH_QUOTE)
		  .appendQueryParameter("from", ride.getFrom())
		  .appendQueryParameter("to", ride.getTo())
		  .appendQueryParameter("passengers", String.valueOf(passengers))
		  .appendQueryParameter("couponCode", ride.getCouponCode())
		  .appendQueryParameter("serviceLevel", ride.getServiceLevelId())
		  .appendQueryParameter("group", ride.getGroupId());

		// Coordinates are sent only when the list holds at least two entries, and then only the
		// first two. Unlike getDriversNearbyURL, a one-element list sends no startLoc[] instead of
		// throwing.
		if (ride.getStartLoc()
		      .size() > 1) {
			builder.appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(ride.getStartLoc()
			  .get(0)));
			builder.appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(ride.getStartLoc()
			  .get(1)));
		}
		// Same two-entry rule for the destination. The pair is added after the start pair, so the
		// query lists start coordinates before destination ones.
		if (ride.getDestLoc()
		      .size() > 1) {
			builder.appendQueryParameter(PARAM_DESTLOC_ARRAY, String.valueOf(ride.getDestLoc()
			  .get(0)));
			builder.appendQueryParameter(PARAM_DESTLOC_ARRAY, String.valueOf(ride.getDestLoc()
			  .get(1)));
		}
		// The pattern has minute precision and no zone. It is formatted in the device's default
		// time zone, with ASCII digits.
		if (ride.getStartTime() != null) {
			// A new formatter is built on each call, so no SimpleDateFormat instance, a class that
			// is not thread-safe, is shared between callers.
			builder.appendQueryParameter(PARAM_STARTTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(ride.getStartTime()));
		}
		// Adds one transaction[optionalSurcharges][] entry per surcharge, in list order, carrying
		// only its id. Two surcharges give the key twice; an empty list adds none.
		for (Surcharge surcharge : ride.getTransaction()
		  .getOptionalSurcharges()) {
			builder.appendQueryParameter("transaction[optionalSurcharges][]", surcharge.getId());
		}
		return builder.build()
		  .toString();
	}

	/**
	 * The rider rates the driver via ride/{rideId}/rateDriver, whereas getRateRiderURL nests under
	 * driver/rides.
	 */
	public final String getRateDriverURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(PATH_RATEDRIVER)
		  .build()
		  .toString();
	}


	public final String getRateRiderURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_RATERIDER)
		  .build()
		  .toString();
	}

	/**
	 * Path user/{userId}/ratings/driver; getRatingsRiderURL differs only in its final rider
	 * segment.
	 */
	public final String getRatingsDriverURL(String userId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(userId)
		  .appendPath(PATH_RATINGS)
		  .appendPath(PATH_DRIVER)
		  .build()
		  .toString();
	}

	public final String getRatingsRiderURL(String userId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(userId)
		  .appendPath(PATH_RATINGS)
		  .appendPath(PATH_RIDER)
		  .build()
		  .toString();

	}

	public final String getReconcileFailedRidesURL(String userId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_RIDES)
		  .appendPath(PATH_FAILED)
		  .appendPath(PATH_RECONCILE)
		  .build()
		  .toString();
	}

	public final String getReportDriverURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(PATH_REPORT)
		  .build()
		  .toString();
	}


	/**
	 * Produces the same URL as getRideReceiptURL for the same rideId.
	 */
	public final String getResendRideReceiptURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_RECEIPT)
		  .build()
		  .toString();
	}

	/**
	 * Unlike the vehicle searches, skipNum is appended unconditionally, so the first page still
	 * sends skipNum=0.
	 */
	public final String getRideHistoryDriverURL(int skipNum) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_USER)
		  .appendPath(PATH_RIDES)
		  .appendPath(PATH_HISTORY)
		  .appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum))
		  .build()
		  .toString();
	}

	/**
	 * Rider history comes from billing/user/rides/complete. It has no user id segment and the same
	 * unconditional skipNum.
	 */
	public final String getRideHistoryRiderURL(int skipNum) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER)
		  .appendPath(PATH_RIDES)
		  .appendPath(PATH_COMPLETE)
		  .appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum))
		  .build()
		  .toString();
	}

	public final String getRideReceiptURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_RECEIPT)
		  .build()
		  .toString();
	}

	public final String getRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .build()
		  .toString();
	}

	public final String getRiderCancelRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(PATH_CANCEL)
		  .build()
		  .toString();
	}

	public final String getRidesURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(PATH_ALL)
		  .build()
		  .toString();
	}

	public final String getSendFeedbackURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_FEEDBACK)
		  .build()
		  .toString();
	}

	/**
	 * The flag only switches the path, services/for_location versus service_levels. Both variants
	 * send location[0] and location[1] as a startLoc[] pair, so an array with fewer than two
	 * elements throws ArrayIndexOutOfBoundsException. A double such as 1.0 is written as "1.0".
	 */
	public final String getServiceLevelsURL(double[] location, boolean isForLocation) {
		Uri.Builder builder = BASE_URL.buildUpon();
		if (isForLocation) {
			builder.appendPath(PATH_SERVICES)
			  .appendPath(PATH_FOR_LOCATION);
		} else {
			builder.appendPath(PATH_SERVICE_LEVELS);
		}
		return builder.appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location[0]))
		  .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location[1]))
		  .build()
		  .toString();
	}

	public final String getSetDefaultCompanyURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_GROUPS)
		  .appendPath(PATH_DEFAULT)
		  .build()
		  .toString();
	}

	public final String getSetDriverArrivedURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_ARRIVED)
		  .build()
		  .toString();
	}

	/**
	 * Path billing/user/{userId}/cards/{cardId}/primary, with the id segment dropped when userId
	 * is null.
	 */
	public final String getSetPrimaryCardURL(String userId, String cardId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER);
		if (userId != null) {
			builder.appendPath(userId);
		}
		return builder.appendPath(PATH_CARDS)
		  .appendPath(cardId)
		  .appendPath(PATH_PRIMARY)
		  .build()
		  .toString();
	}

	public final String getStartRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_START)
		  .build()
		  .toString();
	}

	/**
	 * An empty or null surchargeId gives the collection path rides/{rideId}/surcharges; otherwise
	 * the id is appended to address one surcharge.
	 */
	public final String getSurchargesURL(String rideId, String surchargeId) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_SURCHARGES);
		if (!TextUtils.isEmpty(surchargeId)) {
			builder.appendPath(surchargeId);
		}
		return builder.build()
		  .toString();
	}

	/**
	 * Rider tip path ride/{rideId}/tip/add, distinct from the driver-side
	 * driver/rides/{rideId}/tip.
	 */
	public final String getTipRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(PATH_TIP)
		  .appendPath(PATH_ADD)
		  .build()
		  .toString();
	}

	/**
	 * Takes no user id, so it always builds billing/user/cards/{cardId}, the same as the
	 * null-userId form of getDeleteCardURL.
	 */
	public final String getUpdateCardURL(String cardId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_BILLING)
		  .appendPath(PATH_USER)
		  .appendPath(PATH_CARDS)
		  .appendPath(cardId)
		  .build()
		  .toString();
	}

	public final String getUpdateLocationURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_LOCATION)
		  .build()
		  .toString();
	}

	public final String getUpdateRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_UPDATE)
		  .build()
		  .toString();
	}

	public final String getUpdateUserPhotoURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_PHOTO)
		  .build()
		  .toString();
	}

	public final String getUpdateUserURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_UPDATE)
		  .build()
		  .toString();
	}

	public final String getUpdateVehiclePhotoURL(String vehicleId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_VEHICLES)
		  .appendPath(vehicleId)
		  .appendPath(PATH_PHOTOS)
		  .build()
		  .toString();
	}

	public final String getUserPrivateProfileURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_PROFILE)
		  .build()
		  .toString();
	}

	/**
	 * The public profile places the user id between user and profile, while the private profile
	 * path user/profile carries no id.
	 */
	public final String getUserPublicProfileURL(String userId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(userId)
		  .appendPath(PATH_PROFILE)
		  .build()
		  .toString();
	}

	/**
	 * Top-level vehicles/{vehicleId}, distinct from the driver/vehicles/{vehicleId} path used for
	 * deleting a vehicle and for its photos.
	 */
	public final String getVehicleURL(String vehicleId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_VEHICLES)
		  .appendPath(vehicleId)
		  .build()
		  .toString();
	}

	public final String getEmailLoginURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_LOGIN)
		  .build()
		  .toString();
	}

	/**
	 * Creating and updating a session share the session root: refresh is appended here, while
	 * getUpdateSessionURL uses the bare session path.
	 */
	public String getCreateSessionURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_SESSION)
		  .appendPath(PATH_REFRESH)
		  .build()
		  .toString();
	}

	public String getUpdateSessionURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_SESSION)
		  .build()
		  .toString();
	}

	public String getCorporateAccountsURL() {

		return BASE_URL.buildUpon()
		  .appendPath(PATH_CORPORATE)
		  .appendPath(PATH_FOR_EMAIL)
		  .build()
		  .toString();
	}

	public String getJoinCorporateAccountURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_CORPORATE)
		  .appendPath(PATH_JOIN)
		  .build()
		  .toString();
	}

	/**
	 * The signature upload shares the ride/{rideId} prefix with the rider-side tip, rating and
	 * report paths.
	 */
	public String getUploadTipSignatureURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_RIDE)
		  .appendPath(rideId)
		  .appendPath(PATH_SIGNATURE)
		  .build()
		  .toString();
	}

	public String getAppConfigURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_APP_CONFIGURATION)
		  .build()
		  .toString();
	}

	public String getUserMetadataURL() {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_USER)
		  .appendPath(PATH_METADATA)
		  .build()
		  .toString();
	}

	public String getDriverRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_DETAILS)
		  .build()
		  .toString();
	}

	/**
	 * Path drivers/{driverId}/rides. The type filter is skipped when empty or null, and the paging
	 * options below add their own keys.
	 */
	public String getDriverRidesURL(String driverId, String type, PagingParams paging) {
		Uri.Builder builder = BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVERS)
		  .appendPath(driverId)
		  .appendPath(PATH_RIDES);
		if (!TextUtils.isEmpty(type)) {
			builder.appendQueryParameter(PARAM_TYPE, type);
		}
		// A null paging object adds no paging keys. Otherwise each option is checked on its own,
		// so perPage, startId and startTime can appear in any combination.
		if (paging != null) {
			// A perPage of zero or less counts as unset: 0 sends nothing, while 25 sends
			// perPage=25.
			if (paging.getPerPage() > 0) {
				builder.appendQueryParameter(PARAM_PERPAGE, String.valueOf(paging.getPerPage()));
			}
			if (!TextUtils.isEmpty(paging.getStartId())) {
				builder.appendQueryParameter(PARAM_STARTID, paging.getStartId());
			}
			if (paging.getStartTime() != null) {
				// The quoted 'Z' is literal text, not a zone pattern. The time is written in the
				// formatter's default time zone with a fixed trailing "Z", no seconds and ASCII digits.
				builder.appendQueryParameter(PARAM_STARTTIME, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH).format(paging.getStartTime()));
			}
		}
		return builder.build()
		  .toString();
	}

	public String getSetRideEnRouteURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_ENROUTE)
		  .build()
		  .toString();
	}

	/**
	 * This overload builds groups/{groupId}/rides/{rideId}/charge; the single-argument overload
	 * below uses the driver rides path instead.
	 */
	public String getChargeRideURL(String groupId, String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_GROUPS)
		  .appendPath(groupId)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_CHARGE)
		  .build()
		  .toString();
	}

	public String getChargeRideURL(String rideId) {
		return BASE_URL.buildUpon()
		  .appendPath(PATH_DRIVER)
		  .appendPath(PATH_RIDES)
		  .appendPath(rideId)
		  .appendPath(PATH_CHARGE)
		  .build()
		  .toString();
	}
}
