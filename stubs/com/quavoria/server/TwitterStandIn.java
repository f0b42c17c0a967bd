// Stands in for Twitter's OAuth 1.0a endpoints and the REST 1.1 calls the app makes through
// twitter4j 3.0.5 (request_token, authorize/authenticate, access_token, account/verify_credentials,
// users/show, friends/ids, statuses/update and, for a tweet with media, update_with_media), for the
// Twitter accounts a test registers. Signatures are not checked; tokens and verifiers are.
package com.quavoria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Runs OAuth in three calls. request_token stores a token with its callback, authorize ties it to
 * the approving account and a fresh verifier, and access_token uses it up once and answers with
 * the account's fixed access token. REST calls then find the caller by that token, and
 * lastStatusId keeps counting after reset.
 */
class TwitterStandIn {

	static class Account {
		long id;
		String screenName;
		String name;
		String description;
		String token;
		String secret;
		long created;
		Set<Long> follows = new LinkedHashSet<Long>();
		List<String> statuses = new ArrayList<String>();
		List<byte[]> media = new ArrayList<byte[]>();
	}

	private static class RequestToken {
		String token;
		String secret;
		String callback;
		String verifier;
		Account account;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private final Map<String, RequestToken> requestTokens = new LinkedHashMap<String, RequestToken>();
	private Account approver;
	private long lastStatusId = 1000;

	synchronized void reset() {
		accounts.clear();
		requestTokens.clear();
		approver = null;
	}

	synchronized Account register(long id, String screenName, String name, String description) {
		Account account = new Account();
		account.id = id;
		account.screenName = screenName;
		account.name = name;
		account.description = description != null ? description : "";
		account.token = id + "-" + randomHex();
		account.secret = randomHex();
		account.created = System.currentTimeMillis();
		accounts.put(id, account);
		return account;
	}

	synchronized Account account(String screenName) {
		for (Account account : accounts.values()) {
			if (account.screenName.equalsIgnoreCase(screenName)) {
				return account;
			}
		}
		throw new IllegalArgumentException("no Twitter account @" + screenName);
	}

	synchronized void approveAs(String screenName) {
		approver = screenName != null ? account(screenName) : null;
	}

	synchronized List<String> statuses(String screenName) {
		return new ArrayList<String>(account(screenName).statuses);
	}

	synchronized List<byte[]> media(String screenName) {
		return new ArrayList<byte[]>(account(screenName).media);
	}

