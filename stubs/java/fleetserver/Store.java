// Stand-in for the app's backend (no server of the product can be had here): the replacement
// server's in-memory state, started from the seed file fleetserver-seed.json on the class path.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All state of one server. Handlers run one at a time (FleetServer locks the store), so plain
 * collections are used. Objects the app receives as they are (service levels, vehicles, rides,
 * ratings) are kept as JsonObjects in the app's field names; accounts, sessions and cards are
 * classes whose transient fields (password, owner...) never leave the server.
 */
public class Store {
	public static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(7);
	public static final long REFRESH_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

	public final String baseUrl;
	public final JsonObject seed;
	public final List<String> apiKeys = new ArrayList<>();
	/** GET app-configuration's answer (a list of AppConfig). */
	public final JsonArray appConfiguration;
	/** The fleet company as the app's Company, plus server fields (serviceArea, taxRate, coupons). */
	public final JsonObject company;
	/** ServiceLevel objects in seed order; each also carries "pricing" (Pricing) for quotes. */
	public final List<JsonObject> serviceLevels = new ArrayList<>();
	public final Map<String, CorporateAccount> corporateAccounts = new LinkedHashMap<>();
	/** Airline objects (active, fs, iata, icao, name). */
	public final JsonArray airlines;
	/** Users by id: riders (type 0) who signed up and the seeded drivers (type 1). */
	public final Map<String, User> users = new LinkedHashMap<>();
	/** Sessions by access token; refreshSessions by refresh token. */
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<String, Session> refreshSessions = new LinkedHashMap<>();
	/** Vehicle objects by id ("user" = the driver's user id). */
	public final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
	/** UserMetadata objects (locations, preferredDrivers, rejectedDrivers) by user id. */
	public final Map<String, JsonObject> metadata = new LinkedHashMap<>();
	/** Cards by owner's user id, in the order they were added. */
	public final Map<String, List<Card>> cards = new LinkedHashMap<>();
	/**
	 * Rides by id, each the RiderRide JSON the app parses plus the server field "riderId" (the
	 * rider's user id; "rider" is left free for the User object of the driver-side replies). Billing
	 * reads "riderId", "levelType", "transaction" (amount, status) and writes "transaction" (status,
	 * payment_method) and the server field "charge".
	 */
	public final Map<String, JsonObject> rides = new LinkedHashMap<>();
	/** Rating objects plus server fields "about" (rated user's id) and "aboutRole" ("driver"/"rider"). */
	public final List<JsonObject> ratings = new ArrayList<>();
	/** Uploaded images by file name, served at baseUrl + "/photos/" + name. */
	public final Map<String, byte[]> photos = new LinkedHashMap<>();
	public final List<PasswordReset> passwordResets = new ArrayList<>();
	private long idCounter;

	// region Entities

	public static class User {
		public static final int TYPE_RIDER = 0;
		public static final int TYPE_DRIVER = 1;

		public String _id;
		public String email;
		public String firstName;
		public String lastName;
		public String phone;
		public String phoneCountryCode;
		public String phoneFormatted;
		public String photo;
		public int type;
		public String createdAt;
		public List<Double> currentLoc = new ArrayList<>();
		public String firebaseToken;
		transient String password;
		/** Ids of the corporate accounts this user joined. */
		public transient List<String> corporateAccounts = new ArrayList<>();

