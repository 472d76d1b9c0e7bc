// Stand-in for the app's backend (no server of the product can be had here): the replacement API
// server the app and its tests talk to. State is kept in memory, starting from the seed file
// fleetserver-seed.json on the class path. Only the JDK's HTTP server and Gson are used.
package fleetserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1. Requests are matched by method and path pattern ("ride/{id}"; patterns
 * without a leading "/" are under /v1.1/), checked for the X-Api-Key header (API paths only), and
 * handled one at a time, so handlers can use the Store without further locking.
 */
public class FleetServer {
	public static final String API_PREFIX = "/v1.1/";

	final Store store;
	private final HttpServer http;
	private final ExecutorService executor;
	private final String baseUrl;
	private final List<Route> routes = new ArrayList<>();

	private static class Route {
		final String method;
		final String[] segments;
		final boolean api;
		final Handler handler;
		final int literals;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.api = !pattern.startsWith("/");
			String full = api ? API_PREFIX + pattern : pattern;
			this.segments = full.substring(1).split("/");
			this.handler = handler;
			int n = 0;
			for (String s : segments) {
				if (!s.startsWith("{")) {
					n++;
				}
			}
			this.literals = n;
		}

		/** The path parameters when the path fits the pattern, else null. */
		Map<String, String> match(String[] path) {
			if (path.length != segments.length) {
				return null;
			}
			Map<String, String> params = new HashMap<>();
			for (int i = 0; i < path.length; i++) {
				String s = segments[i];
				if (s.startsWith("{") && s.endsWith("}")) {
					params.put(s.substring(1, s.length() - 1), path[i]);
				} else if (!s.equals(path[i])) {
					return null;
				}
			}
			return params;
		}
	}

	private FleetServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		store = Store.load(baseUrl);
		for (Routes group : RouteGroups.ALL) {
			group.register(this);
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "fleetserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::dispatch);
		http.start();
	}

	/** Starts a server on the port (0 = a free one). */
	public static FleetServer start(int port) {
		try {
			return new FleetServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("FleetServer could not start on port " + port, e);
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		FleetServer server = start(port);
		System.out.println("FleetServer listening on " + server.baseUrl());
	}

	/** e.g. "http://127.0.0.1:8080" (no trailing slash, no /v1.1). */
	public String baseUrl() {
		return baseUrl;
	}

	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Adds a route. method is GET/POST/PUT/DELETE; pattern is e.g. "ride/{id}/cancel" (under /v1.1/,
	 * API key required) or "/photos/{name}" (absolute, no API key). Where two patterns fit one path
	 * the one with more literal segments wins.
	 */
	public void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, handler));
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Req req = new Req(this, exchange);
			String[] raw = req.path.length() > 1 ? req.path.substring(1).split("/") : new String[]{""};
			String[] path = new String[raw.length];
			for (int i = 0; i < raw.length; i++) {
				path[i] = Req.decode(raw[i].replace("+", "%2B"));
			}
			Route best = null;
			Map<String, String> bestParams = null;
			boolean pathKnown = false;
			for (Route r : routes) {
				Map<String, String> params = r.match(path);
				if (params == null) {
					continue;
				}
				pathKnown = true;
				if (r.method.equals(req.method) && (best == null || r.literals > best.literals)) {
					best = r;
					bestParams = params;
				}
			}
			if (best == null) {
				throw pathKnown ? new ApiError(405, 405, "Method not allowed") : ApiError.notFound("No such endpoint: " + req.method + " " + req.path);
			}
			req.pathParams.putAll(bestParams);
			if (best.api) {
				checkApiKey(req);
			}
			Object result;
			synchronized (store) {
				result = best.handler.handle(req);
			}
			reply = result instanceof Reply ? (Reply) result : Reply.json(200, result == null ? new JsonObject() : result);
		} catch (ApiError e) {
			reply = error(e.httpCode, e.status, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, 500, "Server error: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.httpCode, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private void checkApiKey(Req req) {
		String key = req.header(Req.HEADER_API_KEY);
		if (key == null || !store.apiKeys.contains(key)) {
			throw new ApiError(403, ErrorCodes.API_KEY_WRONG, key == null ? "Missing API key" : "Unknown API key");
		}
	}

	static Reply error(int httpCode, int status, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("error", message);
		body.addProperty("status", status);
		return Reply.json(httpCode, body);
	}
}
