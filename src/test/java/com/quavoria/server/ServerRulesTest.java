package com.quavoria.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's own rules, over HTTP, without Robolectric. */
public class ServerRulesTest {
	private QuavoriaServer server;

	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void feedPagesNewestFirstAfterUptoId() throws Exception {
		String ann = server.createEmailUser("ann@example.com", "Ann", "pw").get("id").getAsString();
		String first = server.postCine(ann, "one", new byte[] { 1 });
		String second = server.postCine(ann, "two", new byte[] { 2 });
		String third = server.postCine(ann, "three", new byte[] { 3 });

		assertEquals("[" + third + ", " + second + "]", ids(server.call("latest", "limit", "2")));
		assertEquals("[" + first + "]", ids(server.call("latest", "limit", "2", "uptoId", second)));
	}

	@Test
	public void loginAndTokenErrors() throws Exception {
		String token = server.createEmailUser("ann@example.com", "Ann", "pw").get("cg_token").getAsString();
		String ann = server.call("loginAccountEmailWithMoreErrorCodes", "email", "ann@example.com", "password", "pw")
				.json().getAsJsonObject().get("id").getAsString();
		String cine = server.postCine(ann, "one", new byte[] { 1 });

		assertEquals(401, server.call("loginAccountEmailWithMoreErrorCodes", "email", "ann@example.com", "password", "no").status);
		assertEquals(404, server.call("loginAccountEmailWithMoreErrorCodes", "email", "bob@example.com", "password", "pw").status);
		assertEquals(401, server.call("like", "id", cine, "user_id", ann, "cg_token", token + "x").status);
		assertEquals(200, server.call("like", "id", cine, "user_id", ann, "cg_token", token).status);
	}

	private static String ids(Reply reply) {
		JsonArray list = reply.json().getAsJsonObject().getAsJsonArray("quavoriaList");
		StringBuilder ids = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			ids.append(i > 0 ? ", " : "").append(list.get(i).getAsJsonObject().get("id").getAsString());
		}
		return ids.append("]").toString();
	}
}
