package com.quavoria.main.cineplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.quavoria.main.AppUtils;
import com.quavoria.main.camera.AudioRecorder;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.filters.FilterType;
import com.quavoria.utils.AnimatedGifEncoder;
import com.quavoria.utils.AnimatedGifGenerator;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.GeneratedCinemagraphController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the cinemagraph being made, from capture to upload: the frames, the anchor (a still copy
 * of the first frame whose transparent parts let the motion show), the filter, loop type, speed,
 * rotation and sound, and writes the frames, the final movie and the GIF.
 *
 * Frames on disk are raw RGB_565, one after another, with no header.
 */
public class CinemagraphGenerator {

	public interface Callback {
		public void onComplete(boolean success, File file);

		public void onProgress(Integer progress);

		public void anchorHasBeenProcessed();
	}

	/** Longest clip in seconds: CineFrameRecorder.MAX_FRAMES at 20 fps. */
	private static final int MAX_TIME_CINE = 5;
	/**
	 * Used at start, after clean, and in place of a NaN rate.
	 */
	private static final float DEFAULT_FPS = 20.0f;
	private static final float MIN_FPS = 5.0f;
	private static final float MAX_FPS = 60.0f;
	private static final String GENERATED_MOVIE_NAME = "generatedCine.mov";
	private static final String STABILIZED_FRAMES_NAME = "stabilized.dat";
	private static final String ORIGINAL_FRAMES_NAME = "temp.dat";
	/**
	 * About five progress updates a second while stabilizing.
	 */
	private static final long STABILIZER_POLL_MS = 200;

	/**
	 * Created on first use and kept for the process.
	 */
	private static CinemagraphGenerator instance = null;

	/**
	 * One thread, so saving, filtering, reloading and generating run in the order they were asked
	 * for.
	 */
	private static final Executor generatorExecutor = Executors.newSingleThreadExecutor();

	/** What is shown and generated: the unfiltered frames with the current filter. */
	private volatile ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	/** The captured frames, or the stabilized ones, before any filter. */
	private volatile ArrayList<Bitmap> unfilteredFrames = new ArrayList<Bitmap>();
	/** The mask layer PlayerView paints into; its alpha is the mask. */
	private Bitmap anchor;
	/** Opaque, filtered first frame: the colours of the anchor. */
	private Bitmap anchorSource;
	/**
	 * One alpha byte per pixel per stroke, e.g. 172800 bytes for a 360x480 anchor. Undo treats the
	 * top entry as the current mask.
	 */
	private final ArrayList<byte[]> alphaMaskStack = new ArrayList<byte[]>();

	private AudioRecorder audio;
	private float fps = DEFAULT_FPS;
	/**
	 * fps and recordedFps share the 5..60 range.
	 */
	private float recordedFps = DEFAULT_FPS;
	private LoopType loopType = LoopType.LOOP_FORWARD;
	private volatile FilterType currentFilterType = FilterType.RAW;
	private int rotation = 0;
	/**
	 * rotation is the capture orientation, already in the pixels; angle is the user's turn,
	 * applied only on output.
	 */
	private int angle = 0;
	private int numberOfClips = 0;
	private boolean shouldShowMask = false;
	private boolean maskHasStarted = false;
	private volatile boolean framesReady = false;
	private volatile boolean framesSavedOriginal = false;

	private int frameWidth = AppUtils.FINAL_CINE_WIDTH;
	private int frameHeight = AppUtils.FINAL_CINE_HEIGHT;
	private File originalFramesFile;
	private boolean isStabilized = false;
	private CinemagraphStabilizer stabilizer;
	private int stabilizationRun = 0;
	/** Changes with every new set of frames, so late results of work on older frames are dropped. */
	private volatile int framesGeneration = 0;
	/**
	 * -1, so the first successful save of any set of frames creates a record and later saves of
	 * the same set don't.
	 */
	private int cineCreatedForGeneration = -1;

	public static synchronized CinemagraphGenerator getInstance() {
		if (instance == null) {
			instance = new CinemagraphGenerator();
		}
		return instance;
	}

	public static int getMaxTimeCine() {
		return MAX_TIME_CINE;
	}

	// ------------------------------------------------------------------ frames

	public ArrayList<Bitmap> getBitmapList() {
		return bitmapList;
	}

