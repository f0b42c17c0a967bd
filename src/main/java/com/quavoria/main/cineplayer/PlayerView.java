/*
 * Plays the cinemagraph frames held by the shared CinemagraphGenerator singleton, drawing one
 * scaled bitmap per timer tick, and lets the user paint or erase a mask on the generator's anchor
 * bitmap by touch. scheduleDraw starts a java.util.Timer task that calls drawNextFrame. That locks
 * the canvas and calls drawFrame, which draws the current frame and then advances the index
 * according to the loop type, restarting audio at loop boundaries. Touch events stamp a soft round
 * brush into the anchor, and the first finished non-erasing stroke starts stabilization. Filter,
 * stabilize, undo and reset work runs asynchronously in the generator and reports back through
 * Callback objects that dismiss dialogs and restart playback.
 */
package com.quavoria.main.cineplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.Toast;

import com.quavoria.main.AppUtils;
import com.quavoria.main.filters.FilterType;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerView extends TextureView {

	/**
	 * Static, so it is shared by every PlayerView; it stays -1 until setCineScale runs.
	 * onTouchEvent divides by it to map view pixels to anchor pixels: with cineScale 2, a touch at
	 * (100, 200) maps to anchor pixel (50, 100).
	 */
	public static float cineScale = -1;
	private PlayerViewDelegate delegate;

	public void setDrawMaskEnabled(final boolean drawEnabled) {
		this.drawMaskEnabled = drawEnabled;
	}

	private boolean drawMaskEnabled = true;

	public void setDelegate(final PlayerViewDelegate pDelegate) {
		this.delegate = pDelegate;
	}

	private FilterProgressDelegate mFilterProgressDelegate;

	/**
	 * Shared by undoDrawingMask and resetToOriginalUnstabilizedFilteredVideo; onComplete dismisses
	 * the dialog those methods open through showProgressDialog.
	 */
	private final CinemagraphGenerator.Callback generatorCallback = new CinemagraphGenerator.Callback() {
		@Override
		public void onComplete(final boolean success, final File file) {
			hideProgressDialog();
			AppUtils.showToast(getContext(), "frames: " + getBitmapList().size(), Toast.LENGTH_SHORT);
		}

		@Override
		public void onProgress(final Integer progress) {

		}

		@Override
		public void anchorHasBeenProcessed() {

		}
	};

	public void setFilterProgressDelegate(final FilterProgressDelegate delegate) {
		this.mFilterProgressDelegate = delegate;
	}

	public interface PlayerViewDelegate {

		public void onDrawEnd();

		public void onDrawStart();
	}

	public interface FilterProgressDelegate {

		void onStart(int numFrames);

		void onProgress(int numFramesProcessed);

		void onComplete();
	}

	private ProgressDialog progressDialog;

	private Paint paint;
	private boolean isFirstFrameDrawn;

	private final Matrix matrix = new Matrix();
	private TimerTask task;

	/**
	 * Reports the frame count to the delegate first, stops audio if frames exist, then filters
	 * asynchronously. Once the anchor is processed, frame 0 is drawn at once with
	 * wasRedrawnFromSettingsScreen true, so the index is not advanced past it. onComplete restarts
	 * the index and audio from the loop start.
	 */
	public void filterBitmapList(final FilterType filterType) {
		if (mFilterProgressDelegate != null) {
			mFilterProgressDelegate.onStart(getBitmapList().size());
		}

		if (CinemagraphGenerator.getInstance().areFramesReady() && CinemagraphGenerator.getInstance().getAudio() != null) {
			CinemagraphGenerator.getInstance().getAudio().stopPlayback();
		}

		final CinemagraphGenerator.Callback filterGeneratorCallback = new CinemagraphGenerator.Callback() {
			@Override
			public void onComplete(final boolean success, final File file) {
				resumePlayback();
				if (mFilterProgressDelegate != null) {
					mFilterProgressDelegate.onComplete();
				}
				try {
					AppUtils.showToast(getContext(), "frames: " + getBitmapList().size(), Toast.LENGTH_SHORT);
				} catch (final Exception e) {

				}
			}

			@Override
			public void onProgress(final Integer framesFilteredSoFar) {
				if (mFilterProgressDelegate != null) {
					mFilterProgressDelegate.onProgress(framesFilteredSoFar);
				}

			}

			@Override
			public void anchorHasBeenProcessed() {
				hideProgressDialog();
				currentBitmap = 0;
				drawNextFrame(true);
			}
		};
		cineGenerator.filterFramesAsync(filterType, filterGeneratorCallback);

	}

	/**
	 * The determinate dialog is sized to the frame count, and each onProgress value moves its bar.
	 * If getAudio returns null, the resulting exception is caught and logged, so stabilization
	 * still starts.
	 */
	public void stabilizeCine() {
		AppUtils.showToast(getContext(), "frames: " + getBitmapList().size(), Toast.LENGTH_SHORT);

		final ProgressDialog pDialog = AppUtils.getDeterminateProgressDialog(getContext(), getBitmapList().size());
		try {
			pDialog.show();
		} catch (final Exception e) {

		}

		try {
			CinemagraphGenerator.getInstance().getAudio().stopPlayback();
		} catch (final Exception e) {
			AppUtils.logException(e);
		}

		cineGenerator.stabilizeFramesAsync(new CinemagraphGenerator.Callback() {
			@Override
			public void onComplete(final boolean success, final File file) {
				resumePlayback();
				AppUtils.dismissDialog(pDialog);
				AppUtils.showToast(getContext(), "frames: " + getBitmapList().size(), Toast.LENGTH_SHORT);
			}

			@Override
			public void onProgress(final Integer progress) {

				pDialog.setProgress(progress);
			}

			@Override
			public void anchorHasBeenProcessed() {

			}
		});
	}

	/**
	 * The display size is kept for setCineScale, and the round brush is built here once rather
	 * than on the first touch.
	 */
	public PlayerView(final Context context, final int displayWidth, final int displayHeight) {
		super(context);
		this.screenWidth = displayWidth;
		this.screenHeight = displayHeight;
		this.paint = new Paint();

		cineGenerator = CinemagraphGenerator.getInstance();
		getMaskBitmap();
	}

	CinemagraphGenerator cineGenerator;

	private PlayerView(final Context context) {
		super(context);
	}

	/**
	 * Set on ACTION_DOWN inside the anchor and cleared on ACTION_UP; while it is set, drawFrame
	 * lays a translucent dark layer over the frame.
	 */
	boolean isPainting = false;

	private boolean isErasing = false;
	/**
	 * Index of the frame drawFrame shows next. updateFrameNumberToDisplay may push it to -1 or to
	 * the list size for a moment, but it wraps or clamps it in the same call. goingForward records
	 * the direction so that a change of loop type can be detected.
	 */
	private int currentBitmap = 0;
	private boolean goingForward = true;
	private int screenWidth;
	private int screenHeight;

	/**
	 * The scale depends on the anchor's size, so with generateFrames it is set only when
	 * generation completes; otherwise the anchor must already exist.
	 */
	public void play(final String cinemagraph, final int cameraType, final boolean generateFrames) {

		if (generateFrames) {
			cineGenerator.generateFramesAsync(cinemagraph, cameraType, new CinemagraphGenerator.Callback() {
				@Override
				public void onComplete(final boolean success, final File file) {

					setCineScale(); // This requires the anchor to be in place

					hideProgressDialog();

				}

				@Override
				public void onProgress(final Integer progress) {

				}

				@Override
				public void anchorHasBeenProcessed() {
				}
			});
		} else {
			setCineScale();
		}

	}

	long lastCycleStart;

	/**
	 * Draws the current index, then advances it. Layers go frame first, then the dark painting
	 * overlay, then the anchor when the generator says to show the mask. lastCycleStart is stamped
	 * whenever index 0 is about to be drawn.
	 */
	public void drawFrame(Canvas canvas, final boolean wasRedrawnFromSettingsScreen) {

		if (canvas != null) {
			if (currentBitmap == 0) {
				lastCycleStart = System.currentTimeMillis();

			}
			if (getBitmapList() != null && getBitmapList().size() != 0) {
				final Bitmap nextBitmap;
				if (currentBitmap >= 0 && currentBitmap < getBitmapList().size()) {
					nextBitmap = getBitmapList().get(currentBitmap);
				} else {
					nextBitmap = null;
					AppUtils.log("PlayerView", "currentBitmapOutOfBounds: " + currentBitmap);
				}
				// A redraw from the settings screen leaves the index where it is, so the same
				// frame is shown again.
				if (!wasRedrawnFromSettingsScreen) {
					updateFrameNumberToDisplay();
				}

				if (nextBitmap != null) {
					canvas.drawBitmap(nextBitmap, matrix, paint);
				}

				if (isPainting && getShowMaskBitmap() != null) {
					canvas.drawBitmap(getShowMaskBitmap(), matrix, paint);
				}

				if (CinemagraphGenerator.getInstance().shouldShowMask()) {
					canvas.drawBitmap(cineGenerator.getAnchor(), matrix, paint);
				}
				// resume() clears this flag, so the first frame drawn afterwards resets the index
				// and restarts audio in step with it.
				if (!isFirstFrameDrawn) {
					resumePlayback();
					isFirstFrameDrawn = true;
				}
			}
		}
	}

	/**
	 * For 3 frames, LOOP_FORWARD runs 0,1,2,0 and restarts audio at each wrap.
	 * LOOP_FORWARD_BACKWARD clamps instead of wrapping: after frame 2 the index goes 3, is reset
	 * to 2 and reverses, so the end frames each show twice, as in 0,1,2,2,1,0,0,1.
	 */
	private void updateFrameNumberToDisplay() {

		switch (CinemagraphGenerator.getInstance().getLoopType()) {
		case LOOP_FORWARD: // regular playback
			// Coming from a backward mode, audio switches to forward play, though not from the
			// loop region start.
			if (!goingForward) {
				playAudio(false, false);
				goingForward = true;
			}
			currentBitmap++;
			if (currentBitmap >= getBitmapList().size()) {
				playAudio(false, goingForward);
				currentBitmap = 0;
				goingForward = true;
			} 

			break;

		case LOOP_BACKWARD: // backward looping

			// Coming from forward play, audio is reversed at once so it matches the playhead.
			if (goingForward) {
				playAudio(true, false);
				// to be in sync with the reversed playhead playback
				goingForward = false;
			}
			currentBitmap--;
			if (currentBitmap <= -1) {
				// wrap around to the last frame
				playAudio(true, true);
				currentBitmap = getBitmapList().size() - 1;
				goingForward = false;
			}

			break;

		case LOOP_FORWARD_BACKWARD: // forward backward looping
			if (goingForward) {
				currentBitmap++;
				if (currentBitmap >= getBitmapList().size()) {
					playAudio(true);
					currentBitmap = getBitmapList().size() - 1;
					goingForward = false;
				}
			} else {
				currentBitmap--;
				if (currentBitmap <= -1) {
					playAudio(false);
					currentBitmap = 0;
					goingForward = true;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Any failure, including having no audio, is only logged, so frame stepping continues.
	 */
	private void playAudio(final boolean backwards, final boolean startOfLoopRegion) {
		try {

			CinemagraphGenerator.getInstance().getAudio().play(backwards, startOfLoopRegion);

		} catch (final Exception e) {
			AppUtils.logException(e);
		}
	}

	private void playAudio(final boolean backwards) {
		try {

			CinemagraphGenerator.getInstance().getAudio().play(backwards);

		} catch (final Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * The smaller ratio fits the whole anchor on screen. With a 1080x1920 screen and a 720x720
	 * anchor, scaleX is 1.5 and scaleY is about 2.67, so the scale is 1.5. The scale pivots at
	 * (0,0), which pins the image to the top-left corner.
	 */
	private void setCineScale() {
		final float scaleX = screenWidth / (float) cineGenerator.getAnchor().getWidth();
		final float scaleY = screenHeight / (float) cineGenerator.getAnchor().getHeight();
		cineScale = scaleX < scaleY ? scaleX : scaleY;
		matrix.setScale(cineScale, cineScale, 0, 0);
	}

	private Bitmap showMaskBitmap = null;
	private Bitmap maskingBitmap = null;

	/**
	 * Built lazily as an anchor-sized black layer at alpha 100 and then cached. It stays null
	 * until the anchor exists, and after that its size is not updated.
	 */
	private Bitmap getShowMaskBitmap() {

		if (showMaskBitmap == null) {
			if (cineGenerator.getAnchor() != null) {
				showMaskBitmap = Bitmap.createBitmap(cineGenerator.getAnchor().getWidth(), cineGenerator.getAnchor().getHeight(), Bitmap.Config.ARGB_8888);
				showMaskBitmap.eraseColor(Color.argb(100, 0, 0, 0));
			}
		}

		return showMaskBitmap;
	}

	/**
	 * ACTION_UP ends a stroke: the alpha mask is pushed only if the stroke began inside the
	 * anchor. The first non-erasing stroke also marks the mask as started and launches
	 * stabilization. The delegate must be set whenever drawing is enabled. The method returns true
	 * only when the brush was applied, so a move outside the anchor returns false.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		boolean touchHandled = false;

		if (drawMaskEnabled) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				delegate.onDrawEnd();
				if (isPainting) {
					CinemagraphGenerator.getInstance().pushAlphaMaskToStack();
				}
				isPainting = false;

				if (!CinemagraphGenerator.getInstance().hasMaskStarted() && !isErasing) {
					CinemagraphGenerator.getInstance().setMaskHasStarted(true);
					stabilizeCine();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				delegate.onDrawStart();
				if (!CinemagraphGenerator.getInstance().hasMaskStarted() && !isErasing) {
					CinemagraphGenerator.getInstance().setShouldShowMask(true);
				}
			}

			if (cineGenerator.getAnchor() != null) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				final int realX = (int) (x / cineScale);
				final int realY = (int) (y / cineScale);
				// Points to the right of or below the scaled anchor are ignored.
				if (realX < cineGenerator.getAnchor().getWidth() && realY < cineGenerator.getAnchor().getHeight()) {

					if (event.getAction() != MotionEvent.ACTION_UP) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isPainting = true;
						}

						applyMaskByBitmap(realX, realY);
						touchHandled = true;

					}
				}
			}

		}

		return touchHandled;
	}

	/**
	 * Builds a 50x50 black radial brush with alpha = 2*255*(25-d)/25, clamped to 0..255. The brush
	 * is opaque within half the radius and fades to 0 at the rim. For example, d=0 gives 255, d=20
	 * gives 51*2=102, and d>=25 gives 0.
	 */
	private Bitmap getMaskBitmap() {

		if (maskingBitmap == null) {

			final int radius = 25;
			final int size = radius * 2;
			final Bitmap tmpBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			int color = Color.BLACK;
			int alpha = 0;

			tmpBmp.eraseColor(color);

			final int centerX = size / 2;
			final int centerY = size / 2;
			double dist = 0;
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					dist = Math.sqrt(Math.pow(centerX - i, 2) + Math.pow(centerY - j, 2));
					alpha = (int) ((255 * (radius - dist) / radius));
					if (alpha < 0) {
						alpha = 0;
					}
					alpha = alpha * 2;
					if (alpha > 255) {
						alpha = 255;
					}
					// color only ever changes its alpha, so reading its RGB back each time keeps
					// it black.
					color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
					tmpBmp.setPixel(i, j, color);
				}
			}
			maskingBitmap = tmpBmp; // Store mask Bitmap in memory
			return maskingBitmap; // Return mask Bitmap
		} else {
			return maskingBitmap; // Return mask Bitmap
		}
	}

	Bitmap invertedMaskingBitmap = null;

	/**
	 * The same falloff on white, but with alpha = 255 minus that value. The centre is transparent,
	 * and the rim and corners are opaque white.
	 */
	private Bitmap getInvertedMaskBitmap() {

		if (invertedMaskingBitmap == null) {

			final int radius = 25;
			final int size = radius * 2;
			final Bitmap tmpBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			int color = Color.WHITE;
			int alpha = 0;

			tmpBmp.eraseColor(color);

			final int centerX = size / 2;
			final int centerY = size / 2;
			double dist = 0;
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					dist = Math.sqrt(Math.pow(centerX - i, 2) + Math.pow(centerY - j, 2));
					alpha = (int) ((255 * (radius - dist) / radius));
					if (alpha < 0) {
						alpha = 0;
					}
					alpha = alpha * 2;
					if (alpha > 255) {
						alpha = 255;
					}

					alpha = 255 - alpha;

					color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
					tmpBmp.setPixel(i, j, color);
				}
			}
			invertedMaskingBitmap = tmpBmp; // Store mask Bitmap in memory
			return invertedMaskingBitmap; // Return mask Bitmap
		} else {
			return invertedMaskingBitmap; // Return mask Bitmap
		}
	}

	/**
	 * Stamps the brush centred on the anchor pixel (x, y), offset by half its 50-pixel size,
	 * directly into the anchor bitmap. Under MULTIPLY the result alpha is source alpha times
	 * anchor alpha, so the brush's transparent centre clears the anchor and its opaque rim leaves
	 * it alone. Under SCREEN the alpha becomes Sa+Da-Sa*Da and black adds no colour, so erasing
	 * restores opacity without tinting. Only the erase path asks the generator to rebuild its
	 * alpha mask.
	 */
	private void applyMaskByBitmap(final int x, final int y) {

		if (!isErasing) {

			final Paint paint = new Paint();
			paint.setFilterBitmap(false);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			final Canvas canvas = new Canvas(cineGenerator.getAnchor());

			canvas.drawBitmap(getInvertedMaskBitmap(), x - getMaskBitmap().getWidth() / 2, y - getMaskBitmap().getHeight() / 2, paint);
		} else {
			final Paint paint = new Paint();
			paint.setFilterBitmap(false);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			final Canvas canvas = new Canvas(cineGenerator.getAnchor());
			canvas.drawBitmap(getMaskBitmap(), x - getMaskBitmap().getWidth() / 2, y - getMaskBitmap().getHeight() / 2, paint);
			CinemagraphGenerator.getInstance().updateAlphaMaskAndSetAnchor();
		}
	}

	private ArrayList<Bitmap> getBitmapList() {
		return cineGenerator.getBitmapList();
	}

	/**
	 * The dialog is created once and reused; hideProgressDialog does nothing if it was never
	 * created.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = AppUtils.getProgressDialog(getContext());
		}
		progressDialog.show();
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			AppUtils.dismissDialog(progressDialog);
		}
	}

	/**
	 * && binds tighter than ||, so a settings-screen redraw proceeds even when frames are not
	 * ready. lockCanvas can return null before the surface exists, and drawFrame then skips
	 * drawing. Posting in finally keeps the surface from staying locked when drawing throws.
	 */
	public void drawNextFrame(final boolean wasRedrawnFromSettingsScreen) {
		if (cineGenerator != null && cineGenerator.areFramesReady() || wasRedrawnFromSettingsScreen) {

			Canvas c = null;
			try {
				c = lockCanvas(null);
				synchronized (PlayerView.this) {
					drawFrame(c, wasRedrawnFromSettingsScreen);
				}
			} catch (final Exception e) {
				AppUtils.logException(e);
			} finally {
				if (c != null) {
					unlockCanvasAndPost(c);
				}
			}
		}
	}

	public void setIsErasing(final boolean erase) {
		this.isErasing = erase;
	}

	public void resetToOriginalUnstabilizedFilteredVideo() {

		showProgressDialog();
		CinemagraphGenerator.getInstance().resetToOriginalUnstabilizedFilteredVideo(generatorCallback);
	}

	private boolean isPaused = false;

	/**
	 * The flag makes any tick already running skip drawing. This requires scheduleDraw to have run
	 * first so that task exists.
	 */
	public void pause() {
		isPaused = true;

		task.cancel();

		try {

			CinemagraphGenerator.getInstance().getAudio().stopPlayback();

		} catch (final Exception e) {

			AppUtils.logException(e);
		}

	}

	public void resume() {
		isPaused = false;
		isFirstFrameDrawn = false;
		scheduleDraw(0);
	}

	/**
	 * LOOP_BACKWARD starts at the last frame with reversed audio; every other loop type starts at
	 * frame 0 with forward audio.
	 */
	public void resumePlayback() {
		try {
			if (CinemagraphGenerator.getInstance().getLoopType() == LoopType.LOOP_BACKWARD) {
				currentBitmap = getBitmapList().size() - 1;
				playAudio(true);
			} else {
				currentBitmap = 0;
				playAudio(false);
			}
		} catch (final Exception e) {

			AppUtils.logException(e);
		}
	}

	public void undoDrawingMask() {
		showProgressDialog();
		CinemagraphGenerator.getInstance().undoDrawingMask(generatorCallback);
	}

	/**
	 * One Timer thread serves every task this view schedules, so frames are drawn off the UI
	 * thread; tasks are replaced but the timer is kept.
	 */
	Timer timer = new Timer();
	private long timeBetweenFrames;

	/**
	 * The period is round(1000 / fps): 24 fps gives 41.67, rounded to 42 ms. Each tick re-reads
	 * fps, and if the period has changed the task reschedules itself, cancelling the old task. The
	 * first tick at the new rate then comes one new period later.
	 */
	public void scheduleDraw(final long delay) {
		if (task != null) {
			task.cancel();
		}
		timeBetweenFrames = Math.round(1000.0f / CinemagraphGenerator.getInstance().getFps());
		task = new TimerTask() {

			@Override
			public void run() {
				if (!isPaused) {
					drawNextFrame(false);
					final long timeBetweenFrames = Math.round(1000.0f / CinemagraphGenerator.getInstance().getFps());
					if (PlayerView.this.timeBetweenFrames != timeBetweenFrames) {
						scheduleDraw(timeBetweenFrames);
					}
				}
			}
		};

		timer.schedule(task, delay, timeBetweenFrames);
	}

	/**
	 * Unmuting restores the recorded fps, and the running timer picks up the new period on its
	 * next tick; muting leaves fps unchanged.
	 */
	public void setMuted(final boolean isMuted) {

		cineGenerator.getAudio().setMuted(isMuted);

		if (!isMuted) {
			cineGenerator.setFps(cineGenerator.getRecordedFps());
		}

	}
}
