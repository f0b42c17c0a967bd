/*
 * Drives the signed-in user's actions on another user's cine in the home feed through the real
 * MainActivity under Robolectric, and checks each result both on screen and through the shared
 * QuavoriaServer's own calls. setUp resets the server and the app, creates ann with one cine and
 * mia following ann, then signs mia in. Each test starts through startMain, which waits until row
 * finds a shown FeedRow in the list under the HOME view. Helpers read texts, server fields and the
 * comment list, click link spans by their text, and swap the app's auth token for a moment so the
 * server refuses a request. Where a server reply decides the outcome, tests wait with
 * Screen.idleUntil rather than a fixed pause.
 */
package com.quavoria.main.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.feedreader.CommentFragment;
import com.quavoria.main.feedreader.FeedBrowsingTest;
import com.quavoria.main.feedreader.FeedRow;
import com.quavoria.main.feedreader.VideoView;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.server.QuavoriaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Acting on another user's cine in the home feed, from the program's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
	/**
	 * Wait bound handed to every Screen.idleUntil call in this class.
	 */
	private static final long TIMEOUT = 20000;
	/**
	 * View id looked up on MainActivity to reach the home page; row, the comment tests and
	 * openCreator all search beneath it, so the comment screen and profile opened from the feed
	 * are found inside the same view.
	 */
	private static final int HOME = 20202020;

	/**
	 * The shared server, reset before each test so counts such as like_count start from zero.
	 */
	private QuavoriaServer server;
	/**
	 * Author of cineId; the tests read ann's id and cg_token to act as ann on the server directly.
	 */
	private JsonObject ann;
	private JsonObject mia;
	/**
	 * Id the server gave ann's cine; it is the only cine in mia's feed unless a test posts more.
	 */
	private String cineId;

	/**
	 * Order matters: the server is reset before any user is created, ann's cine exists before mia
	 * follows, and mia signs in only after the follow, so the feed mia's session loads includes
	 * ann's cine.
	 */
	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		ann = server.createEmailUser("ann@example.com", "Ann Author", "secret");
		cineId = server.postCine(id(ann), "Sunset over the bay #sea", "movie".getBytes());
		mia = server.createEmailUser("mia@example.com", "Mia Main", "secret");
		// The follow is sent with mia's own id and token, so mia's home feed carries ann's cines.
		server.call("follow", "user_id", id(mia), "cg_token", token(mia), "other_user_id", id(ann));

		Screen.signIn(mia);
	}

	/**
	 * Reads the user id from a user object as createEmailUser returns it; server.call takes it as
	 * the user_id or other_user_id value.
	 */
	static String id(JsonObject user) {
		return user.get("id").getAsString();
	}

	/**
	 * Reads the session token that server.call expects as cg_token for requests made as that user.
	 */
	static String token(JsonObject user) {
		return user.get("cg_token").getAsString();
	}

	/** The launcher hands the signed-in user to the main screen; its home feed shows Ann's cine. */
	private MainActivity startMain() {
		MainActivity main = Screen.startMain();
		// The feed fills after the activity starts, so the activity is returned only once a row
		// with a cine is on screen.
		Screen.idleUntil(() -> row(main) != null, TIMEOUT);
		return main;
	}

	/**
	 * Looks only at the list's current child views, so it sees just the rows laid out now; returns
	 * the first one that is a FeedRow, holds a cine and is shown, or null when the list is absent
	 * or no row qualifies.
	 */
	static FeedRow row(MainActivity main) {
		ListView list = (ListView) main.findViewById(HOME).findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof FeedRow && ((FeedRow) child).getCinemagraph() != null && child.isShown()) {
				return (FeedRow) child;
			}
		}
		return null;
	}

	/**
	 * Text of the TextView with the given id somewhere under view.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server's show call for cineId and returns one field of its quavoria object as a
	 * string; after one like, serverCine("like_count") gives "1".
	 */
	private String serverCine(String field) throws Exception {
		return server.call("show", "quavoria_id", cineId).json().getAsJsonObject().getAsJsonObject("quavoria").get(field).getAsString();
	}

	@Test
	public void likeAndRepostFollowTheServer() throws Exception {
		MainActivity main = startMain();
		FeedRow row = row(main);
		Button like = (Button) row.findViewById(R.id.btn_like);
		// Starting state: nobody has liked the cine yet.
		assertEquals("0 likes", text(row, R.id.likeText));

		// Waiting on isEnabled relies on the button coming back enabled once the reply has been
		// handled; the server count is read only after that.
		like.performClick();
		Screen.idleUntil(() -> like.isEnabled(), TIMEOUT);
		assertEquals("1", serverCine("like_count"));
		assertTrue(like.isActivated());
		// The button shows the count padded with a space on each side, while likeText spells it
		// out with a singular or plural word.
		assertEquals(" 1 ", like.getText().toString());
		assertEquals("1 like", text(row, R.id.likeText));
		// The like is also kept in the app's local AppData, which the row reads on rebinding.
		assertTrue(AppUtils.FactAppData().getLikedCineIds().contains(cineId));

		// A second click undoes the like, both on the server and locally.
		like.performClick();
		Screen.idleUntil(() -> like.isEnabled(), TIMEOUT);
		assertEquals("0", serverCine("like_count"));
		assertFalse(like.isActivated());
		assertEquals("0 likes", text(row, R.id.likeText));
		assertFalse(AppUtils.FactAppData().getLikedCineIds().contains(cineId));

		Button repost = (Button) row.findViewById(R.id.btn_repost);
		repost.performClick();
		Screen.idleUntil(() -> repost.isEnabled(), TIMEOUT);
		assertEquals("1", serverCine("repost_count"));
		assertTrue(repost.isActivated());
		assertEquals(" 1 ", repost.getText().toString());
		// Repost reports its outcome with a toast as well; the unrepost below shows a different
		// string.
		assertEquals(main.getString(R.string.did_repost_cine_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(AppUtils.FactAppData().getRepostedCineIds().contains(cineId));

		repost.performClick();
		Screen.idleUntil(() -> repost.isEnabled(), TIMEOUT);
		assertEquals("0", serverCine("repost_count"));
		assertFalse(repost.isActivated());
		assertEquals(" 0 ", repost.getText().toString());
		assertEquals(main.getString(R.string.did_unrepost_cine_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(AppUtils.FactAppData().getRepostedCineIds().contains(cineId));
	}

	// A row scrolled to another cine while its like and repost are on their way keeps that cine and its state.
	@Test
	public void likeReplyAfterTheRowShowsAnotherCineLeavesItsCine() throws Exception {
		// Twelve more cines make the feed longer than the screen, so scrolling has to rebind the
		// visible rows to other cines.
		for (int i = 1; i <= 12; i++) {
			server.postCine(id(ann), "Loop " + i, ("loop " + i).getBytes());
		}
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(HOME).findViewById(android.R.id.list);
		FeedRow row = row(main);
		// The cine is captured before clicking, so it can be compared by identity after the row
		// has been reused.
		Cinemagraph liked = row.getCinemagraph();
		// Both requests are left running; the scroll below happens before their replies arrive.
		row.findViewById(R.id.btn_like).performClick();
		row.findViewById(R.id.btn_repost).performClick();
		// Up to three jumps, to positions 3, 6 and 9, each followed by a forced measure and layout
		// so the ListView rebinds its views at once; the loop stops as soon as the watched row
		// holds a cine other than the liked one.
		for (int i = 0; i < 3 && (row.getCinemagraph() == null || row.getCinemagraph() == liked); i++) {
			list.setSelection(3 * i + 3);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		String shown = row.getCinemagraph().objectId;
		assertFalse(liked.objectId.equals(shown));
		// AppData reports the like and repost as in flight until their replies are handled; only
		// after both are done is the row checked.
		Screen.idleUntil(() -> !AppUtils.FactAppData().isLikingCinemagraph(liked) && !AppUtils.FactAppData().isRepostingCinemagraph(liked), TIMEOUT);
		assertEquals(shown, row.getCinemagraph().objectId);
		// The repost reply belonged to the earlier cine, so it must not mark the button of the
		// cine now shown.
		assertFalse(row.findViewById(R.id.btn_repost).isActivated());
		// Leaving the feed stops it fetching its many movies in the tests after this one.
		row.findViewById(R.id.btn_comment).performClick();
		// Applies the fragment change at once instead of on a later pass of the looper.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** Clicks the link span showing the word inside any text under root. */
	static void clickSpan(View root, String word) {
		// Fails with the word as its message when no shown text has a link over exactly that word.
		assertTrue(word, clickedSpan(root, word));
		Screen.idleUntil(() -> true, TIMEOUT);
	}

	/**
	 * Depth-first: the view itself is checked before its children, in child order, and the first
	 * matching span is clicked and ends the search. A span matches only if the text it covers
	 * equals word, so "#sea" would not match a span over "#seaside".
	 */
	private static boolean clickedSpan(View root, String word) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText() instanceof Spanned) {
			Spanned text = (Spanned) ((TextView) root).getText();
			for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
				if (word.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
					span.onClick(root);
					return true;
				}
			}
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (clickedSpan(((ViewGroup) root).getChildAt(i), word)) {
				return true;
			}
		}
		return false;
	}

	/** The texts of the comment (or message) list on screen. */
	private static String comments(MainActivity main) {
		View list = main.findViewById(R.id.ListView_comments);
		return list != null ? Screen.texts(list) : "";
	}

	/**
	 * The action bar title tells which screen is open: a tag's search feed shows the tag, a
	 * profile shows the user's name.
	 */
	private static String title(MainActivity main) {
		return main.getActionBar().getTitle().toString();
	}

	/** Comments in the cine's own second count as its title (Cinemagraph.insertCineNameAsFirstComment): comment later. */
	private void commentAsAnn(String text, String xml) throws Exception {
		// Sleeps until 10 ms past the next whole second: at 12.345 s it sleeps 1010 - 345 = 665 ms
		// and wakes at 13.010 s, so the comment never shares a second with the cine posted earlier
		// in setUp.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		// Sends both the plain text and its XML form, as the server keeps the two side by side.
		server.call("addComment", "id", cineId, "user_id", id(ann), "cg_token", token(ann),
				"comment_string", text, "comment_string_xml", xml);
	}

	@Test
	public void commentWithMentionAndTagThenOpenTagAndName() throws Exception {
		commentAsAnn("Thanks all #golden", "<comment>Thanks all #golden</comment>");
		MainActivity main = startMain();
		FeedRow row = row(main);
		Button comments = (Button) row.findViewById(R.id.btn_comment);
		// Two comments: the cine's own title counts as the first, and ann's comment made in
		// commentAsAnn is the second.
		assertEquals(" 2 ", comments.getText().toString());
		comments.performClick();
		View page = main.findViewById(HOME);
		Screen.idleUntil(() -> comments(main).contains("Ann Author Thanks all #golden"), TIMEOUT);
		EditText box = (EditText) page.findViewById(R.id.editText_Comment);

		// An empty comment is refused: the screen stays and nothing is sent.
		page.findViewById(R.id.btn_send_comment).performClick();
		assertTrue(box.isShown());

		// "@" lists the user's friends (allFriends); picking one completes the name.
		Screen.idleFor(500);
		box.setText("Lovely light ");
		box.setSelection(box.length());
		box.append("@");
		ListView list = (ListView) page.findViewById(R.id.ListView_comments);
		// Typing "@" switches the comment list over to a UsersAdapter; mia's one friend is ann.
		Screen.idleUntil(() -> list.getAdapter() instanceof CommentFragment.UsersAdapter && list.getChildCount() == 1, TIMEOUT);
		assertEquals("Ann Author\n", Screen.texts(list));
		list.getChildAt(0).performClick();
		// Picking the friend finishes the name after the "@" and adds a trailing space, ready for
		// more text.
		assertEquals("Lovely light @Ann Author ", box.getText().toString());
		box.append("#sea");
		page.findViewById(R.id.btn_send_comment).performClick();

		// Back on the feed, the row shows the server's comment list.
		Screen.idleUntil(() -> row(main) != null && " 3 ".equals(((Button) row(main).findViewById(R.id.btn_comment)).getText().toString()), TIMEOUT);
		assertTrue(Screen.texts(row(main)).contains("Mia Main Lovely light @Ann Author #sea"));
		String sent = server.call("show", "quavoria_id", cineId).text();
		// The server stores the mention as a user element carrying ann's id, not as the plain
		// name.
		assertTrue(sent, sent.contains("Lovely light <user id='" + id(ann) + "'>Ann Author</user> #sea"));

		// In the comment list a tag opens its search feed and a mentioned name the profile.
		row(main).findViewById(R.id.btn_comment).performClick();
		Screen.idleUntil(() -> comments(main).contains("Lovely light"), TIMEOUT);
		clickSpan(page.findViewById(R.id.ListView_comments), "#sea");
		assertEquals("#sea", title(main));
		// Back from the tag's feed the comment list is rebuilt, so the test waits for it again
		// before clicking the name.
		main.onBackPressed();
		Screen.idleUntil(() -> comments(main).contains("Lovely light"), TIMEOUT);
		clickSpan(page.findViewById(R.id.ListView_comments), "@Ann Author");
		assertEquals("Ann Author", title(main));
	}

	// "@" typed before the friends have come lists them once they have.
	@Test
	public void mentionTypedBeforeTheFriendsArriveWaitsForThem() throws Exception {
		MainActivity main = startMain();
		// Clearing AppData's friendsList makes the comment screen act as though the friends have
		// not loaded yet.
		ReflectionHelpers.setField(AppUtils.FactAppData(), "friendsList", null);
		row(main).findViewById(R.id.btn_comment).performClick();
		// Makes the comment screen exist at once, so the "@" below is typed before anything has
		// had time to load.
		main.getSupportFragmentManager().executePendingTransactions();
		View page = main.findViewById(HOME);
		EditText box = (EditText) page.findViewById(R.id.editText_Comment);
		box.append("@");
		ListView list = (ListView) page.findViewById(R.id.ListView_comments);
		// No user list right after the "@", because there are no friends to show yet.
		assertFalse(list.getAdapter() instanceof CommentFragment.UsersAdapter);
		Screen.idleFor(500);
		// The next keystroke runs the mention lookup again; by then the friends have come, and "A"
		// still matches ann's name.
		box.append("A");
		Screen.idleUntil(() -> list.getAdapter() instanceof CommentFragment.UsersAdapter && list.getChildCount() == 1, TIMEOUT);
		assertEquals("Ann Author\n", Screen.texts(list));
	}

	/** The creator's profile, opened from the name on the row. */
	private View openCreator(MainActivity main) {
		// Tapping the creator's name opens the profile in place of the feed; it counts as open
		// once its follow button is shown.
		row(main).findViewById(R.id.userName).performClick();
		View page = main.findViewById(HOME);
		Screen.idleUntil(() -> page.findViewById(R.id.main_profile_follow) != null
				&& page.findViewById(R.id.main_profile_follow).isShown(), TIMEOUT);
		assertEquals("Ann Author", title(main));
		return page;
	}

	@Test
	public void messageTheCreatorFromTheirProfile() throws Exception {
		// A message from ann on mia's wall, there before the app starts, so the dialog opens with
		// it.
		server.call("addWallpost", "wall_id", id(mia), "user_id", id(ann), "cg_token", token(ann), "comment_string", "Hi Mia, nice loops");
		MainActivity main = startMain();
		View page = openCreator(main);
		page.findViewById(R.id.main_profile_message).performClick();
		Screen.idleUntil(() -> comments(main).contains("Ann Author Hi Mia, nice loops"), TIMEOUT);
		EditText box = (EditText) page.findViewById(R.id.editText_Comment);
		assertEquals("Write a message to Ann Author", box.getHint().toString());

		box.setText("Thanks Ann!");
		page.findViewById(R.id.btn_send_comment).performClick();
		// The box is cleared as soon as the message is sent, before the server's reply.
		assertEquals("", box.getText().toString());
		Screen.idleUntil(() -> comments(main).contains("Mia Main Thanks Ann!"), TIMEOUT);
		// Reading the dialog from ann's side shows the message reached the server and not just the
		// screen.
		String dialog = server.call("getDialog", "user_id", id(ann), "cg_token", token(ann), "to_id", id(mia)).text();
		assertTrue(dialog, dialog.contains("Thanks Ann!"));
	}

	// Scrolling a long dialog rebinds Ann's rows to Mia's messages, whose sender has no picture.
	@Test
	public void scrolledMessagesShowNoAvatarOfAnotherSender() throws Exception {
		// Messages 1 to 15 go from mia to ann's wall, and 16 to 30 from ann to mia's wall, so the
		// dialog holds a run of mia's messages followed by a run of ann's.
		for (int i = 1; i <= 30; i++) {
			JsonObject from = i <= 15 ? mia : ann;
			server.call("addWallpost", "wall_id", id(i <= 15 ? ann : mia), "user_id", id(from), "cg_token", token(from), "comment_string", "Note " + i);
		}
		MainActivity main = startMain();
		View page = openCreator(main);
		page.findViewById(R.id.main_profile_message).performClick();
		// Note 30 is ann's latest, at the bottom of the dialog as it opens.
		Screen.idleUntil(() -> comments(main).contains("Ann Author Note 30"), TIMEOUT);
		ListView list = (ListView) page.findViewById(R.id.ListView_comments);
		// Waits until the last row, one of ann's, draws the avatar pixel value this test compares
		// against, so that rows holding that picture exist before scrolling.
		Screen.idleUntil(() -> avatarPixel(list.getChildAt(list.getChildCount() - 1)) == 0xFF9E9E9E, TIMEOUT);
		// Jumping to the top and then to position 6, with a pause after each, makes the list
		// rebind ann's rows to mia's messages.
		list.setSelection(0);
		Screen.idleFor(300);
		list.setSelection(6);
		Screen.idleFor(300);
		// Every row now on screen is mia's and none still shows the picture checked for above.
		for (int i = 0; i < list.getChildCount(); i++) {
			String text = Screen.texts(list.getChildAt(i));
			assertTrue(text, text.startsWith("Mia Main Note "));
			assertFalse(text, avatarPixel(list.getChildAt(i)) == 0xFF9E9E9E);
		}
	}

	/**
	 * Reads the avatar pixel through FeedBrowsingTest.avatarPixel from the row's comment image
	 * view.
	 */
	private static int avatarPixel(View row) {
		return FeedBrowsingTest.avatarPixel((ImageView) row.findViewById(R.id.imageView_comment));
	}

	@Test
	public void unfollowAndFollowTheCreatorFromTheirProfile() throws Exception {
		MainActivity main = startMain();
		View page = openCreator(main);
		ToggleButton follow = (ToggleButton) page.findViewById(R.id.main_profile_follow);
		// Checked at the start because mia followed ann in setUp.
		assertTrue(follow.isChecked());

		follow.performClick();
		// Waiting for the button to be shown again is taken as the request having finished.
		Screen.idleUntil(() -> follow.isShown(), TIMEOUT);
		assertFalse(follow.isChecked());
		assertEquals("false", server.call("isFollowing", "user_id", id(mia), "cg_token", token(mia), "other_user_id", id(ann)).text());
		// A request the server refuses leaves the button as the server has it.
		assertFalse(clickRefused(follow));

		follow.performClick();
		Screen.idleUntil(() -> follow.isShown(), TIMEOUT);
		assertTrue(follow.isChecked());
		assertEquals("true", server.call("isFollowing", "user_id", id(mia), "cg_token", token(mia), "other_user_id", id(ann)).text());
		assertTrue(clickRefused(follow));
	}

	/** Clicks the button while the server refuses the app's token; the checked state once it shows again. */
	private static boolean clickRefused(ToggleButton follow) {
		// The real token is kept aside and set back before returning, so the test's later clicks
		// and server checks run with it.
		String token = AppUtils.FactAppUser().getAuthId();
		AppUtils.FactAppUser().setAuthId("not-the-token");
		follow.performClick();
		Screen.idleUntil(() -> follow.isShown(), TIMEOUT);
		AppUtils.FactAppUser().setAuthId(token);
		return follow.isChecked();
	}

	@Test
	public void shareOpensTheChooserWithTheCinesLink() {
		MainActivity main = startMain();
		row(main).findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser wrapping a plain-text send intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Sunset over the bay #sea", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text starts with the cine's share link followed by a newline.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://motionreel.example/showOG/" + cineId + "\n"));
	}

	@Test
	public void deleteOwnCineAfterConfirming() throws Exception {
		// mia's own cine, posted after the follow; the next assertion checks that the feed shows
		// it first.
		String mine = server.postCine(id(mia), "My own loop", "mine".getBytes());
		MainActivity main = startMain();
		FeedRow row = row(main);
		assertEquals(mine, row.getCinemagraph().objectId);
		// A user cannot like their own cine, so the like button is disabled, and the delete text
		// is shown instead.
		assertFalse(row.findViewById(R.id.btn_like).isEnabled());
		TextView delete = (TextView) row.findViewById(R.id.deleteText);
		assertTrue(delete.isShown());

		// Deleting asks for confirmation; the positive button confirms.
		delete.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.delete_cine_alert_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls the server until show answers 404 for the deleted cine.
		Screen.idleUntil(() -> status("show", "quavoria_id", mine) == 404, TIMEOUT);
		// The feed then drops the row, and ann's cine is shown first again.
		Screen.idleUntil(() -> row(main) != null && cineId.equals(row(main).getCinemagraph().objectId), TIMEOUT);
		// The cine leaves AppData's pending-deletes once the delete is done.
		assertFalse(AppUtils.FactAppData().getDeletePendingCineIds().contains(mine));
	}

	@Test
	public void tapPlaysFullscreenAndTheToggleMutes() {
		// Gives every media source a 2000 ms duration with no preparation delay, so the VideoView
		// can start playing.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Starts unmuted, so the toggle's click must mute.
		AppUtils.FactAppData().setPlaybackMuted(false);
		MainActivity main = startMain();
		FrameLayout frame = (FrameLayout) row(main).findViewById(R.id.videoFramesLayout);
		Screen.idleUntil(() -> frame.getChildAt(0) instanceof VideoView && ((VideoView) frame.getChildAt(0)).isPlaying(), TIMEOUT);
		View toggle = main.findViewById(R.id.main_sound_toggle);
		assertTrue(toggle.isShown());
		toggle.performClick();
		assertTrue(AppUtils.FactAppData().isPlaybackMuted());

		// A down and an up 50 ms apart at the same point make a tap; the looper is then run 300 ms
		// ahead so the tap is handled.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(main.findViewById(R.id.main_fullscreen).isShown());
		// In fullscreen the sound toggle is hidden.
		assertFalse(toggle.isShown());
		main.onBackPressed();
		assertFalse(main.findViewById(R.id.main_fullscreen).isShown());
	}

	/**
	 * The first argument is the call name and the rest are its parameter pairs; the checked
	 * IOException is turned into an AssertionError so the call fits inside an idleUntil condition
	 * lambda.
	 */
	private int status(String... call) {
		try {
			return server.call(call[0], Arrays.copyOfRange(call, 1, call.length)).status;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	// A cine that knows of more comments than it holds (e.g. a linked one) fetches them ("show").
	@Test
	public void commentScreenFetchesCommentsTheCineLacks() throws Exception {
		// With ann's comment the server holds two comments for the cine: its title and this one.
		commentAsAnn("First!", "<comment>First!</comment>");
		MainActivity main = startMain();
		// The second time the reply comes before the screen is shown.
		for (boolean replyFirst : new boolean[] { false, true }) {
			// Built by hand with only an id, a Done state and a count of two, so the cine holds
			// fewer comments than it reports and the screen must fetch them with show.
			Cinemagraph linked = new Cinemagraph();
			linked.objectId = cineId;
			linked.syncState = Cinemagraph.SyncState.Done;
			linked.comment_count = 2;
			// Created before it is added, so in the second pass the second of idling lets the
			// reply come before the screen is on display.
			CommentFragment screen = CommentFragment.newInstance(linked, null);
			if (replyFirst) {
				Screen.idleFor(1000);
			}
			main.addNestedFragment(screen);
			Screen.idleUntil(() -> comments(main).contains("Ann Author First!"), TIMEOUT);
			// The fetched list begins with the cine's title, shown as ann's first comment.
			assertTrue(comments(main).startsWith("Ann Author Sunset over the bay #sea\n"));
			// Back removes the comment screen before the next pass adds a new one.
			main.onBackPressed();
		}
	}
}
