// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver" — the directions answer MapsDownloadTask fetches (the app
// asks the maps directions service for a route's duration; with lantara.directions.base set it
// asks this server instead).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng: one route of one leg and one
 * step, in the directions service's JSON shape (routes[0].legs[0].duration {text, value},
 * distance, steps[].polyline.points, overview_polyline), with the distance between the points and
 * the driving time worked out from it.
 */
class DirectionsRoutes implements Routes {
	@Override
	public void register(FleetServer server) {
		server.route("GET", "/maps/api/directions/json", this::directions);
	}

	private static double[] point(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Object directions(Req req) {
		// Only "lat,lng" pairs are read here, and any key or other query parameter is ignored. The
		// real directions service also takes addresses and place names, and it refuses a request
		// that lacks an API key.
		double[] from = point(req.query("origin"));
		double[] to = point(req.query("destination"));
		JsonObject answer = new JsonObject();
		// The real service gives geocoded_waypoints one entry for each of the origin and
		// destination; here it is always an empty array.
		answer.add("geocoded_waypoints", new JsonArray());
		JsonArray routes = new JsonArray();
		answer.add("routes", routes);
		if (from == null || to == null) {
			answer.addProperty("status", "INVALID_REQUEST");
			answer.addProperty("error_message", "origin and destination must be given as lat,lng");
			return answer;
		}
		double meters = Fares.distance(from, to);
		int seconds = Fares.durationSeconds(meters);
		String polyline = encode(from, to);

		JsonObject step = new JsonObject();
		step.add("distance", textValue(String.format(Locale.US, "%.1f km", meters / 1000), (int) Math.round(meters)));
		step.add("duration", textValue(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
		step.add("start_location", location(from));
		step.add("end_location", location(to));
		JsonObject line = new JsonObject();
		line.addProperty("points", polyline);
		step.add("polyline", line);
		step.addProperty("travel_mode", "DRIVING");
		step.addProperty("html_instructions", "Drive to the destination");
		JsonArray steps = new JsonArray();
		steps.add(step);

		JsonObject leg = new JsonObject();
		leg.add("distance", step.get("distance"));
		leg.add("duration", step.get("duration"));
		leg.add("start_location", step.get("start_location"));
		leg.add("end_location", step.get("end_location"));
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);

		JsonObject route = new JsonObject();
		route.addProperty("summary", "Direct");
		route.add("legs", legs);
		route.add("overview_polyline", line);
		JsonObject bounds = new JsonObject();
		bounds.add("northeast", location(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}));
		bounds.add("southwest", location(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
		route.add("bounds", bounds);
		route.add("warnings", new JsonArray());
		route.add("waypoint_order", new JsonArray());
		routes.add(route);
		answer.addProperty("status", "OK");
		return answer;
	}

	private static JsonObject textValue(String text, int value) {
		JsonObject o = new JsonObject();
		o.addProperty("text", text);
		o.addProperty("value", value);
		return o;
	}

	private static JsonObject location(double[] p) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", p[0]);
		o.addProperty("lng", p[1]);
		return o;
	}

	/** The points in the encoded polyline format (1e5 steps, zig-zag, 5-bit chunks + 63). */
	static String encode(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			chunk(out, lat - lastLat);
			chunk(out, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void chunk(StringBuilder out, long delta) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
