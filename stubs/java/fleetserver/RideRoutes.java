// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — the rider's rides: booking, watching, cancelling,
// calling the driver, tip, rating, history and receipts.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rides are booked for a pickup time given as "yyyy-MM-dd HH:mm" without a zone (the device's
 * local time), read in the company's time zone, where the pickups are.
 */
class RideRoutes implements Routes {
	static final String SCHEDULED = "scheduled";
	static final String EN_ROUTE = "en_route";
	static final String ARRIVED = "arrived";
	static final String IN_PROGRESS = "in_progress";
	static final String COMPLETED = "completed";
	static final String CANCELED = "canceled";
	static final String NO_SHOW = "no_show";
	/** How late a pickup time may be when it arrives (the app sends whole minutes). */
	static final long GRACE_MS = 5 * 60 * 1000;
	static final int HISTORY_PAGE = 10;

	@Override
	public void register(FleetServer server) {
		server.route("POST", "ride/create", this::create);
		server.route("GET", "ride/all", this::current);
		server.route("GET", "ride/{rideId}", this::get);
		server.route("PUT", "ride/{rideId}/cancel", this::cancel);
		server.route("POST", "rides/{rideId}/calls", this::calls);
		server.route("PUT", "ride/{rideId}/tip/add", this::tip);
		server.route("POST", "ride/{rideId}/rateDriver", this::rateDriver);
		server.route("POST", "ride/{rideId}/report", this::report);
		server.route("POST", "ride/{rideId}/signature", this::signature);
		server.route("GET", "billing/user/rides/complete", this::history);
		server.route("GET", "billing/rides/{rideId}/receipt", this::receipt);
		server.route("POST", "billing/rides/{rideId}/receipt", this::resendReceipt);
	}

	static boolean isActive(String status) {
		return SCHEDULED.equals(status) || EN_ROUTE.equals(status) || ARRIVED.equals(status) || IN_PROGRESS.equals(status);
	}

	static TimeZone zone(Store store) {
		return TimeZone.getTimeZone(Json.str(store.company, "timeZone"));
	}

