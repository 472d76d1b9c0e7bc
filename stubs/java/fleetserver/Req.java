// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the handlers see it: method, path parameters, query parameters (keys and values
 * percent-decoded, so "startLoc%5B%5D" is read as "startLoc[]"), headers, the body as JSON
 * whatever the Content-Type, multipart parts, and the caller's session.
 */
public class Req {
	public static final String HEADER_API_KEY = "X-Api-Key";
	public static final String HEADER_ACCESS_TOKEN = "X-Access-Token";

	public final String method;
	public final String path;
	public final FleetServer server;
	public final Store store;
	final HttpExchange exchange;
	final Map<String, String> pathParams = new LinkedHashMap<>();
	private final Map<String, List<String>> query = new LinkedHashMap<>();
	private final byte[] body;
	private JsonObject json;
	private Map<String, Part> parts;

	/** One part of a multipart/form-data body. */
	public static class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	Req(FleetServer server, HttpExchange exchange) throws IOException {
		this.server = server;
		this.store = server.store;
		this.exchange = exchange;
		this.method = exchange.getRequestMethod().toUpperCase();
		this.path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}
		this.body = readAll(exchange.getRequestBody());
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// region Parameters

	/** A path parameter, e.g. "id" of "ride/{id}" (already percent-decoded). */
	public String path(String name) {
		return pathParams.get(name);
	}

	/** The first value of a query parameter, or null. */
	public String query(String name) {
		List<String> values = query.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** Like query, but "" and the text "null" (what Uri.Builder writes for a null) count as absent. */
	public String queryOpt(String name) {
		String v = query(name);
		return v == null || v.isEmpty() || v.equals("null") ? null : v;
	}

	/** Every value of a repeated query parameter, e.g. queryAll("startLoc[]"). */
	public List<String> queryAll(String name) {
		List<String> values = query.get(name);
		return values == null ? Collections.emptyList() : values;
	}

	/** A coordinate pair sent as two repeated parameters (e.g. "startLoc[]"), or null. */
	public double[] latLng(String name) {
		List<String> v = queryAll(name);
		if (v.size() < 2) {
			return null;
		}
		try {
			return new double[]{Double.parseDouble(v.get(0)), Double.parseDouble(v.get(1))};
		} catch (NumberFormatException e) {
			throw ApiError.bad(400, "Bad coordinate in " + name);
		}
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	// endregion Parameters

	// region Body

	public byte[] body() {
		return body;
	}

	/** The body parsed as a JSON object, whatever the Content-Type; an empty body gives {}. */
	public JsonObject json() {
		if (json == null) {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.isEmpty()) {
				json = new JsonObject();
			} else {
				try {
					JsonElement e = JsonParser.parseString(text);
					if (!e.isJsonObject()) {
						throw ApiError.bad(400, "Body is not a JSON object");
					}
					json = e.getAsJsonObject();
				} catch (com.google.gson.JsonParseException e) {
					throw ApiError.bad(400, "Body is not JSON");
				}
			}
		}
		return json;
	}

	/** A string member of the JSON body, or null. */
	public String bodyStr(String key) {
		return Json.str(json(), key);
	}

	/** A string member of the JSON body that must be present and not empty. */
	public String bodyRequired(String key) {
		String v = bodyStr(key);
		if (v == null || v.isEmpty()) {
			throw ApiError.bad(400, "Missing " + key);
		}
		return v;
	}

	/** A part of a multipart/form-data body by name, or null. */
	public Part part(String name) {
		if (parts == null) {
			parts = Multipart.parse(header("Content-Type"), body);
		}
		return parts.get(name);
	}

	// endregion Body

	// region Caller

	/** The session of the X-Access-Token header; 401 when it is missing or not a live session. */
	public Store.Session session() {
		String token = header(HEADER_ACCESS_TOKEN);
		if (token == null || token.isEmpty()) {
			throw ApiError.unauthorized("Missing access token");
		}
		Store.Session s = store.liveSession(token);
		if (s == null) {
			throw ApiError.unauthorized("Invalid or expired access token");
		}
		return s;
	}

	/** The logged-in user (rider or driver); 401 without a good token. */
	public Store.User user() {
		return store.users.get(session().userId);
	}

	/** The logged-in user, or null for a guest (no token header). A bad token is still 401. */
	public Store.User userOrGuest() {
		String token = header(HEADER_ACCESS_TOKEN);
		return token == null || token.isEmpty() ? null : user();
	}

	/** The logged-in user, who must be a driver (status 4001 otherwise). */
	public Store.User driver() {
		Store.User u = user();
		if (u.type != Store.User.TYPE_DRIVER) {
			throw ApiError.bad(ErrorCodes.DENIED, "Only drivers may do this");
		}
		return u;
	}

	// endregion Caller
}
