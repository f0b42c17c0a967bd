package com.quavoria.main.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.quavoria.main.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the camera preview frames that arrive while a capture button is held, up to MAX_FRAMES,
 * and turns them into upright RGB_565 frames of the final cine size.
 */
public class CineFrameRecorder {

	public interface FrameCaptureCallback {
		public void onFrameCaptured(int totalFramesAdded);
	}

	public interface Callback {
		public void onProcessed(ArrayList<Bitmap> results);

		public void onFrameProcessed(int totalFramesProcessed, int totalFrames);
	}

	/**
	 * 100 frames are 5 seconds at the 20 fps target.
	 */
	public static final int MAX_FRAMES = 100;
	/**
	 * When set, the back camera's frames are stretched to the preferred video size's aspect ratio,
	 * as CameraPreview shows them. Off: frames keep the preview's own aspect ratio.
	 */
	public static final boolean PRESERVE_FRAME_ASPECT_RATIO = false;
	/**
	 * Static, so it applies to every recorder until changed.
	 */
	public static boolean shouldAdjustAspectRatio = false;
	/**
	 * Set by the first frame of a clip; the audio thread starts reading only once it is set.
	 */
	public static volatile boolean hasRecordedFirstFrame = false;

	/** Target aspect ratio (long side over short side) of the final frames. */
	private static final float FRAME_ASPECT = 4f / 3f;

	private static class RawFrame {
		final byte[] data;
		final int width;
		final int height;
		final int format;
		final float stretchX;

