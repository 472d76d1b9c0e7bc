package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 *  Credit card utility functions.
 *
 */
public class CardUtils {
	/**
	 * Status codes compared against LantaraError.getStatus(); ErrorHelper offers several of them
	 * to the app's callback before showing a message.
	 */
	public static final int CODE_APIKEYWRONG			= 2005;
	public static final int CODE_BOOKING_HOLD_FAILED	= 3731;
	public static final int CODE_BOOKING_PREPAY_FAILED	= 3732;
	public static final int CODE_CARD_EXPIRED			= 2104;
	public static final int CODE_CARD_FAILED			= 2105;
	public static final int CODE_CREATE_CHARGE_FAILED	= 2115;
	public static final int CODE_DRIVERNOTVERIFIED		= 2004;
	public static final int CODE_GENERAL_PAYMENT_FAILURE= 3730;
	public static final int CODE_NOGROUPSELECTED		= 2003;
	public static final int CODE_NO_CARD				= 2103;
	public static final int CODE_OUTSTANDING_BALANCE	= 2102;

	/**
	 * Gets the total amount owed by a list of rides.
	 * @param rides List of rides to calculate total owed.
	 * @return Total amount for a list of rides.
	 */
	public static int calculateBalance(List<Ride> rides) {
		int total = 0;
		if (rides != null) {
			for(Ride ride: rides) {
				// Rides without a transaction, and zero or negative amounts, add nothing; a null
				// list gives 0. E.g. amounts 500, -200 and 300 total 800.
				if (ride.getTransaction() != null && ride.getTransaction().getAmount() > 0) {
					total += ride.getTransaction().getAmount();
				}
			}
		}
		return total;
	}
	/**
	 * Gets a user friendly error message for credit card errors.
	 * @param ctx Context to access string resources.
	 * @param status Error code from the backend.
	 * @return User friendly string of the error code.
	 */
	public static String getNoticeText (Context ctx, int status) {
		// General and prepay failures share one message; any other code, including outstanding
		// balance and charge-creation failure, gets the unknown-card message.
		switch (status) {
			case CODE_NO_CARD 			: return ctx.getString(R.string.no_credit_card_message);
			case CODE_CARD_EXPIRED		: return ctx.getString(R.string.card_expired_message);
			case CODE_CARD_FAILED		: return ctx.getString(R.string.card_declined_message);
			case CODE_GENERAL_PAYMENT_FAILURE:
			case CODE_BOOKING_PREPAY_FAILED:
				return ctx.getString(R.string.card_not_charged);
			case CODE_BOOKING_HOLD_FAILED:
				return ctx.getString(R.string.card_failed_authorization);
			default 					: return ctx.getString(R.string.error_card_unknown_message);
		}
	}

    /**
     * Get the list of unpaid rides, grouped by the currency, and currency totals among
     * all of the unpaid rides.
     *
     * @param rides List of unpaid rides.
     * @return A List of rides grouped by the currency type, and an aggregated total cost among all
     * rides,
     */
    public static List<UnpaidRides> getUnpaidRides(List<Ride> rides) {
        List<UnpaidRides> unpaidRides = new ArrayList<UnpaidRides>();
        HashMap<String, ArrayList<Integer>> grouped =
            new HashMap<String, ArrayList<Integer>>();
        for (Ride ride: rides) {
            // Rides with no pricing, currency or transaction are left out entirely, from both the
            // count and the total.
            if (ride != null && ride.getPricing() != null &&
                ride.getPricing().getCurrency() != null && ride.getTransaction() != null) {
                if (!grouped.containsKey(ride.getPricing().getCurrency())) {
                    ArrayList<Integer> tArray = new ArrayList<Integer>();
                    tArray.add(ride.getTransaction().getAmount());
                    grouped.put(ride.getPricing().getCurrency(), tArray);
                } else {
                    grouped.get(ride.getPricing().getCurrency())
                        .add(ride.getTransaction().getAmount());
                }
            }
        }
        // Output order follows HashMap iteration, so currencies come back in no fixed order.
        Iterator<String> iter = grouped.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            ArrayList<Integer> tArray = grouped.get(key);
            UnpaidRides unpaid = new UnpaidRides();
            unpaid.setCurrency(key);
            unpaid.setCount(tArray.size());
            // E.g. USD amounts 500 and 700 give an entry with count 2 and total 1200.
            for(Integer total: tArray) {
                unpaid.setTotal(unpaid.getTotal() + total);
            }
            unpaidRides.add(unpaid);
        }
        return unpaidRides;
    }

	/**
	 * Whether  a list of failed rides is in a single currency type.
	 * @param rides List of failed rides.
	 * @return Whether a list of failed rides is in a single currency type.
	 */
	public static boolean hasSingleCurrencyFailedRides(List<Ride> rides) {
		// An empty list throws here, so callers must pass at least one ride. If the first ride has
		// no currency, the check is skipped and true is returned.
		Ride first = rides.get(0);
		if (first != null && first.getPricing() != null && first.getPricing()
			.getCurrency() != null) {
			String currency = first.getPricing().getCurrency();
			for (Ride ride : rides) {
				if (ride != null && ride.getPricing() != null &&
					ride.getPricing().getCurrency() != null) {
					// Rides missing pricing or currency are ignored, not treated as a mismatch.
					if (!ride.getPricing().getCurrency().contentEquals(currency)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Check if card expired.
	 * @param card Card object from the backend.
	 * @return Whether card has expired.
	 */
	public static boolean isCardExpired(Card card) {
		// Validate the year
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so add 1 to compare with the card's 1-12 month.
		int month = now.get(Calendar.MONTH) + 1;
		// A card stays valid through its expiration month; one expiring this month is not expired.
		return card.getExpirationYear() < year ||
			card.getExpirationYear() == year && card.getExpirationMonth() < month;
	}

    /**
     * Get the text string to display a card that failed either because it has expired, or because
     * it has been denied.
     *
     * @param context Activity context.
     * @param card A card object to get the status of.
     * @return A human readable string saying whether the card has expired or was declined.
     */
    public static String getFailedReasonString(Context context, Card card) {
        return context.getString(isCardExpired(card) ? R.string.card_expired_caps :
            R.string.card_declined_caps);
    }

	/**
	 * Checks if card has failed or expired.
	 * @param card Card object from the backend.
	 * @return Whether card has failed or expired
	 */
	public static boolean isCardFailed(Card card) {
		// A card counts as failed when the backend flagged it or its expiry date has passed on the
		// device clock.
		return card.isFailed() || isCardExpired(card);
	}
}
