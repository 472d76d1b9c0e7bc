// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — the chat between a ride's rider and its driver.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * One chat per ride once a driver took it. Each side reads it (its unread count drops to 0) and
 * sends to it (the other side's unread count goes up).
 */
class ChatRoutes implements Routes {
	@Override
	public void register(FleetServer server) {
		server.route("GET", "ride/{rideId}/{driveSessionId}/messages", req -> riderChat(req, null));
		server.route("POST", "ride/{rideId}/{driveSessionId}/messages/send", req -> riderChat(req, req.bodyRequired("message")));
		server.route("GET", "driver/rides/{rideId}/messages", req -> driverChat(req, null));
		server.route("POST", "driver/rides/{rideId}/messages/send", req -> driverChat(req, req.bodyRequired("message")));
	}

	/** The rider's side: the path names the ride and the drive session of its driver. */
	private Object riderChat(Req req, String message) {
		Store.User rider = req.user();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.riderRide(rider, req.path("rideId"));
		if (Json.str(ride, "driveSessionId") == null || !Json.str(ride, "driveSessionId").equals(req.path("driveSessionId"))) {
			throw ApiError.bad(ErrorCodes.SESSION_NOT_FOUND, "This driver is not on the ride.");
		}
		return talk(state, ride, rider, message, "riderChatUnread", "driverChatUnread");
	}

	private Object driverChat(Req req, String message) {
		Store.User driver = req.driver();
		RideState state = RideState.of(req.store);
		JsonObject ride = state.ride(req.path("rideId"));
		if (!driver._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("This ride is not yours");
		}
		return talk(state, ride, driver, message, "driverChatUnread", "riderChatUnread");
	}

	/** Marks the chat read for the caller; with a message, adds it and counts it unread for the other side. */
	private static JsonObject talk(RideState state, JsonObject ride, Store.User from, String message, String mine, String theirs) {
		JsonObject chat = state.chat(Json.str(ride, "_id"));
		chat.addProperty(mine, 0);
		if (message != null) {
			if (!RideRoutes.isActive(Json.str(ride, "status"))) {
				throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "The chat of a finished ride is closed.");
			}
			JsonObject m = new JsonObject();
			m.addProperty("user", from._id);
			m.addProperty("name", from.firstName);
			m.addProperty("message", message);
			m.addProperty("createdAt", Json.now());
			JsonArray messages = chat.getAsJsonArray("messages");
			messages.add(m);
			chat.addProperty(theirs, Json.integer(chat, theirs, 0) + 1);
		}
		return chat;
	}
}