		RawFrame(byte[] data, int width, int height, int format, float stretchX) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.format = format;
			this.stretchX = stretchX;
		}
	}

	private final FrameCaptureCallback frameCaptureCallback;
	/** Frames as the camera delivered them (NV21 or YV12), in capture order. */
	private final List<RawFrame> frameBuffer = Collections.synchronizedList(new ArrayList<RawFrame>());

	private Camera camera;
	private Camera.Size preferredFrameSize;
	private Camera.Size frameSize;
	private int previewFormat = ImageFormat.NV21;
	private int orientation = 0;

	/**
	 * Frames arrive on the thread that delivers camera callbacks, so capture runs alongside
	 * getBitmapsAsync and freeNativeBuffer.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			addFrame(data);
		}
	};

	public CineFrameRecorder(FrameCaptureCallback frameCaptureCallback) {
		this.frameCaptureCallback = frameCaptureCallback;
	}

	private void addFrame(byte[] data) {
		// Frames only count while recording. frameSize must be set before the first frame arrives.
		if (!BaseCameraActivity.isRecording || data == null || frameSize == null) {
			return;
		}
		int width = frameSize.width;
		int height = frameSize.height;
		// A full NV21 frame is width*height*3/2 bytes, e.g. 640x480 gives 460800, and shorter
		// buffers are dropped. Past MAX_FRAMES, frames are dropped silently and the callback is
		// not called. 100 such frames hold about 46 MB.
		if (data.length < width * height * 3 / 2 || frameBuffer.size() >= MAX_FRAMES) {
			return;
		}
		float stretchX = 1f;
		if (shouldAdjustAspectRatio && preferredFrameSize != null && preferredFrameSize.height > 0) {
			float preferredAspect = preferredFrameSize.width / (float) preferredFrameSize.height;
			// Worked: a preferred 1280x720 (1.78) over a 640x480 frame (1.33) gives a stretchX of
			// 1.33.
			stretchX = preferredAspect / (width / (float) height);
		}
		// Each frame keeps its own bytes, so it doesn't change if the camera hands the same array
		// again.
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		frameBuffer.add(new RawFrame(copy, width, height, previewFormat, stretchX));
		// This class only ever sets it; clearing it before the next clip is up to the caller.
		hasRecordedFirstFrame = true;
		if (frameCaptureCallback != null) {
			// Runs on the camera callback thread, not necessarily the main thread.
			frameCaptureCallback.onFrameCaptured(frameBuffer.size());
		}
	}

	public Camera.PreviewCallback getPreviewCallback() {
		return previewCallback;
	}

	public void setPreferredFrameSize(Camera.Size size) {
		this.preferredFrameSize = size;
	}

	public void setFrameSize(Camera.Size size) {
		this.frameSize = size;
	}

	public void setPreviewFormat(int format) {
		this.previewFormat = format;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Clockwise rotation in degrees that turns the camera's frames upright.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getTotalFrames() {
		return frameBuffer.size();
	}

	/**
	 * The measured rate, or the target when nothing usable was measured (no time held gives
	 * Infinity or NaN). The result stays within the speed control's 1/4x..3x of the target.
	 */
	public float adjustFPS(float measuredFps, float targetFps, float secondsRecorded) {
		if (secondsRecorded <= 0 || Float.isNaN(measuredFps) || Float.isInfinite(measuredFps) || measuredFps <= 0) {
			return targetFps;
		}
		// Worked, target 20: a measured 70 gives 60, a measured 3 gives 5.
		return Math.max(targetFps / 4f, Math.min(targetFps * 3f, measuredFps));
	}

	/**
	 * Converts every frame on a background thread. Progress and the result arrive on the main
	 * thread.
	 */
	public void getBitmapsAsync(final Callback callback) {
		final ArrayList<RawFrame> frames;
		// The copy is taken under the list's own lock, so frames added meanwhile can't break it.
		// Later captures and freeNativeBuffer don't touch this run.
		synchronized (frameBuffer) {
			frames = new ArrayList<RawFrame>(frameBuffer);
		}
		// Taken now, so a later setOrientation doesn't change a run in progress.
		final int rotation = orientation;
		new AsyncTask<Void, Integer, ArrayList<Bitmap>>() {
			@Override
			protected ArrayList<Bitmap> doInBackground(Void... params) {
				ArrayList<Bitmap> results = new ArrayList<Bitmap>(frames.size());
				int[] argb = null;
				for (int i = 0; i < frames.size(); i++) {
					RawFrame frame = frames.get(i);
					try {
						int pixels = frame.width * frame.height;
						// One pixel array is reused while the frames keep the same size.
						if (argb == null || argb.length != pixels) {
							argb = new int[pixels];
						}
						if (frame.format == ImageFormat.YV12) {
							yv12ToArgb(frame.data, frame.width, frame.height, argb);
						} else {
							nv21ToArgb(frame.data, frame.width, frame.height, argb);
						}
						results.add(toFinalFrame(argb, frame.width, frame.height, frame.stretchX, rotation));
					} catch (Exception e) {
						AppUtils.logException(e);
					}
					// Counted even when the frame failed, so progress still reaches the total.
					publishProgress(i + 1);
				}
				return results;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (callback != null) {
					callback.onFrameProcessed(values[0], frames.size());
				}
			}

			@Override
			protected void onPostExecute(ArrayList<Bitmap> results) {
				if (callback != null) {
					callback.onProcessed(results);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops the raw frames.
	 */
	public void freeNativeBuffer() {
		// A conversion that is already running works on its own copy and is not stopped.
		frameBuffer.clear();
	}

	/**
	 * Centre crop to 4:3 (after the optional horizontal stretch), rotation, and scaling to the
	 * final cine size: 360x480 upright portrait, 480x360 landscape.
	 */
	private static Bitmap toFinalFrame(int[] argb, int width, int height, float stretchX, int rotation) {
		Bitmap source = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);

		float stretchedWidth = width * stretchX;
		// 90 and 270 turn the frame sideways, so output width and height swap.
		boolean sideways = (rotation / 90) % 2 != 0;
		int longSide = Math.max(AppUtils.FINAL_CINE_WIDTH, AppUtils.FINAL_CINE_HEIGHT);
		int shortSide = Math.min(AppUtils.FINAL_CINE_WIDTH, AppUtils.FINAL_CINE_HEIGHT);
		// A square or wider frame is treated as landscape.
		boolean landscapeSource = stretchedWidth >= height;
		// size of the frame before rotation
		int targetWidth = landscapeSource ? longSide : shortSide;
		int targetHeight = landscapeSource ? shortSide : longSide;
		float cropWidth = stretchedWidth;
		float cropHeight = height;
		float targetAspect = landscapeSource ? FRAME_ASPECT : 1f / FRAME_ASPECT;
		// Keeps the centre at the target aspect ratio. Worked, with a 480 long side: 640x480 with
		// stretchX 1.33 is 853x480, wider than 4:3. The crop is therefore 640 stretched pixels
		// wide and the scale is 480/640 = 0.75.
		if (cropWidth / cropHeight > targetAspect) {
			cropWidth = cropHeight * targetAspect;
		} else {
			cropHeight = cropWidth / targetAspect;
		}
		float scale = targetWidth / cropWidth;

		// The order matters: centre on the origin, stretch and scale, rotate, then move to the
		// output's centre. Whatever falls outside the output bitmap is cut, and that is the crop.
		Matrix matrix = new Matrix();
		matrix.postTranslate(-width / 2f, -height / 2f);
		matrix.postScale(stretchX * scale, scale);
		matrix.postRotate(rotation);
		// Worked: 640x480 turned by 90 becomes a 360x480 output.
		int outWidth = sideways ? targetHeight : targetWidth;
		int outHeight = sideways ? targetWidth : targetHeight;
		matrix.postTranslate(outWidth / 2f, outHeight / 2f);

		Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
		new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The full-size ARGB_8888 source is freed at once rather than left to the garbage
		// collector.
		source.recycle();
		return result;
	}

	/**
	 * NV21 is the Y plane, then one interleaved V,U pair per 2x2 block. Each row restarts at its
	 * chroma row, so rows 2 and 3 of a 640-wide frame both read from frameSize + 640.
	 */
	private static void nv21ToArgb(byte[] nv21, int width, int height, int[] out) {
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			int uvIndex = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvIndex++]) - 128;
					u = (0xff & nv21[uvIndex++]) - 128;
				}
				out[j * width + i] = yuvToArgb(0xff & nv21[j * width + i], u, v);
			}
		}
	}

	/**
	 * YV12 as the camera lays it out: Y plane with a stride aligned to 16, then the V and U planes
	 * with half that stride, also aligned to 16.
	 */
	private static void yv12ToArgb(byte[] yv12, int width, int height, int[] out) {
		// Worked: width 360 gives a Y stride of 368 and a chroma stride of 192.
		int yStride = (int) Math.ceil(width / 16.0) * 16;
		int uvStride = (int) Math.ceil((yStride / 2) / 16.0) * 16;
		int vStart = yStride * height;
		// V comes before U, and each chroma plane has height/2 rows.
		int uStart = vStart + uvStride * (height / 2);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int uv = (j >> 1) * uvStride + (i >> 1);
				int v = (0xff & yv12[vStart + uv]) - 128;
				int u = (0xff & yv12[uStart + uv]) - 128;
				out[j * width + i] = yuvToArgb(0xff & yv12[j * yStride + i], u, v);
			}
		}
	}

	/**
	 * Fixed point with 10 fraction bits: BT.601 coefficients times 1024, for studio-range Y.
	 */
	private static int yuvToArgb(int y, int u, int v) {
		int luma = 1192 * Math.max(0, y - 16);
		int r = clamp(luma + 1634 * v);
		int g = clamp(luma - 833 * v - 400 * u);
		int b = clamp(luma + 2066 * u);
		// The top 8 of each channel's 18 bits land in its byte: red shifts up 6 to bits 16..23,
		// green down 2 to 8..15, blue down 10 to 0..7. Worked: Y 235 with no chroma gives 261048,
		// which is 254 in each byte.
		return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
	}

	private static int clamp(int value) {
		// 262143 is 2^18 - 1, i.e. 8 colour bits plus 10 fraction bits.
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}
}
