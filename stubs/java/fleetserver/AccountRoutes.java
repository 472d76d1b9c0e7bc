// Stand-in for the app's backend (no server of the product can be had here): the replacement
// server's account endpoints (signup, login, sessions, profile and photo, passwords, metadata, app
// configuration, corporate accounts, public profiles and ratings) and the image/page files the
// answers link to.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Part 1 of the API (issue 6).
 */
class AccountRoutes implements Routes {

	@Override
	public void register(FleetServer server) {
		server.route("GET", "app-configuration", req -> req.store.appConfiguration);
		server.route("POST", "signup", this::signup);
		server.route("PUT", "login", this::login);
		server.route("PUT", "user/password/forgot", this::forgotPassword);
		server.route("PUT", "user/password/reset", this::changeTemporaryPassword);
		server.route("POST", "session/refresh", this::refreshSession);
		server.route("PUT", "session", this::updateSession);
		server.route("PUT", "logout", this::logout);
		server.route("GET", "user/profile", req -> req.user());
		server.route("PUT", "user/update", this::updateUser);
		server.route("PUT", "user/photo", this::updatePhoto);
		server.route("PUT", "user/password/change", this::changePassword);
		server.route("GET", "user/metadata", req -> req.store.metadataOf(req.user()._id));
		server.route("PUT", "user/metadata", this::updateMetadata);
		server.route("GET", "user/{userId}/profile", req -> {
			req.user();
			return someone(req.store, req.path("userId")).publicProfile();
		});
		server.route("GET", "user/{userId}/ratings/driver", req -> ratings(req, "driver"));
		server.route("GET", "user/{userId}/ratings/rider", req -> ratings(req, "rider"));
		server.route("GET", "corporate/for_email", this::corporateAccounts);
		server.route("POST", "corporate/join", this::joinCorporateAccount);
		// Files the answers link to (no API key: Glide and browsers send none).
		server.route("GET", "/photos/{name}", this::photo);
		server.route("GET", "/images/{name}", this::image);
		server.route("GET", "/pages/{name}", this::page);
		// The password-reset e-mails sent to an address (the stand-in's mailbox, read by tests).
		server.route("GET", "/mail/{email}", this::mail);
	}

	// region Accounts and sessions

