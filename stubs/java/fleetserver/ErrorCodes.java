// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

/**
 * The "status" codes of error replies, the numbers the app's ErrorUtils knows.
 */
public final class ErrorCodes {
	public static final int API_KEY_WRONG = 2005;
	public static final int OUTSTANDING_BALANCE = 2102;
	public static final int NO_CARD = 2103;
	public static final int CARD_EXPIRED = 2104;
	public static final int CARD_FAILED = 2105;
	public static final int CREATE_CHARGE_FAILED = 2115;
	public static final int USER_EXISTS = 3001;
	public static final int INVALID_PASSWORD = 3101;
	public static final int NO_USER_EXISTS = 3102;
	public static final int DENIED = 4001;
	public static final int SESSION_NOT_FOUND = 4002;
	public static final int OFFLINE = 4003;
	public static final int RIDE_NOT_AVAILABLE = 4007;

	private ErrorCodes() {
	}
}