	/**
	 * New frames for a new cinemagraph: the anchor becomes an opaque copy of the first frame, and
	 * mask, filter, user rotation and stabilization start over.
	 */
	public synchronized void setBitmapList(ArrayList<Bitmap> bitmaps) {
		// Bumped first, so tasks already running see a stale generation and drop their results.
		framesGeneration++;
		stopStabilizer();
		// The given list is held as is, not copied.
		unfilteredFrames = bitmaps != null ? bitmaps : new ArrayList<Bitmap>();
		bitmapList = unfilteredFrames;
		currentFilterType = FilterType.RAW;
		angle = 0;
		framesSavedOriginal = false;
		originalFramesFile = null;
		isStabilized = false;
		if (unfilteredFrames.isEmpty()) {
			anchorSource = null;
			anchor = null;
			alphaMaskStack.clear();
			shouldShowMask = false;
			maskHasStarted = false;
		} else {
			// Later raw reads take their frame size from here; an empty list keeps the previous
			// size.
			frameWidth = unfilteredFrames.get(0).getWidth();
			frameHeight = unfilteredFrames.get(0).getHeight();
			anchorSource = opaqueCopy(unfilteredFrames.get(0), FilterType.RAW);
			resetMask();
		}
		framesReady = !unfilteredFrames.isEmpty();
	}

	public boolean areFramesReady() {
		return framesReady && anchor != null && !bitmapList.isEmpty();
	}

	public boolean areFramesSavedOriginal() {
		return framesSavedOriginal;
	}

	/**
	 * Number of frames the generated loop has: 2n-1 forward-backward, n otherwise.
	 */
	public int getTotalNumberOfFrames() {
		return AppUtils.getTotalNumberOfFrames(bitmapList, loopType);
	}

	/**
	 * Frame indices in the order the loop plays them once.
	 */
	static int[] frameOrder(int count, LoopType loopType) {
		// Worked, 4 frames: forward 0,1,2,3; backward 3,2,1,0; forward-backward 0,1,2,3,2,1,0 (7 =
		// 2*4-1). Zero or fewer frames give an empty order.
		if (count <= 0) {
			return new int[0];
		}
		int[] order;
		switch (loopType) {
		case LOOP_BACKWARD:
			order = new int[count];
			for (int i = 0; i < count; i++) {
				order[i] = count - 1 - i;
			}
			break;
		case LOOP_FORWARD_BACKWARD:
			order = new int[count * 2 - 1];
			for (int i = 0; i < count; i++) {
				order[i] = i;
			}
			for (int i = 1; i < count; i++) {
				order[count - 1 + i] = count - 1 - i;
			}
			break;
		default:
			order = new int[count];
			for (int i = 0; i < count; i++) {
				order[i] = i;
			}
			break;
		}
		return order;
	}

	// ------------------------------------------------------------------ settings

	public AudioRecorder getAudio() {
		return audio;
	}

	public void setAudio(AudioRecorder audio) {
		this.audio = audio;
	}

	public float getFps() {
		return fps;
	}

	/**
	 * Playback speed, kept within the speed control's 5..60 fps.
	 */
	public void setFps(float fps) {
		// Worked: 100 gives 60, 2 gives 5, NaN gives 20.
		this.fps = clampFps(fps);
	}

	public float getRecordedFps() {
		return recordedFps;
	}

	/**
	 * The capture rate. Playback starts at the same rate, so the cine plays at real speed.
	 */
	public void setRecordedFps(float recordedFps) {
		this.recordedFps = clampFps(recordedFps);
		// Resets the playback speed, so call this before setFps or the user's speed is lost.
		this.fps = this.recordedFps;
	}

	private static float clampFps(float value) {
		if (Float.isNaN(value)) {
			return DEFAULT_FPS;
		}
		return Math.max(MIN_FPS, Math.min(MAX_FPS, value));
	}

	public LoopType getLoopType() {
		return loopType;
	}

	public void setLoopType(LoopType loopType) {
		// null keeps the current loop type.
		if (loopType != null) {
			this.loopType = loopType;
		}
	}

	public FilterType getCurrentFilterType() {
		return currentFilterType;
	}

	/**
	 * Capture orientation. CineFrameRecorder has already turned the frames by it.
	 */
	public void setRotation(int degrees) {
		this.rotation = degrees;
	}

	/**
	 * Rotation the user chose (0, 90, 180 or 270), applied to the generated movie and GIF.
	 */
	public void setAngle(int degrees) {
		// Worked: -90 gives 270, 450 gives 90.
		this.angle = ((degrees % 360) + 360) % 360;
	}

