// Stands in for the app's backend (part of the local server stand-in): one parsed HTTP request.
// Query, form and multipart/form-data fields all land in params; multipart file parts in files;
// the fields of an "Authorization: OAuth ..." header in oauth.
package com.quavoria.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the query string before the body, so a body field replaces a query field with the same
 * name. A multipart part with a filename goes to files and one without goes to params, while a
 * part with no name is dropped. A multipart request whose Content-Type has no boundary keeps no
 * body fields.
 */
class Request {

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	final String method;
	final String path;
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	final Map<String, String> oauth = new LinkedHashMap<String, String>();

	Request(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query);
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(type));
		} else if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
			parseForm(new String(body, "UTF-8"));
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String field : auth.substring(6).split(",")) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					String value = field.substring(eq + 1).trim();
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
						value = value.substring(1, value.length() - 1);
					}
					oauth.put(field.substring(0, eq).trim(), decode(value));
				}
			}
		}
	}

	/** The field's value, or null when it is absent. */
	String get(String key) {
		return params.get(key);
	}

	/** An OAuth field from the Authorization header, else from the parameters. */
	String oauthField(String key) {
		String value = oauth.get(key);
		return value != null ? value : params.get(key);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	private void parseForm(String form) throws UnsupportedEncodingException {
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(decode(pair), "");
			} else {
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith("boundary=")) {
				String b = piece.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) throws IOException {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] headerEndMark = { '\r', '\n', '\r', '\n' };
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			if (partStart + 1 < body.length && body[partStart] == '\r' && body[partStart + 1] == '\n') {
				partStart += 2;
			}
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int partEnd = next;
			if (partEnd - 2 >= partStart && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			}
			int headerEnd = indexOf(body, headerEndMark, partStart);
			if (headerEnd >= 0 && headerEnd <= partEnd) {
				String headers = new String(body, partStart, headerEnd - partStart, "UTF-8");
				byte[] content = Arrays.copyOfRange(body, Math.min(headerEnd + 4, partEnd), partEnd);
				Matcher name = NAME.matcher(headers);
				if (name.find()) {
					if (FILENAME.matcher(headers).find()) {
						files.put(name.group(1), content);
					} else {
						params.put(name.group(1), new String(content, "UTF-8"));
					}
				}
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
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
