// Stands in for the app's backend (part of the local server stand-in): one HTTP answer, either
// sent by the server or received by QuavoriaServer's small client helpers.
package com.quavoria.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {

	public final int status;
	public final String contentType;
	public final byte[] body;
	final Map<String, String> headers = new LinkedHashMap<String, String>();

	Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Reply json(JsonElement json) {
		return json(200, json);
	}

	static Reply json(int status, JsonElement json) {
		return new Reply(status, "application/json; charset=utf-8", utf8(json.toString()));
	}

	static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", utf8(text));
	}

	static Reply redirect(String location) {
		Reply reply = new Reply(302, "text/plain; charset=utf-8", utf8(location));
		reply.headers.put("Location", location);
		return reply;
	}

	public String text() {
		try {
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The body parsed as JSON (an object, an array or a plain value). */
	public JsonElement json() {
		return new JsonParser().parse(text());
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