	synchronized Reply handle(String path, Request req) {
		if ("oauth/request_token".equals(path)) {
			RequestToken requestToken = new RequestToken();
			requestToken.token = randomHex();
			requestToken.secret = randomHex();
			requestToken.callback = req.oauthField("oauth_callback");
			requestTokens.put(requestToken.token, requestToken);
			return Reply.text(200, "oauth_token=" + requestToken.token + "&oauth_token_secret="
					+ requestToken.secret + "&oauth_callback_confirmed=true");
		}
		if ("oauth/authorize".equals(path) || "oauth/authenticate".equals(path)) {
			return authorize(req);
		}
		if ("oauth/access_token".equals(path)) {
			RequestToken requestToken = requestTokens.get(req.oauthField("oauth_token"));
			String verifier = req.oauthField("oauth_verifier");
			if (requestToken == null || requestToken.verifier == null || !requestToken.verifier.equals(verifier)) {
				return Reply.text(401, "Invalid request token or verifier.");
			}
			requestTokens.remove(requestToken.token);
			Account account = requestToken.account;
			String reply = "oauth_token=" + account.token + "&oauth_token_secret=" + account.secret
					+ "&user_id=" + account.id + "&screen_name=" + account.screenName;
			// Twitter's access_token reply carries only the token, secret, user_id and
			// screen_name. This one also adds a non-empty description, with %, & and = escaped.
			if (account.description.length() > 0) {
				reply += "&description=" + account.description.replace("%", "%25").replace("&", "%26").replace("=", "%3D");
			}
			return Reply.text(200, reply);
		}

		Account caller = null;
		for (Account account : accounts.values()) {
			if (account.token.equals(req.oauth.get("oauth_token"))) {
				caller = account;
			}
		}
		if (caller == null) {
			return error(401, 89, "Invalid or expired token");
		}
		if ("1.1/account/verify_credentials.json".equals(path)) {
			return Reply.json(userJson(caller));
		}
		if ("1.1/users/show.json".equals(path)) {
			Account account = named(req, caller);
			return account != null ? Reply.json(userJson(account)) : error(404, 50, "User not found.");
		}
		if ("1.1/friends/ids.json".equals(path)) {
			Account account = named(req, caller);
			if (account == null) {
				return error(404, 34, "Sorry, that page does not exist");
			}
			JsonArray ids = new JsonArray();
			for (Long id : account.follows) {
				ids.add(new JsonPrimitive(id));
			}
			JsonObject json = new JsonObject();
			json.add("ids", ids);
			// Every followed id comes back on one page with zero cursors, and any cursor or count
			// parameter is ignored, whereas Twitter pages friends/ids at up to 5000 ids.
			json.addProperty("next_cursor", 0);
			json.addProperty("next_cursor_str", "0");
			json.addProperty("previous_cursor", 0);
			json.addProperty("previous_cursor_str", "0");
			return Reply.json(json);
		}
		if ("1.1/statuses/update.json".equals(path) || "1.1/statuses/update_with_media.json".equals(path)) {
			String status = req.get("status");
			byte[] media = req.files.get("media[]");
			if (status == null || status.length() == 0) {
				return error(403, 170, "Missing required parameter: status.");
			}
			if (path.endsWith("update_with_media.json") && media == null) {
				return error(403, 195, "Missing or invalid url parameter.");
			}
			caller.statuses.add(status);
			caller.media.add(media);
			JsonObject json = new JsonObject();
			long id = ++lastStatusId;
			json.addProperty("id", id);
			json.addProperty("id_str", String.valueOf(id));
			json.addProperty("text", status);
			json.addProperty("created_at", date(System.currentTimeMillis()));
			json.addProperty("source", "Quavoria");
			json.addProperty("truncated", false);
			json.addProperty("favorited", false);
			json.addProperty("retweeted", false);
			json.add("user", userJson(caller));
			return Reply.json(json);
		}
		return error(404, 34, "Sorry, that page does not exist");
	}

	/**
	 * The stand-in's "approve" for the account the test chose (or the only one registered): it
	 * sends the browser back to the callback with oauth_token and oauth_verifier.
	 */
	private Reply authorize(Request req) {
		RequestToken requestToken = requestTokens.get(req.get("oauth_token"));
		if (requestToken == null) {
			return Reply.text(401, "Unknown request token.");
		}
		Account account = approver;
		if (account == null && accounts.size() == 1) {
			account = accounts.values().iterator().next();
		}
		if (account == null) {
			return Reply.text(401, "No Twitter account approves this login.");
		}
		requestToken.account = account;
		requestToken.verifier = randomHex();
		String result = "oauth_token=" + requestToken.token + "&oauth_verifier=" + requestToken.verifier;
		String callback = requestToken.callback;
		if (callback == null || callback.length() == 0 || "oob".equals(callback)) {
			return Reply.text(200, result);
		}
		return Reply.redirect(callback + (callback.contains("?") ? "&" : "?") + result);
	}

	private Account named(Request req, Account caller) {
		String userId = req.get("user_id");
		String screenName = req.get("screen_name");
		if (userId != null) {
			try {
				return accounts.get(Long.parseLong(userId));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (screenName != null) {
			for (Account account : accounts.values()) {
				if (account.screenName.equalsIgnoreCase(screenName)) {
					return account;
				}
			}
			return null;
		}
		return caller;
	}

	private JsonObject userJson(Account account) {
		int followers = 0;
		for (Account other : accounts.values()) {
			if (other.follows.contains(account.id)) {
				followers++;
			}
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", account.id);
		json.addProperty("id_str", String.valueOf(account.id));
		json.addProperty("name", account.name);
		json.addProperty("screen_name", account.screenName);
		json.addProperty("description", account.description);
		// location, protected and verified are fixed here rather than kept per account as Twitter
		// does.
		json.addProperty("location", "");
		json.addProperty("protected", false);
		json.addProperty("verified", false);
		json.addProperty("followers_count", followers);
		json.addProperty("friends_count", account.follows.size());
		json.addProperty("statuses_count", account.statuses.size());
		json.addProperty("created_at", date(account.created));
		return json;
	}

	private static Reply error(int status, int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("code", code);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject json = new JsonObject();
		json.add("errors", errors);
		return Reply.json(status, json);
	}

	private static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private String randomHex() {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
