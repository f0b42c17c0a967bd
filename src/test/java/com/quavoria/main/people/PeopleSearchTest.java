package com.quavoria.main.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FollowButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.PeopleFragment;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.feedreader.SearchFeedFragment;
import com.quavoria.main.landing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** People lists with follow buttons and follow-all, and the search page. */
@RunWith(RobolectricTestRunner.class)
public class PeopleSearchTest extends PeopleTestBase {
	/**
	 * Frames count from PAGE in tab order: search is the third and profile the fifth.
	 */
	private static final int SEARCH_PAGE = PAGE + 2;
	private static final int PROFILE_PAGE = PAGE + 4;

	private JsonObject bob;

	/** Ann and Bob follow Mia; Mia follows Ann back. The profile's follower count opens the list. */
	private MainActivity openFollowers() throws Exception {
		bob = server.createEmailUser("bob@example.com", "Bob Third", "secret");
		as(ann, "follow", "other_user_id", id(me));
		as(bob, "follow", "other_user_id", id(me));
		as(me, "follow", "other_user_id", id(ann));
		MainActivity main = Screen.startMain();
		Screen.clickTab(main.findViewById(R.id.main_tabs), "Profile");
		View page = main.findViewById(PROFILE_PAGE);
		// The two followers are Ann and Bob.
		waitForText(page, "2 followers");
		page.findViewById(R.id.main_profile_followers).performClick();
		// followButton returns null until Bob's row is laid out in the list.
		Screen.idleUntil(() -> top(main, PROFILE_PAGE) instanceof PeopleFragment
				&& followButton(page, "Bob Third") != null && followButton(page, "Bob Third").isShown()
				&& followButton(page, "Ann Other").isShown(), TIMEOUT);
		return main;
	}

	@Test
	public void followersListFollowsAndUnfollowsPerRow() throws Exception {
		MainActivity main = openFollowers();
		View page = main.findViewById(PROFILE_PAGE);
		// Ann's button is checked because Mia follows her back. Bob's still offers "Follow".
		assertTrue(followButton(page, "Ann Other").isChecked());
		assertEquals("Follow", followButton(page, "Bob Third").getText().toString());
		// Taken before any click so that later clicks can be shown to start no new pool.
		Set<String> pools = threadPools();

		followButton(page, "Bob Third").performClick();
		Screen.idleUntil(() -> followButton(page, "Bob Third").isShown(), TIMEOUT);
		assertEquals("Following", followButton(page, "Bob Third").getText().toString());
		assertTrue(follows(me, bob));

		followButton(page, "Ann Other").performClick();
		Screen.idleUntil(() -> followButton(page, "Ann Other").isShown(), TIMEOUT);
		assertFalse(followButton(page, "Ann Other").isChecked());
		assertFalse(follows(me, ann));
		// Each click sends through a new bridge; the bridges share the threads of one pool.
		assertEquals(pools, threadPools());
	}

