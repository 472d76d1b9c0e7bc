// Stand-in for the app's backend (no server of the product can be had here): the replacement
// server's payment rules (charging rides to the rider's primary card, failed rides, the booking
// check). There is no payment network here: a charge succeeds when the rider has a primary card that
// has not expired.
package fleetserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Hooks the ride endpoints call: bookingRefusal before a booking, chargeRide when a ride ends (and
 * for the driver-side charge call).
 */
public final class Billing {
	/** Transaction.status values of the app. */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_FAILED = 3;
	/** Transaction.payment_method values of the app. */
	public static final int METHOD_CREDIT = 0;
	public static final int METHOD_ACCOUNT = 2;

	private Billing() {
	}

	/**
	 * 0 when the rider may book on the given service level; 2102 when a ride of theirs is still
	 * unpaid (failed charge), 2103 when they have no card. A corporate level (levelType 1) is billed
	 * to its account, so it needs no card, though unpaid rides still refuse the booking.
	 */
	public static int bookingRefusal(Store store, Store.User user, JsonObject level) {
		if (!failedRides(store, user._id).isEmpty()) {
			return ErrorCodes.OUTSTANDING_BALANCE;
		}
		boolean corporate = level != null && Json.integer(level, "levelType", 0) == 1;
		if (!corporate && store.cardsOf(user._id).isEmpty()) {
			return ErrorCodes.NO_CARD;
		}
		return 0;
	}

	/** Throws the refusal of bookingRefusal as an error reply (HTTP 400, status 2102/2103). */
	public static void checkBooking(Store store, Store.User user, JsonObject level) {
		int code = bookingRefusal(store, user, level);
		if (code == ErrorCodes.OUTSTANDING_BALANCE) {
			throw ApiError.bad(code, "You have an outstanding balance from an earlier ride. Please update your payment method.");
		} else if (code == ErrorCodes.NO_CARD) {
			throw ApiError.bad(code, "Please add a credit card before booking.");
		}
	}

	/**
	 * Charges the ride's transaction "amount" (cents) to the rider's primary card, or for a
	 * corporate ride (levelType 1) to its account. Sets transaction.status to 2 (complete) or 3
	 * (failed) and payment_method, and records the server field "charge" {card, amount, at, error}.
	 * A ride already paid is left alone. Returns 0 when paid, else the error code (2103 no card, 2104
	 * card expired).
	 */
	public static int chargeRide(Store store, JsonObject ride) {
		return chargeRide(store, ride, null);
	}

	/** As above, to the given card of the rider instead of the primary one when card is not null. */
	public static int chargeRide(Store store, JsonObject ride, Store.Card card) {
		JsonObject transaction = Json.obj(ride, "transaction");
		if (transaction == null) {
			transaction = new JsonObject();
			ride.add("transaction", transaction);
		}
		if (Json.integer(transaction, "status", 0) == STATUS_COMPLETE) {
			return 0;
		}
		int amount = Json.integer(transaction, "amount", 0);
		JsonObject charge = new JsonObject();
		charge.addProperty("amount", amount);
		charge.addProperty("at", Json.now());
		ride.add("charge", charge);
		if (Json.integer(ride, "levelType", 0) == 1) {
			transaction.addProperty("payment_method", METHOD_ACCOUNT);
			transaction.addProperty("status", STATUS_COMPLETE);
			return 0;
		}
		transaction.addProperty("payment_method", METHOD_CREDIT);
		if (card == null) {
			card = store.primaryCard(Json.str(ride, "riderId"));
		}
		int code = 0;
		if (card == null) {
			code = ErrorCodes.NO_CARD;
			charge.addProperty("error", "No card on file");
		} else {
			charge.addProperty("card", card._id);
			if (isExpired(card)) {
				code = ErrorCodes.CARD_EXPIRED;
				card.failed = true;
				card.failure_reason = "Card expired";
				charge.addProperty("error", card.failure_reason);
			}
		}
		transaction.addProperty("status", code == 0 ? STATUS_COMPLETE : STATUS_FAILED);
		return code;
	}

	/** Whether the card's expiry month has passed (a card is good through its expiry month). */
	public static boolean isExpired(Store.Card card) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
		return card.expiration_year * 12 + card.expiration_month < current;
	}

	/** The rider's rides whose charge failed and is still unpaid, oldest first. */
	public static List<JsonObject> failedRides(Store store, String userId) {
		List<JsonObject> failed = new ArrayList<>();
		for (JsonObject ride : store.rides.values()) {
			if (userId.equals(Json.str(ride, "riderId"))
			  && Json.integer(Json.obj(ride, "transaction"), "status", 0) == STATUS_FAILED) {
				failed.add(ride);
			}
		}
		return failed;
	}

	/** Charges every failed ride of the rider again with the current primary card; returns those still unpaid. */
	public static List<JsonObject> reconcile(Store store, String userId) {
		for (JsonObject ride : failedRides(store, userId)) {
			chargeRide(store, ride);
		}
		return failedRides(store, userId);
	}
}
