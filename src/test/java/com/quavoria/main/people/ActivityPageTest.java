/*
 * Exercises the activity page of MainActivity end to end, and the parsing and folding rules behind
 * it, against the shared server that PeopleTestBase resets and signs into before each test. The UI
 * tests seed events with server calls made as the other user, open the Activity tab and read each
 * sub-tab's texts. They then check that tapping a row opens the expected fragment with the
 * expected action bar title, and go back. The paging test makes later requests fail by changing
 * the server address property. The remaining tests call Activity.activitiesFromJSON directly, or
 * refresh an ActivityDataSource and block until its callback runs.
 */
package com.quavoria.main.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.activitydata.Activity;
import com.quavoria.main.activitydata.ActivityDataSource;
import com.quavoria.main.activitydata.DirectMessageActivity;
import com.quavoria.main.activitydata.FollowActivity;
import com.quavoria.main.activitydata.LikeActivity;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.feedreader.CommentFragment;
import com.quavoria.main.feedreader.DirectMessageFragment;
import com.quavoria.main.feedreader.PredefinedFeedFragment;
import com.quavoria.main.feedreader.ProfileFeedFragment;
import com.quavoria.main.landing.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The activity page (you, friends, messages) and the rules that parse and fold activities. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPageTest extends PeopleTestBase {
	/**
	 * The frames follow PAGE in the order popular, search, activity, profile, settings, so PAGE +
	 * 3 is the activity frame; top() reads the fragment shown in it.
	 */
	private static final int ACTIVITY_PAGE = PAGE + 3;

	@Test
	public void activityTabsShowWhatAnotherUserDidAndOpenIt() throws Exception {
		// The returned id is the cine that the like and the comment below target, and the like
		// row's expected text names its title.
		String myCine = server.postCine(id(me), "My sunset", "movie".getBytes());
		// The reactions come a second later than the cine, as they would.
		Thread.sleep(1100);
		as(ann, "like", "id", myCine);
		as(ann, "addComment", "id", myCine, "comment_string", "Lovely colours");
		as(ann, "addWallpost", "wall_id", id(me), "comment_string", "Hi Mia");
		as(ann, "follow", "other_user_id", id(me));
		// Following back puts the other user among the people followed, which gives the Friends
		// tab her events to show.
		as(me, "follow", "other_user_id", id(ann));

		MainActivity main = Screen.startMain();
		Screen.clickTab(main.findViewById(R.id.main_tabs), "Activity");
		View page = main.findViewById(ACTIVITY_PAGE);
		// Waiting for the comment text and then the like text makes the snapshot below include
		// both rows; the assertions expect each row's texts joined by newlines.
		waitForText(page, "Lovely colours");
		waitForText(page, "liked your cine");
		String you = Screen.texts(page);
		assertTrue(you, you.contains("Ann Other\nstarted following you"));
		assertTrue(you, you.contains("Ann Other\nliked your cine\nMy sunset"));
		assertTrue(you, you.contains("Ann Other\ncommented on\nMy sunset\nLovely colours"));

		// The follower's row opens her profile; the like row the cine; the comment row its comments.
		assertOpens(main, page, "started following you", ProfileFeedFragment.class, "Ann Other", "Ann Other");
		// Rows that open a cine or its comments keep "Activity" as the title, while the follower's
		// row sets the profile owner's name.
		assertOpens(main, page, "liked your cine", PredefinedFeedFragment.class, "My sunset", "Activity");
		assertOpens(main, page, "Lovely colours", CommentFragment.class, "Lovely colours", "Activity");

		// Friends: what the people I follow did, folded per friend.
		Screen.clickTab(page.findViewById(R.id.activity_selector), "Friends");
		waitForText(page, "liked these cines");
		String friends = Screen.texts(page);
		// Her follow of the signed-in user shows here with the followed user named, unlike the
		// "started following you" wording of the You tab.
		assertTrue(friends, friends.contains("Ann Other\nstarted following\nMia Main"));
		// Her like is folded into a "liked these cines" row whose tap opens a feed titled "Liked
		// cines".
		assertOpens(main, page, "liked these cines", PredefinedFeedFragment.class, "My sunset", "Liked cines");

		// Messages: a direct message opens the thread with its sender.
		Screen.clickTab(page.findViewById(R.id.activity_selector), "Messages");
		waitForText(page, "Hi Mia");
		assertTrue(Screen.texts(page).contains("Ann Other\nsent you a message"));
		assertOpens(main, page, "Hi Mia", DirectMessageFragment.class, "Hi Mia", "Activity");
	}

	// A next page that fails to load keeps the messages already shown.
	@Test
	public void failedNextPageKeepsShownMessages() throws Exception {
		// Twelve wall posts arrive as direct messages; the wait below expects exactly these twelve
		// rows before any next page is asked for.
		for (int i = 1; i <= 12; i++) {
			as(ann, "addWallpost", "wall_id", id(me), "comment_string", "Note " + i);
		}
		MainActivity main = Screen.startMain();
		Screen.clickTab(main.findViewById(R.id.main_tabs), "Activity");
		View page = main.findViewById(ACTIVITY_PAGE);
		Screen.clickTab(page.findViewById(R.id.activity_selector), "Messages");
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
		// position 2 is the third sub-tab, Messages.
		ListFragment messages = (ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.activity_pager + ":2");
		Screen.idleUntil(() -> messages.getListAdapter().getCount() == 12, TIMEOUT);
		String address = System.getProperty("quavoria.server");
		// Appending a path segment to the address makes the requests the test expects from here on
		// fail, so the next page load reports no network with the toast awaited below.
		System.setProperty("quavoria.server", address + "unavailable/");
		try {
			// Selecting index 11, the last of the twelve rows, scrolls to the end of the list,
			// which is what asks for the next page.
			messages.getListView().setSelection(11);
			String offline = main.getString(R.string.no_network_connection_toast);
			Screen.idleUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast()), TIMEOUT);
		} finally {
			System.setProperty("quavoria.server", address);
		}
		// The count is still 12 after the failure: the shown rows are kept rather than cleared.
		assertEquals(12, messages.getListAdapter().getCount());
	}

	/** Clicks the row showing the text, checks the screen it opens and its title, then goes back. */
	private void assertOpens(MainActivity main, View page, String rowText, Class<? extends Fragment> screen, String shows, String title) {
		Screen.clickText(page, rowText);
		// The class is checked first, then that the fragment has a view, before its texts are
		// read.
		Screen.idleUntil(() -> screen.isInstance(top(main)) && top(main).getView() != null
				&& Screen.texts(top(main).getView()).contains(shows), TIMEOUT);
		assertEquals(title, main.getActionBar().getTitle().toString());
		main.onBackPressed();
		// Waiting for rowText to show again ensures the activity page is back in front before the
		// next call clicks one of its rows.
		Screen.idleUntil(() -> Screen.texts(page).contains(rowText), TIMEOUT);
	}

	private static Fragment top(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(ACTIVITY_PAGE);
	}

	// Parsing: unknown kinds and likes or comments without their cine are dropped; a message needs
	// no cine; a follow from the friends feed names the friend as actor.
	@Test
	public void parsingKeepsOnlyValidActivities() throws Exception {
		JSONObject cine = new JSONObject().put("id", "c1").put("created_at", DATE).put("name", "Wave")
				.put("path", "http://127.0.0.1:1/media/c1.mov").put("user", user("9", "Mia"));
		// Only three of the six entries should survive: 1 is a full like, 4 a "friend" kind read
		// as a follow and 5 a "wallpost" read as a direct message. Entry 2 is a like without its
		// cine, 3 has the unknown kind "tag" and 6 is a comment without a cine. The kept ones stay
		// in input order.
		JSONArray list = new JSONArray()
				.put(activity("1", "like").put("actor", user("2", "Ann")).put("actee", user("9", "Mia")).put("quavoria", cine))
				.put(activity("2", "like").put("actor", user("2", "Ann")))
				.put(activity("3", "tag").put("actor", user("2", "Ann")).put("quavoria", cine))
				.put(activity("4", "friend").put("actor", user("2", "Ann")).put("actee", user("3", "Bob")))
				.put(activity("5", "wallpost").put("actor", user("2", "Ann")).put("commentString", "Hello"))
				.put(activity("6", "comment").put("user", user("2", "Ann")).put("commentString", "No cine"));

		List<Activity> parsed = Activity.activitiesFromJSON(list, Activity.Source.FRIEND);
		assertEquals(3, parsed.size());
		assertTrue(parsed.get(0) instanceof LikeActivity);
		assertEquals("Wave", parsed.get(0).getCines().get(0).name);
		FollowActivity follow = (FollowActivity) parsed.get(1);
		assertEquals("Ann", follow.getActor().getName());
		assertEquals("Bob", follow.getActees().get(0).getName());
		DirectMessageActivity message = (DirectMessageActivity) parsed.get(2);
		assertEquals("Hello", message.getComment().text);
		assertEquals("Ann", message.getComment().commenter.getName());
	}

	// Folding: my feed folds likes of one cine into one row; the friends feed folds each friend's
	// likes and follows and drops cines and people an earlier row already shows.
	@Test
	public void feedsFoldLikesAndFollows() throws Exception {
		// The signed-in user's cine is liked by the other user, then by a third; after that the
		// signed-in user follows both, who then like the fourth user's two cines and follow her.
		JsonObject bob = server.createEmailUser("bob@example.com", "Bob Third", "secret");
		JsonObject cat = server.createEmailUser("cat@example.com", "Cat Fourth", "secret");
		String mine = server.postCine(id(me), "Mine", "m".getBytes());
		String one = server.postCine(id(cat), "One", "1".getBytes());
		String two = server.postCine(id(cat), "Two", "2".getBytes());
		as(ann, "like", "id", mine);
		as(bob, "like", "id", mine);
		as(me, "followUsers", "friend_ids", "[" + id(ann) + "," + id(bob) + "]");
		as(bob, "like", "id", one);
		as(ann, "like", "id", one);
		as(ann, "like", "id", two);
		as(bob, "follow", "other_user_id", id(cat));
		as(ann, "follow", "other_user_id", id(cat));

		// The You feed folds both likes of the one cine into a single row; its actees list the
		// likers newest first, the third user before the other user who liked first.
		List<Activity> you = load(Activity.Source.USER);
		LikeActivity likes = (LikeActivity) you.get(0);
		assertEquals(1, you.size());
		assertEquals("Mine", likes.getCines().get(0).name);
		assertEquals("[Bob Third, Ann Other]", names(likes.getActees()));

		// The third user's likes and follow name only cines and people that the other user's two
		// rows already show, so they are dropped and two rows remain. Her likes row holds all
		// three cines, the signed-in user's included.
		List<Activity> friends = load(Activity.Source.FRIEND);
		assertEquals(2, friends.size());
		FollowActivity annFollows = (FollowActivity) friends.get(0);
		assertEquals("Ann Other", annFollows.getActor().getName());
		assertEquals("[Cat Fourth]", names(annFollows.getActees()));
		LikeActivity annLikes = (LikeActivity) friends.get(1);
		assertEquals("Ann Other", annLikes.getActor().getName());
		assertEquals(3, annLikes.getCines().size());
	}

	/**
	 * Runs one refresh of a data source for the signed-in user and blocks until a callback fires.
	 * The one-element array lets the anonymous callback mark completion through a final local.
	 * onFailure also sets done so the wait ends at once, and the empty result then fails
	 * assertFalse. End-of-list is ignored.
	 */
	private List<Activity> load(Activity.Source source) {
		final List<Activity> result = new ArrayList<Activity>();
		final boolean[] done = new boolean[1];
		ActivityDataSource.dataSourceWithUser(AppUtils.FactAppUser(), null, source).refresh(new ActivityDataSource.Callback() {
			@Override
			public void onSuccess(ArrayList<Activity> activities, ActivityDataSource ds) {
				result.addAll(activities);
				done[0] = true;
			}

			@Override
			public void onFailure(ActivityDataSource ds) {
				done[0] = true;
			}

			@Override
			public void onEndOfListReached(ActivityDataSource ds) {
			}
		});
		Screen.idleUntil(() -> done[0], TIMEOUT);
		assertFalse(result.isEmpty());
		return result;
	}

	/**
	 * List.toString gives the "[a, b]" form that the assertions compare against.
	 */
	private static String names(List<AppUser> users) {
		List<String> names = new ArrayList<String>();
		for (AppUser user : users) {
			names.add(user.getName());
		}
		return names.toString();
	}

	/**
	 * One fixed timestamp for every built activity, so entries differ only in kind and fields.
	 */
	private static final String DATE = "2015-03-01T12:00:00+0000";

	private static JSONObject user(String id, String name) throws Exception {
		return new JSONObject().put("id", id).put("name", name);
	}

	/**
	 * The kind goes under "kindof", the field the parse test varies to get likes, follows,
	 * messages and an unknown kind.
	 */
	private static JSONObject activity(String id, String kind) throws Exception {
		return new JSONObject().put("id", id).put("kindof", kind).put("created_at", DATE);
	}
}
