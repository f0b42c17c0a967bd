package com.quavoria.main.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavoria.main.Screen;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.server.QuavoriaServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs the app in as Mia (as a saved login leaves it) beside another user, Ann, and starts the launcher. */
abstract class PeopleTestBase {
	static final long TIMEOUT = 20000;
	/** Id of MainActivity's first page frame; then popular, search, activity, profile, settings. */
	static final int PAGE = 20202020;

	QuavoriaServer server;
	JsonObject me;
	JsonObject ann;

	@Before
	public void signIn() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		me = server.createEmailUser("mia@example.com", "Mia Main", "secret");
		ann = server.createEmailUser("ann@example.com", "Ann Other", "secret");
		Screen.signIn(me);
	}

	static String id(JsonObject user) {
		return user.get("id").getAsString();
	}

	/** A call to the server as that user (user_id and cg_token first). */
	void as(JsonObject user, String callId, String... keysAndValues) throws Exception {
		String[] all = new String[keysAndValues.length + 4];
		all[0] = "user_id";
		all[1] = id(user);
		all[2] = "cg_token";
		all[3] = user.get("cg_token").getAsString();
		System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
		int status = server.call(callId, all).status;
		assertTrue(callId + " " + status, status < 300);
	}

	boolean follows(JsonObject user, JsonObject other) throws Exception {
		return "true".equals(server.call("isFollowing", "user_id", id(user), "cg_token",
				user.get("cg_token").getAsString(), "other_user_id", id(other)).text());
	}

	/** The launcher hands a signed-in user to the main screen, as CineIntentManager starts it. */
	static MainActivity startMain() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		OnboardingActivity launcher = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	static void clickTab(View indicator, String title) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) indicator).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
				tabs.getChildAt(i).performClick();
				Screen.idleUntil(() -> true, TIMEOUT);
				return;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	static void waitForText(View root, String text) {
		Screen.idleUntil(() -> Screen.texts(root).contains(text), TIMEOUT);
	}

	/** Clicks the shown view with the text, or its nearest parent that takes clicks. */
	static void clickText(View root, String text) {
		View view = Screen.find(root, text);
		assertNotNull(text, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		Screen.idleUntil(() -> true, TIMEOUT);
	}
}
