// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — service levels for a place, nearby drivers and quotes.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * GET services/for_location and service_levels (guests), drivers/nearby and ride/quote. Guests (no
 * token) see the retail levels; a rider also sees the corporate levels of accounts they joined or
 * whose e-mail domain is theirs.
 */
class ServiceRoutes implements Routes {
	/** How far from the point online drivers are shown. */
	static final double NEARBY_METERS = 50000;

	@Override
	public void register(FleetServer server) {
		server.route("GET", "services/for_location", this::serviceLevels);
		server.route("GET", "service_levels", this::serviceLevels);
		server.route("GET", "drivers/nearby", this::nearbyDrivers);
		server.route("GET", "ride/quote", this::quote);
	}

	/** Whether the user (null = guest) may book this level. */
	static boolean mayUse(Store store, Store.User user, JsonObject level) {
		if (Json.integer(level, "levelType", 0) != 1) {
			return true;
		}
		if (user == null) {
			return false;
		}
		String accountId = Json.str(Json.obj(level, "corporateAccount"), "_id");
		if (user.corporateAccounts.contains(accountId)) {
			return true;
		}
		Store.CorporateAccount account = store.corporateAccounts.get(accountId);
		String email = user.email == null ? "" : user.email.toLowerCase();
		return account != null && email.contains("@") && account.emailDomains.contains(email.substring(email.indexOf('@') + 1));
	}

	/** The level the user asked for; 400 when unknown, 4001 when it is another account's. */
	static JsonObject usableLevel(Store store, Store.User user, String levelId) {
		JsonObject level = Fares.level(store, levelId);
		if (level == null) {
			throw ApiError.bad(400, "Unknown service level");
		}
		if (!mayUse(store, user, level)) {
			throw ApiError.bad(ErrorCodes.DENIED, "This service is only for members of " + Json.str(Json.obj(level, "corporateAccount"), "businessName") + ".");
		}
		return level;
	}

	private Object serviceLevels(Req req) {
		Store.User user = req.userOrGuest();
		double[] at = req.latLng("startLoc[]");
		JsonArray levels = new JsonArray();
		if (at == null) {
			throw ApiError.bad(400, "Missing startLoc");
		}
		if (!req.store.inServiceArea(at[0], at[1])) {
			return levels;
		}
		for (JsonObject level : req.store.serviceLevels) {
			if (mayUse(req.store, user, level)) {
				JsonObject copy = level.deepCopy();
				copy.remove("pricing");
				levels.add(copy);
			}
		}
		return levels;
	}

	/** Online drive sessions within NEARBY_METERS of the point, nearest first. */
	static List<JsonObject> sessionsNear(RideState state, double[] at) {
		List<JsonObject> near = new ArrayList<>();
		for (JsonObject s : state.driveSessions.values()) {
			double[] loc = Fares.latLng(s.get("currentLoc"));
			if (Json.integer(s, "active", 0) == 1 && loc != null && Fares.distance(loc, at) <= NEARBY_METERS) {
				near.add(s);
			}
		}
		near.sort(Comparator.comparingDouble(s -> Fares.distance(Fares.latLng(s.get("currentLoc")), at)));
		return near;
	}

	private Object nearbyDrivers(Req req) {
		req.userOrGuest();
		double[] at = req.latLng("startLoc[]");
		if (at == null) {
			throw ApiError.bad(400, "Missing startLoc");
		}
		JsonArray drivers = new JsonArray();
		for (JsonObject s : sessionsNear(RideState.of(req.store), at)) {
			JsonObject d = new JsonObject();
			d.add("_id", s.get("_id"));
			d.add("currentLoc", s.get("currentLoc"));
			d.add("currentLocBearing", s.get("currentLocBearing"));
			d.add("vehicle", s.get("vehicle"));
			drivers.add(d);
		}
		return drivers;
	}

	private Object quote(Req req) {
		Store.User user = req.userOrGuest();
		String levelId = req.queryOpt("serviceLevel");
		if (levelId == null) {
			throw ApiError.bad(400, "Choose a service level");
		}
		JsonObject level = usableLevel(req.store, user, levelId);
		double[] start = req.latLng("startLoc[]");
		double[] dest = req.latLng("destLoc[]");
		int passengers = Math.max(1, parseInt(req.queryOpt("passengers"), 1));
		JsonArray optional = Fares.optionalSurcharges(level, req.queryAll("transaction[optionalSurcharges][]"));
		boolean valid = start != null && dest != null;
		double meters = valid ? Fares.distance(start, dest) : 0;
		int seconds = Fares.durationSeconds(meters);
		JsonObject pricing = Json.obj(level, "pricing");
		JsonObject t = Fares.transaction(req.store, pricing, meters, seconds, passengers, optional, null, req.queryOpt("couponCode"), 0, 0);

		RideState state = RideState.of(req.store);
		JsonObject quote = new JsonObject();
		quote.addProperty("_id", req.store.newId());
		quote.add("pricing", pricing);
		JsonArray etas = new JsonArray();
		if (start != null) {
			for (JsonObject s : sessionsNear(state, start)) {
				if (Json.arr(s, "serviceLevels").contains(level.get("_id"))) {
					JsonObject eta = new JsonObject();
					eta.add("driveSession", s.get("_id"));
					eta.addProperty("duration", Fares.durationSeconds(Fares.distance(Fares.latLng(s.get("currentLoc")), start)));
					etas.add(eta);
				}
			}
		}
		quote.add("etas", etas);
		quote.addProperty("duration", seconds);
		quote.addProperty("distance", meters);
		for (String key : new String[]{"subtotal", "surcharge", "tax", "tip", "fee", "discount"}) {
			quote.add(key, t.get(key));
		}
		quote.add("total", t.get("amount"));
		quote.addProperty("validEstimate", valid);
		quote.addProperty("serviceLevel", levelId);
		state.quotes.put(quote.get("_id").getAsString(), quote);
		return quote;
	}

	static int parseInt(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
