// Stand-in for Facebook's side of the sign-in and the Graph API (used by the com.facebook.* SDK stand-ins; the
// real service cannot be reached here). The start or a test creates accounts and hands one in with
// setLoginAccount: that is the user who signs in on the login screen. With no account handed in, every login
// ends as cancelled. Graph requests answer from the account behind the access token, and posts are kept in
// a list that getPosts returns.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FakeFacebookAccounts {

	public static final class Account {
		public final String id;
		public final String name;
		public final String email;
		public final String username;
		private final List<Account> friends = new ArrayList<Account>();

		private Account(String id, String name, String email, String username) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.username = username;
		}

		/**
		 * Friendship is mutual, so each account lists the other.
		 */
		public Account befriend(Account other) {
			synchronized (FakeFacebookAccounts.class) {
				if (other != this && !friends.contains(other)) {
					friends.add(other);
					other.friends.add(this);
				}
			}
			return this;
		}

		public List<Account> getFriends() {
			synchronized (FakeFacebookAccounts.class) {
				return new ArrayList<Account>(friends);
			}
		}
	}

	/**
	 * One Graph API post: who posted, to which path (such as "me/og.likes") and with which parameters.
	 */
	public static final class Post {
		public final String id;
		public final String accountId;
		public final String graphPath;
		public final Map<String, String> parameters;

		private Post(String id, String accountId, String graphPath, Map<String, String> parameters) {
			this.id = id;
			this.accountId = accountId;
			this.graphPath = graphPath;
			this.parameters = Collections.unmodifiableMap(parameters);
		}

		@Override
		public String toString() {
			return "{Post " + id + " by " + accountId + " to " + graphPath + ": " + parameters + "}";
		}
	}

	private static final class Grant {
		final Account account;
		final Set<String> permissions = new LinkedHashSet<String>();

		Grant(Account account) {
			this.account = account;
		}
	}

	private static Account loginAccount = null;
	private static final Map<String, Grant> grants = new HashMap<String, Grant>();
	private static final List<Post> posts = new ArrayList<Post>();
	private static long nextId = 1;

	private FakeFacebookAccounts() {
	}

	public static Account createAccount(String id, String name, String email, String username) {
		return new Account(id, name, email, username);
	}

	/**
	 * The account that signs in when the app opens the login screen; null makes the user cancel.
	 */
	public static synchronized void setLoginAccount(Account account) {
		loginAccount = account;
	}

	public static synchronized Account getLoginAccount() {
		return loginAccount;
	}

	public static synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}

	/**
	 * Forgets the login account, every access token and every post, and drops the active session.
	 */
	public static synchronized void reset() {
		loginAccount = null;
		grants.clear();
		posts.clear();
		Session.setActiveSession(null);
	}

	static synchronized String issueToken(Account account, Collection<String> permissions) {
		String token = "FAKEFB" + account.id + "T" + (nextId++);
		Grant grant = new Grant(account);
		grant.permissions.addAll(permissions);
		grants.put(token, grant);
		return token;
	}

	static synchronized void grantPermissions(String token, Collection<String> permissions) {
		Grant grant = grants.get(token);
		if (grant != null) {
			grant.permissions.addAll(permissions);
		}
	}

	static synchronized Account accountForToken(String token) {
		Grant grant = token != null ? grants.get(token) : null;
		return grant != null ? grant.account : null;
	}

	/**
	 * Answers one Graph API call the way the service does: the reply object, or an object with "error".
	 */
	static synchronized JSONObject graph(String accessToken, String graphPath, Bundle parameters, HttpMethod method) {
		try {
			if (accessToken == null) {
				return error(2500, "An active access token must be used to query information about the current user.");
			}
			Grant grant = grants.get(accessToken);
			if (grant == null) {
				return error(190, "Error validating access token: The session is invalid.");
			}
			String path = graphPath != null ? graphPath : "";
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			String[] parts = path.split("/");
			// Only "me" or the token's own account id is accepted here, and any other id gets
			// error 803; the real Graph API also answers for other users' public profiles.
			if (!"me".equals(parts[0]) && !grant.account.id.equals(parts[0])) {
				return error(803, "(#803) Some of the aliases you requested do not exist: " + parts[0]);
			}
			if (method == HttpMethod.GET && parts.length == 1) {
				JSONObject me = userJSON(grant.account);
				me.put("username", grant.account.username);
				if (grant.permissions.contains("email")) {
					me.put("email", grant.account.email);
				}
				return me;
			}
			if (method == HttpMethod.GET && parts.length == 2 && "friends".equals(parts[1])) {
				JSONArray data = new JSONArray();
				for (Account friend : grant.account.friends) {
					data.put(userJSON(friend));
				}
				return new JSONObject().put("data", data);
			}
			// Any two-part POST path with publish_actions is stored as a post; the real service
			// accepts only the edges and actions it knows.
			if (method == HttpMethod.POST && parts.length == 2) {
				if (!grant.permissions.contains("publish_actions")) {
					return error(200, "(#200) Requires extended permission: publish_actions");
				}
				Map<String, String> values = new HashMap<String, String>();
				for (String key : parameters.keySet()) {
					Object value = parameters.get(key);
					values.put(key, value != null ? value.toString() : null);
				}
				String id = String.valueOf(nextId++);
				posts.add(new Post(id, grant.account.id, path, values));
				return new JSONObject().put("id", id);
			}
			return error(2500, "Unknown path components: /" + path);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject userJSON(Account account) throws JSONException {
		return new JSONObject().put("id", account.id).put("name", account.name);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
		return new JSONObject().put("error", error);
	}
}
