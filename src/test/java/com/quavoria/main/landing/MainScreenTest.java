/*
 * Drives the main screen under Robolectric against the shared server, which setUp resets and fills
 * with an author who has two cines and a signed-in viewer who follows that author. Each test
 * starts the main activity and switches tabs by title. It then polls with Screen.idleUntil until a
 * page's list or text holds what it expects, because feeds fill in after the activity is set up. A
 * page's frame is found by adding the tab's index to PAGE. The deep-link test goes through
 * DeepLinkingManager into MainActivity and then backs out through the home page's nested back
 * stack.
 */
package com.quavoria.main.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.Window;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.DeepLinkingManager;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.camera.CameraActivity;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.feedreader.FeedRow;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.server.QuavoriaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The main screen's pages, a deep link and the nested back stack. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Bound in milliseconds passed to every idleUntil poll in this class.
	 */
	private static final long TIMEOUT = 30000;
	/** Id of the first page's frame; the pages follow: home, popular, search, activity, profile, settings. */
	private static final int PAGE = 20202020;

	/**
	 * Shared server singleton, which setUp resets so users and cines from earlier tests are gone.
	 */
	private QuavoriaServer server;
	/**
	 * Server ids captured in setUp so tests can follow, link to or check the author and the
	 * viewer.
	 */
	private String annId;
	private String meId;

	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		// The reset comes first, so both emails below create new accounts with fresh ids rather
		// than returning ones left by an earlier test.
		server.reset();
		Screen.freshApp();
		JsonObject ann = server.createEmailUser("ann@example.com", "Ann Author", "secret");
		annId = ann.get("id").getAsString();
		server.postCine(annId, "Sunset over the bay #sea", "movie one".getBytes());
		server.postCine(annId, "Rain on the window", "movie two".getBytes());
		JsonObject me = server.createEmailUser("mia@example.com", "Mia Main", "secret");
		meId = me.get("id").getAsString();
		// The viewer follows the author with the viewer's own token, which puts both of the
		// author's cines on the viewer's home feed.
		server.call("follow", "user_id", meId, "cg_token", me.get("cg_token").getAsString(), "other_user_id", annId);

		// Signs the app in with the server's user JSON, so the app's calls carry the viewer's id
		// and token.
		Screen.signIn(me);
		// Playback starts unmuted, so the single toggle click in the home test must leave it
		// muted.
		AppUtils.FactAppData().setPlaybackMuted(false);
	}

	private static String texts(MainActivity main) {
		// Gathers the text of every view in the window, including the action bar and all pages.
		return Screen.texts(main.getWindow().getDecorView());
	}

	private static void openTab(MainActivity main, String title) {
		Screen.clickTab(main.findViewById(R.id.main_tabs), title);
	}

	/** Names of the cines listed in the page's feed. */
	private static String cines(MainActivity main, int page) {
		// PAGE plus the tab index picks the page's frame; e.g. page 3 gives the activity page.
		ListView list = (ListView) main.findViewById(PAGE + page).findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		// The null checks sit in the loop condition, so a page whose list or adapter is not built
		// yet yields an empty string and the polls keep waiting instead of throwing.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Only Cinemagraph items are named; other adapter items are skipped.
			if (list.getAdapter().getItem(i) instanceof Cinemagraph) {
				names.append(((Cinemagraph) list.getAdapter().getItem(i)).name).append('\n');
			}
		}
		return names.toString();
	}

	private static void waitForCine(MainActivity main, int page, String name) {
		Screen.idleUntil(() -> cines(main, page).contains(name), TIMEOUT);
	}

	private static FeedRow firstRow(View root) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Walks the laid-out children rather than the adapter, so the result is a row already
		// bound to a cine, or null while none is bound.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof FeedRow && ((FeedRow) list.getChildAt(i)).getCinemagraph() != null) {
				return (FeedRow) list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void homePageShowsFollowedCinesAndTheCreationHint() {
		MainActivity main = Screen.startMain();
		// The activity registers itself as the static instance that other code reaches through
		// getInstance.
		assertTrue(MainActivity.getInstance() == main);
		waitForCine(main, 0, "Sunset over the bay");
		assertTrue(cines(main, 0).contains("Rain on the window"));
		assertTrue(texts(main).contains("Tap the camera to make your own cine!"));
		assertEquals("Home", main.getActionBar().getTitle().toString());
		// The newest cine shown is remembered for the camera's new-content badge.
		Screen.idleUntil(() -> firstRow(main.findViewById(PAGE)) != null, TIMEOUT);
		assertEquals(firstRow(main.findViewById(PAGE)).getCinemagraph().objectId,
				AppUtils.FactAppData().getLastSeenCineInHomeFeed());

		// The mute toggle over the playing feed keeps the setting.
		View toggle = main.findViewById(R.id.main_sound_toggle);
		// The toggle appears only once the feed plays, so the click waits for it to be shown.
		Screen.idleUntil(toggle::isShown, TIMEOUT);
		toggle.performClick();
		assertTrue(AppUtils.FactAppData().isPlaybackMuted());

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_capture));
		// The camera is started for a result, so it is read from the for-result queue.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
	}

	@Test
	public void popularPageShowsTheFirstExploreFeed() {
		MainActivity main = Screen.startMain();
		openTab(main, "Popular");
		waitForCine(main, 1, "Rain on the window");
		assertTrue(cines(main, 1).contains("Sunset over the bay"));
		assertEquals("Popular", main.getActionBar().getTitle().toString());
		// The creation hint belongs to the home page and is hidden on Popular.
		assertFalse(main.findViewById(R.id.main_hint).isShown());
	}

	@Test
	public void searchPageOpensATagFeedAndBackReturns() {
		MainActivity main = Screen.startMain();
		openTab(main, "Search");
		View search = main.findViewById(PAGE + 2);
		Screen.idleUntil(() -> Screen.texts(search).contains("#sea"), TIMEOUT);
		Screen.clickText(search, "#sea");
		waitForCine(main, 2, "Sunset over the bay");
		// The tag feed holds only cines whose caption carries the tag, so the untagged cine is
		// absent.
		assertFalse(cines(main, 2).contains("Rain on the window"));
		assertEquals("#sea", main.getActionBar().getTitle().toString());

		main.onBackPressed();
		// Back pops the tag feed off the search page: the tag list returns and the page's cine
		// list empties.
		Screen.idleUntil(() -> Screen.texts(search).contains("#sea") && cines(main, 2).isEmpty(), TIMEOUT);
		assertEquals("Search", main.getActionBar().getTitle().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void activityPageListsWhoFollowedMe() throws Exception {
		// createEmailUser with an email that exists returns that account and its token, which lets
		// the author follow the viewer back.
		JsonObject ann = server.createEmailUser("ann@example.com", "Ann Author", "secret");
		server.call("follow", "user_id", annId, "cg_token", ann.get("cg_token").getAsString(), "other_user_id", meId);
		MainActivity main = Screen.startMain();
		openTab(main, "Activity");
		View page = main.findViewById(PAGE + 3);
		Screen.idleUntil(() -> Screen.texts(page).contains("Ann Author"), TIMEOUT);
		assertNotNull(page.findViewById(R.id.activity_selector));
		assertEquals("Activity", main.getActionBar().getTitle().toString());
	}

	@Test
	public void profilePageShowsOwnNameCountsAndCines() throws Exception {
		MainActivity main = Screen.startMain();
		openTab(main, "Profile");
		View page = main.findViewById(PAGE + 4);
		// The one follow from setUp gives the viewer the count of one; waiting on it means the
		// profile has loaded.
		Screen.idleUntil(() -> Screen.texts(page).contains("1 following"), TIMEOUT);
		String text = Screen.texts(page);
		assertTrue(text, text.contains("Mia Main"));
		// The viewer posted nothing in setUp.
		assertTrue(text, text.contains("0 cines"));
		assertFalse(page.findViewById(R.id.main_profile_message).isShown());

		// The people list offers follow-all in the menu and hides capture.
		Screen.clickText(page, "1 following");
		Screen.idleUntil(() -> Screen.texts(page).contains("Ann Author"), TIMEOUT);
		Menu menu = optionsMenu(main);
		assertTrue(menu.findItem(R.id.menu_follow_all).isVisible());
		assertFalse(menu.findItem(R.id.menu_capture).isVisible());
		main.onBackPressed();
		Screen.idleUntil(() -> Screen.texts(page).contains("Mia Main"), TIMEOUT);
		menu = optionsMenu(main);
		assertTrue(menu.findItem(R.id.menu_capture).isVisible());
		assertFalse(menu.findItem(R.id.menu_follow_all).isVisible());
	}

	/** The options menu as the action bar builds and prepares it. */
	private static Menu optionsMenu(MainActivity main) {
		// A fresh RoboMenu on each call, filled by create and then prepare in the framework's
		// order, so item visibility reflects the page shown now.
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	public void settingsPageLogsOut() {
		MainActivity main = Screen.startMain();
		openTab(main, "Settings");
		View page = main.findViewById(PAGE + 5);
		Screen.idleUntil(() -> page.findViewById(R.id.settings_logout) != null, TIMEOUT);
		page.findViewById(R.id.settings_logout).performClick();
		// Logging out finishes the main activity and sends the app back to onboarding.
		assertTrue(main.isFinishing());
		assertFalse(AppUtils.FactAppUser().isAuthorizedWithQuavoria());
		assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deepLinkToAUserOpensTheProfileOverHomeAndBackPopsIt() {
		DeepLinkingManager link = Robolectric.buildActivity(DeepLinkingManager.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("quavoria://user_id=" + annId))).setup().get();
		Intent next = shadowOf(link).getNextStartedActivity();
		assertEquals("user", next.getStringExtra("starting_page"));
		// The main activity is built from the forwarded intent, so it opens the author's profile
		// on top of the home page.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View home = main.findViewById(PAGE);
		// The count of two comes from the two cines posted in setUp.
		Screen.idleUntil(() -> Screen.texts(home).contains("2 cines") && cines(main, 0).contains("Rain on the window"), TIMEOUT);
		assertTrue(Screen.texts(home).contains("Message"));
		assertEquals("Ann Author", main.getActionBar().getTitle().toString());

		main.onBackPressed();
		// The profile is popped once its name view leaves the home frame and the home feed lists
		// cines again.
		Screen.idleUntil(() -> home.findViewById(R.id.main_profile_name) == null && !cines(main, 0).isEmpty(), TIMEOUT);
		assertEquals("Home", main.getActionBar().getTitle().toString());
		main.onBackPressed();
		// With only the home root left, a second back finishes the activity.
		assertTrue(main.isFinishing());

		// a link without a host is an unknown link
		DeepLinkingManager bare = Robolectric.buildActivity(DeepLinkingManager.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("quavoria:popular"))).setup().get();
		// Unknown links fall back to onboarding.
		assertEquals(OnboardingActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
	}
}
