// Stands in for the app's backend (which can't be had), plus the few Twitter and Tumblr calls the
// app makes: an in-memory HTTP server on 127.0.0.1 for runs and tests.
//   /<callId>.json     every ServerBridge call (Backend)
//   /media/<name>      the movies, GIFs, thumbnails and avatars whose URLs the replies hand out
//   /twitter/...       Twitter OAuth 1.0a and REST 1.1 (TwitterStandIn)
//   /tumblr/...        Tumblr xAuth, user/info and blog posts (TumblrStandIn)
package com.quavoria.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class QuavoriaServer {

	/** One post the Tumblr stand-in received: its form fields and the uploaded file, if any. */
	public static final class TumblrPost {
		public final long id;
		public final String blogHost;
		public final Map<String, String> fields;
		public final byte[] data;

		TumblrPost(long id, String blogHost, Map<String, String> fields, byte[] data) {
			this.id = id;
			this.blogHost = blogHost;
			this.fields = Collections.unmodifiableMap(fields);
			this.data = data;
		}
	}

	private static QuavoriaServer shared;

	private final HttpServer server;
	private final ExecutorService executor;
	private final String baseUrl;
	private final Backend backend;
	private final TwitterStandIn twitter = new TwitterStandIn();
	private final TumblrStandIn tumblr = new TumblrStandIn();

	private QuavoriaServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		backend = new Backend(baseUrl);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "QuavoriaServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// Started from a daemon thread so that the server's dispatcher thread is a daemon too and
		// a run or test that never stops it can still end.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts a server on a free port. */
	public static QuavoriaServer start() throws IOException {
		return start(0);
	}

	/** Starts a server on the given port (0 = any free port). */
	public static QuavoriaServer start(int port) throws IOException {
		return new QuavoriaServer(port);
	}

	/**
	 * One server for the whole JVM (class loader), started on first use with the app pointed at
	 * it. twitter4j reads its URLs once, so tests that share a JVM should share this server.
	 */
	public static synchronized QuavoriaServer shared() throws IOException {
		if (shared == null) {
			shared = start();
			shared.pointAppAt();
		}
		return shared;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** http://127.0.0.1:PORT/ (with the trailing slash). */
	public String baseUrl() {
		return baseUrl;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Forgets every user, cine, post, Twitter and Tumblr account. */
	public void reset() {
		backend.reset();
		twitter.reset();
		tumblr.reset();
	}

	/** Sets the system properties that point the app, its Tumblr calls and twitter4j here. */
	public void pointAppAt() {
		systemProperties(baseUrl);
	}

	/** The properties that point the app at a server whose base URL (ending in "/") is given. */
	public static Map<String, String> properties(String baseUrl) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("quavoria.server", baseUrl);
		properties.put("quavoria.tumblr", baseUrl + "tumblr/");
		properties.put("twitter4j.restBaseURL", baseUrl + "twitter/1.1/");
		properties.put("twitter4j.oauth.requestTokenURL", baseUrl + "twitter/oauth/request_token");
		properties.put("twitter4j.oauth.authorizationURL", baseUrl + "twitter/oauth/authorize");
		properties.put("twitter4j.oauth.authenticationURL", baseUrl + "twitter/oauth/authenticate");
		properties.put("twitter4j.oauth.accessTokenURL", baseUrl + "twitter/oauth/access_token");
		properties.put("twitter4j.http.useSSL", "false");
		return properties;
	}

	public static void systemProperties(String baseUrl) {
		for (Map.Entry<String, String> property : properties(baseUrl).entrySet()) {
			System.setProperty(property.getKey(), property.getValue());
		}
	}

	// Twitter and Tumblr accounts

	/** A Twitter account that can sign in through the OAuth stand-in. */
	public void registerTwitterAccount(long id, String screenName, String name, String description) {
		twitter.register(id, screenName, name, description);
	}

	/** Makes screenName follow the other accounts on Twitter (what friends/ids answers). */
	public void twitterFollows(String screenName, String... followedScreenNames) {
		for (String followed : followedScreenNames) {
			twitter.account(screenName).follows.add(twitter.account(followed).id);
		}
	}

	/**
	 * The account that approves the next Twitter logins on the authorize page; with none chosen
	 * the only registered account does.
	 */
	public void approveTwitterLoginAs(String screenName) {
		twitter.approveAs(screenName);
	}

	/** The tweets posted by an account through statuses/update, oldest first. */
	public List<String> twitterStatuses(String screenName) {
		return twitter.statuses(screenName);
	}

	/** The media file sent with each of those tweets (null for a tweet without one). */
	public List<byte[]> twitterStatusMedia(String screenName) {
		return twitter.media(screenName);
	}

	/** A Tumblr account (xAuth email and password) whose primary blog is blogName.tumblr.com. */
	public void registerTumblrAccount(String email, String password, String blogName) {
		tumblr.register(email, password, blogName);
	}

	/** The posts made to blogName.tumblr.com, oldest first. */
	public List<TumblrPost> tumblrPosts(String blogName) {
		return tumblr.posts(blogName);
	}

	// A small client of the app's own endpoints, for a test or the start class acting as another user

	/** POSTs the form fields (key, value, key, value...) to /callId.json. */
	public Reply call(String callId, String... keysAndValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		return post(callId, "application/x-www-form-urlencoded", Reply.utf8(form.toString()));
	}

	/** POSTs a movie as the multipart file part "upload" for the cine, as the app's upload does. */
	public Reply upload(String cineId, byte[] movie) throws IOException {
		String boundary = "QuavoriaServerBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(Reply.utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n"
				+ cineId + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; "
				+ "filename=\"finalMovie.mov\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
		body.write(movie);
		body.write(Reply.utf8("\r\n--" + boundary + "--\r\n"));
		return post("upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** Creates (or signs in to) an email account; returns its flat user JSON with id and cg_token. */
	public JsonObject createEmailUser(String email, String name, String password) throws IOException {
		return checked(call("createAccountEmail", "email", email, "name", name, "password", password))
				.json().getAsJsonObject();
	}

	/** Posts a cine for the user the way the app does (new, upload, update); returns its id. */
	public String postCine(String userId, String name, byte[] movie) throws IOException {
		String cineId = checked(call("new")).json().getAsJsonObject().getAsJsonObject("quavoria")
				.get("id").getAsString();
		checked(upload(cineId, movie));
		checked(call("update", "id", cineId, "name", name, "description", "", "privacy", "true",
				"user_id", userId, "location", "{}"));
		return cineId;
	}

	private static Reply checked(Reply reply) throws IOException {
		if (reply.status >= 300) {
			throw new IOException("HTTP " + reply.status + ": " + reply.text());
		}
		return reply;
	}

	private Reply post(String callId, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + callId + ".json").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] data = in != null ? Request.readAll(in) : new byte[0];
			return new Reply(status, connection.getContentType(), data);
		} finally {
			connection.disconnect();
		}
	}

	// Serving

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request req = new Request(exchange);
			String path = req.path.startsWith("/") ? req.path.substring(1) : req.path;
			if (path.startsWith("media/")) {
				reply = backend.media(path.substring("media/".length()));
			} else if (path.startsWith("twitter/")) {
				reply = twitter.handle(path.substring("twitter/".length()), req);
			} else if (path.startsWith("tumblr/")) {
				reply = tumblr.handle(path.substring("tumblr/".length()), req);
			} else if (path.endsWith(".json") && path.indexOf('/') < 0) {
				reply = backend.call(path.substring(0, path.length() - ".json".length()), req);
			} else {
				reply = Reply.text(404, "not found: " + req.path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.text(500, String.valueOf(e));
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		if (!head) {
			out.write(reply.body);
		}
		out.close();
	}

	/** Runs a server until the process is stopped: java ... QuavoriaServer [port] */
	public static void main(String[] args) throws IOException, InterruptedException {
		QuavoriaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Quavoria server stand-in at " + server.baseUrl());
		for (Map.Entry<String, String> property : properties(server.baseUrl()).entrySet()) {
			System.out.println("  -D" + property.getKey() + "=" + property.getValue());
		}
		Thread.currentThread().join();
	}
}
