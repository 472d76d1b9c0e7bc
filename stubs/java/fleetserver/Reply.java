// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

import java.nio.charset.StandardCharsets;

/**
 * A reply with its own HTTP code, content type or raw body. Handlers that answer plain JSON with
 * 200 just return the object instead.
 */
public class Reply {
	public final int httpCode;
	public final String contentType;
	public final byte[] body;

	public Reply(int httpCode, String contentType, byte[] body) {
		this.httpCode = httpCode;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply json(int httpCode, Object value) {
		return new Reply(httpCode, "application/json; charset=utf-8",
		  Json.GSON.toJson(Json.tree(value)).getBytes(StandardCharsets.UTF_8));
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String contentType, byte[] data) {
		return new Reply(200, contentType, data);
	}
}
