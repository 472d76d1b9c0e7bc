// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — the driver side the SDK's driver builders call: drive
// sessions, location, the driver's rides and their steps, surcharges, vehicles, groups, airlines.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A driver goes online with a vehicle (a drive session serving the vehicle's service levels),
 * takes scheduled rides of those levels and moves them through en route, arrived, in progress and
 * completed. Location updates move the drive session, so the rider's GET ride/{id} shows the
 * driver where he is.
 */
class DriverRoutes implements Routes {
	/** Available rides due within this time count as on-demand, later ones as future. */
	static final long ON_DEMAND_MS = 60 * 60 * 1000;
	static final int PAGE = 20;

	@Override
	public void register(FleetServer server) {
		server.route("POST", "driver/start", this::goOnline);
		server.route("PUT", "driver/stop", this::goOffline);
		server.route("GET", "driver/current", req -> session(req, req.driver()));
		server.route("PUT", "user/location", this::updateLocation);
		server.route("GET", "drivers/{driverId}/rides", this::driverRides);
		server.route("GET", "driver/rides/{rideId}/details", this::rideDetails);
		server.route("PUT", "driver/rides/{rideId}/fulfill", this::fulfill);
		server.route("PUT", "driver/rides/{rideId}/decline", this::decline);
		server.route("PUT", "driver/rides/{rideId}/enroute", req -> step(req, RideRoutes.EN_ROUTE, "enRouteAt", RideRoutes.SCHEDULED));
		server.route("PUT", "driver/rides/{rideId}/arrived", req -> step(req, RideRoutes.ARRIVED, "arrivedAt", RideRoutes.SCHEDULED, RideRoutes.EN_ROUTE));
		server.route("PUT", "driver/rides/{rideId}/start", req -> step(req, RideRoutes.IN_PROGRESS, "rideStartedTime",
		  RideRoutes.SCHEDULED, RideRoutes.EN_ROUTE, RideRoutes.ARRIVED));
		server.route("PUT", "driver/rides/{rideId}/end", this::end);
		server.route("PUT", "driver/rides/{rideId}/cancel", this::cancel);
		server.route("POST", "driver/rides/{rideId}/rateRider", req -> {
			Store.User driver = req.driver();
			JsonObject ride = myRide(req, driver);
			return RideRoutes.rate(req.store, ride, driver, Json.str(ride, "riderId"), "rider", req.json());
		});
		server.route("PUT", "driver/rides/{rideId}/tip", req -> {
			RideRoutes.setTip(req.store, myRide(req, req.driver()), req.json());
			return null;
		});
		server.route("PUT", "driver/rides/{rideId}/update", this::updateRide);
		server.route("GET", "driver/user/rides/history", this::history);
		server.route("GET", "rides/{rideId}/surcharges", this::surcharges);
		server.route("POST", "rides/{rideId}/surcharges", req -> editSurcharge(req, null));
		server.route("PUT", "rides/{rideId}/surcharges/{surchargeId}", req -> editSurcharge(req, req.path("surchargeId")));
		server.route("DELETE", "rides/{rideId}/surcharges/{surchargeId}", req -> editSurcharge(req, req.path("surchargeId")));
		server.route("GET", "driver/vehicles", req -> vehicles(req, false));
		server.route("GET", "driver/vehicles/company", req -> vehicles(req, true));
		server.route("POST", "driver/vehicles", this::createVehicle);
		server.route("DELETE", "driver/vehicles/{vehicleId}", this::deleteVehicle);
		server.route("POST", "driver/vehicles/{vehicleId}/photos", this::vehiclePhoto);
		server.route("GET", "vehicles/{vehicleId}", req -> {
			req.user();
			return vehicle(req.store, req.path("vehicleId"));
		});
		server.route("GET", "driver/groups", req -> {
			req.driver();
			JsonArray groups = new JsonArray();
			groups.add(RideState.of(req.store).companyJson());
			return groups;
		});
		server.route("GET", "flight-stats/airlines", req -> {
			req.user();
			return req.store.airlines;
		});
	}

	// region Drive sessions and location