	/** The executor pools that have live threads, as the default thread names number them. */
	private static Set<String> threadPools() {
		Set<String> pools = new TreeSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Executors' default thread factory names threads "pool-N-thread-M". Cutting off the
			// thread number leaves one "pool-N" entry per pool. The TreeSet keeps the sets
			// comparable.
			if (thread.getName().matches("pool-\\d+-thread-\\d+")) {
				pools.add(thread.getName().replaceAll("-thread-\\d+", ""));
			}
		}
		return pools;
	}

	// Follow all follows everyone listed and turns the item into "Unfollow all", which unfollows
	// them again.
	@Test
	public void followAllThenUnfollowAllFromTheMenu() throws Exception {
		MainActivity main = openFollowers();
		View page = main.findViewById(PROFILE_PAGE);
		// The action bar shows the item instead of "Capture"; its title names what a tap does.
		View bar = main.getWindow().getDecorView();
		waitForText(bar, "Follow all");
		assertFalse(Screen.texts(bar).contains("Capture"));

		Screen.clickText(bar, "Follow all");
		waitForText(bar, "Unfollow all");
		// These are checked right after the title changes, so the title must not change until the
		// server has the follows.
		assertTrue(follows(me, ann));
		assertTrue(follows(me, bob));
		Screen.idleUntil(() -> followButton(page, "Bob Third").isChecked(), TIMEOUT);

		Screen.clickText(bar, "Unfollow all");
		waitForText(bar, "Follow all");
		assertFalse(follows(me, ann));
		assertFalse(follows(me, bob));
		Screen.idleUntil(() -> !followButton(page, "Ann Other").isChecked(), TIMEOUT);
	}

	@Test
	public void searchPageFindsCinesByTagAndPeopleByName() throws Exception {
		bob = server.createEmailUser("bob@example.com", "Bob Third", "secret");
		server.postCine(id(ann), "Beach day #sea", "movie".getBytes());
		server.postCine(id(ann), "City night #town", "movie".getBytes());
		// The app keeps the trending tags for the life of its process; this test starts as a new one.
		Field tags = AppData.class.getDeclaredField("tagStrings");
		tags.setAccessible(true);
		tags.set(AppUtils.FactAppData(), null);
		MainActivity main = Screen.startMain();
		Screen.clickTab(main.findViewById(R.id.main_tabs), "Search");
		View page = main.findViewById(SEARCH_PAGE);
		waitForText(page, "#town");
		assertTrue(Screen.texts(page).contains("Trending tags\n#town\n#sea"));

		// A tag typed into the search field opens its feed.
		EditText field = (EditText) page.findViewById(R.id.search_view_text);
		field.setText("sea");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screen.idleUntil(() -> top(main, SEARCH_PAGE) instanceof SearchFeedFragment
				&& Screen.texts(page).contains("Beach day"), TIMEOUT);
		// Only the cine tagged #sea matches.
		assertFalse(Screen.texts(page).contains("City night"));
		assertEquals("#sea", main.getActionBar().getTitle().toString());
		main.onBackPressed();
		Screen.idleUntil(() -> page.findViewById(R.id.search_users) != null, TIMEOUT);

		// "Search people" starts with the suggested users; a name narrows them, a stranger finds none.
		Screen.clickText(page, "Search people");
		Screen.idleUntil(() -> top(main, SEARCH_PAGE) instanceof PeopleFragment && names(page).contains("Bob Third"), TIMEOUT);
		assertTrue(names(page).contains("Ann Other"));
		// The suggested users leave out the signed-in user.
		assertFalse(names(page).contains("Mia Main"));
		EditText people = (EditText) page.findViewById(R.id.people_search);
		people.setText("bob");
		people.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screen.idleUntil(() -> "[Bob Third]".equals(names(page)), TIMEOUT);

		people.setText("nobody");
		people.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screen.idleUntil(() -> "[]".equals(names(page)), TIMEOUT);
		// An empty result also shows a toast.
		assertEquals("No users found", ShadowToast.getTextOfLatestToast());
	}

	private static Fragment top(MainActivity main, int page) {
		return main.getSupportFragmentManager().findFragmentById(page);
	}

	/** The names in the shown people list, top to bottom. */
	private static String names(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// The list is null until the people fragment is in place. Only rows that are laid out as
		// children are read.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.people_item_user);
			if (name != null) {
				names.add(((TextView) name).getText().toString());
			}
		}
		return names.toString();
	}

	private static FollowButton followButton(View page, String name) {
		View text = Screen.find(page, name);
		// Climbs from the name's view to its row, the view whose parent is the ListView. The
		// result is null when the name is not shown.
		while (text != null && !(text.getParent() instanceof ListView)) {
			text = (View) text.getParent();
		}
		return text == null ? null : (FollowButton) ((ViewGroup) text).findViewById(R.id.people_item_follow);
	}
}
