// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

/**
 * Answers one request. The result becomes the reply: a Reply as it is, null as {} with 200, any
 * other object as its JSON with 200. A refusal is thrown as an ApiError.
 */
public interface Handler {
	Object handle(Req req) throws Exception;
}