	public void setNumberOfClips(int numberOfClips) {
		this.numberOfClips = numberOfClips;
	}

	public int getNumberOfClips() {
		return numberOfClips;
	}

	// ------------------------------------------------------------------ mask

	public Bitmap getAnchor() {
		return anchor;
	}

	public boolean shouldShowMask() {
		return shouldShowMask;
	}

	public void setShouldShowMask(boolean shouldShowMask) {
		this.shouldShowMask = shouldShowMask;
	}

	public boolean hasMaskStarted() {
		return maskHasStarted;
	}

	public void setMaskHasStarted(boolean maskHasStarted) {
		this.maskHasStarted = maskHasStarted;
	}

	/**
	 * Keeps the anchor's alpha after a stroke, for undo.
	 */
	public void pushAlphaMaskToStack() {
		if (anchor != null) {
			// To be called after each stroke, since undo takes the entry below the top as the
			// previous state.
			alphaMaskStack.add(extractAlpha(anchor));
		}
	}

	/**
	 * After the eraser made parts of the anchor opaque again (in black), the anchor takes its
	 * colours back from the first frame and keeps its alpha.
	 */
	public void updateAlphaMaskAndSetAnchor() {
		if (anchor != null) {
			// Only the alpha survives; any colour the eraser left is replaced.
			applyAlpha(extractAlpha(anchor));
		}
	}

	/**
	 * Steps the mask back to the stroke before the last one; with no stroke left the anchor is
	 * opaque again.
	 */
	public void undoDrawingMask(final Callback callback) {
		if (!alphaMaskStack.isEmpty()) {
			// The top entry is the current state, so it goes first and the one below it is
			// applied.
			alphaMaskStack.remove(alphaMaskStack.size() - 1);
		}
		if (anchor != null) {
			applyAlpha(alphaMaskStack.isEmpty() ? null : alphaMaskStack.get(alphaMaskStack.size() - 1));
		}
		// Posted even when there was nothing to undo.
		postComplete(callback, true, null);
	}

	/**
	 * "Clear": no mask, no stabilization; the original frames with the current filter.
	 */
	public void resetToOriginalUnstabilizedFilteredVideo(final Callback callback) {
		// A running stabilization is stopped first, so its result can't bring stabilized frames
		// back after the reset.
		stopStabilizer();
		resetMask();
		// isStabilized stays true until the reload succeeds.
		if (isStabilized && originalFramesFile != null) {
			reloadFramesAsync(originalFramesFile, false, callback);
		} else {
			isStabilized = false;
			postComplete(callback, true, null);
		}
	}