		public boolean checkPassword(String given) {
			return password != null && password.equals(given);
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/** Sets the E.164 phone and derives the country and national format the app shows. */
		public void setPhone(String phone) {
			this.phone = phone;
			this.phoneCountryCode = null;
			this.phoneFormatted = phone;
			if (phone == null) {
				return;
			}
			String digits = phone.replaceAll("[^0-9]", "");
			if (phone.startsWith("+1") || (digits.length() == 11 && digits.startsWith("1"))) {
				String national = digits.substring(1);
				phoneCountryCode = national.startsWith("242") ? "BS" : "US";
				if (national.length() == 10) {
					phoneFormatted = "(" + national.substring(0, 3) + ") " + national.substring(3, 6) + "-" + national.substring(6);
				}
			} else if (phone.startsWith("+44")) {
				phoneCountryCode = "GB";
				phoneFormatted = "0" + digits.substring(2);
			}
		}

		/** The profile other users may see (no e-mail, phone or tokens). */
		public JsonObject publicProfile() {
			JsonObject o = new JsonObject();
			o.addProperty("_id", _id);
			o.addProperty("firstName", firstName);
			o.addProperty("lastName", lastName);
			o.addProperty("photo", photo);
			o.addProperty("type", type);
			o.addProperty("createdAt", createdAt);
			o.add("currentLoc", Json.array(currentLoc));
			return o;
		}
	}

	/** The app's Session; user is filled in when answered. */
	public static class Session {
		public String token;
		public Date expires;
		public String refreshToken;
		public Date refreshTokenExpires;
		public User user;
		public transient String userId;
		/** The device object of the login/signup/refresh body, which identifies the session for PUT session. */
		public transient JsonObject device;
		public transient boolean ended;
	}

	/** The app's Card; userId stays on the server. */
	public static class Card {
		public String _id;
		public String label;
		public String brand;
		public String failure_reason;
		public String type;
		public String number;
		public String last_four;
		public int expiration_year;
		public int expiration_month;
		public boolean primary;
		public boolean is_verified;
		public boolean failed;
		public transient String userId;
	}

	/** The app's CorporateAccount; the number and e-mail domains stay on the server. */
	public static class CorporateAccount {
		public String _id;
		public String image;
		public String businessName;
		public transient String accountNumber;
		public transient List<String> emailDomains = new ArrayList<>();
	}

	public static class PasswordReset {
		public String email;
		public String redirectURL;
		/** The temporary password a reset e-mail would carry; null for an e-mail with no account. */
		public String tempPassword;
		public Date createdAt;
		public boolean used;
	}

	// endregion Entities

	private Store(String baseUrl, JsonObject seed) {
		this.baseUrl = baseUrl;
		this.seed = seed;
		for (JsonElement e : seed.getAsJsonArray("apiKeys")) {
			apiKeys.add(e.getAsString());
		}
		appConfiguration = seed.getAsJsonArray("appConfiguration");
		company = seed.getAsJsonObject("company");
		airlines = seed.getAsJsonArray("airlines");
		for (JsonElement e : seed.getAsJsonArray("corporateAccounts")) {
			JsonObject o = e.getAsJsonObject();
			CorporateAccount a = Json.GSON.fromJson(o, CorporateAccount.class);
			a.accountNumber = Json.str(o, "accountNumber");
			for (JsonElement d : o.getAsJsonArray("emailDomains")) {
				a.emailDomains.add(d.getAsString().toLowerCase());
			}
			corporateAccounts.put(a._id, a);
		}
		for (JsonElement e : seed.getAsJsonArray("serviceLevels")) {
			JsonObject level = e.getAsJsonObject().deepCopy();
			// A corporate level names its account by id in the seed; the app gets the account object.
			String accountId = Json.str(level, "corporateAccount");
			if (accountId != null) {
				level.add("corporateAccount", Json.tree(corporateAccounts.get(accountId)));
			}
			serviceLevels.add(level);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = Json.GSON.fromJson(o, User.class);
			u.setPassword(Json.str(o, "password"));
			u.setPhone(u.phone);
			if (u.createdAt == null) {
				u.createdAt = Json.now();
			}
			users.put(u._id, u);
		}
		for (JsonElement e : seed.getAsJsonArray("vehicles")) {
			JsonObject v = e.getAsJsonObject();
			vehicles.put(Json.str(v, "_id"), v);
		}
	}

