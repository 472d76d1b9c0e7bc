// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

/**
 * A refusal, answered as {"error": message, "status": status} with the HTTP code httpCode.
 */
public class ApiError extends RuntimeException {
	public final int httpCode;
	public final int status;

	public ApiError(int httpCode, int status, String message) {
		super(message);
		this.httpCode = httpCode;
		this.status = status;
	}

	/** A refused request (HTTP 400) with the app's error code, e.g. 3101. */
	public static ApiError bad(int status, String message) {
		return new ApiError(400, status, message);
	}

	public static ApiError notFound(String message) {
		return new ApiError(404, 404, message);
	}

	/** Missing, unknown, expired or logged-out token: the only use of 401. */
	public static ApiError unauthorized(String message) {
		return new ApiError(401, 401, message);
	}
}
