// Stands in for the Tumblr API calls the app makes (TumblrController and the spring-social-tumblr
// stand-in): the xAuth access_token exchange, v2/user/info and v2/blog/<host>/post, for the Tumblr
// accounts a test registers. OAuth signatures are not checked; the xAuth password and the access
// tokens are. Posts are recorded.
package com.quavoria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * access_token matches accounts in registration order, on a case-insensitive email and the exact
 * password, and gives each call a fresh token pair. Later calls find the caller by that token.
 * Post ids start at 5001 and keep rising after reset.
 */
class TumblrStandIn {

	private static class Account {
		String email;
		String password;
		String blogName;
		String token;
		String secret;
	}

	private final SecureRandom random = new SecureRandom();
	private final List<Account> accounts = new ArrayList<Account>();
	private final List<QuavoriaServer.TumblrPost> posts = new ArrayList<QuavoriaServer.TumblrPost>();
	private long lastPostId = 5000;

	synchronized void reset() {
		accounts.clear();
		posts.clear();
	}

	synchronized void register(String email, String password, String blogName) {
		Account account = new Account();
		account.email = email;
		account.password = password;
		account.blogName = blogName;
		accounts.add(account);
	}

	synchronized List<QuavoriaServer.TumblrPost> posts(String blogName) {
		List<QuavoriaServer.TumblrPost> found = new ArrayList<QuavoriaServer.TumblrPost>();
		for (QuavoriaServer.TumblrPost post : posts) {
			if (post.blogHost.equals(host(blogName))) {
				found.add(post);
			}
		}
		return found;
	}

	synchronized Reply handle(String path, Request req) {
		if ("oauth/access_token".equals(path)) {
			for (Account account : accounts) {
				if (account.email.equalsIgnoreCase(String.valueOf(req.get("x_auth_username")))
						&& account.password.equals(req.get("x_auth_password"))) {
					account.token = randomHex();
					account.secret = randomHex();
					return Reply.text(200, "oauth_token=" + account.token + "&oauth_token_secret=" + account.secret);
				}
			}
			return Reply.text(401, "Invalid xAuth credentials.");
		}
		Account caller = null;
		for (Account account : accounts) {
			if (account.token != null && account.token.equals(req.oauth.get("oauth_token"))) {
				caller = account;
			}
		}
		if (caller == null) {
			return meta(401, "Not Authorized", new JsonArray());
		}
		if ("v2/user/info".equals(path)) {
			JsonObject blog = new JsonObject();
			blog.addProperty("name", caller.blogName);
			blog.addProperty("title", caller.blogName);
			blog.addProperty("url", "https://" + host(caller.blogName) + "/");
			blog.addProperty("primary", true);
			JsonArray blogs = new JsonArray();
			blogs.add(blog);
			JsonObject user = new JsonObject();
			user.addProperty("name", caller.blogName);
			user.add("blogs", blogs);
			JsonObject response = new JsonObject();
			response.add("user", user);
			return meta(200, "OK", response);
		}
		if (path.startsWith("v2/blog/") && path.endsWith("/post")) {
			String blogHost = path.substring("v2/blog/".length(), path.length() - "/post".length());
			if (!blogHost.equals(host(caller.blogName))) {
				return meta(403, "Forbidden", new JsonArray());
			}
			byte[] data = null;
			for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
				// Keeps only the last file part whose name starts with data, so a post that sends
				// several (data[0], data[1]) records one file, unlike Tumblr, which takes them all
				// as a photoset.
				if (file.getKey().startsWith("data")) {
					data = file.getValue();
				}
			}
			QuavoriaServer.TumblrPost post = new QuavoriaServer.TumblrPost(++lastPostId, blogHost,
					new LinkedHashMap<String, String>(req.params), data);
			posts.add(post);
			JsonObject response = new JsonObject();
			response.addProperty("id", post.id);
			return meta(201, "Created", response);
		}
		return meta(404, "Not Found", new JsonArray());
	}

	private static String host(String blogName) {
		return blogName + ".tumblr.com";
	}

	private static Reply meta(int status, String message, com.google.gson.JsonElement response) {
		JsonObject meta = new JsonObject();
		meta.addProperty("status", status);
		meta.addProperty("msg", message);
		JsonObject json = new JsonObject();
		json.add("meta", meta);
		json.add("response", response);
		return Reply.json(status, json);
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
