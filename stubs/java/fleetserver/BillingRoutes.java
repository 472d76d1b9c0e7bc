// Stand-in for the app's backend (no server of the product can be had here): the replacement
// server's card and payment endpoints. Cards come from the Stripe stand-in's token ids; no payment
// network is reached.
package fleetserver;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part 3 of the API (issue 8): cards, failed rides and their reconciliation, the driver-side
 * charge call. The charge rules themselves are in Billing.
 */
class BillingRoutes implements Routes {
	/**
	 * The Stripe stand-in's token id: "tok_", the brand word (visa, mastercard, amex, discover, jcb
	 * or diners), the last four digits, the expiry month and the four-digit expiry year, joined by
	 * underscores, as in tok_visa_4242_12_2031.
	 */
	private static final Pattern TOKEN = Pattern.compile("tok_([A-Za-z]+)_(\\d{4})_(\\d{1,2})_(\\d{4})");

	/** The token's brand word and the card brand name shown to the rider. */
	private static final Map<String, String> BRANDS = Map.of("visa", "Visa", "mastercard", "MasterCard",
	  "amex", "American Express", "discover", "Discover", "jcb", "JCB", "diners", "Diners Club");

	@Override
	public void register(FleetServer server) {
		server.route("GET", "billing/user/cards", req -> req.store.cardsOf(req.user()._id));
		server.route("POST", "billing/user/cards", this::createCard);
		server.route("PUT", "billing/user/cards/{cardId}", this::updateCard);
		server.route("DELETE", "billing/user/cards/{cardId}", this::deleteCard);
		server.route("PUT", "billing/user/cards/{cardId}/primary", this::setPrimary);
		server.route("GET", "billing/user/rides/failed", req -> Billing.failedRides(req.store, req.user()._id));
		server.route("POST", "billing/user/rides/failed/reconcile", req -> Billing.reconcile(req.store, req.user()._id));
		server.route("PUT", "driver/rides/{rideId}/charge", this::driverCharge);
		// The card overload of BuildChargeRideRequest: UrlHelper's group-scoped charge URL, given the
		// ride id where the group id goes and the card id where the ride id goes.
		server.route("POST", "groups/{rideId}/rides/{cardId}/charge", this::driverCharge);
	}

	private Object createCard(Req req) {
		Store.User u = req.user();
		String token = req.bodyRequired("token");
		// A real Stripe token id is an opaque string that carries none of the card's details,
		// which Stripe returns with the token object. Here the brand, last four digits and expiry
		// are read from the id itself, so a token of any other form is refused.
		Matcher m = TOKEN.matcher(token);
		if (!m.matches()) {
			throw ApiError.bad(ErrorCodes.CARD_FAILED, "The card could not be read.");
		}
		List<Store.Card> cards = req.store.cardsOf(u._id);
		Store.Card card = new Store.Card();
		card._id = req.store.newId();
		card.userId = u._id;
		card.brand = BRANDS.getOrDefault(m.group(1).toLowerCase(Locale.US), "Unknown");
		card.last_four = m.group(2);
		card.type = "credit";
		card.label = req.bodyStr("label") == null ? "" : req.bodyStr("label");
		setExpiry(card, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
		card.is_verified = true;
		card.primary = cards.isEmpty();
		cards.add(card);
		return card;
	}

	private static void setExpiry(Store.Card card, int month, int year) {
		if (month < 1 || month > 12 || year < 1000) {
			throw ApiError.bad(400, "The expiry date is not valid.");
		}
		int oldMonth = card.expiration_month;
		int oldYear = card.expiration_year;
		card.expiration_month = month;
		card.expiration_year = year;
		if (Billing.isExpired(card)) {
			card.expiration_month = oldMonth;
			card.expiration_year = oldYear;
			throw ApiError.bad(ErrorCodes.CARD_EXPIRED, "This card has expired.");
		}
		card.failed = false;
		card.failure_reason = null;
	}

	/** The card named in the path, of the given user. */
	private static Store.Card pathCard(Req req, String userId) {
		Store.Card card = req.store.card(userId, req.path("cardId"));
		if (card == null) {
			throw ApiError.notFound("No such card");
		}
		return card;
	}

	private static Store.Card ownCard(Req req) {
		return pathCard(req, req.user()._id);
	}

	/** {expiration_month, expiration_year, label}. */
	private Object updateCard(Req req) {
		Store.Card card = ownCard(req);
		JsonObject body = req.json();
		if (body.has("expiration_month") || body.has("expiration_year")) {
			setExpiry(card, Json.integer(body, "expiration_month", card.expiration_month),
			  Json.integer(body, "expiration_year", card.expiration_year));
		}
		if (Json.str(body, "label") != null) {
			card.label = Json.str(body, "label");
		}
		return card;
	}

	/** Removes the card; when it was the primary one the oldest remaining card becomes primary. */
	private Object deleteCard(Req req) {
		Store.Card card = ownCard(req);
		List<Store.Card> cards = req.store.cardsOf(card.userId);
		cards.remove(card);
		if (card.primary && !cards.isEmpty()) {
			cards.get(0).primary = true;
		}
		return card;
	}

	private Object setPrimary(Req req) {
		Store.Card card = ownCard(req);
		List<Store.Card> cards = req.store.cardsOf(card.userId);
		for (Store.Card c : cards) {
			c.primary = c == card;
		}
		return cards;
	}

	/**
	 * The driver-side charge of an ended ride, {paymentMethod, email_receipt}: 1 (cash) settles it
	 * in the car, anything else charges as at ride end, to the rider's card named in the path if
	 * any. Answers the ride with its rider (the app's DriverEndedRide); a charge that fails is
	 * refused with its code and leaves the ride failed.
	 */
	private Object driverCharge(Req req) {
		Store.User driver = req.driver();
		JsonObject ride = req.store.rides.get(req.path("rideId"));
		if (ride == null || !driver._id.equals(Json.str(ride, "driverId"))) {
			throw ApiError.notFound("No such ride");
		}
		if (!"completed".equals(Json.str(ride, "status"))) {
			throw ApiError.bad(ErrorCodes.RIDE_NOT_AVAILABLE, "The ride has not ended.");
		}
		int method = Json.integer(req.json(), "paymentMethod", Billing.METHOD_CREDIT);
		JsonObject transaction = Json.obj(ride, "transaction");
		if (method == 1 && transaction != null && Json.integer(transaction, "status", 0) != Billing.STATUS_COMPLETE) {
			transaction.addProperty("payment_method", 1);
			transaction.addProperty("status", Billing.STATUS_COMPLETE);
		}
		Store.Card card = req.path("cardId") == null ? null : pathCard(req, Json.str(ride, "riderId"));
		int code = Billing.chargeRide(req.store, ride, card);
		if (code != 0) {
			throw ApiError.bad(code, code == ErrorCodes.NO_CARD ? "The rider has no card." : "The rider's card has expired.");
		}
		JsonObject out = ride.deepCopy();
		out.add("rider", Json.tree(req.store.users.get(Json.str(ride, "riderId"))));
		return out;
	}
}
