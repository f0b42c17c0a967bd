/*
 * Tests making a cine from start to end and the parts underneath it. The capture path runs from
 * CameraActivity preview frames through CineFrameRecorder and the CinemagraphGenerator singleton
 * into EditCineActivity and UploadActivity, up to QuavoriaServer; importing runs through
 * ChooseFramesActivity. Smaller tests check masks, loop order, GIF size and encoding, playback
 * speed, rotation of camera frames, audio recording and playback, and a failed sync. setUp resets
 * the shared server and app, signs in one user, registers one back camera turned 90 degrees and
 * gives the shadow microphone a source that blocks in real time. Tests that set the static
 * BaseCameraActivity.isRecording and CineFrameRecorder.hasRecordedFirstFrame put them back in
 * finally blocks.
 */
package com.quavoria.main.creation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.facebook.FakeFacebookAccounts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.Screen;
import com.quavoria.main.camera.AudioRecorder;
import com.quavoria.main.camera.BaseCameraActivity;
import com.quavoria.main.camera.CameraActivity;
import com.quavoria.main.camera.CameraPreview;
import com.quavoria.main.camera.CineFrameRecorder;
import com.quavoria.main.camera.LiveCameraActivity;
import com.quavoria.main.cineplayer.CaptureControlView;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.cineplayer.EditCineActivity;
import com.quavoria.main.cineplayer.LoopType;
import com.quavoria.main.cineplayer.PlayerView;
import com.quavoria.main.cineplayer.SocialBar;
import com.quavoria.main.cineplayer.SpeedControl;
import com.quavoria.main.clipvideo.ChooseFramesActivity;
import com.quavoria.main.clipvideo.FramesSeekBar;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.filters.FilterType;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.main.upload.UploadActivity;
import com.quavoria.server.QuavoriaServer;
import com.quavoria.utils.AnimatedGifEncoder;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.GeneratedCinemagraphController;
import com.quavoria.utils.GeneratedCinemagraphControllerDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/** Capture or import, edit, upload; and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class CreationTest {
	/**
	 * Wait bound for Screen.idleUntil calls, longer than in the feed tests because GIF and movie
	 * generation run within it.
	 */
	private static final long TIMEOUT = 30000;
	/**
	 * Sensor frame size used for the NV21 frames, the preview surface and the recorder; recorded
	 * frames come out 360 wide and 480 high, as the capture test asserts.
	 */
	private static final int W = 640, H = 480;

	private QuavoriaServer server;
	private JsonObject user;

	@Before
	public void setUp() throws Exception {
		server = QuavoriaServer.shared();
		server.reset();
		Screen.freshApp();
		user = server.createEmailUser("maker@example.com", "Maker", "secret12");
		Screen.signIn(user);
		// One back camera at index 0, mounted at 90 degrees, which CameraActivity opens and
		// Camera.open(0) returns.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// a microphone delivers its samples in real time (the host's SystemClock.sleep only moves its clock)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					// Sleeps for the time size samples take at the recorder's sample rate; at
					// 44100 Hz a read of 4410 samples would take 100 ms. It reports the whole
					// request as read without writing into buffer.
					Thread.sleep(size * 1000L / AudioRecorder.DEFAULT_RECORDER_SAMPLERATE);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread can still see it was
					// interrupted.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** NV21 frame: a checkerboard that gets brighter with i, tinted red. */
	private static byte[] nv21(int i) {
		// NV21 layout: W*H luma bytes, then W*H/2 bytes of interleaved chroma pairs, 1.5 bytes per
		// pixel in all.
		byte[] data = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Squares of 40 pixels alternate between luma 50 and 110, and every frame adds
				// 6*i; frame 19 gives 164 and 224, still within a byte.
				data[y * W + x] = (byte) (50 + ((x / 40 + y / 40) % 2) * 60 + 6 * i);
			}
		}
		// NV21 stores V before U in each pair, so every pair is V = 170, U = 110.
		for (int k = W * H; k < data.length; k += 2) {
			data[k] = (byte) 170;
			data[k + 1] = (byte) 110;
		}
		return data;
	}

	/**
	 * Down time and event time are both now, and the event is recycled after dispatch since the
	 * view does not keep it.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Gives the camera screen's preview its surface; returns the camera that feeds it. */
	private static Camera previewOn(CameraActivity camera) {
		ViewGroup previewLayout = (ViewGroup) camera.findViewById(R.id.camera_preview);
		CameraPreview preview = (CameraPreview) previewLayout.getChildAt(0);
		// the host's SurfaceView holder has no surface; a device's preview has one when it calls back
		ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(preview).getFakeSurfaceHolder();
		// A Surface made through its hidden constructor, only so getSurface returns something
		// other than null.
		Surface surface = ReflectionHelpers.callConstructor(Surface.class);
		// Swaps the preview's holder for a proxy that answers getSurface with that surface and
		// forwards every other call to the shadow holder.
		ReflectionHelpers.setField(preview, "mHolder", Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, a)));
		// Sends surfaceChanged at the sensor size to the preview's callbacks; the camera the
		// activity opened is then read from its mCamera field.
		fake.emitSurfaceChanged(ImageFormat.NV21, W, H);
		return ReflectionHelpers.getField(camera, "mCamera");
	}

	/** Holds the capture button down for three frames, then lets it go. */
	private static void recordClip(CameraActivity camera, Camera hardware) throws Exception {
		View capture = camera.findViewById(R.id.button_capture);
		touch(capture, MotionEvent.ACTION_DOWN, 10, 10);
		// The 50 ms pauses spread the frames over real time, which the recorder's frame rate is
		// measured against.
		for (int i = 0; i < 3; i++) {
			shadowOf(hardware).invokePreviewCallback(nv21(i));
			Thread.sleep(50);
		}
		touch(capture, MotionEvent.ACTION_UP, 10, 10);
	}

	/** Stands a plain file where the app's cache folder is, as when its storage is gone. */
	private static void blockCache() throws Exception {
		// Moves the real folder aside and puts an empty file in its place, so anything written
		// under the cache path fails; the assert checks both steps worked.
		File cache = CineLocations.getCacheDir();
		assertTrue(cache.renameTo(new File(cache.getPath() + ".gone")) && cache.createNewFile());
	}

	private static void idleFor(long ms) {
		// Moves the main looper's clock ahead by ms and runs the tasks that come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
		// Takes the next intent started for a result, checks its target class and request code,
		// then builds and sets up that activity from it as the system would.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + from, started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Draws PlayerView's next frame into a bitmap of the view's size. */
	private static Bitmap drawn(PlayerView player) {
		// Each call draws the player's next frame, so successive calls give successive frames of
		// the loop.
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		player.drawFrame(new Canvas(bitmap), false);
		return bitmap;
	}

	/** Number of frames of a GIF whose first frame is width x height. */
	private static int gifFrames(InputStream in, int width, int height) throws Exception {
		// getNumImages(true) reads the whole stream to count its frames; only the first frame's
		// size is checked.
		try (ImageInputStream images = ImageIO.createImageInputStream(in)) {
			ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
			gif.setInput(images);
			assertEquals(width, gif.getWidth(0));
			assertEquals(height, gif.getHeight(0));
			return gif.getNumImages(true);
		} finally {
			in.close();
		}
	}

	@Test
	public void captureEditAndUploadFromTheMainScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The app's launch intent starts OnboardingActivity, which for a signed-in user goes
		// straight on to MainActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
		ShadowActivity.IntentForResult landing = shadowOf(onboarding).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), landing.intent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, landing.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// capture
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_capture));
		CameraActivity camera = next(main, CameraActivity.class, CineIntentManager.CAPTURE_VIDEO_ACTIVITY_CHILD_REQUEST_CODE);
		Camera hardware = previewOn(camera);
		View capture = camera.findViewById(R.id.button_capture);

		// Twenty frames, each brighter than the last, recorded as two clips of ten.
		byte[][] frames = new byte[20][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = nv21(i);
		}
		for (int clip = 0; clip < 2; clip++) {
			touch(capture, MotionEvent.ACTION_DOWN, 10, 10);
			for (int i = 0; i < 10; i++) {
				shadowOf(hardware).invokePreviewCallback(frames[clip * 10 + i]);
				// Real-time pauses of 50 ms give about 20 frames a second, which the fps check
				// below allows between 5 and 25.
				Thread.sleep(50);
			}
			touch(capture, MotionEvent.ACTION_UP, 10, 10);
			// released: not recorded
			shadowOf(hardware).invokePreviewCallback(frames[0]);
		}
		assertTrue(shadowOf(camera).clickMenuItem(R.id.camera_next));
		// The recorded frames file in the final video cache folder.
		File temp = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
		Screen.idleUntil(() -> shadowOf(camera).peekNextStartedActivityForResult() != null, TIMEOUT);
		CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
		assertEquals(20, generator.getBitmapList().size());
		assertEquals(360, generator.getBitmapList().get(0).getWidth());
		assertEquals(480, generator.getBitmapList().get(0).getHeight());
		// Two bytes a pixel: 20 frames × 360 × 480 × 2 = 6,912,000 bytes.
		assertEquals(20 * 360 * 480 * 2, temp.length());
		assertEquals(2, generator.getNumberOfClips());
		assertTrue(String.valueOf(generator.getRecordedFps()), generator.getRecordedFps() > 5 && generator.getRecordedFps() < 25);
		// Audio exists because setUp's microphone source fed the recorder while the button was
		// down.
		assertNotNull(generator.getAudio());

		// edit
		EditCineActivity edit = next(camera, EditCineActivity.class, CineIntentManager.CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE);
		ViewGroup playerFrame = (ViewGroup) edit.findViewById(R.id.video_mask_preview);
		PlayerView player = (PlayerView) playerFrame.getChildAt(0);
		// Opens the effects panel and its mask tab, then paints a short stroke from (160, 200) to
		// (165, 205) on the player.
		edit.findViewById(R.id.toggle_fx).performClick();
		edit.findViewById(R.id.maskTab).performClick();
		idleFor(1000);
		touch(player, MotionEvent.ACTION_DOWN, 160, 200);
		touch(player, MotionEvent.ACTION_MOVE, 165, 205);
		touch(player, MotionEvent.ACTION_UP, 165, 205);
		assertTrue(generator.shouldShowMask());
		// Painting starts stabilization behind a dialog; the stabilized frames file has the same
		// length as the recorded one.
		Dialog stabilizing = ShadowDialog.getLatestDialog();
		Screen.idleUntil(() -> !stabilizing.isShowing(), TIMEOUT);
		assertEquals(temp.length(), new File(temp.getParentFile(), "stabilized.dat").length());
		// The first draw is thrown away; of the next two, the pixel inside the stroke changes
		// between frames while the corner at (20, 20) holds still.
		drawn(player);
		Bitmap first = drawn(player);
		Bitmap second = drawn(player);
		assertNotEquals(first.getPixel(162, 202), second.getPixel(162, 202));
		assertEquals(first.getPixel(20, 20), second.getPixel(20, 20));

		// Closing the effects panel leaves the mask tool, so the filter buttons can be used.
		edit.findViewById(R.id.toggle_fx).performClick();
		idleFor(500);
		edit.findViewById(R.id.filter_btn_blackandwhite).performClick();
		Screen.idleUntil(() -> generator.getCurrentFilterType() == FilterType.BLACK_AND_WHITE
				&& edit.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, TIMEOUT);
		int grey = drawn(player).getPixel(162, 202);
		// Black and white makes red equal blue at the stroke, where the tinted source frames
		// differed.
		assertEquals(Color.red(grey), Color.blue(grey));
		assertNotEquals(Color.red(first.getPixel(162, 202)), Color.blue(first.getPixel(162, 202)));

		edit.findViewById(R.id.radioLoop).performClick();
		assertEquals(LoopType.LOOP_FORWARD_BACKWARD, generator.getLoopType());
		// Counts the draws where red falls. Frames grow brighter with their index, so a forward
		// loop of 20 frames would fall only at each wrap, about twice in 38 draws, whereas playing
		// back and forth falls on about half of them.
		int falls = 0;
		int last = Color.red(drawn(player).getPixel(162, 202));
		for (int i = 0; i < 38; i++) {
			int now = Color.red(drawn(player).getPixel(162, 202));
			falls += now < last ? 1 : 0;
			last = now;
		}
		assertTrue("plays back and forth: " + falls, falls > 10);

		assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_next));

		// upload
		UploadActivity upload = next(edit, UploadActivity.class, CineIntentManager.UPLOAD_CINE_REQUEST_CODE);
		((EditText) upload.findViewById(R.id.titleTextField)).setText("Sunset");
		((EditText) upload.findViewById(R.id.tagsTextField)).setText("beach");
		// Logs a FakeFacebookAccounts account in, so switching Facebook on succeeds and the upload
		// can post there.
		FakeFacebookAccounts.setLoginAccount(FakeFacebookAccounts.createAccount("70001", "Maker", "maker@example.com", "maker"));
		Switch facebook = (Switch) upload.findViewById(R.id.toggleButton_facebook);
		facebook.performClick();
		Screen.idleUntil(() -> facebook.isChecked() && !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT);
		upload.findViewById(R.id.share_gif_btn).performClick();
		Intent[] chooser = new Intent[1];
		// Takes started activities in turn until one is a chooser; any other started activity is
		// skipped.
		Screen.idleUntil(() -> (chooser[0] = shadowOf(upload).getNextStartedActivity()) != null
				&& Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), TIMEOUT);
		// The GIF handed to the chooser as EXTRA_STREAM sits in a folder named Quavoria.
		File shared = new File(((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		assertEquals("Quavoria", shared.getParentFile().getName());
		assertTrue(gifFrames(new FileInputStream(shared), 360, 480) > 10);
		// Done starts the upload; the controller's cine is read right away, as the wait below ends
		// once the upload screen has finished.
		assertTrue(shadowOf(upload).clickMenuItem(R.id.menu_done));
		Cinemagraph cine = GeneratedCinemagraphController.getInstance().getCine();
		Screen.idleUntil(() -> upload.isFinishing() && !FakeFacebookAccounts.getPosts().isEmpty(), TIMEOUT);
		assertEquals(Cinemagraph.SyncState.Done, cine.syncState);
		FakeFacebookAccounts.Post post = FakeFacebookAccounts.getPosts().get(0);
		// Posted to Facebook as a create action on the user, with a quavoria parameter ending in
		// the new cine's id.
		assertTrue(post.graphPath.matches("me/\\w+:create"));
		assertTrue(post.parameters.get("quavoria").endsWith("/" + cine.objectId));
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

		JsonArray creations = server.call("creations", "user_id", user.get("id").getAsString()).json()
				.getAsJsonObject().getAsJsonArray("quavoriaList");
		assertEquals(1, creations.size());
		JsonObject posted = creations.get(0).getAsJsonObject();
		assertEquals(cine.objectId, posted.get("id").getAsString());
		// The server's name holds the title followed by the tag as a hashtag, and searching for
		// the tag finds the cine.
		assertTrue(posted.toString(), posted.get("name").getAsString().startsWith("Sunset #beach"));
		JsonArray found = server.call("search", "tagName", "beach").json().getAsJsonObject().getAsJsonArray("quavoriaList");
		assertEquals(1, found.size());
		assertEquals(360, posted.get("width").getAsInt());
		assertEquals(480, posted.get("height").getAsInt());
		// The back-and-forth loop over 20 frames gives 2 × 20 - 1 = 39 frames in the uploaded GIF.
		assertEquals(39, gifFrames(new URL(posted.get("path").getAsString()).openStream(), 360, 480));
	}

	@Test
	public void importedVideoBecomesTheFramesOfANewCine() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File video = new File(context.getExternalFilesDir(null), "clip.mp4");
		// A short byte header, so a file exists at the path.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		Uri uri = Uri.fromFile(video);
		// The duration is registered under both the uri's data source and the plain file path, so
		// a lookup by either one finds it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// 41 frames, 50,000 µs apart, cover 0 to 2 s; frame i has red 5*i, and its top quarter is
		// painted with a default Paint, which is black.
		for (int i = 0; i <= 40; i++) {
			Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(5 * i, 0, 0));
			new Canvas(frame).drawRect(0, 0, W, H / 4, new Paint());
			ShadowMediaMetadataRetriever.addFrame(video.getPath(), i * 50000L, frame);
		}

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		camera.findViewById(R.id.btn_import).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(CineIntentManager.IMPORT_VIDEO_CHOOSER_REQUEST_CODE, chooser.requestCode);
		// Hands back the picked video as though the chooser had returned it.
		shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		ChooseFramesActivity choose = next(camera, ChooseFramesActivity.class, CineIntentManager.SELECT_FRAMES_ACTIVITY_REQUEST_CODE);
		assertTrue(shadowOf(choose).clickMenuItem(R.id.menu_next));
		Screen.idleUntil(() -> shadowOf(choose).peekNextStartedActivityForResult() != null, TIMEOUT);
		EditCineActivity edit = next(choose, EditCineActivity.class, CineIntentManager.CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE);
		assertTrue(edit.getIntent().getBooleanExtra("imported", false));

		ArrayList<Bitmap> frames = CinemagraphGenerator.getInstance().getBitmapList();
		// Two seconds at one frame every 50 ms gives 40 frames, and so 20 frames a second.
		assertEquals(40, frames.size());
		assertEquals(360, frames.get(0).getWidth());
		assertEquals(480, frames.get(0).getHeight());
		// turned a quarter clockwise: the black top band is now on the right
		assertEquals(Color.BLACK, frames.get(20).getPixel(350, 240));
		// Frame 20 was red 5 × 20 = 100 away from the band; the tolerance of 8 allows for RGB_565
		// and scaling.
		assertEquals(100, Color.red(frames.get(20).getPixel(20, 240)), 8);
		assertEquals(20f, CinemagraphGenerator.getInstance().getRecordedFps(), 0.01f);
		assertEquals(40 * 360 * 480 * 2, new File(edit.getIntent().getStringExtra("filePath")).length());
	}

	/** The frames screen that importing the video with the uri opens from the camera. */
	private static ChooseFramesActivity imported(Uri uri, String duration) {
		Context context = RuntimeEnvironment.getApplication();
		// With no duration, the retriever has no metadata for the uri.
		if (duration != null) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		}
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		camera.findViewById(R.id.btn_import).performClick();
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		return next(camera, ChooseFramesActivity.class, CineIntentManager.SELECT_FRAMES_ACTIVITY_REQUEST_CODE);
	}

	/** A picker's uri for a document that the provider names, with the given content. */
	private static Uri document(String id, String name, byte[] content) {
		Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + id);
		// The cursor answers only the DISPLAY_NAME column, at index 0, and gives name for every
		// string it is asked for; moveToFirst always succeeds.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return MediaStore.Video.Media.DISPLAY_NAME.equals(column) ? 0 : -1;
			}

			public boolean isNull(int column) {
				return false;
			}

			public String getString(int column) {
				return name;
			}

			public void close() {
			}
		});
		// Reading the uri through the content resolver yields the given bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		return uri;
	}

	@Test
	public void importClosesOnVideosItCannotReadAndLeavesTheUsersDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File unreadable = new File(context.getExternalFilesDir(null), "broken.mp4");
		Files.write(unreadable.toPath(), new byte[] { 1, 2, 3 });
		// A file with no known duration closes the frames screen.
		assertTrue(imported(Uri.fromFile(unreadable), null).isFinishing());

		ChooseFramesActivity unsupported = imported(document("7", "clip.mov", new byte[] { 4 }), "2000");
		// A .mov document is refused: the screen closes without putting a frames bar in the
		// seekBar container.
		assertTrue(unsupported.isFinishing());
		assertEquals(0, ((ViewGroup) unsupported.findViewById(R.id.seekBar)).getChildCount());

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		byte[] mine = { 'm', 'i', 'n', 'e' };
		// A file of the same name the user already has in Downloads.
		Files.write(new File(downloads, "clip.mp4").toPath(), mine);
		ChooseFramesActivity choose = imported(document("8", "clip.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }), "2000");
		// Waits for the copy of the document to finish, read through the activity's isDownloading
		// field.
		Screen.idleUntil(() -> !(Boolean) ReflectionHelpers.getField(choose, "isDownloading"), TIMEOUT);
		// The import left the user's own file as it was and the screen stayed open.
		assertArrayEquals(mine, Files.readAllBytes(new File(downloads, "clip.mp4").toPath()));
		assertFalse(choose.isFinishing());
	}

	@Test
	public void framesBarMovesOnlyForTouchesOnItsTrimTool() throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "long.mp4");
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		ChooseFramesActivity choose = imported(Uri.fromFile(video), "20000");
		FramesSeekBar bar = (FramesSeekBar) ((ViewGroup) choose.findViewById(R.id.seekBar)).getChildAt(0);
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// the tool spans the first quarter (5 of 20 s); a drag on the last tenth is not its own
		float y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y);
		idleFor(500);
		// A drag that starts outside the tool leaves the window at 0 to 5 s.
		assertEquals(0, bar.getSelectedMinValue());
		assertEquals(5000, bar.getSelectedMaxValue());
		// the tool's own middle still drags the window
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.12f, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.3f, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, y);
		idleFor(500);
		// Dragging the middle from 12% to 30% of the bar moves the window by about 18% of 20 s,
		// some 3.6 s, so its start passes 2000 ms while its width stays 5000 ms.
		assertTrue(String.valueOf(bar.getSelectedMinValue()), bar.getSelectedMinValue() > 2000);
		assertEquals(5000, bar.getSelectedMaxValue() - bar.getSelectedMinValue());
	}

	@Test
	public void captureControlForwardsTouchesAndSocialBarHidesEdgeDividers() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CaptureControlView control = new CaptureControlView(host);
		Button capture = (Button) control.findViewById(R.id.control_btn_capture);
		// A first tap before any listener is set.
		touch(capture, MotionEvent.ACTION_DOWN, 5, 5);
		touch(capture, MotionEvent.ACTION_UP, 5, 5);
		AtomicInteger touches = new AtomicInteger();
		// The listener counts every touch it gets and always consumes it.
		control.setOnTouchListener((v, event) -> touches.incrementAndGet() > 0);
		touch(capture, MotionEvent.ACTION_DOWN, 5, 5);
		touch(control, MotionEvent.ACTION_DOWN, 5, 5);
		// A touch on the inner capture button and one on the control itself both reach the
		// control's listener.
		assertEquals(2, touches.get());

		SocialBar bar = new SocialBar(host);
		bar.setTumblrVisibility(View.GONE);
		bar.setSaveVisibility(View.GONE);
		ViewGroup row = (ViewGroup) bar.findViewById(R.id.social_btn_container);
		// After hiding Tumblr and save, the container's child at index 1 stays visible and those
		// at 3 and 5 are gone.
		assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE),
				List.of(row.getChildAt(1).getVisibility(), row.getChildAt(3).getVisibility(), row.getChildAt(5).getVisibility()));
	}

	/**
	 * One 200x200 RGB_565 frame per colour, the size of the player used below.
	 */
	private static ArrayList<Bitmap> solidFrames(int... colors) {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		for (int color : colors) {
			Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
			frame.eraseColor(color);
			frames.add(frame);
		}
		return frames;
	}

	/** Pixels (100,100) and (10,10) of the next frame PlayerView draws. */
	private static int[] nextAt(PlayerView player) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		player.drawFrame(new Canvas(bitmap), false);
		return new int[] { bitmap.getPixel(100, 100), bitmap.getPixel(10, 10) };
	}

	private static void stroke(PlayerView player) {
		// A tap at the centre is one stroke of the brush; the looper is then run so the work the
		// stroke posted is done.
		touch(player, MotionEvent.ACTION_DOWN, 100, 100);
		touch(player, MotionEvent.ACTION_UP, 100, 100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the centre and a corner change from one frame to the next. */
	private static List<Boolean> moving(PlayerView player) {
		// Throws away one frame, then compares the next two at the centre and at (10, 10); with
		// different solid frames any pixel the loop shows changes every step.
		nextAt(player);
		int[] a = nextAt(player);
		int[] b = nextAt(player);
		return List.of(a[0] != b[0], a[1] != b[1]);
	}

	@Test
	public void paintedMaskLetsMotionThroughAndUndoStepsBack() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
		// Three solid frames, so each unmasked pixel changes every frame.
		generator.setBitmapList(solidFrames(Color.RED, Color.GREEN, Color.BLUE));
		PlayerView player = new PlayerView(host, 200, 200);
		player.setDelegate(new PlayerView.PlayerViewDelegate() {
			public void onDrawEnd() {
			}

			public void onDrawStart() {
			}
		});
		player.play(null, 0, false);
		List<Boolean> still = List.of(false, false);
		List<Boolean> masked = List.of(true, false);
		// With no mask yet, the whole frame moves.
		assertEquals(List.of(true, true), moving(player));

		stroke(player);
		Screen.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), TIMEOUT);
		// A painted dot lets motion through at the centre only; its mask rect covers the centre
		// and is at most 50 pixels on a side.
		assertEquals(masked, moving(player));
		Rect rect = generator.getMaskRect();
		assertTrue(rect.toString(), rect.contains(100, 100) && rect.width() <= 50 && rect.height() <= 50);

		// Erasing over the same dot stops all motion.
		player.setIsErasing(true);
		stroke(player);
		assertEquals(still, moving(player));

		// Each undo steps back one stroke: the first brings the painted dot back, the second
		// leaves no mask at all, and then nothing moves, unlike before the first stroke.
		player.undoDrawingMask();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(masked, moving(player));
		player.undoDrawingMask();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(still, moving(player));
		assertEquals(null, generator.getMaskRect());
	}

	/** Colours of a GIF's frames, each matched to the nearest of the given ones. */
	private static List<Integer> gifColors(File file, int... colors) throws Exception {
		// Reads pixel (5, 5) of every frame and stores the index of the nearest given colour; ties
		// keep the earlier index, and a frame read as 0xFFFE0000 matches RED.
		List<Integer> order = new ArrayList<Integer>();
		try (ImageInputStream images = ImageIO.createImageInputStream(file)) {
			ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
			gif.setInput(images);
			for (int i = 0; i < gif.getNumImages(true); i++) {
				int rgb = gif.read(i).getRGB(5, 5);
				int best = 0;
				for (int c = 1; c < colors.length; c++) {
					if (distance(rgb, colors[c]) < distance(rgb, colors[best])) {
						best = c;
					}
				}
				order.add(best);
			}
		}
		return order;
	}

	/**
	 * Sum of the channel differences; red against green is 255 + 255 + 0 = 510.
	 */
	private static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
	}

	private static File gifOf(CinemagraphGenerator generator) throws Exception {
		File gif = File.createTempFile("loop", ".gif");
		// done[0] marks completion and done[1] keeps the reported success, which is asserted once
		// the wait ends.
		boolean[] done = new boolean[2];
		generator.generateAnimatedGif(gif, new CinemagraphGenerator.Callback() {
			public void onComplete(boolean success, File file) {
				done[0] = true;
				done[1] = success;
			}

			public void onProgress(Integer progress) {
			}

			public void anchorHasBeenProcessed() {
			}
		});
		Screen.idleUntil(() -> done[0], TIMEOUT);
		assertTrue(done[1]);
		return gif;
	}

	@Test
	public void loopTypeSetsTheFrameOrder() throws Exception {
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
		generator.setBitmapList(solidFrames(colors));
		generator.setFps(10);
		generator.setLoopType(LoopType.LOOP_FORWARD);
		// Forward plays frames in order and backward plays them reversed.
		assertEquals(List.of(0, 1, 2, 3), gifColors(gifOf(generator), colors));
		generator.setLoopType(LoopType.LOOP_BACKWARD);
		assertEquals(List.of(3, 2, 1, 0), gifColors(gifOf(generator), colors));
		generator.setLoopType(LoopType.LOOP_FORWARD_BACKWARD);
		// Back and forth does not repeat the end frames: 4 frames give 2 × 4 - 1 = 7.
		assertEquals(List.of(0, 1, 2, 3, 2, 1, 0), gifColors(gifOf(generator), colors));
		assertEquals(7, generator.getTotalNumberOfFrames());
	}

	@Test
	public void gifEstimatedPastOneMegabyteShrinksToAboutOneMegabyte() throws Exception {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		for (int i = 0; i < 20; i++) {
			frames.add(Bitmap.createBitmap(500, 500, Bitmap.Config.RGB_565));
		}
		CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
		generator.setBitmapList(frames);
		generator.setFps(10);
		generator.setLoopType(LoopType.LOOP_FORWARD);
		// 20 frames of 500x500 are estimated at 2,000,000 bytes: each side is scaled by sqrt(1 MiB / 2,000,000)
		assertEquals(20, gifFrames(new FileInputStream(gifOf(generator)), 362, 362));
	}

	/** Delay of the generated movie's first frame, in 1/100 s. */
	private static int movieDelay(CinemagraphGenerator generator) throws Exception {
		File[] movie = new File[1];
		// Waits only until the callback hands over a file, then reads the first frame's
		// GraphicControlExtension delayTime in hundredths of a second.
		generator.generateCineAsync(new CinemagraphGenerator.Callback() {
			public void onComplete(boolean success, File file) {
				movie[0] = file;
			}

			public void onProgress(Integer progress) {
			}

			public void anchorHasBeenProcessed() {
			}
		});
		Screen.idleUntil(() -> movie[0] != null, TIMEOUT);
		try (ImageInputStream images = ImageIO.createImageInputStream(movie[0])) {
			ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
			gif.setInput(images);
			IIOMetadataNode root = (IIOMetadataNode) gif.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			return Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
		}
	}

	@Test
	public void speedControlSetsThePlaybackRate() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
		generator.setBitmapList(solidFrames(Color.RED, Color.GREEN));
		SpeedControl speed = new SpeedControl(host);
		SeekBar bar = (SeekBar) speed.findViewById(R.id.speed_bar);
		// Progress 0 to 50 maps linearly to 5 to 20 fps, and 50 to 100 maps to 20 to 60 fps: 25
		// gives 12.5 and 75 gives 40.
		float[] expected = { 5f, 12.5f, 20f, 40f, 60f };
		for (int i = 0; i < expected.length; i++) {
			bar.setProgress(i * 25);
			assertEquals(expected[i], generator.getFps(), 0.01f);
		}
		// The loop ended at 60 fps: 100 / 60 ≈ 1.67 hundredths, stored as 2; at 5 fps the delay is
		// 100 / 5 = 20.
		assertEquals(2, movieDelay(generator));
		bar.setProgress(0);
		assertEquals(20, movieDelay(generator));
	}

	@Test
	public void gifEncoderWritesEveryFrameAtTheSetSize() throws Exception {
		File file = File.createTempFile("frames", ".gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		// 10 frames a second, looping without end, with each 200x200 frame written at 100x75.
		encoder.setFrameRate(10);
		encoder.setRepeat(0);
		encoder.setSize(100, 75);
		try (FileOutputStream out = new FileOutputStream(file)) {
			encoder.start(out);
			for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
				encoder.addFrame(solidFrames(color).get(0), 0, 0, 200, 200);
			}
			encoder.finish();
		}
		assertEquals(List.of(0, 1, 2), gifColors(file, Color.RED, Color.GREEN, Color.BLUE));
		assertEquals(3, gifFrames(new FileInputStream(file), 100, 75));
	}

	@Test
	public void cameraFramesBecomeUprightRgb565Frames() {
		Camera hardware = Camera.open(0);
		CineFrameRecorder recorder = new CineFrameRecorder(null);
		recorder.setFrameSize(hardware.new Size(W, H));
		// Chroma 128 means no colour; the top half of the luma rows is bright (235) and the bottom
		// half dark (16).
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, W * H / 2, (byte) 235);
		Arrays.fill(frame, W * H / 2, W * H, (byte) 16);
		recorder.getPreviewCallback().onPreviewFrame(frame, hardware);
		// A frame sent while BaseCameraActivity.isRecording is false is dropped.
		assertEquals("frames only count while recording", 0, recorder.getTotalFrames());
		// The static flags are set only around the one frame that should count, and the finally
		// block puts them back for the other tests.
		ReflectionHelpers.setStaticField(BaseCameraActivity.class, "isRecording", true);
		try {
			recorder.getPreviewCallback().onPreviewFrame(frame, hardware);
		} finally {
			ReflectionHelpers.setStaticField(BaseCameraActivity.class, "isRecording", false);
			CineFrameRecorder.hasRecordedFirstFrame = false;
		}
		assertEquals(1, recorder.getTotalFrames());

		// At 90 degrees the 640x480 frame becomes 360x480 with the bright half on the right; at 0
		// it becomes 480x360 with the bright half on top.
		for (int orientation : new int[] { 90, 0 }) {
			recorder.setOrientation(orientation);
			List<Bitmap> results = new ArrayList<Bitmap>();
			recorder.getBitmapsAsync(new CineFrameRecorder.Callback() {
				public void onProcessed(ArrayList<Bitmap> bitmaps) {
					results.addAll(bitmaps);
				}

				public void onFrameProcessed(int processed, int total) {
				}
			});
			Screen.idleUntil(() -> !results.isEmpty(), TIMEOUT);
			Bitmap result = results.get(0);
			assertEquals(Bitmap.Config.RGB_565, result.getConfig());
			// the bright top half of the sensor image ends up on the right when turned by 90
			Point bright = orientation == 90 ? new Point(340, 240) : new Point(240, 20);
			Point dark = orientation == 90 ? new Point(20, 240) : new Point(240, 340);
			assertEquals(orientation == 90 ? 360 : 480, result.getWidth());
			assertEquals(orientation == 90 ? 480 : 360, result.getHeight());
			assertTrue(Color.green(result.getPixel(bright.x, bright.y)) > 240);
			assertTrue(Color.green(result.getPixel(dark.x, dark.y)) < 10);
		}
	}

	@Test
	public void cancelledEditLetsTheCapturedFramesGo() throws Exception {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		Camera hardware = previewOn(camera);
		// The activity's own recorder, read so its frame count can be checked after the editor
		// returns.
		CineFrameRecorder frames = ReflectionHelpers.getField(camera, "frameRecorder");
		recordClip(camera, hardware);
		assertTrue(shadowOf(camera).clickMenuItem(R.id.camera_next));
		Screen.idleUntil(() -> shadowOf(camera).peekNextStartedActivityForResult() != null, TIMEOUT);
		Intent edit = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Cancelling the editor makes the camera drop its recorded frames, leaving none.
		shadowOf(camera).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertEquals(0, frames.getTotalFrames());
	}

	@Test
	public void failedSaveClosesTheCameraWithoutOpeningTheEditor() throws Exception {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		recordClip(camera, previewOn(camera));
		// The cache is blocked after recording, so only saving the frames fails.
		blockCache();
		assertTrue(shadowOf(camera).clickMenuItem(R.id.camera_next));
		Screen.idleUntil(camera::isFinishing, TIMEOUT);
		// A further second lets any late start happen before checking that no editor was opened.
		Screen.idleFor(1000);
		assertNull(shadowOf(camera).getNextStartedActivityForResult());
	}

	@Test
	public void liveCameraKeepsEightyFramesAndClosesWithoutACache() throws Exception {
		LiveCameraActivity live = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		// A SurfaceTexture built with texture name 0, used only as the preview target passed to
		// the callbacks.
		SurfaceTexture texture = new SurfaceTexture(0);
		// its preview is shown, left and shown again
		live.onSurfaceTextureAvailable(texture, W, H);
		live.onSurfaceTextureDestroyed(texture);
		live.onSurfaceTextureAvailable(texture, W, H);
		// With the cache blocked, pressing back still keeps 80 frames in the generator, closes the
		// screen and starts nothing else.
		blockCache();
		live.onBackPressed();
		assertEquals(80, CinemagraphGenerator.getInstance().getBitmapList().size());
		assertTrue(live.isFinishing());
		assertNull(shadowOf(live).getNextStartedActivity());
	}

	@Test
	public void recordedAudioReachesThePlayerAcrossARestart() {
		AudioRecorder audio = new AudioRecorder();
		// the player asks before anything is recorded
		assertEquals(0, audio.getAudioBuffers().length);
		// The static flags are set as during a recording, and the finally block puts them back for
		// the other tests.
		ReflectionHelpers.setStaticField(BaseCameraActivity.class, "isRecording", true);
		CineFrameRecorder.hasRecordedFirstFrame = true;
		try {
			audio.start();
			// Reversed buffers are kept in step with the recorded ones, one for each.
			Screen.idleUntil(() -> audio.getAudioBuffers().length > 2, TIMEOUT);
			assertEquals(audio.getAudioBuffers().length, audio.getReversedAudioBuffers().length);
			// paused and pressed again at once, as on CameraActivity
			audio.stop();
			audio.stopRecorder();
			audio.start();
			int before = audio.getAudioBuffers().length;
			// Buffers recorded after the restart are added to those from before it.
			Screen.idleUntil(() -> audio.getAudioBuffers().length > before + 2, TIMEOUT);
			assertEquals(audio.getAudioBuffers().length, audio.getReversedAudioBuffers().length);
		} finally {
			audio.stop();
			audio.stopRecorder();
			ReflectionHelpers.setStaticField(BaseCameraActivity.class, "isRecording", false);
			CineFrameRecorder.hasRecordedFirstFrame = false;
		}
	}

	@Test
	public void playbackGoesOnAfterAQuickStopAtTheSetVolumeAndDirection() throws Exception {
		AudioRecorder audio = new AudioRecorder();
		for (int i = 0; i < 4; i++) {
			// Four buffers of 441 silent samples give the player something to play.
			audio.addShortBuffer(ShortBuffer.wrap(new short[441]));
		}
		audio.setMuted(true);
		try {
			audio.play(false);
			// the track the player makes plays muted
			Screen.idleUntil(() -> {
				AudioTrack track = ReflectionHelpers.getField(audio, "audioTrack");
				return track != null && ReflectionHelpers.<Float>getField(track, "mLeftVolume") == 0f;
			}, TIMEOUT);
			// paused and resumed at once, as PlayerView does around a filter, turning round
			audio.stopPlayback();
			audio.play(true, false);
			// 300 ms of real time after resuming, the player thread is still there.
			Thread.sleep(300);
			assertNotNull(ReflectionHelpers.getField(audio, "playerThread"));
			// the running player now plays the reversed buffers
			Screen.idleUntil(() -> ReflectionHelpers.getField(audio, "reverseBuffers") != null, TIMEOUT);
		} finally {
			// Stops playback even when a wait fails, so no player thread runs on into later tests.
			audio.stopPlayback();
		}
	}

	@Test
	public void serverFailureReportsAFailedSync() throws Exception {
		List<Cinemagraph> failed = new ArrayList<Cinemagraph>();
		GeneratedCinemagraphControllerDelegate listener = new GeneratedCinemagraphControllerDelegate() {
			public void didSyncCinemagraph(Cinemagraph cine, AppData data) {
			}

			public void failedToSyncCinemagraph(Cinemagraph cine, AppData data) {
				failed.add(cine);
			}
		};
		File frames = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
		// One blank frame of 360 × 480 × 2 bytes as the movie file to sync.
		Files.write(frames.toPath(), new byte[360 * 480 * 2]);
		// The server address is read from the quavoria.server property; it is pointed at another
		// path so syncing fails, and the finally block restores it and detaches the listener.
		String address = System.getProperty("quavoria.server");
		GeneratedCinemagraphController controller = GeneratedCinemagraphController.getInstance();
		controller.addListener(listener);
		System.setProperty("quavoria.server", address + "unavailable/");
		try {
			controller.createCinemagraphWithTmpMovieFilePath(frames);
			Screen.idleUntil(() -> !failed.isEmpty(), TIMEOUT);
		} finally {
			System.setProperty("quavoria.server", address);
			controller.removeListener(listener);
		}
		// The controller's own cine is reported failed, left as NeedsNew, with no server id.
		assertEquals(controller.getCine(), failed.get(0));
		assertEquals(Cinemagraph.SyncState.NeedsNew, failed.get(0).syncState);
		assertEquals(null, failed.get(0).objectId);
	}
}
