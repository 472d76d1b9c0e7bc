// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — the ride side's state (drive sessions, chats, quotes)
// and the ride as the rider's and the driver's apps read it.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One per Store. Rides themselves live in store.rides; this keeps what only the ride side needs.
 * All access happens under the store's lock (handlers, and the charge timer which takes it).
 */
final class RideState {
	private static final Map<Store, RideState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
	/** Runs the charges of ended rides when their tip window closes. */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "fleetserver-charges");
		t.setDaemon(true);
		return t;
	});

	final Store store;
	/** Drive sessions by id (DriveSession JSON + server fields "group", "serviceLevels"). */
	final Map<String, JsonObject> driveSessions = new LinkedHashMap<>();
	/** Chat JSON (riderChatUnread, driverChatUnread, messages) by ride id. */
	final Map<String, JsonObject> chats = new LinkedHashMap<>();
	/** Quotes answered, by id. */
	final Map<String, JsonObject> quotes = new LinkedHashMap<>();
	private int reservations = 10000;

	private RideState(Store store) {
		this.store = store;
	}

	static RideState of(Store store) {
		return STATES.computeIfAbsent(store, RideState::new);
	}

	String nextReservationNumber() {
		return "SBT-" + (++reservations);
	}

	// region Lookups

	/** The driver's online drive session, or null. */
	JsonObject onlineSession(String driverId) {
		for (JsonObject s : driveSessions.values()) {
			if (driverId.equals(Json.str(s, "driver")) && Json.integer(s, "active", 0) == 1) {
				return s;
			}
		}
		return null;
	}

	/** The ride with this id, or 404. */
	JsonObject ride(String rideId) {
		JsonObject ride = store.rides.get(rideId);
		if (ride == null) {
			throw ApiError.notFound("No such ride");
		}
		return ride;
	}

	/** The rider's own ride, or 404 (another rider's ride is not shown). */
	JsonObject riderRide(Store.User user, String rideId) {
		JsonObject ride = ride(rideId);
		if (!user._id.equals(Json.str(ride, "riderId"))) {
			throw ApiError.notFound("No such ride");
		}
		return ride;
	}

	/** The chat of a ride, made empty on first use. */
	JsonObject chat(String rideId) {
		return chats.computeIfAbsent(rideId, id -> {
			JsonObject c = new JsonObject();
			c.addProperty("riderChatUnread", 0);
			c.addProperty("driverChatUnread", 0);
			c.add("messages", new JsonArray());
			return c;
		});
	}

	// endregion Lookups

	// region Views

	/** The company as the app's Company (no server fields). */
	JsonObject companyJson() {
		JsonObject c = new JsonObject();
		for (String key : new String[]{"_id", "name", "createdAt", "settings"}) {
			c.add(key, store.company.get(key));
		}
		return c;
	}

	/** The RiderRide: the ride plus acceptedDriver {driver: the live drive session, chat} once taken. */
	JsonObject riderView(JsonObject ride) {
		JsonObject view = ride.deepCopy();
		JsonObject session = driveSessions.get(Json.str(ride, "driveSessionId"));
		if (session != null) {
			JsonObject accepted = new JsonObject();
			accepted.add("driver", session.deepCopy());
			accepted.add("chat", chat(Json.str(ride, "_id")).deepCopy());
			view.add("acceptedDriver", accepted);
		}
		return view;
	}

	/** The DriverRide: the rider's view plus the rider (a User) and the service level object. */
	JsonObject driverView(JsonObject ride) {
		JsonObject view = riderView(ride);
		Store.User rider = store.users.get(Json.str(ride, "riderId"));
		if (rider != null) {
			JsonObject r = rider.publicProfile();
			r.addProperty("phone", rider.phone);
			r.addProperty("phoneFormatted", rider.phoneFormatted);
			view.add("rider", r);
		}
		JsonObject level = Fares.level(store, Json.str(ride, "serviceLevelId"));
		if (level != null) {
			view.add("serviceLevel", level.deepCopy());
		}
		return view;
	}

	/** The driver's history row (RideNoAcceptedDriver): status flags and the level's id. */
	JsonObject historyRow(JsonObject ride) {
		JsonObject row = ride.deepCopy();
		String status = Json.str(ride, "status");
		row.addProperty("serviceLevel", Json.str(ride, "serviceLevelId"));
		row.add("rideCustomFields", ride.get("extras"));
		row.addProperty("statusConfirmed", Json.str(ride, "driverId") != null);
		row.addProperty("statusArrived", Json.str(ride, "arrivedAt") != null);
		row.addProperty("statusInProgress", "in_progress".equals(status));
		row.addProperty("statusComplete", "completed".equals(status));
		row.addProperty("statusRiderNoShow", "no_show".equals(status));
		JsonObject cancellation = Json.obj(ride, "cancellation");
		row.addProperty("statusDriverCancelled", cancellation != null && "driver".equals(Json.str(cancellation, "by")));
		row.addProperty("statusRiderCancelled", cancellation != null && "rider".equals(Json.str(cancellation, "by")));
		row.addProperty("statusRiderReported", Json.arr(ride, "reports") != null);
		return row;
	}

	static JsonArray list(Iterable<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) {
			a.add(e);
		}
		return a;
	}

	// endregion Views

	// region Charging

	/**
	 * Charges an ended ride once its tip window closes (system property fleetserver.tipWindowSeconds,
	 * default 300; 0 charges at once). Until then the rider may still tip; Billing.chargeRide leaves
	 * a ride that was paid meanwhile (driver-side charge call) alone.
	 */
	void chargeAfterTipWindow(JsonObject ride) {
		long seconds = Long.getLong("fleetserver.tipWindowSeconds", 300);
		if (seconds <= 0) {
			Billing.chargeRide(store, ride);
			return;
		}
		TIMER.schedule(() -> {
			synchronized (store) {
				if (Json.integer(Json.obj(ride, "transaction"), "status", 0) == Billing.STATUS_PENDING) {
					Billing.chargeRide(store, ride);
				}
			}
		}, seconds, TimeUnit.SECONDS);
	}

	// endregion Charging
}