	/**
	 * Bounding box, in frame pixels of the output, of the part of the anchor that lets motion
	 * through; null while there is no mask.
	 */
	public Rect getMaskRect() {
		Bitmap mask = anchor;
		if (!shouldShowMask || mask == null) {
			return null;
		}
		int width = mask.getWidth();
		int height = mask.getHeight();
		int[] row = new int[width];
		// The bounds start inverted; right stays -1 when nothing is see-through.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			// Reading one row at a time keeps memory to a single row of pixels.
			mask.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				// Any alpha below 255 counts as mask, even a slightly see-through pixel.
				if ((row[x] >>> 24) < 255) {
					if (x < left) {
						left = x;
					}
					if (x > right) {
						right = x;
					}
					if (y < top) {
						top = y;
					}
					bottom = y;
				}
			}
		}
		if (right < 0) {
			return null;
		}
		// Right and bottom are exclusive. Worked: a single clear pixel at (10, 20) gives (10, 20,
		// 11, 21).
		Rect rect = new Rect(left, top, right + 1, bottom + 1);
		if (angle != 0) {
			RectF mapped = new RectF(rect);
			// Mapped into the turned output, so it matches the generated movie.
			outputMatrix(width, height, angle).mapRect(mapped);
			mapped.round(rect);
		}
		return rect;
	}

	private void resetMask() {
		alphaMaskStack.clear();
		shouldShowMask = false;
		maskHasStarted = false;
		if (anchorSource != null) {
			// Mutable, so PlayerView can paint into it; hasAlpha is set so transparency is
			// honoured.
			anchor = anchorSource.copy(Bitmap.Config.ARGB_8888, true);
			anchor.setHasAlpha(true);
		} else {
			anchor = null;
		}
	}

	private static byte[] extractAlpha(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] alpha = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			// >>> keeps the alpha as 0..255 before the byte cast.
			alpha[i] = (byte) (pixels[i] >>> 24);
		}
		return alpha;
	}

	/**
	 * Anchor = colours of anchorSource with the given alpha (null: opaque).
	 */
	private void applyAlpha(byte[] alpha) {
		if (anchor == null || anchorSource == null) {
			return;
		}
		int width = anchorSource.getWidth();
		int height = anchorSource.getHeight();
		int[] pixels = new int[width * height];
		anchorSource.getPixels(pixels, 0, width, 0, 0, width, height);
		if (alpha != null) {
			for (int i = 0; i < pixels.length; i++) {
				// The frame's colour with the stored alpha.
				pixels[i] = ((alpha[i] & 0xff) << 24) | (pixels[i] & 0xffffff);
			}
		}
		anchor.setHasAlpha(true);
		anchor.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	// ------------------------------------------------------------------ filters

	/**
	 * Applies the filter to the anchor (then anchorHasBeenProcessed) and to every frame
	 * (onProgress in frames), always from the unfiltered frames, so filters don't add up.
	 */
	public void filterFramesAsync(final FilterType filterType, final Callback callback) {
		final FilterType type = filterType != null ? filterType : FilterType.RAW;
		// Set at once, so a save or reload queued after this call already sees it.
		currentFilterType = type;
		// Results for older frames are dropped, but the callback still completes.
		final int generation = framesGeneration;
		new ProgressTask<ArrayList<Bitmap>>() {
			private Bitmap newAnchorSource;

			@Override
			protected ArrayList<Bitmap> doInBackground(Void... params) {
				// Read on the executor, so a stabilized reload queued before this one is already
				// in place.
				ArrayList<Bitmap> source = unfilteredFrames;
				if (source.isEmpty()) {
					return source;
				}
				newAnchorSource = opaqueCopy(source.get(0), type);
				// -1 tells onProgressUpdate that the anchor is ready; frame counts are 1 or more.
				progress(-1);
				return filterFrames(source, type, this);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (values[0] < 0) {
					if (generation == framesGeneration && newAnchorSource != null) {
						// The anchor is swapped on the main thread, where the mask is painted.
						anchorSource = newAnchorSource;
						updateAlphaMaskAndSetAnchor();
					}
					if (callback != null) {
						callback.anchorHasBeenProcessed();
					}
				} else if (callback != null) {
					callback.onProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<Bitmap> filtered) {
				if (generation == framesGeneration) {
					bitmapList = filtered;
				}
				if (callback != null) {
					// Completes with true even when the result was dropped as stale.
					callback.onComplete(true, null);
				}
			}
		}.executeOnExecutor(generatorExecutor);
	}

	private static ArrayList<Bitmap> filterFrames(ArrayList<Bitmap> source, FilterType type, ProgressTask<?> task) {
		// RAW returns the unfiltered list itself, not a copy, and progress jumps straight to the
		// total.
		if (type == FilterType.RAW) {
			if (task != null) {
				task.progress(source.size());
			}
			return source;
		}
		Paint paint = filterPaint(type);
		ArrayList<Bitmap> filtered = new ArrayList<Bitmap>(source.size());
		for (int i = 0; i < source.size(); i++) {
			Bitmap frame = source.get(i);
			// A frame with no known config is drawn into RGB_565.
			Bitmap.Config config = frame.getConfig() != null ? frame.getConfig() : Bitmap.Config.RGB_565;
			Bitmap result = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), config);
			new Canvas(result).drawBitmap(frame, 0, 0, paint);
			filtered.add(result);
			if (task != null) {
				task.progress(i + 1);
			}
		}
		return filtered;
	}

	private static Paint filterPaint(FilterType type) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(type.getColorMatrix()));
		return paint;
	}

	/**
	 * Opaque ARGB_8888 copy of a frame with a filter.
	 */
	private static Bitmap opaqueCopy(Bitmap frame, FilterType type) {
		Bitmap copy = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(copy);
		// Black goes first, so transparent pixels in the frame come out opaque black.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(frame, 0, 0, type == FilterType.RAW ? null : filterPaint(type));
		return copy;
	}

	// ------------------------------------------------------------------ frames on disk

	/**
	 * Writes the original frames to out (raw RGB_565) and, once written, creates the cinemagraph
	 * record that will be uploaded. With framesMayBeFiltered the generator's own unfiltered frames
	 * are written instead of the given ones. Progress is in frames.
	 */
	public void saveOriginalFramesAsync(final ArrayList<Bitmap> frames, final File out, final boolean framesMayBeFiltered,
			final Callback callback) {
		final ArrayList<Bitmap> toSave = framesMayBeFiltered || frames == null ? unfilteredFrames : frames;
		final int generation = framesGeneration;
		// Cleared at once, so nothing uses a file that is still being written.
		framesSavedOriginal = false;
		new ProgressTask<Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Size on disk is frames x width x height x 2, e.g. 100 frames of 360x480 are
				// 34560000 bytes.
				return out != null && writeFrames(toSave, out, this);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (callback != null) {
					callback.onProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// A save of older frames neither sets the file nor creates a record.
				if (success && generation == framesGeneration) {
					originalFramesFile = out;
					framesSavedOriginal = true;
					// Only the first successful save of a set of frames creates the record.
					if (cineCreatedForGeneration != generation) {
						cineCreatedForGeneration = generation;
						GeneratedCinemagraphController.getInstance().createCinemagraphWithTmpMovieFilePath(out);
					}
				}
				if (callback != null) {
					callback.onComplete(success, out);
				}
			}
		}.executeOnExecutor(generatorExecutor);
	}

	/**
	 * Loads the frames of a raw file written by saveOriginalFramesAsync as a new set of frames.
	 */
	public void generateFramesAsync(final String rawFramesPath, int cameraType, final Callback callback) {
		// Cleared now, so areFramesReady is false while loading.
		framesReady = false;
		// The file has no header, so it is read at the size of the last frames set. That size must
		// match the one it was written at.
		final int width = frameWidth;
		final int height = frameHeight;
		new ProgressTask<ArrayList<Bitmap>>() {
			@Override
			protected ArrayList<Bitmap> doInBackground(Void... params) {
				if (rawFramesPath == null) {
					return null;
				}
				return readFrames(new File(rawFramesPath), width, height, 0, this);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (callback != null) {
					callback.onProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<Bitmap> frames) {
				if (frames == null || frames.isEmpty()) {
					if (callback != null) {
						callback.onComplete(false, null);
					}
					return;
				}
				// Must come first, since setBitmapList clears originalFramesFile and
				// framesSavedOriginal.
				setBitmapList(frames);
				originalFramesFile = new File(rawFramesPath);
				framesSavedOriginal = true;
				if (callback != null) {
					callback.onComplete(true, originalFramesFile);
				}
			}
		}.executeOnExecutor(generatorExecutor);
	}

	/**
	 * Replaces the unfiltered frames by the ones in file (same count), with the current filter.
	 */
	private void reloadFramesAsync(final File file, final boolean stabilized, final Callback callback) {
		final int generation = framesGeneration;
		// A file with fewer frames than this counts as a failure.
		final int expected = unfilteredFrames.size();
		final int width = frameWidth;
		final int height = frameHeight;
		new ProgressTask<ArrayList<Bitmap>>() {
			private Bitmap newAnchorSource;

			@Override
			protected ArrayList<Bitmap> doInBackground(Void... params) {
				ArrayList<Bitmap> frames = readFrames(file, width, height, expected, null);
				// The generation is checked here to skip work, and again on the main thread
				// because it can change meanwhile.
				if (frames == null || frames.size() != expected || generation != framesGeneration) {
					return null;
				}
				// Replaced on the executor, before success is known on the main thread.
				unfilteredFrames = frames;
				FilterType type = currentFilterType;
				newAnchorSource = opaqueCopy(frames.get(0), type);
				return filterFrames(frames, type, null);
			}

			@Override
			protected void onPostExecute(ArrayList<Bitmap> filtered) {
				boolean success = filtered != null && generation == framesGeneration;
				if (success) {
					bitmapList = filtered;
					anchorSource = newAnchorSource;
					updateAlphaMaskAndSetAnchor();
					isStabilized = stabilized;
				}
				if (callback != null) {
					callback.onComplete(success, success ? file : null);
				}
			}
		}.executeOnExecutor(generatorExecutor);
	}

	private static boolean writeFrames(ArrayList<Bitmap> frames, File file, ProgressTask<?> task) {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			for (int i = 0; i < frames.size(); i++) {
				Bitmap frame = frames.get(i);
				// A frame in another config is copied to RGB_565 and the copy freed; the caller's
				// frame is untouched.
				Bitmap rgb565 = frame.getConfig() == Bitmap.Config.RGB_565 ? frame : frame.copy(Bitmap.Config.RGB_565, false);
				ByteBuffer buffer = ByteBuffer.allocate(rgb565.getByteCount());
				rgb565.copyPixelsToBuffer(buffer);
				// position() is the byte count the copy wrote.
				out.write(buffer.array(), 0, buffer.position());
				if (rgb565 != frame) {
					rgb565.recycle();
				}
				if (task != null) {
					task.progress(i + 1);
				}
			}
			return true;
		} catch (IOException e) {
			AppUtils.logException(e);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Reads up to maxFrames (0: all) frames of width x height; null if the file can't be read.
	 */
	private static ArrayList<Bitmap> readFrames(File file, int width, int height, int maxFrames, ProgressTask<?> task) {
		int frameBytes = width * height * 2;
		// A trailing partial frame is ignored. Worked: 34560000 bytes at 360x480 are 100 frames.
		long count = file.length() / frameBytes;
		if (maxFrames > 0 && count > maxFrames) {
			count = maxFrames;
		}
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>((int) count);
		// One buffer is reused, since copyPixelsFromBuffer copies it into the bitmap.
		byte[] data = new byte[frameBytes];
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			for (int i = 0; i < count; i++) {
				int read = 0;
				while (read < frameBytes) {
					int n = in.read(data, read, frameBytes - read);
					if (n < 0) {
						// A file shorter than expected returns the frames read so far, not a
						// failure.
						return frames;
					}
					read += n;
				}
				Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				frame.copyPixelsFromBuffer(ByteBuffer.wrap(data));
				frames.add(frame);
				if (task != null) {
					task.progress(i + 1);
				}
			}
			return frames;
		} catch (IOException e) {
			AppUtils.logException(e);
			// null only on an I/O error.
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				AppUtils.logException(e);
			}
		}
	}

	// ------------------------------------------------------------------ stabilization

	/**
	 * Aligns every frame to the first (CinemagraphStabilizer) and then shows the aligned frames
	 * with the current filter. Progress is the number of frames aligned so far.
	 */
	public void stabilizeFramesAsync(final Callback callback) {
		stopStabilizer();
		// Taken after stopStabilizer bumped it, so this run is the current one.
		final int run = stabilizationRun;
		final int generation = framesGeneration;
		final ArrayList<Bitmap> frames = unfilteredFrames;
		// With fewer than two frames there is nothing to align, and the call fails through
		// postComplete.
		if (frames.size() < 2) {
			postComplete(callback, false, null);
			return;
		}
		new ProgressTask<File[]>() {
			@Override
			protected File[] doInBackground(Void... params) {
				try {
					File directory = CineLocations.getFinalVideoCacheDirectory();
					File original = framesSavedOriginal ? originalFramesFile : null;
					Bitmap first = frames.get(0);
					long bytes = (long) frames.size() * first.getWidth() * first.getHeight() * 2;
					// The saved file is reused only if it holds at least every frame's bytes;
					// otherwise the frames are written to temp.dat.
					if (original == null || original.length() < bytes) {
						original = new File(directory, ORIGINAL_FRAMES_NAME);
						if (!writeFrames(frames, original, null)) {
							return null;
						}
					}
					return new File[] { original, new File(directory, STABILIZED_FRAMES_NAME) };
				} catch (Exception e) {
					AppUtils.logException(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(File[] files) {
				if (files == null || run != stabilizationRun || generation != framesGeneration) {
					if (callback != null) {
						callback.onComplete(false, null);
					}
					return;
				}
				// Remembered so that a reset can go back to the unstabilized frames.
				originalFramesFile = files[0];
				startStabilizer(frames, files[0], files[1], run, callback);
			}
		}.executeOnExecutor(generatorExecutor);
	}

	private void startStabilizer(ArrayList<Bitmap> frames, File original, final File stabilizedFile, final int run,
			final Callback callback) {
		final CinemagraphStabilizer cineStabilizer = new CinemagraphStabilizer(frames, original, stabilizedFile);
		stabilizer = cineStabilizer;
		// Stops the progress poller and silences progress already posted.
		final AtomicBoolean running = new AtomicBoolean(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (running.get()) {
					try {
						Thread.sleep(STABILIZER_POLL_MS);
					} catch (InterruptedException e) {
						return;
					}
					final int framesDone = cineStabilizer.getNumStabilized();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread, so no progress arrives after the
							// end.
							if (running.get() && callback != null) {
								callback.onProgress(framesDone);
							}
						}
					});
				}
			}
		}, "Stabilizer progress").start();

		cineStabilizer.start(new CinemagraphStabilizer.Callback() {
			@Override
			public void onFinish() {
				running.set(false);
				stabilizationEnded(run, stabilizedFile, true, callback);
			}

			@Override
			public void onPause() {
				// A pause, such as one from stopStabilizer, ends the run as a failure.
				running.set(false);
				stabilizationEnded(run, stabilizedFile, false, callback);
			}

			@Override
			public void onFailure() {
				running.set(false);
				stabilizationEnded(run, stabilizedFile, false, callback);
			}
		});
	}

	private void stabilizationEnded(int run, File stabilizedFile, boolean finished, Callback callback) {
		// A stale or unfinished run reports failure here directly, on whichever thread
		// CinemagraphStabilizer calls back on.
		if (run != stabilizationRun || !finished) {
			if (callback != null) {
				callback.onComplete(false, null);
			}
			return;
		}
		// Cleared so a later stopStabilizer doesn't pause a finished stabilizer.
		stabilizer = null;
		reloadFramesAsync(stabilizedFile, true, callback);
	}

	/**
	 * Stops a running stabilization; its result will be ignored.
	 */
	private void stopStabilizer() {
		// Bumped before pausing, so the onPause that follows sees a stale run.
		stabilizationRun++;
		if (stabilizer != null) {
			stabilizer.pause();
			stabilizer = null;
		}
	}

	// ------------------------------------------------------------------ output

	/**
	 * Composites every frame of the loop (anchor over the moving frame, in loop order, turned by
	 * the user's angle) and writes them at the playback fps as the cine's movie file. The
	 * platform's video encoder isn't available to the app here, so the movie is written by the
	 * GIF encoder. Progress is in frames.
	 */
	public void generateCineAsync(final Callback callback) {
		// Settings are taken now, so changes made while the movie is written don't affect it.
		final ArrayList<Bitmap> frames = bitmapList;
		final Bitmap mask = maskForOutput();
		final int[] order = frameOrder(frames.size(), loopType);
		final float movieFps = fps;
		final int movieAngle = angle;
		new ProgressTask<File>() {
			private int movieWidth;
			private int movieHeight;

			@Override
			protected File doInBackground(Void... params) {
				if (frames.isEmpty()) {
					return null;
				}
				OutputStream out = null;
				try {
					File movie = new File(CineLocations.getGeneratedTempDirectory(), GENERATED_MOVIE_NAME);
					Bitmap first = frames.get(0);
					boolean sideways = (movieAngle / 90) % 2 != 0;
					movieWidth = sideways ? first.getHeight() : first.getWidth();
					movieHeight = sideways ? first.getWidth() : first.getHeight();
					Matrix matrix = outputMatrix(first.getWidth(), first.getHeight(), movieAngle);
					// One composite is reused for every frame; drawComposite clears it to black
					// first.
					Bitmap composite = Bitmap.createBitmap(movieWidth, movieHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(composite);
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

					AnimatedGifEncoder encoder = new AnimatedGifEncoder();
					encoder.setFrameRate(movieFps);
					encoder.setRepeat(0);
					encoder.setSize(movieWidth, movieHeight);
					out = new FileOutputStream(movie);
					if (!encoder.start(out)) {
						return null;
					}
					for (int i = 0; i < order.length; i++) {
						drawComposite(canvas, frames.get(order[i]), mask, matrix, paint);
						if (!encoder.addFrame(composite, 0, 0, movieWidth, movieHeight)) {
							return null;
						}
						// Progress counts loop positions, so forward-backward reaches 2n-1.
						progress(i + 1);
					}
					// From here the stream is left to the encoder, and finally no longer closes
					// it.
					out = null;
					return encoder.finish() ? movie : null;
				} catch (Exception e) {
					AppUtils.logException(e);
					return null;
				} finally {
					closeQuietly(out);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (callback != null) {
					callback.onProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(File movie) {
				if (movie != null) {
					Cinemagraph cine = GeneratedCinemagraphController.getInstance().getCine();
					if (cine != null) {
						// The cine gets the turned size, e.g. 480x360 for a 360x480 frame at 90
						// degrees.
						cine.setDimensions(movieWidth, movieHeight);
					}
				}
				if (callback != null) {
					callback.onComplete(movie != null, movie);
				}
			}
		}.executeOnExecutor(generatorExecutor);
	}

	/**
	 * Composites the frames (anchor on top, user's angle) and has AnimatedGifGenerator write them
	 * to gifFile in loop order.
	 */
	public void generateAnimatedGif(final File gifFile, final Callback callback) {
		final ArrayList<Bitmap> frames = bitmapList;
		final Bitmap mask = maskForOutput();
		final int gifAngle = angle;
		final LoopType gifLoopType = loopType;
		final float gifFps = fps;
		if (frames.isEmpty()) {
			postComplete(callback, false, null);
			return;
		}
		// With no mask and no turn, the frames go to the GIF generator as they are.
		if (mask == null && gifAngle == 0) {
			AnimatedGifGenerator.generateAnimatedGifAsync(frames, gifLoopType, gifFps, gifFile, callback);
			return;
		}
		new ProgressTask<ArrayList<Bitmap>>() {
			@Override
			protected ArrayList<Bitmap> doInBackground(Void... params) {
				ArrayList<Bitmap> composited = new ArrayList<Bitmap>(frames.size());
				Bitmap first = frames.get(0);
				boolean sideways = (gifAngle / 90) % 2 != 0;
				int width = sideways ? first.getHeight() : first.getWidth();
				int height = sideways ? first.getWidth() : first.getHeight();
				Matrix matrix = outputMatrix(first.getWidth(), first.getHeight(), gifAngle);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				for (Bitmap frame : frames) {
					// Composited frames stay in capture order; the loop order is left to
					// AnimatedGifGenerator.
					Bitmap composite = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					drawComposite(new Canvas(composite), frame, mask, matrix, paint);
					composited.add(composite);
				}
				return composited;
			}

			@Override
			protected void onPostExecute(ArrayList<Bitmap> composited) {
				// Runs on the main thread, after compositing on the executor.
				AnimatedGifGenerator.generateAnimatedGifAsync(composited, gifLoopType, gifFps, gifFile, callback);
			}
		}.executeOnExecutor(generatorExecutor);
	}

	private Bitmap maskForOutput() {
		// A copy, so strokes made during output don't change it.
		return shouldShowMask && anchor != null ? anchor.copy(Bitmap.Config.ARGB_8888, false) : null;
	}

	private static void drawComposite(Canvas canvas, Bitmap frame, Bitmap mask, Matrix matrix, Paint paint) {
		// The frame goes first, then the anchor: opaque parts of the anchor keep the still first
		// frame, and transparent parts show the motion.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(frame, matrix, paint);
		if (mask != null) {
			canvas.drawBitmap(mask, matrix, paint);
		}
	}

	/**
	 * Turns a width x height frame by angle degrees into the output's frame.
	 */
	private static Matrix outputMatrix(int width, int height, int angle) {
		Matrix matrix = new Matrix();
		if (angle != 0) {
			boolean sideways = (angle / 90) % 2 != 0;
			// Worked: 360x480 at 90 degrees gives a 480x360 output.
			matrix.postTranslate(-width / 2f, -height / 2f);
			matrix.postRotate(angle);
			matrix.postTranslate((sideways ? height : width) / 2f, (sideways ? width : height) / 2f);
		}
		return matrix;
	}

	// ------------------------------------------------------------------ cleaning

	/**
	 * The cinemagraph is dropped: its record is cancelled and every setting starts over.
	 */
	public void cleanOnAbandon() {
		try {
			GeneratedCinemagraphController.getInstance().cancelCinemagraphCreation();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		clean();
	}

	/**
	 * The cinemagraph was shared: the working frames are let go; the record stays with
	 * GeneratedCinemagraphController.
	 */
	public void cleanOnShare() {
		clean();
	}

	private synchronized void clean() {
		if (audio != null) {
			audio.stopPlayback();
		}
		// Also bumps the generation, so pending tasks drop their results, and resets mask, filter
		// and angle.
		setBitmapList(null);
		audio = null;
		fps = DEFAULT_FPS;
		recordedFps = DEFAULT_FPS;
		loopType = LoopType.LOOP_FORWARD;
		rotation = 0;
		numberOfClips = 0;
	}

	private static void postComplete(final Callback callback, final boolean success, final File file) {
		if (callback == null) {
			return;
		}
		// Always posted, even from the main thread, so the callback never runs inside the caller.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(success, file);
			}
		});
	}

	/**
	 * Background work whose progress goes to the main thread.
	 */
	private abstract static class ProgressTask<Result> extends AsyncTask<Void, Integer, Result> {
		/**
		 * publishProgress is protected, so static helpers report through this.
		 */
		void progress(int value) {
			publishProgress(value);
		}
	}
}
