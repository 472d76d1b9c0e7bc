// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * JSON helpers. Dates are written as the app reads them: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
 */
public final class Json {
	public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static final Gson GSON = new GsonBuilder()
	  .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(date(date)))
	  .create();

	private Json() {
	}

	public static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String now() {
		return date(new Date());
	}

	public static JsonElement tree(Object value) {
		return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
	}

	/** A member as a string; null when absent, JSON null, or not a primitive. */
	public static String str(JsonObject obj, String key) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	public static int integer(JsonObject obj, String key, int fallback) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonPrimitive() ? (int) Math.round(e.getAsDouble()) : fallback;
	}

	public static double number(JsonObject obj, String key, double fallback) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsDouble() : fallback;
	}

	public static boolean bool(JsonObject obj, String key) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonPrimitive() && e.getAsBoolean();
	}

	public static JsonObject obj(JsonObject obj, String key) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	public static JsonArray arr(JsonObject obj, String key) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}

	/** [lat, lng] as a JSON array. */
	public static JsonArray latLng(double lat, double lng) {
		JsonArray a = new JsonArray();
		a.add(lat);
		a.add(lng);
		return a;
	}

	public static JsonArray array(List<?> values) {
		return GSON.toJsonTree(values).getAsJsonArray();
	}
}
