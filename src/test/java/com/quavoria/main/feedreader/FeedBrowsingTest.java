/*
 * Robolectric tests of feed browsing against the in-process QuavoriaServer, with every test
 * starting from a reset server, a fresh app and an emptied default asset manager. The first test
 * launches the app's launcher activity and checks the rows, the avatar, the movie download and
 * playback, pull to refresh and paging. The other tests drive CinemagraphDataSource and
 * CinemagraphAssetManager directly. Asset callbacks reach the tests only through the shared
 * recorder, which writes into events and loaded. The Screen.idleUntil waits poll those collections
 * or the views until they match.
 */
package com.quavoria.main.feedreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import com.costum.android.widget.PullAndLoadListView;
import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphAssetManager;
import com.quavoria.main.CinemagraphAssetManagerDelegate;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.CinemagraphDataSourceDelegate;
import com.quavoria.main.R;
import com.quavoria.main.Range;
import com.quavoria.main.Screen;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.server.QuavoriaServer;
import com.quavoria.utils.CineLocations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Browsing a feed (rows, refresh, paging, movie downloads) and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class FeedBrowsingTest {
	/**
	 * Bound given to every Screen.idleUntil wait, in the same unit as the Screen.idleFor(500)
	 * pause below.
	 */
	private static final long TIMEOUT = 20000;

	/**
	 * Shared server, reset in setUp; some tests reset it again partway through so that any later
	 * movie fetch fails.
	 */
	private QuavoriaServer server;
	/**
	 * Ordered log of asset callbacks such as "load <id>", "fail <id>", "cancel <id>" and "done";
	 * tests compare its toString(), so both the order and the exact spelling matter.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * File reported by the latest didLoadAsset for each cine objectId.
	 */
	private final Map<String, File> loaded = new HashMap<String, File>();

	/**
	 * Because defaultManager() is shared across tests, this listener is added in setUp and removed
	 * in tearDown so only the current test's events are logged.
	 */
	private final CinemagraphAssetManagerDelegate recorder = new CinemagraphAssetManagerDelegate() {
		// Progress is ignored so that event lists stay exact and comparable.
		@Override
		public void didProgress(int progress, Cinemagraph cine, CinemagraphAssetManager am) {
		}

		@Override
		public void didLoadAsset(File file, Cinemagraph cine, CinemagraphAssetManager am) {
			events.add("load " + cine.objectId);
			loaded.put(cine.objectId, file);
		}

		@Override
		public void didFailCinemagraph(Cinemagraph cine, CinemagraphAssetManager am) {
			events.add("fail " + cine.objectId);
		}

		@Override
		public void didCompleteAllPendingCinemagraphsForManager(CinemagraphAssetManager am) {
			events.add("done");
		}

		@Override
		public void didCancelCinemagraph(Cinemagraph cine, CinemagraphAssetManager am) {
			events.add("cancel " + cine.objectId);
		}
	};

	/**
	 * The manager is cancelled and reset before the recorder is added, so cancellations of earlier
	 * work never show up as this test's "cancel" events.
	 */
	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		CinemagraphAssetManager.defaultManager().cancelAllAndReset();
		CinemagraphAssetManager.defaultManager().addDelegate(recorder);
	}

	/**
	 * The recorder is removed before the reset, so cancelling leftover downloads logs nothing.
	 */
	@After
	public void tearDown() {
		CinemagraphAssetManager.defaultManager().removeDelegate(recorder);
		CinemagraphAssetManager.defaultManager().cancelAllAndReset();
	}

	/**
	 * Bytes differ for each name, so comparing a cached file with them detects a download stored
	 * under the wrong cine.
	 */
	private static byte[] movie(String name) {
		return ("movie bytes of " + name).getBytes();
	}

	/**
	 * Reads the "id" string from a user object returned by createEmailUser.
	 */
	private static String id(JsonObject user) {
		return user.get("id").getAsString();
	}

	@Test
	public void launcherShowsPublicFeedRefreshesPagesAndDownloadsMovies() throws Exception {
		String ann = id(server.createEmailUser("ann@example.com", "Ann Author", "secret"));
		List<String> ids = new ArrayList<String>();
		// 32 cines posted oldest first, so ids.get(31) is "Cine number 32", the newest, and the
		// list spans more than one 30-item page.
		for (int i = 1; i <= 32; i++) {
			ids.add(server.postCine(ann, "Cine number " + i, movie("cine " + i)));
		}
		JsonObject bob = server.createEmailUser("bob@example.com", "Bob Liker", "secret");
		server.call("like", "id", ids.get(31), "user_id", id(bob), "cg_token", bob.get("cg_token").getAsString());
		// Each media source gets a duration of 2000 ms and no preparation delay, so the shadow
		// player can prepare and the row's video can start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is taken from the manifest's launch intent, so the test follows
		// whatever the app actually launches.
		assertEquals(OnboardingActivity.class.getName(), launch.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		Activity activity = controller.get();
		final PullAndLoadListView list = (PullAndLoadListView) activity.findViewById(android.R.id.list);
		final View screen = activity.getWindow().getDecorView();

		// The first page: the 30 newest, newest on top, with creator, title and counts.
		Screen.idleUntil(() -> Screen.texts(screen).contains("Cine number 32"), TIMEOUT);
		// The adapter count includes the pull header and load-more footer, so those are subtracted
		// to leave 30 feed items.
		assertEquals(30, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		FeedRow top = firstRow(list);
		String rowText = Screen.texts(top);
		assertTrue(rowText, rowText.contains("Ann Author"));
		assertTrue(rowText, rowText.contains("Ann Author Cine number 32"));
		assertTrue(rowText, rowText.contains("1 like"));
		// Counts are shown padded with a space on each side, and that padding is part of what is
		// checked.
		assertEquals(" 1 ", ((android.widget.Button) top.findViewById(R.id.btn_like)).getText().toString());
		assertEquals(" 1 ", ((android.widget.Button) top.findViewById(R.id.btn_comment)).getText().toString());
		assertEquals(" 0 ", ((android.widget.Button) top.findViewById(R.id.btn_repost)).getText().toString());

		// The creator's picture comes through the thumbnail cache (the server's grey avatar).
		final ImageView avatar = (ImageView) top.findViewById(R.id.Thumbnail);
		// avatarPixel returns 0 until a bitmap is set, so this waits for the opaque grey picture.
		Screen.idleUntil(() -> avatarPixel(avatar) == 0xFF9E9E9E, TIMEOUT);

		// The top row downloads its movie through the asset manager into the feed cache and plays it.
		Cinemagraph topCine = top.getCinemagraph();
		// The recorder fills loaded when the manager reports the file for the newest cine.
		Screen.idleUntil(() -> loaded.containsKey(ids.get(31)), TIMEOUT);
		File cached = loaded.get(ids.get(31));
		assertEquals(new File(topCine.finalMovieCachePath()), cached);
		assertEquals(CineLocations.getFeedVideoCacheDirectory(), cached.getParentFile());
		assertArrayEquals(movie("cine 32"), Files.readAllBytes(cached.toPath()));
		// Playback is checked through the VideoView found in the row's frame layout, whose URI
		// must point at the cached file.
		final VideoView video = findVideo(top);
		assertEquals(cached.getAbsolutePath(), video.getVideoURI().getPath());
		Screen.idleUntil(() -> video.isPlaying(), TIMEOUT);

		// Pull to refresh brings a new cine to the top.
		String newest = server.postCine(ann, "Fresh one", movie("fresh"));
		// Calls the list's refresh callback directly rather than simulating a pull gesture.
		list.onRefresh();
		// The null checks are needed because rows are rebuilt while the refresh runs, so the first
		// child can briefly be missing or not yet bound.
		Screen.idleUntil(() -> firstRow(list) != null && firstRow(list).getCinemagraph() != null
				&& newest.equals(firstRow(list).getCinemagraph().objectId), TIMEOUT);
		assertTrue(Screen.texts(firstRow(list)).contains("Ann Author Fresh one"));

		// Scrolling to the end loads the next page (after the last id shown) without repeats.
		final int shown = list.getAdapter().getCount();
		list.setSelection(shown - 1);
		Screen.idleUntil(() -> list.getAdapter().getCount() > shown, TIMEOUT);
		List<String> feedIds = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Header and footer positions yield items that are not Cinemagraph and are skipped.
			if (item instanceof Cinemagraph) {
				feedIds.add(((Cinemagraph) item).objectId);
			}
		}
		// Expected 33 ids: the fresh cine, then cines 32 down to 1. After the refresh the first
		// page holds the fresh cine plus cines 32 to 4, and the next page after cine 4 adds 3, 2
		// and 1, so any gap or repeat breaks the equality.
		List<String> expected = new ArrayList<String>();
		expected.add(newest);
		for (int i = 31; i >= 0; i--) {
			expected.add(ids.get(i));
		}
		assertEquals(expected, feedIds);
		// Runs the activity lifecycle down to destroy so the activity does not outlive the test.
		controller.pause().stop().destroy();
	}

	/**
	 * Returns the first attached child that is a FeedRow, skipping the refresh header; it returns
	 * null before any row is laid out.
	 */
	private static FeedRow firstRow(PullAndLoadListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof FeedRow) {
				return (FeedRow) list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Searches only the direct children of the row's video frame layout and returns null if none
	 * is a VideoView.
	 */
	private static VideoView findVideo(FeedRow row) {
		android.view.ViewGroup frame = (android.view.ViewGroup) row.findViewById(R.id.videoFramesLayout);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof VideoView) {
				return (VideoView) frame.getChildAt(i);
			}
		}
		return null;
	}

	/** The centre pixel of the picture the view shows, 0 when it shows none. */
	public static int avatarPixel(ImageView view) {
		Drawable drawable = view.getDrawable();
		// For a layered drawable, only layer 0 is examined as the picture.
		if (drawable instanceof LayerDrawable) {
			drawable = ((LayerDrawable) drawable).getDrawable(0);
		}
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Samples the centre pixel, for example (50, 50) in a 100x100 bitmap.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	// Paging: the first page is replaced, the next one is asked for after the last id and appended.
	@Test
	public void dataSourcePagesAfterTheLastItem() throws Exception {
		String ann = id(server.createEmailUser("ann@example.com", "Ann Author", "secret"));
		List<String> ids = new ArrayList<String>();
		// 31 cines make one full page of 30 plus a second page of one.
		for (int i = 1; i <= 31; i++) {
			ids.add(server.postCine(ann, "Cine " + i, movie("cine " + i)));
		}
		CinemagraphDataSource source = CinemagraphDataSource.dataSourceWithRemoteType(
				CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLatest);
		RecordingDelegate delegate = new RecordingDelegate();

		source.refresh(delegate);
		Screen.idleUntil(() -> delegate.inserted.size() == 1, TIMEOUT);
		// Ranges are recorded as "location+length"; the refresh inserts 30 items at 0, newest
		// first, so index 0 is cine 31 and index 29 is cine 2.
		assertEquals("0+30", delegate.inserted.get(0));
		assertEquals(ids.get(30), source.cinemagraphs.get(0).objectId);
		assertEquals(ids.get(1), source.cinemagraphs.get(29).objectId);

		source.loadNext(delegate);
		Screen.idleUntil(() -> delegate.inserted.size() == 2, TIMEOUT);
		// The next page is requested after cine 2 and appends cine 1 at position 30.
		assertEquals("30+1", delegate.inserted.get(1));
		assertEquals(ids.get(0), source.cinemagraphs.get(30).objectId);

		source.loadNext(delegate);
		Screen.idleUntil(() -> delegate.inserted.size() == 3, TIMEOUT);
		// An exhausted feed reports an empty range at 0 rather than a failure, and the list keeps
		// its 31 items.
		assertEquals("0+0", delegate.inserted.get(2));
		assertEquals(31, source.cinemagraphs.size());
	}

	// Parsing: items without id, date, creator or movie are dropped; the rest keep their order.
	@Test
	public void parsingDropsInvalidItems() throws Exception {
		JSONObject user = new JSONObject().put("id", "7").put("name", "Cara");
		// Items 2 to 6 each lack one required field: id, date, creator, creator id or movie path.
		// Item 8 is valid and carries a comments array that mixes a stray string with a real
		// comment.
		JSONArray list = new JSONArray()
				.put(cine("1", "2015-03-01T12:00:00+0000", user, "http://127.0.0.1:1/media/1.mov"))
				.put(cine(null, "2015-03-01T12:00:00+0000", user, "http://127.0.0.1:1/media/2.mov"))
				.put(cine("3", null, user, "http://127.0.0.1:1/media/3.mov"))
				.put(cine("4", "2015-03-01T12:00:00+0000", null, "http://127.0.0.1:1/media/4.mov"))
				.put(cine("5", "2015-03-01T12:00:00+0000", new JSONObject().put("name", "No id"), "http://127.0.0.1:1/media/5.mov"))
				.put(cine("6", "2015-03-01T12:00:00+0000", user, null))
				.put(cine("8", "2015-03-02T12:00:00+0000", user, "http://127.0.0.1:1/media/8.mov").put("comments", new JSONArray().put("junk")
						.put(new JSONObject().put("created_at", "2015-03-02T13:00:00+0000").put("user", user).put("commentString", "Nice"))));
		CinemagraphDataSource source = CinemagraphDataSource.dataSourceWithRemoteType(
				CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLatest);
		RecordingDelegate delegate = new RecordingDelegate();
		// Set directly because parsing is started here without refresh, which is what supplied the
		// delegate in the paging test.
		source.delegate = delegate;
		Map<String, Object> userData = new HashMap<String, Object>();
		// The parser expects the server reply under "jsonObjectResponse", with the items under
		// "quavoriaList".
		userData.put("jsonObjectResponse", new JSONObject().put("quavoriaList", list));

		source.asyncPostRequestProcessingForUserData(userData);
		Screen.idleUntil(() -> delegate.inserted.size() == 1, TIMEOUT);

		// Only items 1 and 8 survive, inserted as one range of 2 at position 0 in their original
		// order.
		assertEquals("0+2", delegate.inserted.get(0));
		assertEquals("1", source.cinemagraphs.get(0).objectId);
		assertEquals("8", source.cinemagraphs.get(1).objectId);
		assertEquals("Cara", source.cinemagraphs.get(1).creator.getName());
		// The .mov path is expected back as .mp4 for the auto-quality movie URL.
		assertEquals("http://127.0.0.1:1/media/8.mp4", source.cinemagraphs.get(1).finalMovieURLAutoQuality().toString());
		assertEquals("Nice", source.cinemagraphs.get(1).comments.get(1).text);

		// a reply without the list is a failed load
		userData.put("jsonObjectResponse", new JSONObject());
		// The failure is recorded through failedToInsertCinemagraphsForDataSource as "failed".
		source.asyncPostRequestProcessingForUserData(userData);
		Screen.idleUntil(() -> delegate.inserted.size() == 2, TIMEOUT);
		assertEquals("failed", delegate.inserted.get(1));
	}

	/**
	 * putOpt leaves a key out when its value is null, so passing null builds an item without that
	 * field; "name" is always present.
	 */
	private static JSONObject cine(String id, String createdAt, JSONObject user, String path) throws Exception {
		JSONObject json = new JSONObject().put("name", "Some cine");
		json.putOpt("id", id);
		json.putOpt("created_at", createdAt);
		json.putOpt("user", user);
		json.putOpt("path", path);
		return json;
	}

	/**
	 * Turns each data source callback into exactly one string, so the size of inserted can serve
	 * as a counter for the idleUntil waits.
	 */
	private static class RecordingDelegate implements CinemagraphDataSourceDelegate {
		final List<String> inserted = new ArrayList<String>();

		@Override
		public void dataSource(CinemagraphDataSource source, Range added, Range deleted) {
			inserted.add(added.location + "+" + added.length);
		}

		@Override
		public void failedToInsertCinemagraphsForDataSource(CinemagraphDataSource source) {
			inserted.add("failed");
		}

		@Override
		public void failedToInsertCinemagraphsStorage(CinemagraphDataSource source, String error) {
			inserted.add("storage " + error);
		}
	}

	/**
	 * Fetches one cine with the server's "show" call and parses it with the app's own
	 * cinemagraphFromJSON, giving the movie URL the app would use.
	 */
	private Cinemagraph serverCine(String cineId) throws Exception {
		JSONObject reply = new JSONObject(server.call("show", "quavoria_id", cineId).text());
		return Cinemagraph.cinemagraphFromJSON(reply.getJSONObject("quavoria"));
	}

	// The asset cache: a movie is downloaded once; a cached one is handed back without a fetch.
	@Test
	public void cachedMovieIsNotFetchedAgain() throws Exception {
		String ann = id(server.createEmailUser("ann@example.com", "Ann Author", "secret"));
		Cinemagraph cine = serverCine(server.postCine(ann, "Once", movie("once")));
		CinemagraphAssetManager manager = CinemagraphAssetManager.defaultManager();

		// The target path is returned at once, before the download finishes, so the file does not
		// exist yet while both download flags are set.
		File target = manager.asyncLoadAssetForCinemagraph(cine, false);
		assertFalse(target.exists());
		assertTrue(manager.isDownloadingCinemagraph(cine));
		assertTrue(cine.isDownloading());
		Screen.idleUntil(() -> events.contains("done"), TIMEOUT);
		// Exactly one load followed by one "done".
		assertEquals("[load " + cine.objectId + ", done]", events.toString());
		assertArrayEquals(movie("once"), Files.readAllBytes(target.toPath()));
		assertFalse(cine.isDownloading());
		assertTrue(cine.isFinalMovieCachedLocally());

		// With the server emptied a fetch would fail: the cached file comes back as it is.
		server.reset();
		events.clear();
		// The same target comes back and no download starts; the pause gives any stray callback
		// time to arrive before events is checked.
		assertEquals(target, manager.asyncLoadAssetForCinemagraph(cine, false));
		assertFalse(manager.isDownloadingCinemagraph(cine));
		Screen.idleFor(500);
		assertTrue(events.isEmpty());
		assertArrayEquals(movie("once"), Files.readAllBytes(target.toPath()));
	}

	// A failed movie is reported, leaves no file and is not retried until a reset; a reset cancels.
	@Test
	public void failedMovieIsNotRetriedUntilResetAndResetCancels() throws Exception {
		String ann = id(server.createEmailUser("ann@example.com", "Ann Author", "secret"));
		Cinemagraph cine = serverCine(server.postCine(ann, "Gone", movie("gone")));
		// The cine is known locally but the server no longer has it, so its movie fetch fails.
		server.reset();
		CinemagraphAssetManager manager = CinemagraphAssetManager.defaultManager();

		File target = manager.asyncLoadAssetForCinemagraph(cine, false);
		Screen.idleUntil(() -> events.contains("done"), TIMEOUT);
		assertEquals("[fail " + cine.objectId + ", done]", events.toString());
		assertFalse(target.exists());
		// No partial ".part" file is left next to the target.
		assertFalse(new File(target.getPath() + ".part").exists());

		events.clear();
		// The remembered failure is reported again without a new download, and this time no "done"
		// follows.
		manager.asyncLoadAssetForCinemagraph(cine, false);
		assertFalse(manager.isDownloadingCinemagraph(cine));
		Screen.idleUntil(() -> !events.isEmpty(), TIMEOUT);
		assertEquals("[fail " + cine.objectId + "]", events.toString());

		// The reset clears the remembered failure, so the next request downloads again; it is
		// cancelled while still running, which logs only "cancel" and clears both download flags.
		manager.cancelAllAndReset();
		events.clear();
		manager.asyncLoadAssetForCinemagraph(cine, false);
		assertTrue(manager.isDownloadingCinemagraph(cine));
		manager.cancelAllAndReset();
		assertEquals("[cancel " + cine.objectId + "]", events.toString());
		assertFalse(cine.isDownloading());
		assertFalse(manager.isDownloadingCinemagraph(cine));
	}
}