	/** Reads the seed from the class path; "{base}" in its text becomes baseUrl. */
	public static Store load(String baseUrl) {
		try (InputStream in = Store.class.getResourceAsStream("/fleetserver-seed.json")) {
			if (in == null) {
				throw new IllegalStateException("fleetserver-seed.json is not on the class path (stubs/data)");
			}
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl);
			return new Store(baseUrl, JsonParser.parseString(text).getAsJsonObject());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// region Ids and time

	/** A new 24-hex-digit id (time + counter), unique within this server. */
	public String newId() {
		return String.format("%08x%016x", nowMillis() / 1000, ++idCounter);
	}

	/**
	 * The wall clock, read through java.time so that a test sandbox that fakes
	 * System.currentTimeMillis (Robolectric) does not change the server's time.
	 */
	public static long nowMillis() {
		return java.time.Instant.now().toEpochMilli();
	}

	/** A new random token. */
	public static String newToken() {
		return java.util.UUID.randomUUID().toString().replace("-", "") + java.util.UUID.randomUUID().toString().substring(0, 8);
	}

	// endregion Ids and time

	// region Users and sessions

	public User userByEmail(String email) {
		if (email == null) {
			return null;
		}
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	/** Starts a session for the user (login, signup, refresh). */
	public Session createSession(User user, JsonObject device) {
		Session s = new Session();
		long now = nowMillis();
		s.token = newToken();
		s.expires = new Date(now + TOKEN_LIFETIME_MS);
		s.refreshToken = newToken();
		s.refreshTokenExpires = new Date(now + REFRESH_LIFETIME_MS);
		s.userId = user._id;
		s.device = device;
		sessions.put(s.token, s);
		refreshSessions.put(s.refreshToken, s);
		return s;
	}

	/** The session of an access token if it was not ended and has not expired, else null. */
	public Session liveSession(String token) {
		Session s = sessions.get(token);
		return s == null || s.ended || s.expires.getTime() < nowMillis() ? null : s;
	}

	public void endSession(Session s) {
		s.ended = true;
		sessions.remove(s.token);
		refreshSessions.remove(s.refreshToken);
	}

	/** The session as the app's Session JSON, with its user. */
	public JsonObject sessionJson(Session s) {
		s.user = users.get(s.userId);
		JsonObject o = Json.GSON.toJsonTree(s).getAsJsonObject();
		s.user = null;
		return o;
	}

	/** The user's metadata, created empty on first use. */
	public JsonObject metadataOf(String userId) {
		return metadata.computeIfAbsent(userId, id -> {
			JsonObject m = new JsonObject();
			m.add("locations", new JsonArray());
			m.add("preferredDrivers", new JsonArray());
			m.add("rejectedDrivers", new JsonArray());
			return m;
		});
	}

	// endregion Users and sessions

	// region Cards

	/** The user's cards (a live list). */
	public List<Card> cardsOf(String userId) {
		return cards.computeIfAbsent(userId, id -> new ArrayList<>());
	}

	/** The user's card with the given id, or null. */
	public Card card(String userId, String cardId) {
		for (Card c : cardsOf(userId)) {
			if (c._id.equals(cardId)) {
				return c;
			}
		}
		return null;
	}

	public Card primaryCard(String userId) {
		for (Card c : cardsOf(userId)) {
			if (c.primary) {
				return c;
			}
		}
		return null;
	}

	// endregion Cards

	// region Places

	/** Great-circle distance in metres between two [lat, lng] points. */
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
		  + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Whether a point lies in the company's service area (seed company.serviceArea). */
	public boolean inServiceArea(double lat, double lng) {
		JsonObject area = Json.obj(company, "serviceArea");
		JsonArray center = Json.arr(area, "center");
		return distanceMeters(lat, lng, center.get(0).getAsDouble(), center.get(1).getAsDouble())
		  <= Json.number(area, "radiusMeters", 0);
	}

	// endregion Places
}
