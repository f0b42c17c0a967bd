/*
 * Walks each login path from the launcher's Get started to the landing screen, and checks that
 * failed attempts leave nothing signed in. Robolectric records started activities without running
 * them. So each test reads the intent with started(), builds the child activity from it, and hands
 * the child's result back to LoginActivity with receiveResult. assertLanded then checks that
 * LoginActivity finished, started MainActivity and left an authorized user. setUp clears the
 * shared server, app state, fake Facebook accounts, the active Facebook session, saved Twitter
 * credentials and LoginChildrenResultManager, so no login carries over between tests.
 */
package com.quavoria.main.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.FakeFacebookAccounts;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.quavoria.main.AppDelegate;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.social.TwitterController;
import com.quavoria.main.social.TwitterLoginActivity;
import com.quavoria.server.QuavoriaServer;
import com.quavoria.utils.CineIntentManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.auth.AccessToken;

/** Sign-up and login from the launcher's "Get started", against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Bound in milliseconds for every poll made through idleUntil below.
	 */
	private static final long TIMEOUT = 20000;

	private QuavoriaServer server;

	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		FakeFacebookAccounts.reset();
		// Dropping the active session keeps a session opened in an earlier test from completing
		// this test's Facebook login.
		Session.setActiveSession(null);
		// Clears saved Twitter credentials, so the Twitter test must go through the web page and
		// then finds its own token kept.
		TwitterController.logout(RuntimeEnvironment.getApplication());
		// Clears the request code the manager keeps for child results; the wrong-password test
		// expects it to stay 0.
		LoginChildrenResultManager.getInstance().reset();
	}

	private static void idleUntil(BooleanSupplier done) {
		Screen.idleUntil(done, TIMEOUT);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Takes the next recorded for-result start, so consecutive calls see consecutive starts. It
	 * checks that one exists, that it targets the given class and that it has the given request
	 * code, then returns it for building the child.
	 */
	private static IntentForResult started(Activity from, Class<?> target, int requestCode) {
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(target.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next;
	}

	/** The launcher, then its "Get started" action, which opens LoginActivity and closes onboarding. */
	private LoginActivity openLoginFromLauncher() {
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		shadowOf(onboarding).clickMenuItem(R.id.action_get_started);
		// Get started finishes onboarding as it opens login.
		assertTrue(onboarding.isFinishing());
		IntentForResult login = started(onboarding, LoginActivity.class, CineIntentManager.LOGIN_ACTIVITY_REQUEST_CODE);
		return Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
	}

	/** The flow ends on the landing screen, with the server's account kept by the app. */
	private void assertLanded(LoginActivity login, String expectedUserId) {
		idleUntil(() -> login.isFinishing());
		IntentForResult landing = started(login, MainActivity.class, CineIntentManager.LANDING_ACTIVITY_REQUEST_CODE);
		// The landing intent also carries the request code as an extra, and the two must match.
		assertEquals(CineIntentManager.LANDING_ACTIVITY_REQUEST_CODE, landing.intent.getIntExtra("requestCode", 0));
		AppUser user = AppUtils.FactAppUser();
		assertTrue(user.isAuthorizedWithQuavoria());
		// A null id skips the id check for flows where the server assigns the id during the test.
		if (expectedUserId != null) {
			assertEquals(expectedUserId, user.getObjectId());
		}
	}

	private CreateAccountActivity openCreateAccount(LoginActivity login) {
		login.findViewById(R.id.login_btn_email).performClick();
		IntentForResult create = started(login, CreateAccountActivity.class, LoginActivity.REQUEST_EMAIL_SIGNUP);
		return Robolectric.buildActivity(CreateAccountActivity.class, create.intent).setup().get();
	}

	@Test
	public void emailSignUpCreatesTheAccountWithItsPhotoAndLands() throws Exception {
		LoginActivity login = openLoginFromLauncher();
		CreateAccountActivity create = openCreateAccount(login);
		type(create, R.id.account_name, "Ada Loop");
		type(create, R.id.account_email, "ada@example.com");
		type(create, R.id.account_password, "secret1");
		create.findViewById(R.id.account_create).performClick();
		assertTrue(create.isFinishing());
		// The created account is reported as OK to LoginActivity, which then finishes the flow.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// The intent only needs to name CreateAccountActivity; LoginActivity acts on the result
		// code it receives.
		shadowOf(login).receiveResult(new Intent(login, CreateAccountActivity.class), Activity.RESULT_OK, null);
		assertLanded(login, null);
		AppUser user = AppUtils.FactAppUser();
		assertEquals("Ada Loop", user.getName());
		assertEquals("ada@example.com", user.getEmail());

		// The server holds the account under the app's id and token, and the photo follows it.
		JsonObject again = server.createEmailUser("ada@example.com", "", "secret1");
		assertEquals(user.getObjectId(), again.get("id").getAsString());
		assertEquals(user.getAuthId(), again.get("cg_token").getAsString());
		// The photo uploads in the background; once the dirty flag clears, the server's thumb URL
		// is read and its ending checked.
		idleUntil(() -> !user.isProfilePictureDirty());
		String thumb = server.call("userInfo", "user_id", user.getObjectId()).json().getAsJsonObject().get("thumb_url").getAsString();
		assertTrue(thumb, thumb.endsWith("_1.jpg"));
	}

	@Test
	public void emailLoginThroughIHaveAnAccountLands() throws Exception {
		String id = server.createEmailUser("bo@example.com", "Bo", "password9").get("id").getAsString();
		LoginActivity login = openLoginFromLauncher();
		CreateAccountActivity create = openCreateAccount(login);
		// The I-have-an-account button on create-account opens the email login form.
		create.findViewById(R.id.ob_btn_login).performClick();
		// Create-account hands over to the login form and closes as cancelled.
		IntentForResult form = started(create, LoginEmailActivity.class, LoginEmailActivity.REQUEST_CODE);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());

		LoginEmailActivity email = Robolectric.buildActivity(LoginEmailActivity.class, form.intent).setup().get();
		type(email, R.id.login_email_address, "bo@example.com");
		type(email, R.id.login_email_password, "password9");
		email.findViewById(R.id.login_email_ok).performClick();
		idleUntil(() -> email.isFinishing());

		// LoginActivity gets create-account's CANCELED and reads the real answer from the manager.
		shadowOf(login).receiveResult(new Intent(login, CreateAccountActivity.class), Activity.RESULT_CANCELED, null);
		// Landing with the known id shows LoginActivity took the login form's account rather than
		// the cancelled create-account result.
		assertLanded(login, id);
		assertEquals("Bo", AppUtils.FactAppUser().getName());

		// The next start (a new process) reads the saved state and goes straight to the main screen.
		File saved = new File(AppData.fullSaveFilePath());
		// isSaving is read by reflection; the wait covers a half-written save file that the next
		// start could otherwise read.
		idleUntil(() -> saved.exists() && !(Boolean) ReflectionHelpers.getField(AppUtils.FactAppData(), "isSaving"));
		// Clearing the static delegate makes the next activity start as if in a new process,
		// loading the user from the saved file.
		ReflectionHelpers.setStaticField(AppDelegate.class, "appDelegateInstance", null);
		OnboardingActivity next = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		// With a saved, authorized user, onboarding finishes at once and starts the main activity.
		assertTrue(next.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		assertEquals(id, AppUtils.FactAppUser().getObjectId());
		assertEquals("Bo", AppUtils.FactAppUser().getName());
	}

	@Test
	public void twitterLoginCreatesAnAccountAndLands() throws Exception {
		// Registers the Twitter account the authorization page will approve; its id and screen
		// name are checked after landing.
		server.registerTwitterAccount(4242L, "loopfan", "Loop Fan", "I like loops");
		LoginActivity login = openLoginFromLauncher();
		login.findViewById(R.id.login_btn_twitter).performClick();
		IntentForResult twitterIntent = started(login, TwitterLoginActivity.class, TwitterController.REQUEST_CODE_LOGIN);
		TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, twitterIntent.intent).setup().get();

		// The web view shows Twitter's authorization page; the stand-in approves and redirects.
		WebView web = (WebView) twitter.findViewById(R.id.twitter_login_webview);
		// The activity loads the authorization URL asynchronously.
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302's Location header yields the callback URL itself.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		page.disconnect();
		assertTrue(callback, callback.startsWith(TwitterLoginActivity.CALLBACK_URL));
		// Passing the callback to the WebViewClient is how the activity catches it: true means it
		// handled the URL instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		idleUntil(() -> twitter.isFinishing());
		assertEquals(TwitterController.RESULT_AUTHORIZED, shadowOf(twitter).getResultCode());
		Intent result = shadowOf(twitter).getResultIntent();
		AccessToken token = (AccessToken) result.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN);
		assertEquals(4242L, token.getUserId());

		// The Twitter result and its token reach LoginActivity, which signs in to the server with
		// them.
		shadowOf(login).receiveResult(twitterIntent.intent, TwitterController.RESULT_AUTHORIZED, result);
		assertLanded(login, null);
		AppUser user = AppUtils.FactAppUser();
		assertEquals("4242", user.getTwitterId());
		assertEquals("loopfan", user.getName());
		// The token is kept, so the next Twitter login needs no web page.
		assertEquals(token, TwitterController.login(login));
	}

	@Test
	public void facebookLoginCreatesAnAccountAndLands() {
		FakeFacebookAccounts.setLoginAccount(FakeFacebookAccounts.createAccount("100200", "Fay Book", "fay@example.com", "faybook"));
		LoginActivity login = openLoginFromLauncher();
		login.findViewById(R.id.login_btn_facebook).performClick();
		// Facebook login opens no child activity here, so the flow goes straight to landing.
		assertLanded(login, null);
		AppUser user = AppUtils.FactAppUser();
		assertEquals("Fay Book", user.getName());
		assertEquals("100200", user.getFacebookUserData().get("id"));
	}

	@Test
	public void facebookLoginWithoutAnAccountIsCancelled() {
		// No Facebook login account is set, so the login is cancelled.
		LoginActivity login = openLoginFromLauncher();
		login.findViewById(R.id.login_btn_facebook).performClick();
		idleUntil(() -> login.getString(R.string.login_facebook_canceled).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(AppUtils.FactAppUser().isAuthorizedWithQuavoria());
		// A cancelled login starts nothing.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void facebookLoginWhoseProfileRequestFailsReportsTheFailure() {
		FakeFacebookAccounts.setLoginAccount(FakeFacebookAccounts.createAccount("100300", "Gil Book", "gil@example.com", "gilbook"));
		LoginActivity login = openLoginFromLauncher();
		login.findViewById(R.id.login_btn_facebook).performClick();
		// Facebook hands over a token and then refuses it when the app asks for the profile.
		Session session = Session.getActiveSession();
		// Runs main-looper tasks one at a time until the session opens, so the grants are cleared
		// after the token is issued but before the profile request runs.
		while (!session.isOpened()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		((Map<?, ?>) ReflectionHelpers.getStaticField(FakeFacebookAccounts.class, "grants")).clear();
		idleUntil(() -> login.getString(R.string.error_message_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(AppUtils.FactAppUser().isAuthorizedWithQuavoria());
	}

	@Test
	public void wrongPasswordAndUnknownEmailKeepTheLoginForm() throws Exception {
		server.createEmailUser("cy@example.com", "Cy", "rightpass");
		// Built without an intent; the form works on its own.
		LoginEmailActivity email = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();

		type(email, R.id.login_email_address, "cy@example.com");
		type(email, R.id.login_email_password, "wrongpass");
		email.findViewById(R.id.login_email_ok).performClick();
		idleUntil(() -> email.getString(R.string.login_error_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(email.isFinishing());
		// After a failed login the OK button is enabled again, so the user can retry with other
		// input.
		assertTrue(email.findViewById(R.id.login_email_ok).isEnabled());

		type(email, R.id.login_email_address, "nobody@example.com");
		email.findViewById(R.id.login_email_ok).performClick();
		idleUntil(() -> email.getString(R.string.login_error_unknown_email).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(email.isFinishing());
		assertFalse(AppUtils.FactAppUser().isAuthorizedWithQuavoria());
		// No login finished, so the manager's request code stays at 0.
		assertEquals(0, LoginChildrenResultManager.getInstance().getRealRequestCode());
	}

	@Test
	public void formChecksStopShortEntries() {
		LoginActivity login = openLoginFromLauncher();
		CreateAccountActivity create = openCreateAccount(login);
		// Checks run name, email, password, and only the first failure is toasted. Here a
		// one-letter name fails, a two-letter name passes, a one-character email fails and a
		// three-character password fails.
		type(create, R.id.account_name, "A");
		create.findViewById(R.id.account_create).performClick();
		assertEquals(create.getString(R.string.account_invalid_name), ShadowToast.getTextOfLatestToast());
		type(create, R.id.account_name, "Al");
		type(create, R.id.account_email, "a");
		create.findViewById(R.id.account_create).performClick();
		assertEquals(create.getString(R.string.account_invalid_email), ShadowToast.getTextOfLatestToast());
		type(create, R.id.account_email, "al@example.com");
		type(create, R.id.account_password, "abc");
		create.findViewById(R.id.account_create).performClick();
		assertEquals(create.getString(R.string.account_invalid_password), ShadowToast.getTextOfLatestToast());
		// A failed password check moves focus to the password field.
		assertTrue(create.findViewById(R.id.account_password).isFocused());
		assertFalse(create.isFinishing());
		// The name field drops a typed restricted character.
		((EditText) create.findViewById(R.id.account_name)).append("@");
		assertEquals("Al", ((EditText) create.findViewById(R.id.account_name)).getText().toString());

		// The login form applies the same password check before any server call.
		LoginEmailActivity email = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
		type(email, R.id.login_email_address, "al@example.com");
		type(email, R.id.login_email_password, "abc");
		email.findViewById(R.id.login_email_ok).performClick();
		assertEquals(email.getString(R.string.account_invalid_password), ShadowToast.getTextOfLatestToast());
		assertFalse(email.isFinishing());
	}
}