	static Date pickupTime(Store store, String text, String name) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		format.setTimeZone(zone(store));
		try {
			return format.parse(text);
		} catch (ParseException | NullPointerException e) {
			throw ApiError.bad(400, "Missing or bad " + name);
		}
	}

	// region Booking

	private Object create(Req req) {
		Store store = req.store;
		Store.User user = req.user();
		JsonObject body = req.json();
		JsonObject level = ServiceRoutes.usableLevel(store, user, Json.str(body, "serviceLevel"));
		double[] start = Fares.latLng(body.get("startLoc"));
		double[] dest = Fares.latLng(body.get("destLoc"));
		if (start == null) {
			throw ApiError.bad(400, "Missing pickup location");
		}
		if (dest == null && Json.bool(level, "destinationRequired")) {
			throw ApiError.bad(400, Json.str(level, "name") + " needs a destination.");
		}
		if (!store.inServiceArea(start[0], start[1])) {
			throw ApiError.bad(400, "The pickup is outside the service area.");
		}
		Date pickup = pickupTime(store, Json.str(body, "startTime"), "startTime");
		long now = Store.nowMillis();
		int interval = Json.integer(level, "prescheduleInterval", 0);
		if (interval < 0 && pickup.getTime() > now + GRACE_MS) {
			throw ApiError.bad(400, Json.str(level, "name") + " can only be booked for now.");
		}
		if (pickup.getTime() < now + Math.max(0, interval) * 1000L - GRACE_MS) {
			throw ApiError.bad(400, interval > 0
			  ? Json.str(level, "name") + " must be booked at least " + (interval / 60) + " minutes ahead."
			  : "The pickup time has passed.");
		}
		Date back = null;
		if (Json.str(body, "returnTime") != null) {
			if (!Json.bool(level, "roundTripEnabled")) {
				throw ApiError.bad(400, Json.str(level, "name") + " has no round trips.");
			}
			if (dest == null) {
				throw ApiError.bad(400, "A round trip needs a destination.");
			}
			back = pickupTime(store, Json.str(body, "returnTime"), "returnTime");
			if (!back.after(pickup)) {
				throw ApiError.bad(400, "The return must be after the pickup.");
			}
		}
		String coupon = Json.str(body, "couponCode");
		Fares.coupon(store, coupon);
		Billing.checkBooking(store, user, level);

		RideState state = RideState.of(store);
		JsonObject ride = newRide(state, user, level, body, Json.str(body, "from"), Json.str(body, "to"), start, dest, pickup, coupon);
		ride.addProperty("customerNotes", Json.str(body, "customerNotes"));
		if (Json.str(body, "quote") != null && state.quotes.containsKey(Json.str(body, "quote"))) {
			ride.addProperty("quote", Json.str(body, "quote"));
		}
		if (back != null) {
			JsonObject returnData = Json.obj(body, "returnData");
			JsonObject details = returnData != null ? returnData : body;
			JsonObject ret = newRide(state, user, level, details, Json.str(body, "to"), Json.str(body, "from"), dest, start, back, coupon);
			if (Json.integer(ret, "passengers", 0) == 0) {
				ret.add("passengers", ride.get("passengers"));
				Fares.recompute(store, ret);
			}
			ret.addProperty("outboundRide", Json.str(ride, "_id"));
			ride.addProperty("returnTime", Json.date(back));
			ride.add("returnData", ret.deepCopy());
			store.rides.put(Json.str(ret, "_id"), ret);
		}
		store.rides.put(Json.str(ride, "_id"), ride);
		return state.riderView(ride);
	}

	/** A scheduled ride from the booking's details (passengers, flight, extras, surcharges). */
	private static JsonObject newRide(RideState state, Store.User user, JsonObject level, JsonObject details, String from, String to,
	                                  double[] start, double[] dest, Date pickup, String coupon) {
		Store store = state.store;
		List<String> surchargeIds = new ArrayList<>();
		JsonArray ids = Json.arr(Json.obj(details, "transaction"), "optionalSurcharges");
		if (ids != null) {
			for (JsonElement e : ids) {
				surchargeIds.add(e.getAsString());
			}
		}
		JsonObject ride = new JsonObject();
		ride.addProperty("_id", store.newId());
		ride.addProperty("status", SCHEDULED);
		ride.addProperty("type", "standard");
		ride.addProperty("reservationNumber", state.nextReservationNumber());
		ride.addProperty("riderId", user._id);
		ride.addProperty("serviceLevelId", Json.str(level, "_id"));
		ride.add("levelType", level.get("levelType"));
		ride.add("company", state.companyJson());
		ride.addProperty("from", from);
		ride.addProperty("to", to);
		ride.add("startLoc", Json.latLng(start[0], start[1]));
		ride.add("destLoc", dest == null ? new JsonArray() : Json.latLng(dest[0], dest[1]));
		ride.addProperty("passengers", Json.integer(details, "passengers", 0));
		ride.addProperty("couponCode", coupon);
		ride.addProperty("airline", Json.str(details, "Airline"));
		ride.addProperty("flightNumber", Json.str(details, "Flight#"));
		ride.add("extras", Json.obj(details, "extras"));
		double meters = dest == null ? 0 : Fares.distance(start, dest);
		ride.addProperty("distance", meters);
		ride.addProperty("durationSeconds", Fares.durationSeconds(meters));
		ride.addProperty("waitingTime", 0);
		ride.addProperty("createdAt", Json.now());
		ride.addProperty("scheduledTime", Json.date(pickup));
		ride.addProperty("startTime", Json.date(pickup));
		TimeZone zone = zone(store);
		int offsetMinutes = zone.getOffset(pickup.getTime()) / 60000;
		ride.addProperty("startTimeOffset", offsetMinutes);
		ride.addProperty("startTimeUTCOffset", offsetMinutes);
		ride.addProperty("startTimeZone", zone.getDisplayName(zone.inDaylightTime(pickup), TimeZone.SHORT, Locale.US));
		ride.addProperty("ratedByDriver", false);
		ride.addProperty("ratedByRider", false);
		ride.add("pricing", Json.obj(level, "pricing").deepCopy());
		JsonObject t = new JsonObject();
		t.add("optionalSurcharges", Fares.optionalSurcharges(level, surchargeIds));
		t.addProperty("status", 0);
		t.addProperty("payment_method", Json.integer(level, "levelType", 0) == 1 ? Billing.METHOD_ACCOUNT : Billing.METHOD_CREDIT);
		ride.add("transaction", t);
		Fares.recompute(store, ride);
		return ride;
	}

	// endregion Booking

	// region Watching and cancelling

	/** The rider's current and upcoming rides, soonest first. */
	private Object current(Req req) {
		Store.User user = req.user();
		RideState state = RideState.of(req.store);
		List<JsonObject> rides = new ArrayList<>();
		for (JsonObject ride : req.store.rides.values()) {
			if (user._id.equals(Json.str(ride, "riderId")) && isActive(Json.str(ride, "status"))) {
				rides.add(state.riderView(ride));
			}
		}
		rides.sort(Comparator.comparing(r -> Json.str(r, "scheduledTime")));
		return RideState.list(rides);
	}

	private Object get(Req req) {
		Store.User user = req.user();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		if (!user._id.equals(Json.str(ride, "riderId")) && !user._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("No such ride");
		}
		return state.riderView(ride);
	}

	private Object cancel(Req req) {
		RideState state = RideState.of(req.store);
		JsonObject ride = state.riderRide(req.user(), req.path("rideId"));
		String status = Json.str(ride, "status");
		if (!isActive(status) || IN_PROGRESS.equals(status)) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "A ride that is " + status.replace('_', ' ') + " can't be canceled.");
		}
		cancelRide(ride, CANCELED, "rider", "Canceled by the rider");
		return state.riderView(ride);
	}

	static void cancelRide(JsonObject ride, String status, String by, String reason) {
		ride.addProperty("status", status);
		JsonObject c = new JsonObject();
		c.addProperty("reason", reason);
		c.addProperty("by", by);
		c.addProperty("createdAt", Json.now());
		ride.add("cancellation", c);
	}

	/** The number that connects the rider to the ride's driver; each call is noted on the ride. */
	private Object calls(Req req) {
		Store.User user = req.user();
		JsonObject ride = RideState.of(req.store).riderRide(user, req.path("rideId"));
		if (Json.str(ride, "driverId") == null || !isActive(Json.str(ride, "status"))) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "There is no driver to call for this ride.");
		}
		JsonArray calls = Json.arr(ride, "calls");
		if (calls == null) {
			calls = new JsonArray();
			ride.add("calls", calls);
		}
		JsonObject call = new JsonObject();
		call.addProperty("from", user._id);
		call.addProperty("to", Json.str(ride, "driverId"));
		call.addProperty("createdAt", Json.now());
		calls.add(call);
		JsonObject answer = new JsonObject();
		answer.add("proxyPhone", req.store.company.get("proxyPhone"));
		return answer;
	}

	private Object report(Req req) {
		Store.User user = req.user();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		String role = user._id.equals(Json.str(ride, "riderId")) ? "rider" : user._id.equals(Json.str(ride, "driverId")) ? "driver" : null;
		if (role == null) {
			throw ApiError.notFound("No such ride");
		}
		String message = req.bodyRequired("message");
		JsonArray reports = Json.arr(ride, "reports");
		if (reports == null) {
			reports = new JsonArray();
			ride.add("reports", reports);
		}
		JsonObject r = new JsonObject();
		r.addProperty("by", user._id);
		r.addProperty("role", role);
		r.addProperty("message", message);
		r.addProperty("createdAt", Json.now());
		reports.add(r);
		return state.riderView(ride);
	}

	/** The rider's signature for the tip, taken on the driver's device (multipart part "picture"). */
	private Object signature(Req req) {
		Store.User user = req.user();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		if (!user._id.equals(Json.str(ride, "driverId")) && !user._id.equals(Json.str(ride, "riderId"))) {
			throw ApiError.notFound("No such ride");
		}
		Req.Part part = req.part("picture");
		if (part == null || part.data.length == 0) {
			throw ApiError.bad(400, "Missing picture");
		}
		String name = "signature-" + req.store.newId() + ".jpg";
		req.store.photos.put(name, part.data);
		ride.addProperty("signature", req.store.baseUrl + "/photos/" + name);
		return state.riderView(ride);
	}

	// endregion Watching and cancelling

	// region After the ride

	/** Sets the tip of a completed ride (the tip replaces the earlier one) until the ride is charged. */
	static void setTip(Store store, JsonObject ride, JsonObject body) {
		if (!COMPLETED.equals(Json.str(ride, "status"))) {
			throw ApiError.bad(400, "A tip can be added once the ride is complete.");
		}
		if (Json.integer(Json.obj(ride, "transaction"), "status", 0) == Billing.STATUS_COMPLETE) {
			throw ApiError.bad(ErrorCodes.DENIED, "This ride has already been charged, so the tip can't be changed.");
		}
		int tip = Json.integer(body, "tip", -1);
		if (tip < 0 || tip > 99999) {
			throw ApiError.bad(400, "The tip must be between 0 and 99999 cents.");
		}
		Json.obj(ride, "transaction").addProperty("tip", tip);
		Fares.recompute(store, ride);
	}

	private Object tip(Req req) {
		setTip(req.store, RideState.of(req.store).riderRide(req.user(), req.path("rideId")), req.json());
		return null;
	}

	/** Adds (or replaces) a rating of one side of a completed ride; 0..10 = half stars. */
	static JsonObject rate(Store store, JsonObject ride, Store.User by, String about, String aboutRole, JsonObject body) {
		if (!COMPLETED.equals(Json.str(ride, "status")) || about == null) {
			throw ApiError.bad(400, "Only a completed ride can be rated.");
		}
		int value = Json.integer(body, "rating", -1);
		if (value < 0 || value > 10) {
			throw ApiError.bad(400, "The rating must be between 0 and 10.");
		}
		JsonObject rating = null;
		for (JsonObject r : store.ratings) {
			if (Json.str(ride, "_id").equals(Json.str(r, "rideSession")) && aboutRole.equals(Json.str(r, "aboutRole"))) {
				rating = r;
			}
		}
		if (rating == null) {
			rating = new JsonObject();
			rating.addProperty("_id", store.newId());
			rating.addProperty("createdAt", Json.now());
			rating.addProperty("rideSession", Json.str(ride, "_id"));
			rating.addProperty("driveSession", Json.str(ride, "driveSessionId"));
			rating.addProperty("rider", Json.str(ride, "riderId"));
			rating.addProperty("about", about);
			rating.addProperty("aboutRole", aboutRole);
			store.ratings.add(rating);
		}
		rating.addProperty("name", (by.firstName + " " + (by.lastName == null ? "" : by.lastName)).trim());
		rating.addProperty("rating", value);
		rating.addProperty("message", Json.str(body, "message") == null ? "" : Json.str(body, "message"));
		ride.addProperty("driver".equals(aboutRole) ? "ratedByRider" : "ratedByDriver", true);
		return rating;
	}

	private Object rateDriver(Req req) {
		Store.User user = req.user();
		JsonObject ride = RideState.of(req.store).riderRide(user, req.path("rideId"));
		return rate(req.store, ride, user, Json.str(ride, "driverId"), "driver", req.json());
	}

	/** The rider's completed rides, latest first, HISTORY_PAGE at a time after skipNum rows. */
	private Object history(Req req) {
		Store.User user = req.user();
		RideState state = RideState.of(req.store);
		List<JsonObject> done = new ArrayList<>();
		for (JsonObject ride : req.store.rides.values()) {
			if (user._id.equals(Json.str(ride, "riderId")) && COMPLETED.equals(Json.str(ride, "status"))) {
				done.add(ride);
			}
		}
		done.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "rideEndTime")).reversed());
		int skip = Math.max(0, ServiceRoutes.parseInt(req.query("skipNum"), 0));
		List<JsonObject> page = new ArrayList<>();
		for (int i = skip; i < done.size() && page.size() < HISTORY_PAGE; i++) {
			page.add(state.riderView(done.get(i)));
		}
		return RideState.list(page);
	}

	/** A completed ride of the caller (its rider or driver). */
	private static JsonObject completedRide(Req req, Store.User user) {
		JsonObject ride = RideState.of(req.store).ride(req.path("rideId"));
		if (!user._id.equals(Json.str(ride, "riderId")) && !user._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("No such ride");
		}
		if (!COMPLETED.equals(Json.str(ride, "status"))) {
			throw ApiError.bad(400, "There is no receipt before the ride is complete.");
		}
		return ride;
	}

	private Object receipt(Req req) {
		return Reply.html(receiptHtml(req.store, completedRide(req, req.user())));
	}

	/** Sends the receipt to the rider's e-mail again (noted on the ride) and answers the rider. */
	private Object resendReceipt(Req req) {
		JsonObject ride = completedRide(req, req.user());
		Store.User rider = req.store.users.get(Json.str(ride, "riderId"));
		JsonArray sent = Json.arr(ride, "receiptsSent");
		if (sent == null) {
			sent = new JsonArray();
			ride.add("receiptsSent", sent);
		}
		JsonObject s = new JsonObject();
		s.addProperty("email", rider.email);
		s.addProperty("createdAt", Json.now());
		sent.add(s);
		return Json.tree(rider);
	}

	static String receiptHtml(Store store, JsonObject ride) {
		RideState state = RideState.of(store);
		JsonObject t = Json.obj(ride, "transaction");
		JsonObject pricing = Json.obj(ride, "pricing");
		String currency = Json.str(pricing, "currency");
		boolean km = Json.integer(pricing, "rateDistanceUnit", 0) == 1;
		SimpleDateFormat shown = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a z", Locale.US);
		shown.setTimeZone(zone(store));
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Receipt ")
		  .append(esc(Json.str(ride, "reservationNumber"))).append("</title></head><body>");
		h.append("<h1>").append(esc(Json.str(store.company, "name"))).append("</h1>");
		h.append("<p>Receipt for ride ").append(esc(Json.str(ride, "reservationNumber"))).append("<br>")
		  .append(esc(shown.format(parseDate(Json.str(ride, "rideStartedTime"), Json.str(ride, "startTime"))))).append("</p>");
		h.append("<p>From: ").append(esc(Json.str(ride, "from"))).append("<br>To: ").append(esc(Json.str(ride, "to"))).append("<br>")
		  .append(String.format(Locale.US, "%.1f %s", Json.number(ride, "distance", 0) / (km ? 1000 : Fares.METERS_PER_MILE), km ? "km" : "mi"))
		  .append(", ").append(Math.round(Json.integer(ride, "durationSeconds", 0) / 60.0)).append(" min</p>");
		JsonObject session = state.driveSessions.get(Json.str(ride, "driveSessionId"));
		if (session != null) {
			h.append("<p>Driver: ").append(esc(Json.str(session, "firstName") + " " + Json.str(session, "lastName")))
			  .append(" (").append(esc(Json.str(session, "label"))).append(")</p>");
		}
		h.append("<table>");
		row(h, "Fare", Json.integer(t, "subtotal", 0), currency);
		for (JsonElement e : Json.arr(t, "surcharges")) {
			row(h, Json.str(e.getAsJsonObject(), "description"), Json.integer(e.getAsJsonObject(), "amount", 0), currency);
		}
		if (Json.integer(t, "waiting", 0) > 0) {
			row(h, "Waiting time", Json.integer(t, "waiting", 0), currency);
		}
		if (Json.integer(t, "discount", 0) > 0) {
			row(h, "Discount (" + Json.str(ride, "couponCode") + ")", -Json.integer(t, "discount", 0), currency);
		}
		row(h, "Tax", Json.integer(t, "tax", 0), currency);
		row(h, "Tip", Json.integer(t, "tip", 0), currency);
		row(h, "Total", Json.integer(t, "amount", 0), currency);
		h.append("</table><p>").append(esc(paymentText(store, ride))).append("</p></body></html>");
		return h.toString();
	}

	private static String paymentText(Store store, JsonObject ride) {
		JsonObject t = Json.obj(ride, "transaction");
		int status = Json.integer(t, "status", 0);
		if (status == Billing.STATUS_COMPLETE) {
			if (Json.integer(t, "payment_method", 0) == Billing.METHOD_ACCOUNT) {
				return "Billed to the account.";
			}
			Store.Card c = store.card(Json.str(ride, "riderId"), Json.str(Json.obj(ride, "charge"), "card"));
			return c == null ? "Paid." : "Paid with " + c.brand + " ending in " + c.last_four + ".";
		}
		return status == Billing.STATUS_FAILED ? "Payment failed: " + Json.str(Json.obj(ride, "charge"), "error") + "." : "Payment pending.";
	}

	private static void row(StringBuilder h, String label, int cents, String currency) {
		h.append("<tr><td>").append(esc(label)).append("</td><td>")
		  .append(esc(String.format(Locale.US, "%s%s%.2f", cents < 0 ? "-" : "", "USD".equals(currency) ? "$" : currency + " ", Math.abs(cents) / 100.0)))
		  .append("</td></tr>");
	}

	private static Date parseDate(String first, String second) {
		SimpleDateFormat f = new SimpleDateFormat(Json.DATE_PATTERN, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(first != null ? first : second);
		} catch (ParseException e) {
			return new Date(Store.nowMillis());
		}
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// endregion After the ride
}
