// Stands in for the app's backend, the service behind every ServerBridge call (callIds, parameters
// and reply shapes). It keeps users, cines with their
// uploaded movies, comments, likes, reposts, follows, wall posts, push settings, address books
// and the activities those actions make in memory, and answers only from them.
package com.quavoria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Backend {

	private static final String[] PUSH_KEYS = { "creations_enabled", "likes_enabled", "reposts_enabled",
			"comments_enabled", "follows_enabled" };
	private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

	/** An answer other than 2xx; thrown out of a call and sent as plain text. */
	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	abstract static class Item {
		String id;
		long created;
	}

	static class User extends Item {
		String email;
		String password;
		String name = "";
		String description = "";
		String website = "";
		String fbId;
		String fbAccess;
		String twId;
		String phoneId;
		String token;
		List<String> altEmails = new ArrayList<String>();
		Set<String> followees = new LinkedHashSet<String>();
		byte[] picture;
		int pictureVersion;
		int[] push = { 1, 1, 1, 1, 1 };
		Set<String> addressBookEmails = new LinkedHashSet<String>();
	}

	static class Cine extends Item {
		String ownerId;
		String sourceId;
		String name = "";
		String description = "";
		String deviceModel;
		boolean privacy;
		byte[] movie;
		int numFrames;
		int fps;
		int rotation;
		int rectX;
		int rectY;
		int rectWidth;
		int rectHeight;
		int width;
		int height;
		JsonObject location;
		Map<String, Long> likes = new LinkedHashMap<String, Long>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Repost extends Item {
		String userId;
		String cineId;
	}

	static class Comment extends Item {
		String userId;
		String text;
		String xml;
		String cineId;
		String toId;
	}

	static class Wallpost extends Item {
		String userId;
		String wallId;
		String text;
		String cineId;
		String toId;
	}

	static class Activity extends Item {
		String kind;
		String actorId;
		String acteeId;
		String cineId;
		String text;
		String ref;
	}

	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private long lastId;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Cine> cines = new LinkedHashMap<String, Cine>();
	private final Map<String, Repost> reposts = new LinkedHashMap<String, Repost>();
	private final Map<String, Wallpost> wallposts = new LinkedHashMap<String, Wallpost>();
	private final List<Activity> activities = new ArrayList<Activity>();

	Backend(String baseUrl) {
		this.baseUrl = baseUrl;
		reset();
	}

	synchronized void reset() {
		lastId = 100;
		users.clear();
		cines.clear();
		reposts.clear();
		wallposts.clear();
		activities.clear();
	}

	synchronized Reply call(String callId, Request req) {
		try {
			return dispatch(callId, req);
		} catch (Failure f) {
			return Reply.text(f.status, f.getMessage());
		}
	}

	private Reply dispatch(String callId, Request req) {
		switch (callId) {
		case "new":
			return newCine(req);
		case "upload":
			return upload(req);
		case "update":
			return update(req);
		case "show":
			return show(req);
		case "delete":
			return delete(req);
		case "explore":
			return explore();
		case "like":
			return like(req, true);
		case "unlike":
			return like(req, false);
		case "repost":
			return repost(req, true);
		case "unrepost":
			return repost(req, false);
		case "addComment":
			return comment(req, false);
		case "replyComment":
			return comment(req, true);
		case "createAccountFacebook":
			return createAccountFacebook(req);
		case "createAccountTwitter":
			return createAccountTwitter(req);
		case "createAccountEmail":
			return createAccountEmail(req);
		case "loginAccountEmailWithMoreErrorCodes":
			return login(req);
		case "updateAccount":
			return updateAccount(req);
		case "userInfo":
			return userInfo(req);
		case "activities":
		case "socialActivities":
		case "dmActivities":
			return activities(callId, req);
		case "friends":
		case "followers":
		case "searchUser":
		case "likers":
		case "featuredUsers":
			return users(callId, req);
		case "findFriends":
			return findFriends(req);
		case "allTwFriends":
			return socialFriends(req, "tw_ids");
		case "allFbFriends":
			return socialFriends(req, "fb_ids");
		case "allEmailFriends":
			return socialFriends(req, "email_ids");
		case "allFriends":
			return allFriends(req);
		case "addWallpost":
			return wallpost(req, false);
		case "replyWallpost":
			return wallpost(req, true);
		case "deleteWallpost":
			return deleteWallpost(req);
		case "getDialog":
			return dialog(req);
		case "isFollowing":
			return isFollowing(req);
		case "follow":
			return follow(req, true);
		case "unfollow":
			return follow(req, false);
		case "followUsers":
			return followUsers(req, true);
		case "unfollowUsers":
			return followUsers(req, false);
		case "trendingTags":
			return trendingTags(req);
		case "showPushSettings":
			return pushSettings(req, false);
		case "updatePushSettings":
			return pushSettings(req, true);
		case "addFriends":
			return addFriends(req);
		case "latest":
		case "newAndNoteworthy":
		case "popular":
		case "homeNoFollow":
		case "personal":
		case "creations":
		case "publicCreations":
		case "likes":
		case "search":
		case "aroundCine":
			return feed(callId, req);
		default:
			throw new Failure(404, "no such call: " + callId);
		}
	}

	// Cines

	private Reply newCine(Request req) {
		Cine cine = new Cine();
		cine.id = newId();
		cine.created = System.currentTimeMillis();
		cine.sourceId = req.get("source_id");
		cines.put(cine.id, cine);
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", cine.id);
		return wrap("quavoria", quavoria);
	}

	private Reply upload(Request req) {
		Cine cine = cines.get(need(req, "id"));
		if (cine == null) {
			throw new Failure(404, "no such cine");
		}
		byte[] movie = req.files.get("upload");
		if (movie == null) {
			throw new Failure(400, "missing file part: upload");
		}
		cine.movie = movie;
		cine.numFrames = intParam(req, "numFrames", 0);
		cine.fps = intParam(req, "fps", 0);
		cine.rotation = intParam(req, "displayRotation", 0);
		cine.rectX = intParam(req, "rect_x", 0);
		cine.rectY = intParam(req, "rect_y", 0);
		cine.rectWidth = intParam(req, "rect_width", 0);
		cine.rectHeight = intParam(req, "rect_height", 0);
		cine.width = intParam(req, "cine_width", 0);
		cine.height = intParam(req, "cine_height", 0);
		cine.deviceModel = req.get("device_model");
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", cine.id);
		quavoria.addProperty("path", mediaUrl(cine.id + ".mov"));
		return wrap("quavoria", quavoria);
	}

	private Reply update(Request req) {
		Cine cine = cines.get(need(req, "id"));
		if (cine == null) {
			throw new Failure(404, "no such cine");
		}
		User user = user(need(req, "user_id"));
		if (cine.ownerId != null && !cine.ownerId.equals(user.id)) {
			throw new Failure(403, "the cine belongs to another user");
		}
		cine.ownerId = user.id;
		if (req.get("name") != null) {
			cine.name = req.get("name");
		}
		if (req.get("description") != null) {
			cine.description = req.get("description");
		}
		if (req.get("privacy") != null) {
			cine.privacy = Boolean.parseBoolean(req.get("privacy"));
		}
		if (req.get("location") != null) {
			JsonObject location = parseObject(req.get("location"));
			cine.location = null;
			if (location != null && location.has("city") && location.has("country")) {
				location.addProperty("id", location.get("city").getAsString() + ", "
						+ location.get("country").getAsString());
				cine.location = location;
			}
		}
		return wrap("quavoria", cineJson(cine, user.id));
	}

	private Reply show(Request req) {
		Item item = item(need(req, "quavoria_id"));
		return wrap("quavoria", itemJson(item, req.get("my_user_id")));
	}

	private Reply delete(Request req) {
		User user = authorized(req, "user_id", true);
		String id = need(req, "quavoria_id");
		Cine cine = cines.get(id);
		Repost repost = reposts.get(id);
		if (cine != null) {
			if (!user.id.equals(cine.ownerId)) {
				throw new Failure(403, "the cine belongs to another user");
			}
			cines.remove(id);
			for (Iterator<Repost> it = reposts.values().iterator(); it.hasNext();) {
				if (it.next().cineId.equals(id)) {
					it.remove();
				}
			}
			for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
				if (id.equals(it.next().cineId)) {
					it.remove();
				}
			}
		} else if (repost != null) {
			if (!user.id.equals(repost.userId)) {
				throw new Failure(403, "the repost belongs to another user");
			}
			reposts.remove(id);
			removeActivities(id);
		} else {
			throw new Failure(404, "no such cine");
		}
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", id);
		return wrap("quavoria", quavoria);
	}

	private Reply like(Request req, boolean on) {
		User user = authorized(req, "user_id", true);
		Cine cine = cine(need(req, "id"));
		String ref = "like:" + cine.id + ":" + user.id;
		if (on && !cine.likes.containsKey(user.id)) {
			cine.likes.put(user.id, System.currentTimeMillis());
			addActivity("like", user.id, cine.ownerId, cine.id, null, ref);
		} else if (!on && cine.likes.remove(user.id) != null) {
			removeActivities(ref);
		}
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", cine.id);
		quavoria.addProperty("like_count", cine.likes.size());
		return wrap("quavoria", quavoria);
	}

	private Reply repost(Request req, boolean on) {
		User user = authorized(req, "user_id", true);
		Cine cine = cine(need(req, "id"));
		Repost existing = null;
		for (Repost r : reposts.values()) {
			if (r.cineId.equals(cine.id) && r.userId.equals(user.id)) {
				existing = r;
			}
		}
		if (on && existing == null) {
			Repost repost = new Repost();
			repost.id = newId();
			repost.created = System.currentTimeMillis();
			repost.userId = user.id;
			repost.cineId = cine.id;
			reposts.put(repost.id, repost);
			addActivity("repost", user.id, cine.ownerId, cine.id, null, repost.id);
		} else if (!on && existing != null) {
			reposts.remove(existing.id);
			removeActivities(existing.id);
		}
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", cine.id);
		quavoria.addProperty("repost_count", repostCount(cine));
		return wrap("quavoria", quavoria);
	}

	private Reply comment(Request req, boolean reply) {
		User user = authorized(req, "user_id", true);
		Cine cine = cine(need(req, "id"));
		Comment comment = new Comment();
		comment.text = req.get("comment_string") != null ? req.get("comment_string") : "";
		comment.xml = req.get("comment_string_xml");
		comment.cineId = req.get("cine_id");
		if (comment.cineId != null) {
			comment.cineId = item(comment.cineId).id;
		}
		if (comment.text.length() == 0 && comment.cineId == null) {
			throw new Failure(400, "empty comment");
		}
		if (reply) {
			comment.toId = user(need(req, "to_id")).id;
		}
		comment.id = newId();
		comment.created = System.currentTimeMillis();
		comment.userId = user.id;
		cine.comments.add(comment);
		// the app matches a comment activity to its comment by text and time
		if (reply) {
			addActivity("reply", user.id, comment.toId, cine.id, comment.text, comment.id).created = comment.created;
		} else {
			addActivity("comment", user.id, cine.ownerId, cine.id, comment.text, comment.id).created = comment.created;
		}
		JsonObject quavoria = new JsonObject();
		quavoria.addProperty("id", cine.id);
		quavoria.add("comments", commentsJson(cine, user.id));
		return wrap("quavoria", quavoria);
	}

	// Feeds

	private Reply explore() {
		JsonArray feeds = new JsonArray();
		feeds.add(feedEntry("Popular", "/popular"));
		feeds.add(feedEntry("Latest", "/latest"));
		return wrap("feeds", feeds);
	}

	private Reply feed(String feedId, Request req) {
		authorized(req, "user_id", false);
		String viewerId = req.get("my_user_id");
		List<Item> items = new ArrayList<Item>();
		if ("latest".equals(feedId) || "newAndNoteworthy".equals(feedId) || "popular".equals(feedId)) {
			items.addAll(listedCines());
		} else if ("homeNoFollow".equals(feedId)) {
			User user = users.get(req.get("user_id"));
			if (user == null || user.followees.isEmpty()) {
				items.addAll(listedCines());
			} else {
				Set<String> authors = new LinkedHashSet<String>(user.followees);
				authors.add(user.id);
				items.addAll(itemsBy(authors, true));
			}
		} else if ("personal".equals(feedId)) {
			items.addAll(itemsBy(Collections.singleton(user(need(req, "user_id")).id), true));
		} else if ("creations".equals(feedId) || "publicCreations".equals(feedId)) {
			items.addAll(itemsBy(Collections.singleton(user(need(req, "user_id")).id), false));
		} else if ("likes".equals(feedId)) {
			final String userId = user(need(req, "user_id")).id;
			List<Cine> liked = new ArrayList<Cine>();
			for (Cine cine : listedCines()) {
				if (cine.likes.containsKey(userId)) {
					liked.add(cine);
				}
			}
			Collections.sort(liked, new Comparator<Cine>() {
				@Override
				public int compare(Cine a, Cine b) {
					return Long.compare(b.likes.get(userId), a.likes.get(userId));
				}
			});
			items.addAll(liked);
		} else if ("search".equals(feedId)) {
			String[] terms = need(req, "tagName").toLowerCase(Locale.US).trim().split("\\s+");
			for (Cine cine : listedCines()) {
				if (matches(cine, terms)) {
					items.add(cine);
				}
			}
		} else if ("aroundCine".equals(feedId)) {
			Cine reference = cine(need(req, "quavoria_id"));
			if (reference.location != null) {
				String place = reference.location.get("id").getAsString();
				for (Cine cine : listedCines()) {
					if (cine != reference && cine.location != null && place.equals(cine.location.get("id").getAsString())) {
						items.add(cine);
					}
				}
			}
		}
		if (!"likes".equals(feedId)) {
			sortNewestFirst(items);
		}
		if ("popular".equals(feedId)) {
			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return score((Cine) b) - score((Cine) a);
				}
			});
		}
		JsonArray list = new JsonArray();
		for (Item item : page(items, req, 30)) {
			list.add(itemJson(item, viewerId));
		}
		return wrap("quavoriaList", list);
	}

	private List<Cine> listedCines() {
		List<Cine> listed = new ArrayList<Cine>();
		for (Cine cine : cines.values()) {
			if (listed(cine)) {
				listed.add(cine);
			}
		}
		return listed;
	}

	/** The cines (and, with withReposts, the reposts) made by the given users. */
	private List<Item> itemsBy(Set<String> userIds, boolean withReposts) {
		List<Item> items = new ArrayList<Item>();
		for (Cine cine : listedCines()) {
			if (userIds.contains(cine.ownerId)) {
				items.add(cine);
			}
		}
		if (withReposts) {
			for (Repost repost : reposts.values()) {
				if (userIds.contains(repost.userId) && listed(cines.get(repost.cineId))) {
					items.add(repost);
				}
			}
		}
		return items;
	}

	private boolean matches(Cine cine, String[] terms) {
		String text = (cine.name + " " + cine.description).toLowerCase(Locale.US);
		Set<String> tags = tags(cine);
		for (String term : terms) {
			String word = term.replace("#", "");
			if (word.length() > 0 && !tags.contains(word) && !text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private int score(Cine cine) {
		return cine.likes.size() + repostCount(cine) + cine.comments.size();
	}

	// Accounts and users

	private Reply createAccountEmail(Request req) {
		String email = need(req, "email").trim();
		String password = need(req, "password");
		if (email.length() == 0 || password.length() == 0) {
			throw new Failure(400, "email and password are needed");
		}
		User user = userByEmail(email);
		if (user != null) {
			if (!password.equals(user.password)) {
				throw new Failure(401, "this email is already registered");
			}
		} else {
			user = newUser();
			user.email = email;
			user.password = password;
			String name = req.get("name");
			user.name = name != null && name.length() > 0 ? name : email.substring(0, Math.max(email.indexOf('@'), 0));
		}
		return Reply.json(ownUserJson(user));
	}

	private Reply login(Request req) {
		User user = userByEmail(need(req, "email").trim());
		if (user == null) {
			throw new Failure(404, "no account with this email");
		}
		if (user.password == null || !user.password.equals(req.get("password"))) {
			throw new Failure(401, "wrong password");
		}
		if (req.get("phoneId") != null) {
			user.phoneId = req.get("phoneId");
		}
		return Reply.json(ownUserJson(user));
	}

	private Reply createAccountFacebook(Request req) {
		String fbId = need(req, "fb_id");
		if (fbId.length() == 0) {
			throw new Failure(400, "missing fb_id");
		}
		User user = null;
		for (User u : users.values()) {
			if (fbId.equals(u.fbId)) {
				user = u;
			}
		}
		if (user == null) {
			user = newUser();
			user.fbId = fbId;
			user.name = req.get("name") != null ? req.get("name") : "";
			String email = req.get("email");
			if (email != null && email.length() > 0 && userByEmail(email) == null) {
				user.email = email;
			}
		}
		user.fbAccess = req.get("fb_access");
		if (req.get("phoneId") != null) {
			user.phoneId = req.get("phoneId");
		}
		return Reply.json(ownUserJson(user));
	}

	private Reply createAccountTwitter(Request req) {
		String twId = need(req, "tw_id");
		if (twId.length() == 0) {
			throw new Failure(400, "missing tw_id");
		}
		User user = null;
		for (User u : users.values()) {
			if (twId.equals(u.twId)) {
				user = u;
			}
		}
		if (user == null) {
			user = newUser();
			user.twId = twId;
			user.name = req.get("name") != null ? req.get("name") : "";
			user.description = req.get("description") != null ? req.get("description") : "";
			String email = req.get("email");
			if (email != null && email.length() > 0 && userByEmail(email) == null) {
				user.email = email;
			}
		}
		return Reply.json(ownUserJson(user));
	}

	private Reply updateAccount(Request req) {
		User user = authorized(req, "id", true);
		if (req.get("name") != null && req.get("name").length() > 0) {
			user.name = req.get("name");
		}
		if (req.get("description") != null) {
			user.description = req.get("description");
		}
		if (req.get("website") != null) {
			user.website = req.get("website");
		}
		if (req.get("fb_id") != null) {
			user.fbId = req.get("fb_id");
		}
		if (req.get("tw_id") != null) {
			user.twId = req.get("tw_id");
		}
		if (req.get("alt_emails") != null) {
			JsonElement emails = parse(req.get("alt_emails"));
			if (emails != null && emails.isJsonArray()) {
				user.altEmails.clear();
				for (JsonElement e : emails.getAsJsonArray()) {
					user.altEmails.add(e.getAsString());
				}
			}
		}
		byte[] picture = req.files.get("picture");
		if (picture != null) {
			user.picture = picture;
			user.pictureVersion++;
		}
		return Reply.json(userJson(user, null));
	}

	private Reply userInfo(Request req) {
		return Reply.json(userJson(user(need(req, "user_id")), req.get("asking_uid")));
	}

	private Reply users(String callId, Request req) {
		authorized(req, "user_id", false);
		final User subject = user(need(req, "user_id"));
		String askingId = req.get("asking_uid");
		List<User> found = new ArrayList<User>();
		String key;
		if ("friends".equals(callId)) {
			key = "friends";
			for (String id : subject.followees) {
				found.add(users.get(id));
			}
		} else if ("followers".equals(callId)) {
			key = "followers";
			found.addAll(followers(subject));
		} else if ("searchUser".equals(callId)) {
			key = "friends";
			String text = need(req, "tagName").replace("@", "").trim().toLowerCase(Locale.US);
			for (User u : users.values()) {
				if (text.length() > 0 && u.name.toLowerCase(Locale.US).contains(text)) {
					found.add(u);
				}
			}
		} else if ("likers".equals(callId)) {
			key = "likersList";
			Set<String> ids = new LinkedHashSet<String>();
			for (Cine cine : cines.values()) {
				if (subject.id.equals(cine.ownerId)) {
					ids.addAll(cine.likes.keySet());
				}
			}
			for (String id : ids) {
				found.add(users.get(id));
			}
		} else {
			key = "featured";
			for (User u : users.values()) {
				if (!u.id.equals(askingId)) {
					found.add(u);
				}
			}
			final Map<String, Integer> followerCounts = new HashMap<String, Integer>();
			for (User u : found) {
				followerCounts.put(u.id, followers(u).size());
			}
			Collections.sort(found, new Comparator<User>() {
				@Override
				public int compare(User a, User b) {
					int byFollowers = followerCounts.get(b.id) - followerCounts.get(a.id);
					return byFollowers != 0 ? byFollowers : creations(b) - creations(a);
				}
			});
		}
		int limit = intParam(req, "limit", 50);
		JsonArray list = new JsonArray();
		for (User u : found) {
			if (list.size() < limit || limit <= 0) {
				list.add(userJson(u, askingId));
			}
		}
		return wrap(key, list);
	}

	private Reply findFriends(Request req) {
		User user = user(need(req, "user_id"));
		JsonArray list = new JsonArray();
		for (User u : users.values()) {
			if (u != user && !user.followees.contains(u.id) && !Collections.disjoint(emails(u), user.addressBookEmails)) {
				list.add(userJson(u, user.id));
			}
		}
		return Reply.json(list);
	}

	private Reply socialFriends(Request req, String idsKey) {
		User user = user(need(req, "user_id"));
		Set<String> wanted = new LinkedHashSet<String>();
		String ids = req.get(idsKey) != null ? req.get(idsKey) : "";
		for (String id : ids.split(",")) {
			if (id.trim().length() > 0) {
				wanted.add(id.trim().toLowerCase(Locale.US));
			}
		}
		boolean autoFollow = "1".equals(req.get("auto_follow"));
		JsonArray list = new JsonArray();
		for (User u : users.values()) {
			boolean match;
			if ("tw_ids".equals(idsKey)) {
				match = u.twId != null && wanted.contains(u.twId);
			} else if ("fb_ids".equals(idsKey)) {
				match = u.fbId != null && wanted.contains(u.fbId.toLowerCase(Locale.US));
			} else {
				match = !Collections.disjoint(emails(u), wanted);
			}
			if (u != user && match) {
				if (autoFollow) {
					startFollowing(user, u);
				}
				list.add(userJson(u, user.id));
			}
		}
		return wrap("friends", list);
	}

	private Reply allFriends(Request req) {
		User user = user(need(req, "user_id"));
		Set<User> friends = new LinkedHashSet<User>();
		for (String id : user.followees) {
			friends.add(users.get(id));
		}
		friends.addAll(followers(user));
		JsonArray list = new JsonArray();
		for (User u : friends) {
			list.add(userJson(u, user.id));
		}
		return wrap("friends", list);
	}

	private Reply isFollowing(Request req) {
		User user = authorized(req, "user_id", true);
		User other = user(need(req, "other_user_id"));
		return Reply.text(200, String.valueOf(user.followees.contains(other.id)));
	}

	private Reply follow(Request req, boolean on) {
		User user = authorized(req, "user_id", true);
		User other = user(need(req, "other_user_id"));
		if (on) {
			startFollowing(user, other);
		} else {
			stopFollowing(user, other);
		}
		return followState(user, other);
	}

	private Reply followUsers(Request req, boolean on) {
		User user = authorized(req, "user_id", true);
		String ids = need(req, "friend_ids").replace("[", "").replace("]", "").replace("\"", "");
		List<User> others = new ArrayList<User>();
		for (String id : ids.split(",")) {
			if (id.trim().length() > 0) {
				others.add(user(id.trim()));
			}
		}
		JsonArray list = new JsonArray();
		for (User other : others) {
			if (on) {
				startFollowing(user, other);
			} else {
				stopFollowing(user, other);
			}
			list.add(userJson(other, user.id));
		}
		return wrap("friends", list);
	}

	private void startFollowing(User user, User other) {
		if (user != other && user.followees.add(other.id)) {
			addActivity("friend", user.id, other.id, null, null, "friend:" + user.id + ":" + other.id);
		}
	}

	private void stopFollowing(User user, User other) {
		if (user.followees.remove(other.id)) {
			removeActivities("friend:" + user.id + ":" + other.id);
		}
	}

	private Reply followState(User user, User other) {
		JsonObject state = new JsonObject();
		state.addProperty("user_id", user.id);
		state.addProperty("other_user_id", other.id);
		state.addProperty("following", user.followees.contains(other.id));
		return Reply.json(state);
	}

	private Reply trendingTags(Request req) {
		authorized(req, "user_id", false);
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		final Map<String, Long> lastUse = new HashMap<String, Long>();
		for (Cine cine : listedCines()) {
			for (String tag : tags(cine)) {
				counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
				lastUse.put(tag, Math.max(cine.created, lastUse.containsKey(tag) ? lastUse.get(tag) : 0));
			}
		}
		List<String> tags = new ArrayList<String>(counts.keySet());
		Collections.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int byCount = counts.get(b) - counts.get(a);
				return byCount != 0 ? byCount : Long.compare(lastUse.get(b), lastUse.get(a));
			}
		});
		JsonArray list = new JsonArray();
		for (String tag : tags.subList(0, Math.min(20, tags.size()))) {
			list.add(new JsonPrimitive("#" + tag));
		}
		return wrap("trendingTags", list);
	}

	private Reply pushSettings(Request req, boolean update) {
		User user = authorized(req, "user_id", true);
		JsonObject settings = new JsonObject();
		for (int i = 0; i < PUSH_KEYS.length; i++) {
			if (update && req.get(PUSH_KEYS[i]) != null) {
				user.push[i] = "0".equals(req.get(PUSH_KEYS[i])) ? 0 : 1;
			}
			settings.addProperty(PUSH_KEYS[i], user.push[i]);
		}
		return Reply.json(settings);
	}

	private Reply addFriends(Request req) {
		User user = authorized(req, "user_id", true);
		JsonElement friends = parse(need(req, "friends"));
		if (friends == null || !friends.isJsonArray()) {
			throw new Failure(400, "friends must be a JSON array");
		}
		for (JsonElement friend : friends.getAsJsonArray()) {
			if (!friend.isJsonObject()) {
				continue;
			}
			for (Map.Entry<String, JsonElement> field : friend.getAsJsonObject().entrySet()) {
				if (field.getKey().toLowerCase(Locale.US).contains("mail")) {
					JsonElement value = field.getValue();
					if (value.isJsonArray()) {
						for (JsonElement email : value.getAsJsonArray()) {
							user.addressBookEmails.add(email.getAsString().trim().toLowerCase(Locale.US));
						}
					} else if (value.isJsonPrimitive()) {
						user.addressBookEmails.add(value.getAsString().trim().toLowerCase(Locale.US));
					}
				}
			}
		}
		JsonArray list = new JsonArray();
		for (User u : users.values()) {
			if (u != user && !Collections.disjoint(emails(u), user.addressBookEmails)) {
				list.add(userJson(u, user.id));
			}
		}
		return wrap("friends", list);
	}

	// Wall posts (direct messages)

	private Reply wallpost(Request req, boolean reply) {
		User user = authorized(req, "user_id", true);
		User wall = user(need(req, "wall_id"));
		Wallpost post = new Wallpost();
		post.text = req.get("comment_string") != null ? req.get("comment_string") : "";
		post.cineId = req.get("cine_id");
		if (post.cineId != null) {
			post.cineId = item(post.cineId).id;
		}
		if (post.text.length() == 0 && post.cineId == null) {
			throw new Failure(400, "empty wall post");
		}
		if (reply) {
			post.toId = user(need(req, "to_id")).id;
		}
		post.id = newId();
		post.created = System.currentTimeMillis();
		post.userId = user.id;
		post.wallId = wall.id;
		wallposts.put(post.id, post);
		addActivity("wallpost", user.id, wall.id, null, post.text, post.id);
		return wrap("wallpost", wallpostJson(post));
	}

	private Reply deleteWallpost(Request req) {
		User user = authorized(req, "user_id", true);
		Wallpost post = wallposts.get(need(req, "wallpost_id"));
		if (post == null) {
			throw new Failure(404, "no such wall post");
		}
		if (!user.id.equals(post.userId) && !user.id.equals(post.wallId)) {
			throw new Failure(403, "the wall post belongs to other users");
		}
		wallposts.remove(post.id);
		removeActivities(post.id);
		return wrap("wallpost", wallpostJson(post));
	}

	private Reply dialog(Request req) {
		User user = authorized(req, "user_id", true);
		User other = user(need(req, "to_id"));
		JsonArray list = new JsonArray();
		for (Wallpost post : wallposts.values()) {
			boolean mine = post.userId.equals(user.id) && post.wallId.equals(other.id);
			boolean theirs = post.userId.equals(other.id) && post.wallId.equals(user.id);
			if (mine || theirs) {
				list.add(wallpostJson(post));
			}
		}
		return wrap("comments", list);
	}

	// Activities

	private Reply activities(String callId, Request req) {
		User user = user(need(req, "user_id"));
		List<Item> picked = new ArrayList<Item>();
		for (Activity a : activities) {
			boolean dm = "wallpost".equals(a.kind);
			boolean take;
			if ("activities".equals(callId)) {
				take = !dm && user.id.equals(a.acteeId) && !user.id.equals(a.actorId);
			} else if ("socialActivities".equals(callId)) {
				take = !dm && user.followees.contains(a.actorId);
			} else {
				take = dm && user.id.equals(a.acteeId);
			}
			if (take) {
				picked.add(a);
			}
		}
		sortNewestFirst(picked);
		JsonArray list = new JsonArray();
		for (Item item : page(picked, req, 100)) {
			list.add(activityJson((Activity) item, user.id, "activities".equals(callId)));
		}
		return wrap("activitiesList", list);
	}

	private Activity addActivity(String kind, String actorId, String acteeId, String cineId, String text, String ref) {
		Activity a = new Activity();
		a.id = newId();
		a.created = System.currentTimeMillis();
		a.kind = kind;
		a.actorId = actorId;
		a.acteeId = acteeId;
		a.cineId = cineId;
		a.text = text;
		a.ref = ref;
		activities.add(a);
		return a;
	}

	private void removeActivities(String ref) {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			if (ref.equals(it.next().ref)) {
				it.remove();
			}
		}
	}

	// Media

	synchronized Reply media(String name) {
		if (name.startsWith("avatar_")) {
			String rest = name.substring("avatar_".length());
			User user = users.get(rest.indexOf('_') < 0 ? rest : rest.substring(0, rest.indexOf('_')));
			if (user == null) {
				return Reply.text(404, "no such user");
			}
			byte[] picture = Images.isImage(user.picture) ? user.picture : Images.PLACEHOLDER;
			return new Reply(200, Images.imageType(picture), picture);
		}
		if (name.endsWith("_thumb.jpg")) {
			Cine cine = cines.get(name.substring(0, name.length() - "_thumb.jpg".length()));
			if (cine == null || cine.movie == null) {
				return Reply.text(404, "no such cine");
			}
			byte[] thumb = Images.isImage(cine.movie) ? cine.movie : Images.PLACEHOLDER;
			return new Reply(200, Images.imageType(thumb), thumb);
		}
		int dot = name.lastIndexOf('.');
		Cine cine = dot < 0 ? null : cines.get(name.substring(0, dot));
		if (cine == null || cine.movie == null) {
			return Reply.text(404, "no such media");
		}
		String extension = name.substring(dot + 1);
		if ("gif".equals(extension)) {
			return new Reply(200, "image/gif", cine.movie);
		} else if ("mp4".equals(extension)) {
			return new Reply(200, "video/mp4", cine.movie);
		} else if ("mov".equals(extension)) {
			return new Reply(200, "video/quicktime", cine.movie);
		}
		return Reply.text(404, "no such media");
	}

	// JSON

	private JsonObject userJson(User user, String viewerId) {
		JsonObject json = new JsonObject();
		json.addProperty("id", user.id);
		json.addProperty("name", user.name);
		json.addProperty("description", user.description);
		json.addProperty("website", user.website);
		json.addProperty("friends_count", user.followees.size());
		json.addProperty("followers_count", followers(user).size());
		json.addProperty("public_creations_count", creations(user));
		json.addProperty("all_creations_count", creations(user));
		json.addProperty("created_at", date(user.created));
		json.addProperty("thumb_url", mediaUrl("avatar_" + user.id + "_" + user.pictureVersion + ".jpg"));
		json.addProperty("verified_user", false);
		User viewer = viewerId != null ? users.get(viewerId) : null;
		if (viewer != null && viewer != user) {
			JsonObject relation = new JsonObject();
			relation.addProperty("start_follows", viewer.followees.contains(user.id));
			relation.addProperty("end_follows", user.followees.contains(viewer.id));
			JsonArray relations = new JsonArray();
			relations.add(relation);
			json.add("relations", relations);
		}
		return json;
	}

	/** The logged-in user's own record: the only place cg_token is ever sent. */
	private JsonObject ownUserJson(User user) {
		JsonObject json = userJson(user, null);
		json.addProperty("cg_token", user.token);
		return json;
	}

	private JsonObject itemJson(Item item, String viewerId) {
		if (item instanceof Repost) {
			Repost repost = (Repost) item;
			Cine original = cines.get(repost.cineId);
			JsonObject json = cineJson(original, viewerId);
			json.addProperty("id", repost.id);
			json.addProperty("created_at", date(repost.created));
			json.add("user", userJson(users.get(repost.userId), viewerId));
			json.add("original_context", cineJson(original, viewerId));
			return json;
		}
		return cineJson((Cine) item, viewerId);
	}

	private JsonObject cineJson(Cine cine, String viewerId) {
		JsonObject json = new JsonObject();
		json.addProperty("id", cine.id);
		json.addProperty("created_at", date(cine.created));
		if (cine.ownerId != null) {
			json.add("user", userJson(users.get(cine.ownerId), viewerId));
		}
		if (cine.movie != null) {
			json.addProperty("path", mediaUrl(cine.id + ".mov"));
			json.addProperty("thumb_url", mediaUrl(cine.id + "_thumb.jpg"));
		}
		json.addProperty("name", cine.name);
		json.addProperty("desc", cine.description);
		json.addProperty("like_count", cine.likes.size());
		json.addProperty("repost_count", repostCount(cine));
		json.addProperty("comment_count", cine.comments.size());
		json.addProperty("displayRotation", cine.rotation);
		json.addProperty("privacy", cine.privacy);
		json.add("comments", commentsJson(cine, viewerId));
		if (cine.location != null) {
			json.add("location", cine.location);
		}
		json.addProperty("rect_x", cine.rectX);
		json.addProperty("rect_y", cine.rectY);
		json.addProperty("rect_width", cine.rectWidth);
		json.addProperty("rect_height", cine.rectHeight);
		json.addProperty("width", cine.width);
		json.addProperty("height", cine.height);
		return json;
	}

	private JsonArray commentsJson(Cine cine, String viewerId) {
		JsonArray list = new JsonArray();
		for (Comment comment : cine.comments) {
			JsonObject json = new JsonObject();
			json.addProperty("id", comment.id);
			json.addProperty("created_at", date(comment.created));
			json.addProperty("commentString", comment.text);
			if (comment.xml != null) {
				json.addProperty("comment_string_xml", comment.xml);
			}
			if (comment.cineId != null) {
				json.addProperty("cine_id", comment.cineId);
			}
			if (comment.toId != null) {
				json.addProperty("to_id", comment.toId);
			}
			json.add("user", userJson(users.get(comment.userId), viewerId));
			list.add(json);
		}
		return list;
	}

	private JsonObject wallpostJson(Wallpost post) {
		JsonObject json = new JsonObject();
		json.addProperty("id", post.id);
		json.addProperty("created_at", date(post.created));
		json.addProperty("commentString", post.text);
		json.addProperty("comment_string_xml", "");
		if (post.cineId != null) {
			json.addProperty("cine_id", post.cineId);
		}
		if (post.toId != null) {
			json.addProperty("to_id", post.toId);
		}
		json.addProperty("user_id", post.userId);
		json.addProperty("wall_id", post.wallId);
		return json;
	}

	private JsonObject activityJson(Activity activity, String viewerId, boolean ownFeed) {
		JsonObject json = new JsonObject();
		json.addProperty("id", activity.id);
		json.addProperty("kindof", activity.kind);
		json.addProperty("created_at", date(activity.created));
		// In the user's own feed a like or repost names only its doer, as "user" (LikeActivity).
		boolean byUser = ownFeed && ("like".equals(activity.kind) || "repost".equals(activity.kind));
		json.add(byUser ? "user" : "actor", userJson(users.get(activity.actorId), viewerId));
		if (activity.acteeId != null && !byUser) {
			json.add("actee", userJson(users.get(activity.acteeId), viewerId));
		}
		if (activity.cineId != null) {
			json.add("quavoria", cineJson(cines.get(activity.cineId), viewerId));
		}
		if (activity.text != null) {
			json.addProperty("commentString", activity.text);
		}
		return json;
	}

	private JsonObject feedEntry(String name, String url) {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.addProperty("url", url);
		return json;
	}

	private static Reply wrap(String key, JsonElement value) {
		JsonObject json = new JsonObject();
		json.add(key, value);
		return Reply.json(json);
	}

	// Helpers

	/**
	 * The user named by idKey. With a cg_token it must be that user's token; without one the call
	 * fails only when required (calls that act for the user or read their private data).
	 */
	private User authorized(Request req, String idKey, boolean required) {
		User user = users.get(req.get(idKey));
		String token = req.get("cg_token");
		if (token == null && !required) {
			return user;
		}
		if (token == null || user == null || !token.equals(user.token)) {
			throw new Failure(401, "not authorized");
		}
		return user;
	}

	private static String need(Request req, String key) {
		String value = req.get(key);
		if (value == null) {
			throw new Failure(400, "missing parameter: " + key);
		}
		return value;
	}

	private static int intParam(Request req, String key, int fallback) {
		try {
			return req.get(key) != null ? Integer.parseInt(req.get(key).trim()) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private User user(String id) {
		User user = users.get(id);
		if (user == null) {
			throw new Failure(404, "no such user: " + id);
		}
		return user;
	}

	/** A cine or a repost entry, by its id. */
	private Item item(String id) {
		Item item = cines.containsKey(id) ? cines.get(id) : reposts.get(id);
		if (item == null) {
			throw new Failure(404, "no such cine: " + id);
		}
		return item;
	}

	/** The cine an id names; a repost entry's id names the cine it reposts. */
	private Cine cine(String id) {
		Item item = item(id);
		return item instanceof Repost ? cines.get(((Repost) item).cineId) : (Cine) item;
	}

	private User newUser() {
		User user = new User();
		user.id = newId();
		user.created = System.currentTimeMillis();
		byte[] token = new byte[16];
		random.nextBytes(token);
		StringBuilder hex = new StringBuilder();
		for (byte b : token) {
			hex.append(String.format("%02x", b));
		}
		user.token = hex.toString();
		users.put(user.id, user);
		return user;
	}

	private User userByEmail(String email) {
		for (User user : users.values()) {
			if (user.email != null && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static Set<String> emails(User user) {
		Set<String> emails = new LinkedHashSet<String>();
		if (user.email != null) {
			emails.add(user.email.toLowerCase(Locale.US));
		}
		for (String email : user.altEmails) {
			emails.add(email.toLowerCase(Locale.US));
		}
		return emails;
	}

	private List<User> followers(User user) {
		List<User> followers = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.followees.contains(user.id)) {
				followers.add(u);
			}
		}
		return followers;
	}

	/**
	 * The privacy flag is kept and sent back as given but hides nothing: the app sets it from the
	 * "post to Quavoria" switch in UploadActivity and to false for a camera post.
	 */
	private int creations(User user) {
		int count = 0;
		for (Cine cine : cines.values()) {
			if (listed(cine) && user.id.equals(cine.ownerId)) {
				count++;
			}
		}
		return count;
	}

	private int repostCount(Cine cine) {
		int count = 0;
		for (Repost repost : reposts.values()) {
			if (repost.cineId.equals(cine.id)) {
				count++;
			}
		}
		return count;
	}

	/** A cine shows in feeds once it has an owner (set by update) and a movie (set by upload). */
	private static boolean listed(Cine cine) {
		return cine != null && cine.ownerId != null && cine.movie != null;
	}

	private static Set<String> tags(Cine cine) {
		Set<String> tags = new LinkedHashSet<String>();
		Matcher m = TAG.matcher(cine.name + " " + cine.description);
		while (m.find()) {
			tags.add(m.group(1).toLowerCase(Locale.US));
		}
		return tags;
	}

	private static void sortNewestFirst(List<? extends Item> items) {
		Collections.sort(items, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return Long.compare(Long.parseLong(b.id), Long.parseLong(a.id));
			}
		});
	}

	/**
	 * At most limit items after the one whose id is uptoId (when that one is gone, after the ids
	 * older than it), skipping any not newer than sinceId.
	 */
	private static List<Item> page(List<Item> items, Request req, int defaultLimit) {
		int limit = intParam(req, "limit", defaultLimit);
		String uptoId = req.get("uptoId");
		String sinceId = req.get("sinceId");
		int from = 0;
		if (uptoId != null) {
			from = items.size();
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).id.equals(uptoId)) {
					from = i + 1;
					break;
				}
			}
			if (from == items.size()) {
				for (int i = 0; i < items.size(); i++) {
					if (number(items.get(i).id) < number(uptoId)) {
						from = i;
						break;
					}
				}
			}
		}
		List<Item> page = new ArrayList<Item>();
		for (int i = from; i < items.size() && (limit <= 0 || page.size() < limit); i++) {
			if (sinceId == null || number(items.get(i).id) > number(sinceId)) {
				page.add(items.get(i));
			}
		}
		return page;
	}

	private static long number(String id) {
		try {
			return Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String newId() {
		return String.valueOf(++lastId);
	}

	private String mediaUrl(String name) {
		return baseUrl + "media/" + name;
	}

	static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static JsonElement parse(String json) {
		try {
			return new JsonParser().parse(json);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject parseObject(String json) {
		JsonElement element = parse(json);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}
}
