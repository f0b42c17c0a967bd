package com.quavoria.main.people;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.quavoria.main.Screen;
import com.quavoria.server.QuavoriaServer;

import org.junit.Before;

/** Signs the app in as Mia (as a saved login leaves it) beside another user, Ann. */
abstract class PeopleTestBase {
	/**
	 * In milliseconds.
	 */
	static final long TIMEOUT = 20000;
	/** Id of MainActivity's first page frame; then popular, search, activity, profile, settings. */
	static final int PAGE = 20202020;

	QuavoriaServer server;
	JsonObject me;
	JsonObject ann;

	@Before
	public void signIn() throws Exception {
		server = QuavoriaServer.shared();
		// Each test starts from an empty server and a fresh app.
		server.reset();
		Screen.freshApp();
		me = server.createEmailUser("mia@example.com", "Mia Main", "secret");
		ann = server.createEmailUser("ann@example.com", "Ann Other", "secret");
		// Signing in comes last, once both users exist on the server.
		Screen.signIn(me);
	}

	static String id(JsonObject user) {
		return user.get("id").getAsString();
	}

	/** A call to the server as that user (user_id and cg_token first). */
	void as(JsonObject user, String callId, String... keysAndValues) throws Exception {
		// Four extra slots hold user_id and cg_token. For example, ("id", x) becomes an array of
		// 6.
		String[] all = new String[keysAndValues.length + 4];
		all[0] = "user_id";
		all[1] = id(user);
		all[2] = "cg_token";
		all[3] = user.get("cg_token").getAsString();
		System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
		int status = server.call(callId, all).status;
		// Any status below 300 counts as success. Anything else fails the test with the call name
		// and status.
		assertTrue(callId + " " + status, status < 300);
	}

	boolean follows(JsonObject user, JsonObject other) throws Exception {
		// The server answers the text "true" when the first user follows the other.
		return "true".equals(server.call("isFollowing", "user_id", id(user), "cg_token",
				user.get("cg_token").getAsString(), "other_user_id", id(other)).text());
	}

	static void waitForText(View root, String text) {
		Screen.idleUntil(() -> Screen.texts(root).contains(text), TIMEOUT);
	}
}