	private static JsonObject session(Req req, Store.User driver) {
		JsonObject s = RideState.of(req.store).onlineSession(driver._id);
		if (s == null) {
			throw new ApiError(404, ErrorCodes.SESSION_NOT_FOUND, "You are not online.");
		}
		return s;
	}

	private static JsonObject vehicle(Store store, String id) {
		JsonObject v = id == null ? null : store.vehicles.get(id);
		if (v == null) {
			throw ApiError.notFound("No such vehicle");
		}
		return v;
	}

	/** A vehicle the driver may drive: his own or a fleet vehicle without an owner. */
	private static boolean mayDrive(JsonObject vehicle, Store.User driver) {
		String owner = Json.str(vehicle, "user");
		return owner == null || owner.equals(driver._id);
	}

	/** "[lat,lng]" or "lat,lng" as sent in the go-online body, or null. */
	private static double[] parseLoc(String text) {
		if (text == null) {
			return null;
		}
		try {
			String t = text.trim();
			return Fares.latLng(JsonParser.parseString(t.startsWith("[") ? t : "[" + t + "]"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * POST driver/start {group, car, currentLoc}: the body's ids are told apart by what they name
	 * (a vehicle or the company), since the SDK's callers pass them in either order.
	 */
	private Object goOnline(Req req) {
		Store store = req.store;
		Store.User driver = req.driver();
		JsonObject body = req.json();
		String vehicleId = store.vehicles.containsKey(Json.str(body, "car")) ? Json.str(body, "car")
		  : store.vehicles.containsKey(Json.str(body, "group")) ? Json.str(body, "group") : null;
		if (vehicleId == null) {
			throw ApiError.bad(400, "Choose the vehicle you are driving.");
		}
		JsonObject vehicle = store.vehicles.get(vehicleId);
		if (!mayDrive(vehicle, driver)) {
			throw ApiError.bad(ErrorCodes.DENIED, "That vehicle belongs to another driver.");
		}
		RideState state = RideState.of(store);
		for (JsonObject other : state.driveSessions.values()) {
			if (Json.integer(other, "active", 0) == 1 && !driver._id.equals(Json.str(other, "driver"))
			  && vehicleId.equals(Json.str(Json.obj(other, "vehicle"), "_id"))) {
				throw ApiError.bad(ErrorCodes.DENIED, "That vehicle is already in use.");
			}
		}
		double[] loc = parseLoc(Json.str(body, "currentLoc"));
		if (loc == null && driver.currentLoc.size() == 2) {
			loc = new double[]{driver.currentLoc.get(0), driver.currentLoc.get(1)};
		}
		JsonObject s = state.onlineSession(driver._id);
		if (s == null) {
			s = new JsonObject();
			s.addProperty("_id", store.newId());
			s.addProperty("driver", driver._id);
			s.addProperty("active", 1);
			s.addProperty("createdAt", Json.now());
			s.addProperty("currentLocBearing", 0f);
			state.driveSessions.put(Json.str(s, "_id"), s);
		}
		for (String key : new String[]{"firstName", "lastName", "photo", "email", "phone", "phoneFormatted"}) {
			s.add(key, Json.tree(driver).getAsJsonObject().get(key));
		}
		s.addProperty("label", driver.firstName + " " + driver.lastName.charAt(0) + "."); // the driver as riders see him
		s.add("car", vehicle);
		s.add("vehicle", vehicle);
		s.add("baseLoc", loc == null ? new JsonArray() : Json.latLng(loc[0], loc[1]));
		s.add("currentLoc", loc == null ? new JsonArray() : Json.latLng(loc[0], loc[1]));
		s.add("permissions", Json.obj(Json.obj(store.company, "settings"), "driver_permissions"));
		s.add("group", store.company.get("_id"));
		s.add("serviceLevels", vehicle.get("serviceLevels"));
		return s;
	}

	private Object goOffline(Req req) {
		JsonObject s = session(req, req.driver());
		s.addProperty("active", 0);
		s.addProperty("endedAt", Json.now());
		return s;
	}

	/** A point given as [lat,lng] or {lat,lng|lon} or {coordinate|currentLoc: [lat,lng]}, or null. */
	private static double[] point(JsonElement e) {
		double[] p = Fares.latLng(e);
		if (p == null && e != null && e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			p = Fares.latLng(o.has("coordinate") ? o.get("coordinate") : o.get("currentLoc"));
			if (p == null && o.has("lat") && (o.has("lng") || o.has("lon"))) {
				p = new double[]{Json.number(o, "lat", 0), Json.number(o, o.has("lng") ? "lng" : "lon", 0)};
			}
		}
		return p;
	}

	/** The body's currentLoc as a path: one point, or the location history (a list of points), oldest first. */
	private static List<double[]> reportedPath(JsonObject body) {
		List<double[]> path = new ArrayList<>();
		JsonElement e = body.get("currentLoc");
		double[] one = point(e);
		if (one != null) {
			path.add(one);
		} else if (e != null && e.isJsonArray()) {
			for (JsonElement p : e.getAsJsonArray()) {
				if (point(p) != null) {
					path.add(point(p));
				}
			}
		}
		// The SDK's builder passes its latGPS/lonGPS into the next two keys.
		if (path.isEmpty() && Json.number(body, "currentLocBearing", 0) != 0 && Json.number(body, "currentLocSpeed", 0) != 0) {
			path.add(new double[]{Json.number(body, "currentLocBearing", 0), Json.number(body, "currentLocSpeed", 0)});
		}
		return path;
	}

	/**
	 * PUT user/location: the user's position; a driver online also moves his drive session (bearing
	 * from the last position) and his rides under way, which count the distance driven.
	 */
	private Object updateLocation(Req req) {
		Store.User user = req.user();
		List<double[]> path = reportedPath(req.json());
		if (path.isEmpty()) {
			throw ApiError.bad(400, "Missing currentLoc");
		}
		double[] loc = path.get(path.size() - 1);
		user.currentLoc = new ArrayList<>(Arrays.asList(loc[0], loc[1]));
		RideState state = RideState.of(req.store);
		JsonObject s = user.type == Store.User.TYPE_DRIVER ? state.onlineSession(user._id) : null;
		if (s != null) {
			double[] before = Fares.latLng(s.get("currentLoc"));
			double[] previous = path.size() > 1 ? path.get(path.size() - 2) : before;
			if (previous != null && Fares.distance(previous, loc) > 1) {
				s.addProperty("currentLocBearing", Fares.bearing(previous, loc));
			}
			s.add("currentLoc", Json.latLng(loc[0], loc[1]));
			for (JsonObject ride : req.store.rides.values()) {
				if (user._id.equals(Json.str(ride, "driverId")) && RideRoutes.isActive(Json.str(ride, "status"))) {
					double[] last = Fares.latLng(ride.get("currentLoc"));
					if (RideRoutes.IN_PROGRESS.equals(Json.str(ride, "status")) && last != null) {
						double travelled = Json.number(ride, "travelled", 0);
						for (double[] p : path) {
							travelled += Fares.distance(last, p);
							last = p;
						}
						ride.addProperty("travelled", travelled);
					}
					ride.add("currentLoc", Json.latLng(loc[0], loc[1]));
				}
			}
		}
		return user;
	}

	// endregion Drive sessions and location

	// region The driver's rides

	/** The level ids the driver serves: his online session's, else those of his vehicles. */
	private static List<String> servedLevels(RideState state, Store.User driver) {
		List<String> ids = new ArrayList<>();
		JsonObject s = state.onlineSession(driver._id);
		List<JsonObject> vehicles = new ArrayList<>();
		if (s != null) {
			vehicles.add(Json.obj(s, "vehicle"));
		} else {
			for (JsonObject v : state.store.vehicles.values()) {
				if (driver._id.equals(Json.str(v, "user"))) {
					vehicles.add(v);
				}
			}
		}
		for (JsonObject v : vehicles) {
			for (JsonElement e : Json.arr(v, "serviceLevels")) {
				ids.add(e.getAsString());
			}
		}
		return ids;
	}

	/** A ride no driver has taken that this driver may take (his levels, not declined, not rejected by the rider). */
	private static boolean availableTo(RideState state, JsonObject ride, Store.User driver) {
		if (!RideRoutes.SCHEDULED.equals(Json.str(ride, "status")) || Json.str(ride, "driverId") != null
		  || !servedLevels(state, driver).contains(Json.str(ride, "serviceLevelId"))) {
			return false;
		}
		JsonArray declined = Json.arr(ride, "declinedBy");
		if (declined != null && declined.contains(Json.tree(driver._id))) {
			return false;
		}
		for (JsonElement e : Json.arr(state.store.metadataOf(Json.str(ride, "riderId")), "rejectedDrivers")) {
			if (driver._id.equals(Json.str(e.getAsJsonObject(), "_id"))) {
				return false;
			}
		}
		return true;
	}

	/** The caller's (a driver's) ride, or 404. */
	private static JsonObject myRide(Req req, Store.User driver) {
		JsonObject ride = RideState.of(req.store).ride(req.path("rideId"));
		if (!driver._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("This ride is not yours");
		}
		return ride;
	}

	private static boolean hasType(String types, String type) {
		for (String t : types.split(",")) {
			if (t.trim().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * GET drivers/{driverId}/rides?type=accepted|available|future|onDemand|pending (comma separated;
	 * none = accepted and available), soonest first, paged by perPage/startId/startTime.
	 */
	private Object driverRides(Req req) {
		Store.User driver = req.driver();
		if (!driver._id.equals(req.path("driverId"))) {
			throw ApiError.bad(ErrorCodes.DENIED, "Only your own rides can be listed.");
		}
		RideState state = RideState.of(req.store);
		String types = req.queryOpt("type") == null ? "accepted,available" : req.queryOpt("type");
		long soon = Store.nowMillis() + ON_DEMAND_MS;
		Date from = null;
		if (req.queryOpt("startTime") != null) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
			f.setTimeZone(RideRoutes.zone(req.store));
			try {
				from = f.parse(req.queryOpt("startTime"));
			} catch (ParseException e) {
				throw ApiError.bad(400, "Bad startTime");
			}
		}
		List<JsonObject> rides = new ArrayList<>();
		for (JsonObject ride : req.store.rides.values()) {
			String status = Json.str(ride, "status");
			boolean mine = driver._id.equals(Json.str(ride, "driverId")) && RideRoutes.isActive(status);
			boolean open = availableTo(state, ride, driver);
			boolean onDemand = open && scheduled(ride).getTime() <= soon;
			if ((mine && hasType(types, "accepted")) || (mine && RideRoutes.SCHEDULED.equals(status) && hasType(types, "pending"))
			  || (open && hasType(types, "available")) || (onDemand && hasType(types, "onDemand")) || (open && !onDemand && hasType(types, "future"))) {
				if (from == null || !scheduled(ride).before(from)) {
					rides.add(ride);
				}
			}
		}
		rides.sort(Comparator.comparing(r -> Json.str(r, "scheduledTime")));
		int first = 0;
		String startId = req.queryOpt("startId");
		for (int i = 0; startId != null && i < rides.size(); i++) {
			if (startId.equals(Json.str(rides.get(i), "_id"))) {
				first = i + 1;
			}
		}
		int perPage = ServiceRoutes.parseInt(req.queryOpt("perPage"), 0);
		JsonArray answer = new JsonArray();
		for (int i = first; i < rides.size() && (perPage <= 0 || answer.size() < perPage); i++) {
			answer.add(state.driverView(rides.get(i)));
		}
		return answer;
	}

	private static Date scheduled(JsonObject ride) {
		SimpleDateFormat f = new SimpleDateFormat(Json.DATE_PATTERN, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(Json.str(ride, "scheduledTime"));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object rideDetails(Req req) {
		Store.User driver = req.driver();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		if (!driver._id.equals(Json.str(ride, "driverId")) && !availableTo(state, ride, driver)) {
			throw ApiError.notFound("No such ride");
		}
		return state.driverView(ride);
	}

	/** PUT .../fulfill: the driver, online, takes a ride of a level his vehicle serves. */
	private Object fulfill(Req req) {
		Store.User driver = req.driver();
		RideState state = RideState.of(req.store);
		JsonObject s = state.onlineSession(driver._id);
		if (s == null) {
			throw ApiError.bad(ErrorCodes.OFFLINE, "Go online before taking rides.");
		}
		JsonObject ride = state.ride(req.path("rideId"));
		if (!availableTo(state, ride, driver)) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "This ride is no longer available.");
		}
		ride.addProperty("driverId", driver._id);
		ride.add("driveSessionId", s.get("_id"));
		ride.addProperty("acceptedAt", Json.now());
		ride.add("currentLoc", s.get("currentLoc"));
		state.chat(Json.str(ride, "_id"));
		return state.driverView(ride);
	}

	/** PUT .../decline: an offered ride is not shown to this driver again; one he took goes back to the others. */
	private Object decline(Req req) {
		Store.User driver = req.driver();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		boolean mine = driver._id.equals(Json.str(ride, "driverId"));
		if (!mine && !availableTo(state, ride, driver) || !RideRoutes.SCHEDULED.equals(Json.str(ride, "status"))) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "This ride can't be declined now.");
		}
		if (mine) {
			ride.remove("driverId");
			ride.remove("driveSessionId");
			ride.remove("acceptedAt");
			ride.add("currentLoc", new JsonArray());
		}
		JsonArray declined = Json.arr(ride, "declinedBy");
		if (declined == null) {
			declined = new JsonArray();
			ride.add("declinedBy", declined);
		}
		declined.add(driver._id);
		return state.driverView(ride);
	}

	/** Moves the driver's ride to the next status, from one of the statuses given, noting the time. */
	private static Object step(Req req, String to, String timeKey, String... from) {
		JsonObject ride = myRide(req, req.driver());
		String status = Json.str(ride, "status");
		if (!Arrays.asList(from).contains(status)) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "A ride that is " + status.replace('_', ' ') + " can't be marked " + to.replace('_', ' ') + ".");
		}
		ride.addProperty("status", to);
		ride.addProperty(timeKey, Json.now());
		if (RideRoutes.IN_PROGRESS.equals(to)) {
			ride.addProperty("travelled", 0);
			ride.add("pickedUpAt", ride.get("currentLoc"));
		}
		return RideState.of(req.store).driverView(ride);
	}

	/**
	 * PUT .../end {distance (m), waitingTime (s), endLoc}: the ride is completed and priced from its
	 * pricing with the distance driven (the body's, else the one counted from location updates, else
	 * pickup to drop-off) and the time since the start; the charge follows the tip window.
	 */
	private Object end(Req req) {
		Store store = req.store;
		JsonObject ride = myRide(req, req.driver());
		if (!RideRoutes.IN_PROGRESS.equals(Json.str(ride, "status"))) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "Only a ride in progress can be ended.");
		}
		JsonObject body = req.json();
		double[] endLoc = Fares.latLng(body.get("endLoc"));
		if (endLoc == null) {
			endLoc = Fares.latLng(ride.get("currentLoc"));
		}
		if (endLoc == null) {
			endLoc = Fares.latLng(ride.get("destLoc"));
		}
		double[] pickedUp = Fares.latLng(ride.get("pickedUpAt"));
		if (pickedUp == null) {
			pickedUp = Fares.latLng(ride.get("startLoc"));
		}
		double meters = Json.number(body, "distance", 0);
		if (!(meters > 0)) {
			meters = Json.number(ride, "travelled", 0);
		}
		if (!(meters > 0) && endLoc != null) {
			meters = Fares.distance(pickedUp, endLoc);
		}
		long startedAt = scheduledKey(ride, "rideStartedTime").getTime();
		long now = Store.nowMillis();
		ride.addProperty("status", RideRoutes.COMPLETED);
		ride.addProperty("rideEndTime", Json.date(new Date(now)));
		ride.addProperty("distance", meters);
		ride.addProperty("durationSeconds", (int) Math.max(0, (now - startedAt) / 1000));
		ride.addProperty("waitingTime", Math.max(0, Json.integer(body, "waitingTime", Json.integer(ride, "waitingTime", 0))));
		if (endLoc != null) {
			ride.add("endLoc", Json.latLng(endLoc[0], endLoc[1]));
		}
		Fares.recompute(store, ride);
		Json.obj(ride, "transaction").addProperty("status", Billing.STATUS_PENDING);
		RideState state = RideState.of(store);
		state.chargeAfterTipWindow(ride);
		return state.driverView(ride);
	}

