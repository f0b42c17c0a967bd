/*
 * Drives the settings tab of MainActivity, its sub-screens and InviteActivity under Robolectric,
 * with QuavoriaServer, FakeFacebookAccounts and a registered contacts provider answering the app's
 * requests. setUp clears all of these and turns every push switch on, so each test begins logged
 * out of Facebook, Twitter and Tumblr. Most tests first call settingsPage, which signs a new user
 * in through the email form and scrolls the pager to the Settings tab. They then click rows and
 * poll with idleUntil until the asynchronous result shows. Helpers read state back from the server
 * (call, pushSetting), from AppData (friendNames) or from the contact loader (names).
 */
package com.quavoria.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.FakeFacebookAccounts;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavoria.contacts.ContactsStandIn;
import com.quavoria.main.AppUtils;
import com.quavoria.main.DeepLinkingManager;
import com.quavoria.main.PushSettings;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.invite.InviteActivity;
import com.quavoria.main.invite.InviteContact;
import com.quavoria.main.invite.InviteContactLoader;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.onboarding.LoginEmailActivity;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.main.social.TwitterLoginActivity;
import com.quavoria.server.QuavoriaServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings page of MainActivity, its sub-screens and the invite screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Milliseconds that every idleUntil waits before giving up.
	 */
	private static final long TIMEOUT = 20000;

	private QuavoriaServer server;
	private JsonObject sam;

	/**
	 * Each run clears state that outlives a test in this process: the server's data, the app, the
	 * Facebook session, the Twitter and Tumblr logins, the contacts and the recorded alert
	 * dialogs.
	 */
	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		FakeFacebookAccounts.reset();
		Session.setActiveSession(null);
		TwitterController.logout(RuntimeEnvironment.getApplication());
		AppUtils.FactAppData().getTumblrController().logout();
		ContactsStandIn.reset();
		// Registering ContactsStandIn under the ContactsContract authority sends the app's contact
		// queries, InviteContactLoader's included, to the contacts each test adds.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		ShadowAlertDialog.reset();
		// All five push switches start on, the same values a new PushSettings has in the push sync
		// test, so a switch tapped later reads as turned off.
		PushSettings push = AppUtils.FactAppData().getPushSettings();
		push.setCreationsEnabled(true);
		push.setLikesEnabled(true);
		push.setRepostsEnabled(true);
		push.setCommentsEnabled(true);
		push.setFollowsEnabled(true);
	}

	private static void idleUntil(BooleanSupplier done) {
		Screen.idleUntil(done, TIMEOUT);
	}

	private static String texts(Activity activity) {
		return Screen.texts(activity.getWindow().getDecorView());
	}

	/** Sam logs in on the email form, the launcher lands on MainActivity, and its Settings tab is opened. */
	private MainActivity settingsPage() throws Exception {
		sam = server.createEmailUser("sam@example.com", "Sam Settings", "secret1");
		signInByEmail("sam@example.com", "secret1");
		MainActivity main = Screen.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		Screen.clickTab(main.findViewById(R.id.main_tabs), main.getString(R.string.main_tab_settings));
		// Robolectric draws no frames, so the pager's smooth scroll to the tab is stepped here.
		for (int i = 0; i < 100 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		// The logout row being shown marks that the settings fragment has been created and is on
		// screen.
		idleUntil(() -> main.findViewById(R.id.settings_logout) != null && main.findViewById(R.id.settings_logout).isShown());
		return main;
	}

	private static void signInByEmail(String address, String password) {
		// The login activity finishing is what marks the sign-in as done; the tests then read the
		// signed-in user from AppUtils.FactAppUser.
		LoginEmailActivity email = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
		((EditText) email.findViewById(R.id.login_email_address)).setText(address);
		((EditText) email.findViewById(R.id.login_email_password)).setText(password);
		email.findViewById(R.id.login_email_ok).performClick();
		idleUntil(() -> email.isFinishing());
	}

	/** The user's profile page, opened over home through a deep link, once its follow button and a cine's row are shown. */
	private static View profile(String userId) {
		// The view intent is passed through DeepLinkingManager, and the activity it starts next is
		// built as a new MainActivity, so the profile opens the way an outside link would open it.
		DeepLinkingManager link = Robolectric.buildActivity(DeepLinkingManager.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("quavoria://user_id=" + userId))).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
		// 20202020 is the first page frame id that PeopleTestBase names PAGE; the linked profile
		// is looked up in it.
		View page = main.findViewById(20202020);
		// A like button only exists once a cine row is drawn, so this waits for the profile's
		// cines as well as its follow button.
		idleUntil(() -> page.findViewById(R.id.btn_like) != null && page.findViewById(R.id.main_profile_follow).isShown());
		return page;
	}

	/** Runs the Twitter login page that the host started, approves it on the stand-in and hands the result back. */
	private static void approveTwitter(Activity host) throws Exception {
		// The host must have started the Twitter login for a result just before this call; the
		// request code check fails on any other started activity.
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(TwitterController.REQUEST_CODE_LOGIN, started.requestCode);
		TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
		WebView web = (WebView) twitter.findViewById(R.id.twitter_login_webview);
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Fetching the login page with redirects turned off leaves the Location header holding the
		// callback URL that the server sends the approved login to.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		page.disconnect();
		// Handing the callback to the web view's client, as if it had navigated there, lets
		// TwitterLoginActivity finish with its result. That result is then delivered to the host
		// as onActivityResult would receive it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		idleUntil(() -> twitter.isFinishing());
		shadowOf(host).receiveResult(started.intent, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
	}

	@Test
	public void socialSwitchesLogInAndOutThroughTheStandIns() throws Exception {
		// The Facebook login answers with this account once the row is tapped.
		FakeFacebookAccounts.setLoginAccount(FakeFacebookAccounts.createAccount("300400", "Sam Book", "sam@example.com", "sambook"));
		server.registerTwitterAccount(5151L, "samtweets", "Sam Tweets", "");
		server.registerTumblrAccount("sam@tumblr.example", "tumblrpw", "samblog");
		MainActivity main = settingsPage();
		AppUser user = AppUtils.FactAppUser();
		Switch facebook = (Switch) main.findViewById(R.id.settings_switch_facebook);
		Switch twitter = (Switch) main.findViewById(R.id.settings_switch_twitter);
		Switch tumblr = (Switch) main.findViewById(R.id.settings_switch_tumblr);
		// setUp logged out of all three, so every switch starts off.
		assertFalse(facebook.isChecked() || twitter.isChecked() || tumblr.isChecked());

		main.findViewById(R.id.settings_facebook).performClick();
		// The wait needs both the Facebook user data and the publish permission before the switch
		// is read.
		idleUntil(() -> user.getFacebookUserData() != null && FacebookController.getInstance().hasPublishPermissions());
		assertTrue(facebook.isChecked());
		assertEquals("300400", user.getFacebookUserData().get("id"));

		main.findViewById(R.id.settings_twitter).performClick();
		approveTwitter(main);
		assertEquals("5151", user.getTwitterId());
		assertTrue(twitter.isChecked());
		// The server links the account: a follower of samtweets finds Sam.
		String other = server.createEmailUser("tia@example.com", "Tia", "secret2").get("id").getAsString();
		idleUntil(() -> call("allTwFriends", "user_id", other, "tw_ids", "5151", "auto_follow", "0").contains(user.getObjectId()));

		main.findViewById(R.id.settings_tumblr).performClick();
		// The Tumblr login form is a DialogFragment under the tag "dialog".
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getDialog().findViewById(R.id.et_email)).setText("sam@tumblr.example");
		((EditText) dialog.getDialog().findViewById(R.id.et_password)).setText("tumblrpw");
		dialog.getDialog().findViewById(R.id.btn_email_ok).performClick();
		idleUntil(() -> user.isAuthorizedWithTumblr());
		assertTrue(tumblr.isChecked());
		// A successful login removes the dialog fragment.
		assertFalse(dialog.isAdded());

		// A second tap on each row logs that service out with no wait in between, as the
		// assertions right after show.
		main.findViewById(R.id.settings_facebook).performClick();
		main.findViewById(R.id.settings_twitter).performClick();
		main.findViewById(R.id.settings_tumblr).performClick();
		assertFalse(user.isAuthorizedWithFacebookRead() || user.isAuthorizedWithTwitter() || user.isAuthorizedWithTumblr());
		assertFalse(facebook.isChecked() || twitter.isChecked() || tumblr.isChecked());
	}

	@Test
	public void tumblrLoginThatEndsAfterTheScreenTurnsIsTakenByTheNewScreen() throws Exception {
		server.registerTumblrAccount("sam@tumblr.example", "tumblrpw", "samblog");
		MainActivity main = settingsPage();
		// The first pass uses a wrong password and the second the right one, and each pass
		// recreates the activity while the login is in flight. shown is a per-pass copy of main
		// because the lambdas need an effectively final local.
		for (String password : new String[] { "wrong", "tumblrpw" }) {
			MainActivity shown = main;
			idleUntil(() -> shown.findViewById(R.id.settings_tumblr) != null);
			shown.findViewById(R.id.settings_tumblr).performClick();
			idleUntil(() -> shown.getSupportFragmentManager().findFragmentByTag("dialog") != null);
			Dialog login = ((DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
			((EditText) login.findViewById(R.id.et_email)).setText("sam@tumblr.example");
			((EditText) login.findViewById(R.id.et_password)).setText(password);
			login.findViewById(R.id.btn_email_ok).performClick();
			// The progress dialog is taken right after the tap, so the wait below can tell when
			// the reply has arrived even though the activity that showed it is gone.
			Dialog progress = ShadowDialog.getLatestDialog();
			// The screen turns while the login runs; its answer finds the dialog gone.
			main.recreate();
			idleUntil(() -> !progress.isShowing());
			// recreate replaced the activity, so the next pass and the checks below use the
			// current instance.
			main = MainActivity.getInstance();
		}
		// The answer to the second login is kept although it arrived after the screen turned.
		assertTrue(AppUtils.FactAppUser().isAuthorizedWithTumblr());

		// Coming back to the screen shows the login made meanwhile and asks for no other.
		Instrumentation instrumentation = new Instrumentation();
		// Pausing and resuming the new screen must make it show the switch on and open no second
		// login dialog.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((Switch) main.findViewById(R.id.settings_switch_tumblr)).isChecked());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void rowsOpenLikedCinesLinksAndLogout() throws Exception {
		// One cine by another user gives her profile a row with like and repost buttons.
		String ann = server.createEmailUser("ann@example.com", "Ann", "secret3").get("id").getAsString();
		server.postCine(ann, "Waves at dusk", "movie".getBytes("UTF-8"));
		MainActivity main = settingsPage();
		View annBySam = profile(ann);
		// Waiting until each button is enabled and shown again keeps the three taps from
		// overlapping.
		for (int id : new int[] { R.id.btn_like, R.id.btn_repost, R.id.main_profile_follow }) {
			annBySam.findViewById(id).performClick();
			idleUntil(() -> annBySam.findViewById(id).isEnabled() && annBySam.findViewById(id).isShown());
		}
		assertTrue(annBySam.findViewById(R.id.btn_like).isActivated() && annBySam.findViewById(R.id.btn_repost).isActivated());
		assertTrue(((Checkable) annBySam.findViewById(R.id.main_profile_follow)).isChecked());
		// The follow makes her the signed-in user's only friend.
		assertEquals("[Ann]", friendNames());

		// The liked-cines row opens a feed of the liked cine titled with main_title_likes; going
		// back returns to the settings rows.
		main.findViewById(R.id.settings_cines_liked).performClick();
		idleUntil(() -> texts(main).contains("Waves at dusk"));
		assertEquals(main.getString(R.string.main_title_likes), main.getActionBar().getTitle());
		main.onBackPressed();
		idleUntil(() -> main.findViewById(R.id.settings_tos) != null);

		// The terms row opens the url_tos string through an ACTION_VIEW intent.
		main.findViewById(R.id.settings_tos).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(main.getString(R.string.url_tos), link.getDataString());

		// Logout finishes MainActivity, starts OnboardingActivity and leaves the app user
		// unauthorized.
		main.findViewById(R.id.settings_logout).performClick();
		assertTrue(main.isFinishing());
		assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AppUtils.FactAppUser().isAuthorizedWithQuavoria());

		// A second user on the same running app sees none of Sam's likes, reposts or follows.
		server.createEmailUser("tom@example.com", "Tom Next", "secret4");
		signInByEmail("tom@example.com", "secret4");
		View annByTom = profile(ann);
		assertTrue(Screen.texts(annByTom.findViewById(R.id.likeText)).contains("1 like"));
		assertFalse(annByTom.findViewById(R.id.btn_like).isActivated());
		assertFalse(annByTom.findViewById(R.id.btn_repost).isActivated());
		assertFalse(((Checkable) annByTom.findViewById(R.id.main_profile_follow)).isChecked());
		assertEquals("[]", friendNames());
	}

	/** The signed-in user's friends as the comment screen's mention list gets them. */
	private String friendNames() {
		// The callback runs later, so a null is appended after the names as an end marker;
		// idleUntil waits for it, and it is removed before the list is printed. onFailure adds no
		// marker, so a failed call ends in the wait's timeout.
		List<String> names = new ArrayList<String>();
		AppUtils.FactAppData().getAllFriends(AppUtils.FactAppUser(), new AppData.GetUsersCallback() {
			public void onSuccess(ArrayList<AppUser> users) {
				for (AppUser user : users) {
					names.add(user.getName());
				}
				names.add(null);
			}

			public void onFailure() {
			}
		});
		idleUntil(() -> names.contains(null));
		names.remove(null);
		return names.toString();
	}

	@Test
	public void notificationSwitchesShowAndSaveThePushSettings() throws Exception {
		// The notifications row opens the switches, which reflect the all-on values set in setUp.
		MainActivity main = settingsPage();
		main.findViewById(R.id.settings_notifications).performClick();
		idleUntil(() -> main.findViewById(R.id.settings_switch_someone_comments) != null);
		Switch comments = (Switch) main.findViewById(R.id.settings_switch_someone_comments);
		assertTrue(comments.isChecked());

		main.findViewById(R.id.settings_switch_someone_comments).performClick();
		// Turning the comments switch off saves only that key: the server shows comments_enabled 0
		// while likes_enabled stays 1.
		idleUntil(() -> pushSetting("comments_enabled") == 0);
		assertEquals(1, pushSetting("likes_enabled"));
		assertFalse(AppUtils.FactAppData().getPushSettings().isCommentsEnabled());

		// a switch turned while a fetch or an update is in flight outlives its reply and is sent on the next sync
		PushSettings push = AppUtils.FactAppData().getPushSettings();
		int[] synced = new int[1];
		PushSettings.Callback sync = new PushSettings.Callback() {
			public void onSuccess() {
				synced[0]++;
			}

			public void onFailure() {
			}
		};
		push.syncWithServer(sync);
		main.findViewById(R.id.settings_switch_someone_likes).performClick();
		idleUntil(() -> synced[0] == 1);
		// The likes switch stays off after the first sync's reply, although that reply was
		// requested before the tap.
		assertFalse(push.isLikesEnabled());
		push.syncWithServer(sync);
		main.findViewById(R.id.settings_switch_someone_follows).performClick();
		idleUntil(() -> synced[0] == 2);
		// After the second sync the server holds likes off, so the change made during the first
		// sync was sent by the next one.
		assertEquals(0, pushSetting("likes_enabled"));
		assertFalse(push.isFollowsEnabled());
	}

	/**
	 * Checked exceptions are rethrown as AssertionError, so the helper can be used inside the
	 * BooleanSupplier lambdas given to idleUntil.
	 */
	private String call(String callId, String... keysAndValues) {
		try {
			return server.call(callId, keysAndValues).text();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The server answers a JSON object with one numeric flag per push type; this reads the flag
	 * under key as an int.
	 */
	private int pushSetting(String key) {
		String settings = call("showPushSettings", "user_id", sam.get("id").getAsString(), "cg_token", sam.get("cg_token").getAsString());
		return new JsonParser().parse(settings).getAsJsonObject().get(key).getAsInt();
	}

	@Test
	public void findFriendsFromFacebookTwitterAndContacts() throws Exception {
		FakeFacebookAccounts.Account me = FakeFacebookAccounts.createAccount("300400", "Sam Book", "sam@example.com", "sambook");
		me.befriend(FakeFacebookAccounts.createAccount("700800", "Fred Friend", "fred@example.com", "fred"));
		FakeFacebookAccounts.setLoginAccount(me);
		server.call("createAccountFacebook", "fb_id", "700800", "name", "Fred Friend", "email", "fred@example.com");
		server.registerTwitterAccount(5151L, "samtweets", "Sam Tweets", "");
		server.registerTwitterAccount(6161L, "crow", "Cora Crow", "");
		server.twitterFollows("samtweets", "crow");
		// The Twitter login approved later in approveTwitter logs in as this account, which
		// follows the one with an account.
		server.approveTwitterLoginAs("samtweets");
		server.call("createAccountTwitter", "tw_id", "6161", "name", "Cora Crow");
		ContactsStandIn.addContact("Bea Contact", new String[] {"bea@example.com"}, null);
		MainActivity main = settingsPage();
		main.findViewById(R.id.settings_findinvite_friends).performClick();
		idleUntil(() -> main.findViewById(R.id.settings_facebook_friends) != null);

		main.findViewById(R.id.settings_facebook_friends).performClick();
		idleUntil(() -> texts(main).contains("Fred Friend"));
		main.onBackPressed();
		idleUntil(() -> main.findViewById(R.id.settings_twitter_friends) != null);

		// The Twitter login's result reaches this screen through MainActivity.
		main.findViewById(R.id.settings_twitter_friends).performClick();
		approveTwitter(main);
		idleUntil(() -> texts(main).contains("Cora Crow"));
		main.onBackPressed();
		idleUntil(() -> main.findViewById(R.id.settings_contacts_friends) != null);

		// Bea has no account yet: the "no friends found" dialog names the source.
		main.findViewById(R.id.settings_contacts_friends).performClick();
		String contacts = main.getString(R.string.login_contacts);
		// Matching the dialog's title keeps an unrelated alert from satisfying the wait.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& contacts.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(none.isShowing());
		assertEquals(main.getString(R.string.error_message_no_friends_found), ((TextView) none.findViewById(android.R.id.message)).getText().toString());
		none.dismiss();

		// Creating an account with the contact's email makes a second tap on the same row find
		// her.
		server.createEmailUser("bea@example.com", "Bea Contact", "secret4");
		main.findViewById(R.id.settings_contacts_friends).performClick();
		idleUntil(() -> texts(main).contains("Bea Contact"));
		// The launcher also sent the address book (AddressBookUtils), so the server suggests Bea too.
		idleUntil(() -> call("findFriends", "user_id", sam.get("id").getAsString(), "cg_token", sam.get("cg_token").getAsString()).contains("Bea Contact"));

		main.onBackPressed();
		idleUntil(() -> main.findViewById(R.id.settings_suggested_users) != null);
		// Suggested users lists both the contact and the Twitter friend who have accounts.
		main.findViewById(R.id.settings_suggested_users).performClick();
		idleUntil(() -> texts(main).contains("Bea Contact") && texts(main).contains("Cora Crow"));
	}

	@Test
	public void inviteListsContactsFiltersAndSendsTheTemplates() throws Exception {
		ContactsStandIn.addContact("John Smith", new String[] {"john@example.com"}, new String[] {"+1 555 123 4567"});
		ContactsStandIn.addContact("Ann Smithers", new String[] {"ann@example.com"}, null);
		ContactsStandIn.addContact("Bob Jones", new String[] {"bob@example.com"}, null);
		MainActivity main = settingsPage();
		main.findViewById(R.id.settings_findinvite_friends).performClick();
		idleUntil(() -> main.findViewById(R.id.settings_invite_friends) != null);
		main.findViewById(R.id.settings_invite_friends).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(InviteActivity.class.getName(), started.intent.getComponent().getClassName());

		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, started.intent).setup().visible().get();
		ListView list = (ListView) invite.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() == 3);
		// The search view's touchables include its EditText, and the first one found is used.
		EditText search = (EditText) invite.findViewById(R.id.invite_search).getTouchables().stream()
				.filter(v -> v instanceof EditText).findFirst().get();
		// A first keystroke goes into the field's own text and filters at once.
		search.append("b");
		idleUntil(() -> list.getAdapter().getCount() == 1);
		search.setText("smi");
		// "smi" matches the start of two surnames; waiting for two child views as well makes the
		// clicks below hit drawn rows.
		idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		assertTrue(texts(invite).contains("Ann Smithers"));
		assertFalse(texts(invite).contains("Bob Jones"));

		String name = "Sam Settings", id = sam.get("id").getAsString();
		// Position 1 has a phone number, so its invite goes by SMS with the number in the sms:
		// URI, and the body names the inviter and carries their user id.
		shadowOf(list).performItemClick(1);
		IntentForResult sms = shadowOf(invite).getNextStartedActivityForResult();
		assertEquals(InviteActivity.INVITE_SMS, sms.requestCode);
		// The started intent carries the actual SMS intent in EXTRA_INTENT.
		Intent smsIntent = sms.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:+1 555 123 4567", smsIntent.getDataString());
		String body = smsIntent.getStringExtra("sms_body");
		assertTrue(body, body.contains(name + " invites you") && body.contains("/user/" + id));

		// Position 0 has only an email, so its invite is an email with the invite subject and the
		// same text.
		shadowOf(list).performItemClick(0);
		IntentForResult mail = shadowOf(invite).getNextStartedActivityForResult();
		assertEquals(InviteActivity.INVITE_EMAIL, mail.requestCode);
		Intent mailIntent = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(invite.getString(R.string.invite_email_subject), mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mailIntent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(name + " invites you"));

		invite.onBackPressed();
		assertTrue(invite.isFinishing());
	}

	@Test
	public void pushSettingsSavedByTheAppComeBackOnAnotherDevice() throws Exception {
		// settingsPage only serves to sign a user in here.
		settingsPage();
		PushSettings mine = AppUtils.FactAppData().getPushSettings();
		mine.setLikesEnabled(false);
		mine.setFollowsEnabled(false);
		List<String> done = new ArrayList<String>();
		PushSettings.Callback record = new PushSettings.Callback() {
			@Override
			public void onSuccess() {
				done.add("ok");
			}

			@Override
			public void onFailure() {
				done.add("failed");
			}
		};
		// The update is still running, so the sync that follows reports failure at once, before
		// any idling; the update's later success brings the count to two.
		mine.updateServer(record);
		// Only an idle PushSettings takes a request: a sync while the update runs fails at once.
		mine.syncWithServer(record);
		assertEquals("[failed]", done.toString());
		idleUntil(() -> done.size() == 2);

		// A fresh device starts with everything on and takes the server's values on its first sync.
		PushSettings other = new PushSettings();
		other.syncWithServer(record);
		idleUntil(() -> done.size() == 3);
		assertEquals("[failed, ok, ok]", done.toString());
		assertFalse(other.isLikesEnabled() || other.isFollowsEnabled());
		assertTrue(other.isCreationsEnabled() && other.isRepostsEnabled() && other.isCommentsEnabled());
	}

	@Test
	public void contactFilterMatchesNamePrefixesWordStartsAndFirstEmailOrPhone() {
		ContactsStandIn.addContact("John Smith", new String[] {"john@example.com"}, new String[] {"0612 345 678"});
		ContactsStandIn.addContact("Ann Smithers", new String[] {"ann@example.com"}, null);
		ContactsStandIn.addContact("Bob Jones", null, new String[] {"0698 765 432"});
		ContactsStandIn.addContact("Zed Nobody", null, null);
		ContactsStandIn.addHiddenContact("Hidden Smith", new String[] {"hidden@example.com"}, null);

		assertEquals("[Ann Smithers, Bob Jones, John Smith]", names(null));
		assertEquals("[Ann Smithers, John Smith]", names("smi"));
		assertEquals("[Bob Jones, John Smith]", names("jo"));
		assertEquals("[]", names("mith"));
		assertEquals("[Ann Smithers]", names("ann@"));
		assertEquals("[Bob Jones]", names("0698"));
		assertEquals("[]", names("Zed"));
	}

	/**
	 * Calling loadInBackground directly runs the loader's query on the test thread, without a
	 * LoaderManager.
	 */
	private static String names(String query) {
		List<String> names = new ArrayList<String>();
		for (InviteContact contact : new InviteContactLoader(RuntimeEnvironment.getApplication(), query).loadInBackground()) {
			names.add(contact.getName());
		}
		return names.toString();
	}
}
