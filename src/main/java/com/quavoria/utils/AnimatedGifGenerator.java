package com.quavoria.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.quavoria.main.AppUtils;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.cineplayer.CinemagraphGenerator.Callback;
import com.quavoria.main.cineplayer.LoopType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Encodes a list of bitmaps as a GIF file and sizes the output toward about 1 MiB.
 */
public class AnimatedGifGenerator {

	public static void generateAnimatedGifAsync(ArrayList<Bitmap> bitmapList,
			LoopType loopType, Float cineFps, File finalGifFile, Callback callback) {


		AsyncTask<Object, Integer, File> task = new AsyncTask<Object, Integer, File>() {
			// Set in doInBackground so that onPostExecute, on the main thread, can use it. The
			// params[] order must match the arguments of execute.
			Callback callback;
			@Override
			protected File doInBackground(Object... params) {
				ArrayList<Bitmap> bitmapList = (ArrayList<Bitmap>) params[0];
				LoopType loopType = (LoopType) params[1];
				Float cineFps = (Float) params[2];
				File finalGifFile = (File) params[3];
				callback = (Callback) params[4];
				return animGifGenerate(bitmapList, loopType, cineFps, finalGifFile, callback);
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(File result) {
				// A file that could not be opened shows up as a null result and a false flag.
				callback.onComplete(result != null, result);
			}
		};

		task.execute(bitmapList, loopType, cineFps, finalGifFile, callback);
	}
	
	public static File animGifGenerate(ArrayList<Bitmap> bitmapList,
			LoopType loopType, float cineFps, File finalGifFile,
			Callback callback) {
		AnimatedGifEncoder aniGifEnc = new AnimatedGifEncoder();

		// actual frames, not capped
		int totalNumberOfFrames = AppUtils.getTotalNumberOfFrames(bitmapList,
				loopType);

		// capping frames
		if(totalNumberOfFrames > 500){
			totalNumberOfFrames = 500;
		}

		// above 10 fps, drop frames proportionally and cap the fps at 10
		float originalFrameTotal = totalNumberOfFrames;
		float numberOfFramesToDrop = 0;
		if (cineFps > 10) {
			// At 30 fps, 1 - 10/30 = 2/3 of the frames are dropped: 300 frames lose 200 and keep
			// 100 at 10 fps.
			float percentOfFramesToDrop = 1F - (10 / cineFps);
			numberOfFramesToDrop = percentOfFramesToDrop * totalNumberOfFrames;
			cineFps = 10;
			totalNumberOfFrames -= numberOfFramesToDrop;
		}
		
		int orgWidth = bitmapList.get(0).getWidth();
		int orgHeight = bitmapList.get(0).getHeight();

		Rect maskRect = CinemagraphGenerator.getInstance().getMaskRect();
		
		// find out how much to scale the bitmap frame width & height to keep
		// final gif size < 1MB
		float factor = 1F;
		if (maskRect != null) {
			int maskArea = (maskRect.right - maskRect.left) * (maskRect.bottom - maskRect.top);
			int originalArea = orgWidth * orgHeight;
			// The first frame is full size and later frames cover only the mask. With 100 frames
			// and a mask of a quarter of the frame, (99*0.25 + 1)/100 ≈ 0.2575.
			factor = (float) ((totalNumberOfFrames-1) * maskArea + originalArea) / (float) (originalArea * totalNumberOfFrames);
		}
		// The estimate falls as the frame count grows. At 20 frames it is 0.4 * 140/140 = 0.4
		// times the factor.
		final float ENCODED_BYTES_PER_PIXEL_ESTIMATE = 0.4f * factor * (140/(totalNumberOfFrames + 120f));
		AppUtils.showDebugToast("EBPPE:" + ENCODED_BYTES_PER_PIXEL_ESTIMATE + " TF:" + totalNumberOfFrames);
		
		aniGifEnc.setFrameRate(cineFps);
		aniGifEnc.setRepeat(0);
		aniGifEnc.setQuality(100);
		float defaultSizeOfGif = orgWidth * orgHeight * totalNumberOfFrames
				* ENCODED_BYTES_PER_PIXEL_ESTIMATE;
		// Scale is applied to each side, so it is the square root of the size ratio.
		float scale = (float) Math.sqrt(1048576F / defaultSizeOfGif);
		if (scale > 1)
			scale = 1;
		int gifWidth = (int) (orgWidth * scale);
		int gifHeight = (int) (orgHeight * scale);
		
		// limit gif resolution to max 500
		if (gifWidth > 500) {
			// Keeps the aspect ratio, so 800x600 becomes 500x375.
			gifHeight = (int) (gifHeight * (500f / gifWidth));
			gifWidth = 500;
		}
		
		aniGifEnc.setSize(gifWidth, gifHeight);

		try {
			int numbFramesProcessed = 0;
			boolean isAnchorSelected = false;
			FileOutputStream fos = new FileOutputStream(finalGifFile);
			
			long startTime , endTime;
			startTime =  System.currentTimeMillis();

			aniGifEnc.start(fos);
			
			// generate a set of frames to remove according to original FPS & the numberOfFramesToDrop
			HashSet<Integer> setOfFramesToRemove = new HashSet<Integer>();
			if (numberOfFramesToDrop > 0) {
				// Spreads the dropped indices evenly. For 300 frames with 200 to drop, the step is
				// 300/201 ≈ 1.49, giving indices 1, 3, 4, 6, and so on. The indices are matched
				// against numbFramesProcessed, which keeps counting through the backward pass.
				float nFramesToSkip = originalFrameTotal / (1 + numberOfFramesToDrop);

				for (float i = nFramesToSkip; i < originalFrameTotal; i += nFramesToSkip) {
					setOfFramesToRemove.add(Math.round(i));
				}
			}

			// Forward loop
			if (loopType != LoopType.LOOP_BACKWARD) {
				for (Bitmap bitmap : bitmapList) {
					
					// The count includes skipped frames, so at most 501 frames are visited.
					if (numbFramesProcessed > 500)
						break;
					
					// Add current frame to gif if not meant to be skipped
					if (!setOfFramesToRemove.contains(numbFramesProcessed)) {
						int width, height;
						int x = 0, y = 0;

						width = bitmap.getWidth();
						height = bitmap.getHeight();
						
						// Only the first added frame is encoded whole. Later frames encode just
						// the mask rectangle at its offset.
						if (isAnchorSelected && maskRect != null) {
							x = maskRect.left;
							y = maskRect.top;
							width = maskRect.right - maskRect.left;
							height = maskRect.bottom - maskRect.top;
						}

						aniGifEnc.addFrame(bitmap, x, y, width, height);
						isAnchorSelected = true;
					}
					numbFramesProcessed++;
					
					publishProgress(callback, numbFramesProcessed);
				}
			}

			// backward loop
			if (loopType != LoopType.LOOP_FORWARD) {
				
				int lastIndex = bitmapList.size() - 1;
				// LOOP_BACKWARD starts from the last frame. LOOP_FORWARD_BACKWARD starts one frame
				// earlier, so the frame that ended the forward pass is not repeated.
				if (loopType == LoopType.LOOP_FORWARD_BACKWARD)
					lastIndex -= 1;
				for (int i = lastIndex; i >= 0; i--) {
					
					if (numbFramesProcessed > 500)
						break;
					
					if (!setOfFramesToRemove.contains(numbFramesProcessed)) {
						Bitmap bitmap = bitmapList.get(i);
						int width, height;
						int x = 0, y = 0;

						width = bitmap.getWidth();
						height = bitmap.getHeight();
						
						if (isAnchorSelected && maskRect != null) {
							x = maskRect.left;
							y = maskRect.top;
							width = maskRect.right - maskRect.left;
							height = maskRect.bottom - maskRect.top;
						}
						aniGifEnc.addFrame(bitmap, x, y, width, height);
						isAnchorSelected = true;
					}
					numbFramesProcessed++;
					
					publishProgress(callback, numbFramesProcessed);
				}
			}

			aniGifEnc.finish();
			endTime = System.currentTimeMillis();
			long delta = endTime-startTime;
			
			AppUtils.showDebugToast("File size:"
					+ finalGifFile.length() / 1048576F);

			return finalGifFile;

		} catch (FileNotFoundException e) {
			AppUtils.logException(e);
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Each call starts a new thread just to post, so progress updates may reach the main thread
	 * out of order. Exceptions thrown by onProgress are swallowed.
	 */
	public static void publishProgress(final Callback callback, final int progress) {
		final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable updateResults = new Runnable() {
				public void run() {
					try {
						callback.onProgress(progress);
					} catch (Exception e) {
						return;
					}
				}
			};

		Thread t = new Thread() {
			@Override
			public void run() {
					handler.post(updateResults);
			}
		};
		t.start();
	}
		
	
}
