package com.quavoria.main.actions;

import static com.quavoria.main.actions.FeedActionsTest.id;
import static com.quavoria.main.actions.FeedActionsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.FakeFacebookAccounts;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.CommentsDataSource;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.UserCommentsDataSource;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TumblrController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.main.social.TwitterLoginActivity;
import com.quavoria.server.QuavoriaServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the feed actions (counts, comment XML and mentions, share steps, wall posts). */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {
	/**
	 * Upper bound in ms for each wait on the main looper.
	 */
	private static final long TIMEOUT = 20000;

	private QuavoriaServer server;
	private JsonObject ann;
	private JsonObject mia;
	private String cineId;
	/**
	 * Callback names in the order they fired; both record and callback append here.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		ann = server.createEmailUser("ann@example.com", "Ann Author", "secret");
		cineId = server.postCine(id(ann), "Sunset #sea", "movie".getBytes());
		mia = server.createEmailUser("mia@example.com", "Mia Main", "secret");
		Screen.signIn(mia);
	}

	@After
	public void tearDown() {
		FakeFacebookAccounts.reset();
		TwitterController.logout(RuntimeEnvironment.getApplication());
		AppUtils.FactAppData().getTumblrController().logout();
	}

	private Cinemagraph serverCine() throws Exception {
		// Builds a new Cinemagraph from the "quavoria" object of the server's show reply.
		return Cinemagraph.cinemagraphFromJSON(new JSONObject(server.call("show", "quavoria_id", cineId).text()).getJSONObject("quavoria"));
	}

	/**
	 * Logs the name with the cine's likes and reposts as passed back, such as "like 2/0".
	 */
	private AppData.UpdateCinemagraphCallback record(final String name) {
		return new AppData.UpdateCinemagraphCallback() {
			@Override
			public void onSuccess(Cinemagraph cine) {
				calls.add(name + " " + cine.likes + "/" + cine.reposts);
			}

			@Override
			public void onFailure(Cinemagraph cine) {
				calls.add(name + " failed " + cine.likes + "/" + cine.reposts);
			}
		};
	}

	// Counts come from the server's reply; a second request while one is in flight is dropped; a refused repost floors at 0.
	@Test
	public void countsFollowTheReplyAndFailuresUndo() throws Exception {
		Cinemagraph cine = serverCine();
		JsonObject bob = server.createEmailUser("bob@example.com", "Bob", "secret");
		// Bob likes first so the server's count is 1 before Mia's like, and 2 after it.
		server.call("like", "id", cineId, "user_id", id(bob), "cg_token", token(bob));
		AppData data = AppUtils.FactAppData();

		data.likeCinemagraph(cine, new HashMap<String, String>(), record("like"));
		// Still in flight, because the reply is handled only when the looper is idled.
		assertTrue(data.isLikingCinemagraph(cine));
		data.likeCinemagraph(cine, new HashMap<String, String>(), record("again"));
		Screen.idleUntil(() -> !data.isLikingCinemagraph(cine), TIMEOUT);
		// The second like was dropped while the first was pending, so "again" never appears.
		assertEquals(Arrays.asList("like 2/0"), calls);

		// A wrong token makes the server refuse the repost.
		AppUtils.FactAppUser().setAuthId("not-the-token");
		data.repostCinemagraph(cine, record("repost"));
		Screen.idleUntil(() -> calls.size() == 2, TIMEOUT);
		// The failure keeps reposts at 0 rather than going below it.
		assertEquals("repost failed 2/0", calls.get(1));
		assertEquals("0", server.call("show", "quavoria_id", cineId).json().getAsJsonObject().getAsJsonObject("quavoria").get("repost_count").getAsString());
	}

	// Mentions become <user> elements (the first friend whose name follows "@" wins); text is escaped.
	@Test
	public void mentionsBecomeXmlAndParseBackIntoTags() throws Exception {
		AppUser al = new AppUser();
		al.setObjectId("1");
		al.setName("Al");
		AppUser alice = new AppUser();
		alice.setObjectId("2");
		alice.setName("Alice");
		// Both Al and Alice match after "@", and the first in the list wins, so Al is tagged and
		// "ice" stays text. Bob is no friend and stays text, while & and < are escaped as
		// character references.
		assertEquals("<comment><user id='1'>Al</user>ice &#38; @Bob &#60;3</comment>",
				Comment.makeReferencedText("@Alice & @Bob <3", Arrays.asList(al, alice)));

		JSONObject json = new JSONObject().put("created_at", "2015-03-01T12:00:00+0000").put("user", new JSONObject().put("id", "9").put("name", "Cy"))
				.put("commentString", "Hi @Ann Lee #sea and #sea").put("comment_string_xml", "<comment>Hi <user id='5'>Ann Lee</user> #sea and #sea</comment>");
		Comment comment = Comment.commentFromJSON(json);
		// Three tags: two hashtags and one reference.
		assertEquals(3, comment.updateAllTags());
		List<Comment.Tag> tags = comment.allTags();
		// Ranges are location and length in the plain text: "#sea" at 12 and 21, length 4; "@Ann
		// Lee" starts at 3 with length 8, the "@" included.
		assertEquals("#sea 12+4, #sea 21+4, Ann Lee 3+8 (5)", describe(tags));

		// A name that is not in the text drops the references but keeps the hashtags.
		json.put("comment_string_xml", "<comment><user id='5'>Zed</user></comment>");
		assertEquals("#sea 12+4, #sea 21+4", describe(Comment.commentFromJSON(json).allTags()));
		json.remove("created_at");
		// A comment without created_at does not parse.
		assertNull(Comment.commentFromJSON(json));
	}

	/**
	 * Formats tags as "text location+length", adding the user id for references.
	 */
	private static String describe(List<Comment.Tag> tags) {
		StringBuilder out = new StringBuilder();
		for (Comment.Tag tag : tags) {
			out.append(out.length() > 0 ? ", " : "").append(tag.text).append(' ').append(tag.range.location).append('+').append(tag.range.length);
			if (tag instanceof Comment.Reference) {
				out.append(" (").append(((Comment.Reference) tag).user.getObjectId()).append(')');
			}
		}
		return out.toString();
	}

	// Wall posts: a reply goes out as replyWallpost, only one's own post may be removed, and removing it deletes it.
	@Test
	public void wallPostReplyAndDelete() throws Exception {
		// Ann posts on Mia's wall through the server directly.
		server.call("addWallpost", "wall_id", id(mia), "user_id", id(ann), "cg_token", token(ann), "comment_string", "Hello Mia");
		AppUser other = new AppUser();
		other.setObjectId(id(ann));
		other.setName("Ann Author");
		UserCommentsDataSource source = new UserCommentsDataSource(other);
		source.refresh(callback("refresh"));
		Screen.idleUntil(() -> calls.contains("refresh"), TIMEOUT);
		Comment hello = source.getComments().get(0);
		assertEquals("Hello Mia", hello.text);
		// Mia may not remove Ann's post.
		assertFalse(source.canRemoveComment(hello));

		Comment reply = Comment.commentWithCommenter(AppUtils.FactAppUser());
		reply.text = "Hello back";
		reply.repliedComment = hello;
		// Setting repliedComment makes this a reply rather than a new post.
		source.addComment(reply, null, callback("reply"));
		Screen.idleUntil(() -> calls.contains("reply"), TIMEOUT);
		assertEquals(2, source.getComments().size());
		assertTrue(source.canRemoveComment(reply));
		String dialog = server.call("getDialog", "user_id", id(mia), "cg_token", token(mia), "to_id", id(ann)).text();
		// The server's dialog between Mia and Ann holds a message addressed to Ann.
		assertTrue(dialog, dialog.contains("\"to_id\":\"" + id(ann) + "\""));

		source.removeComment(reply, callback("remove"));
		Screen.idleUntil(() -> calls.contains("remove"), TIMEOUT);
		// Removal drops the reply locally as well as on the server.
		assertEquals(Arrays.asList(hello), source.getComments());
		dialog = server.call("getDialog", "user_id", id(mia), "cg_token", token(mia), "to_id", id(ann)).text();
		assertFalse(dialog, dialog.contains("Hello back"));
	}

	private CommentsDataSource.Callback callback(final String name) {
		return new CommentsDataSource.Callback() {
			@Override
			public void onSuccess() {
				calls.add(name);
			}

			@Override
			public void onFailure() {
				calls.add(name + " failed");
			}
		};
	}

	// Sharing goes Facebook, Twitter, Tumblr in turn; a failing network stops it there and a later share resumes at that step.
	// (Only cines of one's own with sharing options set take this path: after upload, or when a sync runs.)
	@Test
	public void shareStepsStopAtAFailureAndResumeThere() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FakeFacebookAccounts.reset();
		// The fake Facebook login answers the session's open request.
		FakeFacebookAccounts.setLoginAccount(FakeFacebookAccounts.createAccount("300", "Mia Book", "mia@example.com", "miabook"));
		Session session = new Session(activity);
		Session.setActiveSession(session);
		session.openForPublish(new Session.OpenRequest(activity).setPermissions(Arrays.asList("publish_actions")));
		// Publishing needs an open session with publish_actions.
		Screen.idleUntil(session::isOpened, TIMEOUT);
		FacebookController.getInstance().setupFacebook(activity, null);
		// With Twitter logged out, the chain must stop at the Twitter step.
		TwitterController.logout(activity);
		server.registerTumblrAccount("mia@example.com", "pw", "miablog");
		TumblrController tumblr = AppUtils.FactAppData().getTumblrController();
		tumblr.login("mia@example.com", "pw", new TumblrController.Callback() {
			@Override
			public void onSuccess() {
				calls.add("tumblr");
			}

			@Override
			public void onFailure(String errMsg) {
				calls.add("tumblr failed");
			}
		});
		// Tumblr is signed in, so its empty post list shows the chain stopped before reaching it.
		Screen.idleUntil(() -> calls.contains("tumblr"), TIMEOUT);

		Cinemagraph cine = serverCine();
		// Starts the chain at its first step with every network enabled.
		cine.shareState = Cinemagraph.ShareState.NeedsFacebook;
		cine.sharingOptions.sharingOnFacebook = cine.sharingOptions.sharingOnTwitter = cine.sharingOptions.sharingOnTumblr = true;
		cine.nameWithoutTags = "Sunset";
		cine.creatorTags = new ArrayList<String>(Arrays.asList("sea"));

		AppUtils.FactAppData().shareCinemagraph(cine, cine.creatorTags, "");
		Screen.idleUntil(() -> cine.shareState == Cinemagraph.ShareState.NeedsTwitter, TIMEOUT);
		assertEquals(1, FakeFacebookAccounts.getPosts().size());
		// One Open Graph create action on the user's own feed.
		assertTrue(FakeFacebookAccounts.getPosts().get(0).graphPath.matches("me/\\w+:create"));
		assertTrue(server.tumblrPosts("miablog").isEmpty());

		server.registerTwitterAccount(77L, "miatweets", "Mia Tweets", "");
		twitterLogin();
		AppUtils.FactAppData().shareCinemagraph(cine, cine.creatorTags, "");
		// After signing in to Twitter, the same call resumes at the Twitter step and runs to Done.
		Screen.idleUntil(() -> cine.shareState == Cinemagraph.ShareState.Done, TIMEOUT);
		// Facebook was not posted to again.
		assertEquals(1, FakeFacebookAccounts.getPosts().size());
		assertEquals(1, server.twitterStatuses("miatweets").size());
		assertTrue(server.twitterStatuses("miatweets").get(0).matches("Cine: Sunset http://\\S+/show/" + cineId + " #sea"));
		// Without a GIF on disk Tumblr gets a link post.
		assertEquals(1, server.tumblrPosts("miablog").size());
		assertEquals("link", server.tumblrPosts("miablog").get(0).fields.get("type"));
		assertTrue(server.tumblrPosts("miablog").get(0).fields.get("url").endsWith("/show/" + cineId));

		// With Facebook publishing allowed, a like is also posted there.
		AppUtils.FactAppData().likeCinemagraph(cine, new HashMap<String, String>(), record("like"));
		Screen.idleUntil(() -> FakeFacebookAccounts.getPosts().size() == 2, TIMEOUT);
		assertEquals("me/og.likes", FakeFacebookAccounts.getPosts().get(1).graphPath);
		// The like's object is the cine's Open Graph page.
		assertEquals("http://moviepics.example/showOG/" + cineId, FakeFacebookAccounts.getPosts().get(1).parameters.get("object"));
	}

	/** Twitter's sign-in page, approved by the stand-in; the login activity keeps the token. */
	private void twitterLogin() throws Exception {
		TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.twitter_login_webview);
		Screen.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, TIMEOUT);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The page is fetched directly without following redirects, so the approval's callback URL
		// can be read from Location.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		page.disconnect();
		// The callback URL is handed to the web view client as if the page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		Screen.idleUntil(login::isFinishing, TIMEOUT);
		// The activity reports an authorized Twitter login.
		assertEquals(TwitterController.RESULT_AUTHORIZED, shadowOf(login).getResultCode());
	}
}