	private static Date scheduledKey(JsonObject ride, String key) {
		SimpleDateFormat f = new SimpleDateFormat(Json.DATE_PATTERN, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(Json.str(ride, key));
		} catch (ParseException | NullPointerException e) {
			return new Date(Store.nowMillis());
		}
	}

	/** PUT .../cancel: before pickup; once the driver has arrived it is the rider's no-show. */
	private Object cancel(Req req) {
		JsonObject ride = myRide(req, req.driver());
		String status = Json.str(ride, "status");
		if (!RideRoutes.isActive(status) || RideRoutes.IN_PROGRESS.equals(status)) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "A ride that is " + status.replace('_', ' ') + " can't be canceled.");
		}
		if (RideRoutes.ARRIVED.equals(status)) {
			RideRoutes.cancelRide(ride, RideRoutes.NO_SHOW, "driver", "The rider did not show up");
		} else {
			RideRoutes.cancelRide(ride, RideRoutes.CANCELED, "driver", "Canceled by the driver");
		}
		return RideState.of(req.store).driverView(ride);
	}

	/**
	 * PUT .../update: waiting time always; passengers and pickup time with the company's
	 * updateRideDetails permission; pricing and transaction with updateRidePricing.
	 */
	private Object updateRide(Req req) {
		Store store = req.store;
		JsonObject ride = myRide(req, req.driver());
		JsonObject body = req.json();
		JsonObject permissions = Json.obj(Json.obj(store.company, "settings"), "driver_permissions");
		if (Json.integer(Json.obj(ride, "transaction"), "status", 0) == Billing.STATUS_COMPLETE) {
			throw ApiError.bad(ErrorCodes.DENIED, "A charged ride can't be changed.");
		}
		if ((body.has("passengers") || body.has("scheduledTime")) && !Json.bool(permissions, "updateRideDetails")
		  || (body.has("pricing") || body.has("transaction")) && !Json.bool(permissions, "updateRidePricing")) {
			throw ApiError.bad(ErrorCodes.DENIED, "Your company does not let drivers change this.");
		}
		if (body.has("passengers")) {
			ride.addProperty("passengers", Json.integer(body, "passengers", 1));
		}
		if (body.has("scheduledTime")) {
			try {
				Date at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).parse(Json.str(body, "scheduledTime"));
				ride.addProperty("scheduledTime", Json.date(at));
				ride.addProperty("startTime", Json.date(at));
			} catch (ParseException e) {
				throw ApiError.bad(400, "Bad scheduledTime");
			}
		}
		if (body.has("waitingTime")) {
			ride.addProperty("waitingTime", Math.max(0, Json.integer(body, "waitingTime", 0)));
		}
		if (Json.obj(body, "pricing") != null) {
			JsonObject pricing = Json.obj(ride, "pricing");
			for (String key : Json.obj(body, "pricing").keySet()) {
				pricing.add(key, Json.obj(body, "pricing").get(key));
			}
		}
		if (Json.obj(body, "transaction") != null) {
			JsonObject t = Json.obj(body, "transaction").deepCopy();
			t.add("status", Json.obj(ride, "transaction").get("status"));
			t.add("payment_method", Json.obj(ride, "transaction").get("payment_method"));
			ride.add("transaction", t);
		} else {
			Fares.recompute(store, ride);
		}
		return RideState.of(store).driverView(ride);
	}

	/** GET driver/user/rides/history?skipNum: the driver's finished rides, latest first (DriveHistoryWrapper). */
	private Object history(Req req) {
		Store.User driver = req.driver();
		RideState state = RideState.of(req.store);
		List<JsonObject> done = new ArrayList<>();
		for (JsonObject ride : req.store.rides.values()) {
			if (driver._id.equals(Json.str(ride, "driverId")) && !RideRoutes.isActive(Json.str(ride, "status"))) {
				done.add(ride);
			}
		}
		done.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "scheduledTime")).reversed());
		int skip = Math.max(0, ServiceRoutes.parseInt(req.query("skipNum"), 0));
		JsonArray list = new JsonArray();
		for (int i = skip; i < done.size() && list.size() < RideRoutes.HISTORY_PAGE; i++) {
			list.add(state.historyRow(done.get(i)));
		}
		JsonObject answer = new JsonObject();
		answer.add("list", list);
		answer.addProperty("total", done.size());
		return answer;
	}

	// endregion The driver's rides

	// region Surcharges

	/**
	 * rides/{id}/surcharges names a ride (its surcharges), the company (GET: the surcharges its
	 * levels offer), or the calling driver (his ride under way), as the SDK's builders pass any of
	 * these.
	 */
	private Object surcharges(Req req) {
		Store.User user = req.user();
		String id = req.path("rideId");
		if (id.equals(Json.str(req.store.company, "_id"))) {
			JsonArray all = new JsonArray();
			for (JsonObject level : req.store.serviceLevels) {
				for (JsonElement e : Json.arr(level, "optionalSurcharges")) {
					if (!all.contains(e)) {
						all.add(e);
					}
				}
			}
			return all;
		}
		JsonObject ride = surchargeRide(req, user);
		return Json.arr(Json.obj(ride, "transaction"), "surcharges");
	}

	private static JsonObject surchargeRide(Req req, Store.User user) {
		String id = req.path("rideId");
		if (id.equals(user._id)) {
			JsonObject current = null;
			for (JsonObject ride : req.store.rides.values()) {
				if (user._id.equals(Json.str(ride, "driverId")) && (RideRoutes.isActive(Json.str(ride, "status"))
				  || Json.integer(Json.obj(ride, "transaction"), "status", 0) == Billing.STATUS_PENDING)) {
					current = ride;
				}
			}
			if (current == null) {
				throw ApiError.notFound("You have no ride under way");
			}
			return current;
		}
		JsonObject ride = RideState.of(req.store).ride(id);
		if (!user._id.equals(Json.str(ride, "driverId")) && !user._id.equals(Json.str(ride, "riderId"))) {
			throw ApiError.notFound("No such ride");
		}
		return ride;
	}

	/** POST (surchargeId null) adds, PUT changes, DELETE removes a surcharge the driver put on his ride. */
	private Object editSurcharge(Req req, String surchargeId) {
		Store.User driver = req.driver();
		JsonObject ride = surchargeRide(req, driver);
		if (!driver._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("This ride is not yours");
		}
		if (!Json.bool(Json.obj(Json.obj(req.store.company, "settings"), "driver_permissions"), "addSurcharges")) {
			throw ApiError.bad(ErrorCodes.DENIED, "Your company does not let drivers add surcharges.");
		}
		JsonObject t = Json.obj(ride, "transaction");
		if (Json.integer(t, "status", 0) == Billing.STATUS_COMPLETE) {
			throw ApiError.bad(ErrorCodes.DENIED, "A charged ride can't be changed.");
		}
		JsonArray lines = Json.arr(t, "surcharges");
		JsonObject surcharge = null;
		if (surchargeId == null) {
			surcharge = new JsonObject();
			surcharge.addProperty("_id", req.store.newId());
			surcharge.addProperty("driverEditable", true);
			surcharge.addProperty("taxable", false);
			surcharge.add("priceRules", new JsonArray());
			surcharge.addProperty("addedByDriver", true);
			lines.add(surcharge);
		} else {
			for (JsonElement e : lines) {
				if (surchargeId.equals(Json.str(e.getAsJsonObject(), "_id")) && Json.bool(e.getAsJsonObject(), "addedByDriver")) {
					surcharge = e.getAsJsonObject();
				}
			}
			if (surcharge == null) {
				throw ApiError.notFound("No such surcharge of yours on this ride");
			}
		}
		if (req.method.equals("DELETE")) {
			lines.remove(surcharge);
		} else {
			JsonObject body = req.json();
			surcharge.addProperty("description", req.bodyRequired("description"));
			surcharge.addProperty("amount", Math.max(0, Json.integer(body, "amount", 0)));
			surcharge.add("commissionRates", Json.arr(body, "commissionRates") == null ? new JsonArray() : Json.arr(body, "commissionRates"));
		}
		Fares.recompute(req.store, ride);
		return surcharge;
	}

	// endregion Surcharges

	// region Vehicles

	/** Whether a vehicle fits a search: its id, owner or the company's id, or text in its details. */
	private static boolean matches(Store store, JsonObject v, String query) {
		if (query == null) {
			return true;
		}
		if (query.equals(Json.str(v, "_id")) || query.equals(Json.str(v, "user")) || query.equals(Json.str(store.company, "_id"))) {
			return true;
		}
		String q = query.toLowerCase();
		for (String key : new String[]{"make", "model", "label", "licensePlate", "vehicleNumber", "color", "year", "type"}) {
			String value = Json.str(v, key);
			if (value != null && value.toLowerCase().contains(q)) {
				return true;
			}
		}
		return false;
	}

	/** The driver's own vehicles, or (company) every vehicle of the fleet; PAGE at a time after skipNum. */
	private Object vehicles(Req req, boolean company) {
		Store.User driver = req.driver();
		String query = req.queryOpt("searchQuery");
		int skip = Math.max(0, ServiceRoutes.parseInt(req.query("skipNum"), 0));
		JsonArray answer = new JsonArray();
		int seen = 0;
		for (JsonObject v : req.store.vehicles.values()) {
			if ((company || driver._id.equals(Json.str(v, "user"))) && matches(req.store, v, query) && seen++ >= skip && answer.size() < PAGE) {
				answer.add(v);
			}
		}
		return answer;
	}

	private Object createVehicle(Req req) {
		Store store = req.store;
		Store.User driver = req.driver();
		JsonObject body = req.json();
		String make = req.bodyRequired("make");
		String model = req.bodyRequired("model");
		JsonObject v = new JsonObject();
		v.addProperty("_id", store.newId());
		v.addProperty("user", driver._id);
		for (String key : new String[]{"color", "licensePlate", "year", "type"}) {
			v.addProperty(key, Json.str(body, key));
		}
		v.addProperty("make", make);
		v.addProperty("model", model);
		v.addProperty("label", make + " " + model);
		v.addProperty("vehicleNumber", String.valueOf(store.vehicles.size() + 1));
		v.addProperty("seats", Json.integer(body, "seats", 4));
		for (String key : new String[]{"luxury", "taxi", "wav"}) {
			v.addProperty(key, Json.bool(body, key));
		}
		v.addProperty("approvalStatus", 1);
		JsonArray levels = new JsonArray();
		for (JsonObject level : store.serviceLevels) {
			levels.add(level.get("_id"));
		}
		v.add("serviceLevels", levels);
		store.vehicles.put(Json.str(v, "_id"), v);
		return v;
	}

	private static JsonObject ownVehicle(Req req, Store.User driver) {
		JsonObject v = vehicle(req.store, req.path("vehicleId"));
		if (!driver._id.equals(Json.str(v, "user"))) {
			throw ApiError.bad(ErrorCodes.DENIED, "That vehicle is not yours.");
		}
		return v;
	}

	private Object deleteVehicle(Req req) {
		Store.User driver = req.driver();
		JsonObject v = ownVehicle(req, driver);
		JsonObject s = RideState.of(req.store).onlineSession(driver._id);
		if (s != null && Json.str(v, "_id").equals(Json.str(Json.obj(s, "vehicle"), "_id"))) {
			throw ApiError.bad(ErrorCodes.DENIED, "Go offline before removing the vehicle you are driving.");
		}
		req.store.vehicles.remove(Json.str(v, "_id"));
		return v;
	}

	/** POST driver/vehicles/{id}/photos (multipart part "picture"): the photo is served under /photos/. */
	private Object vehiclePhoto(Req req) {
		JsonObject v = ownVehicle(req, req.driver());
		Req.Part part = req.part("picture");
		if (part == null || part.data.length == 0) {
			throw ApiError.bad(400, "Missing picture");
		}
		String name = "vehicle-" + req.store.newId() + ".jpg";
		req.store.photos.put(name, part.data);
		v.addProperty("photo", req.store.baseUrl + "/photos/" + name);
		return v;
	}

	// endregion Vehicles
}
