// Stand-in for the app's backend (no server of the product can be had here): part of the
// replacement API server "fleetserver".
package fleetserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart/form-data body (boundary from the Content-Type) into its parts by name.
 */
final class Multipart {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private Multipart() {
	}

	static Map<String, Req.Part> parse(String contentType, byte[] body) {
		Map<String, Req.Part> parts = new LinkedHashMap<>();
		Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
		if (m == null || !m.find()) {
			throw ApiError.bad(400, "Not a multipart body");
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next;
			// The CRLF before the next delimiter belongs to the delimiter.
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			}
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
			String name = null;
			String fileName = null;
			String type = null;
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					Matcher n = NAME.matcher(line);
					name = n.find() ? n.group(1) : null;
					Matcher f = FILE_NAME.matcher(line);
					fileName = f.find() ? f.group(1) : null;
				} else if (lower.startsWith("content-type:")) {
					type = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			if (name != null) {
				parts.put(name, new Req.Part(name, fileName, type, data));
			}
			pos = next;
		}
		return parts;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
