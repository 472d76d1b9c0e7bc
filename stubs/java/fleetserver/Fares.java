// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — distances, trip durations and fares from the service
// levels' pricing.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Fares are worked out from a level's Pricing (cents): base fare + distance rate per mile/km +
 * duration rate per rateDurationPrecision seconds + rate per passenger, at least the minimum fare.
 * Chosen optional surcharges follow their first price rule ("variable" = a fraction of the fare,
 * any other type = its cost in cents), a coupon gives the discount, and the company's tax rate
 * applies to the discounted fare, taxable surcharges and waiting time.
 */
final class Fares {
	/** Average road speed used for trip durations (40 km/h). */
	static final double SPEED_MPS = 40000 / 3600.0;
	static final double METERS_PER_MILE = 1609.344;

	private Fares() {
	}

	static double distance(double[] a, double[] b) {
		return Store.distanceMeters(a[0], a[1], b[0], b[1]);
	}

	/** The driving time in seconds for a distance in metres. */
	static int durationSeconds(double meters) {
		return (int) Math.round(meters / SPEED_MPS);
	}

	/** The initial bearing in degrees (0 = north, clockwise) from a to b. */
	static float bearing(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	/** A [lat, lng] JSON array as a pair, or null when it does not hold two numbers. */
	static double[] latLng(JsonElement e) {
		if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) {
			return null;
		}
		JsonArray a = e.getAsJsonArray();
		try {
			return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
		} catch (RuntimeException notNumbers) {
			return null;
		}
	}

	/** The service level with this id, or null. */
	static JsonObject level(Store store, String id) {
		for (JsonObject level : store.serviceLevels) {
			if (level.get("_id").getAsString().equals(id)) {
				return level;
			}
		}
		return null;
	}

	/** The company's coupon with this code (case-insensitive); a 400 refusal for an unknown code. */
	static JsonObject coupon(Store store, String code) {
		if (code == null || code.trim().isEmpty()) {
			return null;
		}
		for (JsonElement e : Json.arr(store.company, "coupons")) {
			if (Json.str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) {
				return e.getAsJsonObject();
			}
		}
		throw ApiError.bad(400, "The coupon code " + code.trim() + " is not valid.");
	}

	/** The level's optional surcharges with these ids, in the level's order; an unknown id is refused. */
	static JsonArray optionalSurcharges(JsonObject level, List<String> ids) {
		JsonArray chosen = new JsonArray();
		for (String id : ids) {
			JsonObject found = null;
			for (JsonElement e : Json.arr(level, "optionalSurcharges")) {
				if (id.equals(Json.str(e.getAsJsonObject(), "_id"))) {
					found = e.getAsJsonObject();
				}
			}
			if (found == null) {
				throw ApiError.bad(400, "The surcharge " + id + " is not offered with " + Json.str(level, "name") + ".");
			}
			chosen.add(found.deepCopy());
		}
		return chosen;
	}

	/**
	 * The app's Transaction for a trip: the fare (subtotal), the chosen optional surcharges
	 * (optionalSurcharges) priced as line items in surcharges together with any surcharges a driver
	 * added (extraSurcharges, kept as they are), discount, waiting, tax, tip and the total amount.
	 */
	static JsonObject transaction(Store store, JsonObject pricing, double meters, int seconds, int passengers,
	                              JsonArray optional, JsonArray extraSurcharges, String couponCode, int waitingSeconds, int tip) {
		double units = meters / (Json.integer(pricing, "rateDistanceUnit", 0) == 1 ? 1000 : METERS_PER_MILE);
		int precision = Math.max(1, Json.integer(pricing, "rateDurationPrecision", 60));
		long fare = Json.integer(pricing, "baseFare", 0)
		  + Math.round(Json.integer(pricing, "rateDistance", 0) * units)
		  + Math.round(Json.integer(pricing, "rateDuration", 0) * (double) seconds / precision)
		  + (long) Json.integer(pricing, "ratePerPassenger", 0) * Math.max(1, passengers);
		int subtotal = (int) Math.max(Json.integer(pricing, "minimumFare", 0), fare);

		int discount = 0;
		JsonObject coupon = coupon(store, couponCode);
		if (coupon != null) {
			discount = "variable".equals(Json.str(coupon, "type"))
			  ? (int) Math.round(subtotal * Json.number(coupon, "value", 0))
			  : Math.min(subtotal, Json.integer(coupon, "value", 0));
		}

		JsonArray lines = new JsonArray();
		int surcharge = 0;
		int taxable = subtotal - discount;
		for (JsonElement e : optional) {
			JsonObject s = e.getAsJsonObject().deepCopy();
			JsonArray rules = Json.arr(s, "priceRules");
			if (rules != null && rules.size() > 0) {
				JsonObject rule = rules.get(0).getAsJsonObject();
				double cost = Json.number(rule, "cost", 0);
				s.addProperty("amount", "variable".equals(Json.str(rule, "type")) ? (int) Math.round(subtotal * cost) : (int) Math.round(cost));
			}
			lines.add(s);
		}
		if (extraSurcharges != null) {
			lines.addAll(extraSurcharges);
		}
		for (JsonElement e : lines) {
			int amount = Json.integer(e.getAsJsonObject(), "amount", 0);
			surcharge += amount;
			if (Json.bool(e.getAsJsonObject(), "taxable")) {
				taxable += amount;
			}
		}
		int waiting = (int) Math.round(Json.integer(pricing, "rateWaiting", 0) * waitingSeconds / 60.0);
		taxable += waiting;
		int tax = (int) Math.round(taxable * Json.number(store.company, "taxRate", 0));

		JsonObject t = new JsonObject();
		t.addProperty("subtotal", subtotal);
		t.addProperty("discount", discount);
		t.addProperty("surcharge", surcharge);
		t.add("surcharges", lines);
		t.add("optionalSurcharges", optional);
		t.addProperty("waiting", waiting);
		t.addProperty("tolls", 0);
		t.addProperty("fee", 0);
		t.addProperty("tax", tax);
		t.addProperty("tip", tip);
		t.addProperty("amount", subtotal - discount + surcharge + waiting + tax + tip);
		return t;
	}

	/**
	 * Works the ride's transaction out again from the ride as it stands (distance, durationSeconds,
	 * passengers, coupon, chosen and driver-added surcharges, waitingTime, tip), keeping its payment
	 * status and method.
	 */
	static void recompute(Store store, JsonObject ride) {
		JsonObject old = Json.obj(ride, "transaction");
		JsonArray extra = new JsonArray();
		JsonArray lines = Json.arr(old, "surcharges");
		for (JsonElement e : lines == null ? new JsonArray() : lines) {
			if (Json.bool(e.getAsJsonObject(), "addedByDriver")) {
				extra.add(e);
			}
		}
		JsonObject t = transaction(store, Json.obj(ride, "pricing"), Json.number(ride, "distance", 0),
		  Json.integer(ride, "durationSeconds", 0), Json.integer(ride, "passengers", 1), Json.arr(old, "optionalSurcharges"),
		  extra, Json.str(ride, "couponCode"), Json.integer(ride, "waitingTime", 0), Json.integer(old, "tip", 0));
		t.add("status", old.get("status"));
		t.add("payment_method", old.get("payment_method"));
		ride.add("transaction", t);
	}
}