	private Object signup(Req req) {
		Store store = req.store;
		String email = req.bodyRequired("email").trim();
		String password = req.bodyRequired("password");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw ApiError.bad(400, "Please enter a valid e-mail address.");
		}
		if (store.userByEmail(email) != null) {
			throw ApiError.bad(ErrorCodes.USER_EXISTS, "An account with this e-mail already exists.");
		}
		Store.User u = new Store.User();
		u._id = store.newId();
		u.type = Store.User.TYPE_RIDER;
		u.email = email;
		u.setPassword(password);
		u.firstName = req.bodyStr("firstName");
		u.lastName = req.bodyStr("lastName");
		u.setPhone(req.bodyStr("phone"));
		u.createdAt = Json.now();
		u.firebaseToken = pushToken(req.json());
		store.users.put(u._id, u);
		return store.sessionJson(store.createSession(u, Json.obj(req.json(), "device")));
	}

	private Object login(Req req) {
		Store store = req.store;
		Store.User u = store.userByEmail(req.bodyRequired("email"));
		if (u == null) {
			throw ApiError.bad(ErrorCodes.NO_USER_EXISTS, "No account exists for this e-mail.");
		}
		if (!u.checkPassword(req.bodyStr("password"))) {
			throw ApiError.bad(ErrorCodes.INVALID_PASSWORD, "The password is not correct.");
		}
		String pushToken = pushToken(req.json());
		if (pushToken != null) {
			u.firebaseToken = pushToken;
		}
		return store.sessionJson(store.createSession(u, Json.obj(req.json(), "device")));
	}

	/** The push token of a body: "firebaseToken", or "pushToken" in the legacy bodies. */
	private static String pushToken(JsonObject body) {
		String token = Json.str(body, "firebaseToken");
		return token != null ? token : Json.str(body, "pushToken");
	}

	private Object forgotPassword(Req req) {
		Store store = req.store;
		String email = req.bodyRequired("email").trim();
		Store.PasswordReset reset = new Store.PasswordReset();
		reset.email = email;
		reset.redirectURL = req.bodyStr("redirectURL");
		reset.createdAt = new Date();
		// Only an existing account gets a temporary password; the answer is the same either way.
		if (store.userByEmail(email) != null) {
			reset.tempPassword = Store.newToken().substring(0, 10);
		}
		store.passwordResets.add(reset);
		return null;
	}

	/** The temporary-password change: {temp_password, new_password, confirm_new_password}. */
	private Object changeTemporaryPassword(Req req) {
		Store store = req.store;
		String temp = req.bodyRequired("temp_password");
		String password = req.bodyRequired("new_password");
		if (!password.equals(req.bodyStr("confirm_new_password"))) {
			throw ApiError.bad(400, "The new passwords do not match.");
		}
		for (Store.PasswordReset reset : store.passwordResets) {
			if (!reset.used && temp.equals(reset.tempPassword)) {
				Store.User u = store.userByEmail(reset.email);
				reset.used = true;
				u.setPassword(password);
				return u;
			}
		}
		throw ApiError.bad(ErrorCodes.INVALID_PASSWORD, "The temporary password is not valid.");
	}

	private Object refreshSession(Req req) {
		Store store = req.store;
		Store.Session old = store.refreshSessions.get(req.bodyRequired("refreshToken"));
		if (old == null || old.refreshTokenExpires.getTime() < Store.nowMillis()) {
			throw ApiError.unauthorized("Invalid or expired refresh token");
		}
		Store.User u = store.users.get(old.userId);
		store.endSession(old);
		String pushToken = req.bodyStr("firebaseToken");
		if (pushToken != null) {
			u.firebaseToken = pushToken;
		}
		JsonObject device = Json.obj(req.json(), "device");
		return store.sessionJson(store.createSession(u, device != null ? device : old.device));
	}

	/**
	 * PUT session carries no token in the app (only the device and the push token): the session is
	 * the newest live one started from the same device. A token header, when sent, names it instead.
	 */
	private Object updateSession(Req req) {
		Store store = req.store;
		Store.Session session = null;
		String token = req.header(Req.HEADER_ACCESS_TOKEN);
		if (token != null && !token.isEmpty()) {
			session = req.session();
		} else {
			JsonObject device = Json.obj(req.json(), "device");
			for (Store.Session s : store.sessions.values()) {
				if (device != null && device.equals(s.device) && store.liveSession(s.token) != null) {
					session = s;
				}
			}
		}
		if (session == null) {
			throw new ApiError(404, ErrorCodes.SESSION_NOT_FOUND, "No session found for this device.");
		}
		String pushToken = req.bodyStr("firebaseToken");
		if (pushToken != null) {
			store.users.get(session.userId).firebaseToken = pushToken;
		}
		return store.sessionJson(session);
	}

	private Object logout(Req req) {
		req.store.endSession(req.session());
		return null;
	}

	// endregion Accounts and sessions

	// region Profile

	private Object updateUser(Req req) {
		Store.User u = req.user();
		JsonObject body = req.json();
		String email = Json.str(body, "email");
		if (email != null && !email.equalsIgnoreCase(u.email)) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				throw ApiError.bad(400, "Please enter a valid e-mail address.");
			}
			if (req.store.userByEmail(email) != null) {
				throw ApiError.bad(ErrorCodes.USER_EXISTS, "An account with this e-mail already exists.");
			}
			u.email = email.trim();
		}
		if (Json.str(body, "firstName") != null) {
			u.firstName = Json.str(body, "firstName");
		}
		if (Json.str(body, "lastName") != null) {
			u.lastName = Json.str(body, "lastName");
		}
		if (Json.str(body, "phone") != null) {
			u.setPhone(Json.str(body, "phone"));
		}
		if (Json.str(body, "firebaseToken") != null) {
			u.firebaseToken = Json.str(body, "firebaseToken");
		}
		return u;
	}

	/** Multipart part "picture": stored and named by the profile's photo URL. */
	private Object updatePhoto(Req req) {
		Store store = req.store;
		Store.User u = req.user();
		Req.Part picture = req.part("picture");
		if (picture == null || picture.data.length == 0) {
			throw ApiError.bad(400, "No picture sent.");
		}
		String name = u._id + "-" + store.newId() + ".jpg";
		store.photos.put(name, picture.data);
		u.photo = store.baseUrl + "/photos/" + name;
		return null;
	}

	private Object changePassword(Req req) {
		Store.User u = req.user();
		if (!u.checkPassword(req.bodyStr("current_password"))) {
			throw ApiError.bad(ErrorCodes.INVALID_PASSWORD, "The current password is not correct.");
		}
		u.setPassword(req.bodyRequired("new_password"));
		return u;
	}

	/**
	 * Replaces each list the body carries. Drivers are named by "_id" and answered as their public
	 * profiles; a driver put on one list leaves the other unless both lists were sent.
	 */
	private Object updateMetadata(Req req) {
		Store store = req.store;
		JsonObject meta = store.metadataOf(req.user()._id);
		JsonObject body = req.json();
		JsonArray locations = Json.arr(body, "locations");
		if (locations != null) {
			JsonArray saved = new JsonArray();
			for (JsonElement e : locations) {
				JsonObject l = e.getAsJsonObject();
				if (Json.str(l, "label") == null) {
					throw ApiError.bad(400, "A saved location needs a label.");
				}
				saved.add(l);
			}
			meta.add("locations", saved);
		}
		String[][] lists = {{"preferredDrivers", "rejectedDrivers"}, {"rejectedDrivers", "preferredDrivers"}};
		for (String[] pair : lists) {
			JsonArray given = Json.arr(body, pair[0]);
			if (given == null) {
				continue;
			}
			JsonArray drivers = new JsonArray();
			List<String> ids = new ArrayList<>();
			for (JsonElement e : given) {
				String id = Json.str(e.getAsJsonObject(), "_id");
				Store.User d = store.users.get(id);
				if (d == null || d.type != Store.User.TYPE_DRIVER) {
					throw ApiError.bad(ErrorCodes.NO_USER_EXISTS, "No such driver: " + id);
				}
				if (!ids.contains(id)) {
					ids.add(id);
					drivers.add(d.publicProfile());
				}
			}
			meta.add(pair[0], drivers);
			if (Json.arr(body, pair[1]) == null) {
				JsonArray other = new JsonArray();
				for (JsonElement e : meta.getAsJsonArray(pair[1])) {
					if (!ids.contains(Json.str(e.getAsJsonObject(), "_id"))) {
						other.add(e);
					}
				}
				meta.add(pair[1], other);
			}
		}
		return meta;
	}

	private static Store.User someone(Store store, String userId) {
		Store.User u = store.users.get(userId);
		if (u == null) {
			throw ApiError.notFound("No such user");
		}
		return u;
	}

	/** Ratings the user received as a driver or as a rider, newest first. */
	private Object ratings(Req req, String role) {
		req.user();
		String userId = someone(req.store, req.path("userId"))._id;
		JsonArray out = new JsonArray();
		for (int i = req.store.ratings.size() - 1; i >= 0; i--) {
			JsonObject r = req.store.ratings.get(i);
			if (userId.equals(Json.str(r, "about")) && role.equals(Json.str(r, "aboutRole"))) {
				out.add(r);
			}
		}
		return out;
	}

	// endregion Profile

	// region Corporate accounts

	/** The accounts of the rider's e-mail domain and those they joined. */
	private Object corporateAccounts(Req req) {
		Store.User u = req.user();
		String domain = u.email.substring(u.email.indexOf('@') + 1).toLowerCase();
		List<Store.CorporateAccount> out = new ArrayList<>();
		for (Store.CorporateAccount a : req.store.corporateAccounts.values()) {
			if (a.emailDomains.contains(domain) || u.corporateAccounts.contains(a._id)) {
				out.add(a);
			}
		}
		return out;
	}

	private Object joinCorporateAccount(Req req) {
		Store.User u = req.user();
		String number = req.bodyRequired("accountNumber").trim();
		for (Store.CorporateAccount a : req.store.corporateAccounts.values()) {
			if (a.accountNumber.equalsIgnoreCase(number)) {
				if (!u.corporateAccounts.contains(a._id)) {
					u.corporateAccounts.add(a._id);
				}
				return a;
			}
		}
		throw ApiError.notFound("No corporate account has the number " + number + ".");
	}

	// endregion Corporate accounts

	// region Files

	private Object photo(Req req) {
		byte[] data = req.store.photos.get(req.path("name"));
		if (data == null) {
			throw ApiError.notFound("No such photo");
		}
		return Reply.bytes("image/jpeg", data);
	}

	/** Placeholder art for the seed's image URLs: a solid square, its colour taken from the name. */
	private Object image(Req req) throws IOException {
		String name = req.path("name");
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Reply.bytes("image/png", out.toByteArray());
	}

	/** The app configuration's pages (terms, privacy, how it works). */
	private Object page(Req req) {
		String name = req.path("name").replace(".html", "");
		JsonObject config = req.store.appConfiguration.get(0).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : config.entrySet()) {
			if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().endsWith("/pages/" + req.path("name"))) {
				String title = Json.str(req.store.company, "name") + ": " + name.replace('-', ' ');
				return Reply.html("<html><head><title>" + title + "</title></head><body><h1>" + title
				  + "</h1><p>Questions: " + Json.str(config, "email") + ", " + Json.str(config, "phone") + ".</p></body></html>");
			}
		}
		throw ApiError.notFound("No such page");
	}

	private Object mail(Req req) {
		List<Store.PasswordReset> out = new ArrayList<>();
		for (Store.PasswordReset reset : req.store.passwordResets) {
			if (reset.email.equalsIgnoreCase(req.path("email"))) {
				out.add(reset);
			}
		}
		return out;
	}

	// endregion Files
}
