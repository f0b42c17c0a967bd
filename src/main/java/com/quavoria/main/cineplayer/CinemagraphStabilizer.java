/*
 * Aligns a stream of raw frames to the first frame and writes the aligned frames to an output
 * file, off the main thread. start first copies the original video to a working file (on a first
 * run), then runs stabilizeFrames on a single-thread executor and maps its outcome to the
 * callback's onFinish, onPause or onFailure on the main thread. stabilizeFrames reads fixed-size
 * frames, makes the first one the anchor in the shared Unshake, and for each later frame draws it,
 * warped by the homography Unshake returns, over the anchor into a reused bitmap. pause sets a
 * flag that is checked between frames.
 */
package com.quavoria.main.cineplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.quavoria.main.AppUtils;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CinemagraphStabilizer {

  public static interface Callback {
    public void onFinish();
    public void onPause();
    public void onFailure();
  }

  /**
   * When true, the native setup paths throw UnsatisfiedLinkError so that the failure handling
   * runs.
   */
  private static boolean debugLibsFailToLoad = false;
  private final int IPL_DEPTH = opencv_core.IPL_DEPTH_8U;
  /**
   * Two bytes per pixel, matching the RGB_565 bitmaps used below.
   */
  private final int PIXEL_DEPTH = 2;
  private static final Unshake cineStabilizer = new Unshake();
  /**
   * The copy task and the stabilize task of each start call are queued on this one thread, so they
   * run one after another on the static Unshake.
   */
  private static final Executor stabilizerExecutor = Executors.newSingleThreadExecutor();

  private opencv_core.CvSize finalSize;
  private boolean paused = false;
  private boolean failedToInit = false;

  private File workingFile,
          originalVideo,
          stabilizedVideo;
  /**
   * Counts written frames, starting at 1 for the anchor; with 80 input frames it must reach 80 for
   * the run to count as stabilized.
   */
  private int totalFrames, framesStabilized = 1;

  public CinemagraphStabilizer(ArrayList<Bitmap> bitmapList,
                               File originalVideo,
                               File stabilizedVideo) {
    initialize(bitmapList, originalVideo, stabilizedVideo);
  }

  private void initialize(ArrayList<Bitmap> bitmapList,
                          File originalVideo,
                          File stabilizedVideo) {
    try {
      if (debugLibsFailToLoad) {
        throw new UnsatisfiedLinkError();
      }
      // Frame size comes from the first bitmap; an empty list throws here and again in the
      // identical retry, leaving failedToInit true.
      finalSize = new opencv_core.CvSize(bitmapList.get(0).getWidth(), bitmapList.get(0).getHeight());
      failedToInit = false;
    }
    catch (Throwable e) {
      try {
        if (debugLibsFailToLoad) {
          throw new UnsatisfiedLinkError();
        }
        finalSize = new opencv_core.CvSize(bitmapList.get(0).getWidth(), bitmapList.get(0).getHeight());
        failedToInit = false;
      }
      catch (Throwable exception) {
        failedToInit = true;
      }
    }
    totalFrames = bitmapList.size();
    framesStabilized = 1;
    this.originalVideo = originalVideo;
    this.stabilizedVideo = stabilizedVideo;
  }

  public boolean isStabilized() {
    // Counts as done only if every frame was written and fewer than MAX_CONSECUTIVE_FAILURES
    // alignments failed.
    return framesStabilized == totalFrames && Unshake.getFailedCount()<Unshake.MAX_CONSECUTIVE_FAILURES;
  }

  public void pause() {
    paused = true;
  }

  public void start(final Callback callback) {
    paused = false;
    final AsyncTask<Void, Integer, Boolean> stabilizeTask = new AsyncTask<Void, Integer, Boolean>() {

      boolean hasFailed = false;
      @Override
      protected Boolean doInBackground(Void... params) {
        int priority = Thread.currentThread().getPriority();
        // Lowers the worker's priority by one only while that stays above the minimum.
        if (priority - 1 > Thread.MIN_PRIORITY)
          Thread.currentThread().setPriority(priority - 1);
        boolean finished = false;
        try {
          // stabilizeFrames nulls finalSize at its end, so every run after the first rebuilds the
          // size here from the generator's bitmap list.
          if (failedToInit || finalSize == null) {
            if (debugLibsFailToLoad) {
              throw new UnsatisfiedLinkError();
            }
            finalSize = new opencv_core.CvSize(CinemagraphGenerator.getInstance().getBitmapList().get(0).getWidth(), CinemagraphGenerator.getInstance().getBitmapList().get(0).getHeight());
          }
          finished = stabilizeFrames(workingFile, stabilizedVideo);
        }
        catch (Throwable e) {
          AppUtils.log( "Cinemagraph generator failed");
          // Any throwable, including the RuntimeException raised after too many failed alignments,
          // ends in onFailure.
          hasFailed = true;
        }
        return finished;
      }

      @Override
      protected void onPostExecute(Boolean hasFinished) {
        // Failure is checked first; a false result without a failure, such as a pause or a short
        // run, reports onPause.
        if (hasFailed) {
          callback.onFailure();
        }
        else if (hasFinished) {
          callback.onFinish();
        }
        else {
          callback.onPause();
        }
      }
    };
    // Prepares the working copy first; queuing on the same executor ensures the copy is done
    // before stabilizing starts.
    new AsyncTask<Void,Integer,Boolean>() {

      @Override
      protected Boolean doInBackground(Void... params) {
        // The copy is made only while no frame past the anchor has been counted.
        if (framesStabilized <= 1) {
          try {
            workingFile = new File(CineLocations.getFinalVideoCacheDirectory(), "stabilizationTemp.dat");
          } catch (ExternalMediaException e) {
            return false;
          }
          try {
            AppUtils.copyFile(originalVideo, workingFile);
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }
        }
        return true;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (success) {
          stabilizeTask.executeOnExecutor(stabilizerExecutor);
        }
        else {
          // A missing cache directory or a failed copy is reported as a pause, not a failure.
          callback.onPause();
        }
      }
    }.executeOnExecutor(stabilizerExecutor);
  }

  public boolean stabilizeFrames(final File dataIn, final File dataOut) throws RuntimeException
  {
    // A pause requested before this point returns at once, without opening any file.
    if (paused) {
      return false;
    }
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(dataIn);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    // 345600 bytes is 360 x 480 x 2, one 360-by-480 frame at two bytes per pixel.
    final int imageByteSize = 345600;
    byte[] inputBuffer = new byte[imageByteSize];
    FileOutputStream fos = null;
    // The output is written anew from the first frame, so the count starts over with it.
    framesStabilized = 1;
    try {
      fos = new FileOutputStream(dataOut);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    Bitmap anchorBitmap = null;
    Bitmap stabilizedBitmap = null;
    Bitmap rootBitmap = null;
    Canvas bmCanvas = null;
    Paint paint = new Paint();
    Paint smoothPaint=new Paint();
    smoothPaint.setFilterBitmap(true);
    smoothPaint.setAntiAlias(true);
    opencv_core.IplImage iplImageIn = null;
    Bitmap.Config pixelType = Bitmap.Config.RGB_565;
    try {
      Unshake.resetFailedCount();
      ByteBuffer outputBuffer = null;
      Matrix m = new Matrix();
      float[] vals = new float[9];
      boolean anchorSet = false;
      // Stops reading at end of file or once more than MAX_CONSECUTIVE_FAILURES alignments have
      // failed.
      while(fileInputStream.read(inputBuffer, 0, imageByteSize) != -1 && Unshake.getFailedCount()<=Unshake.MAX_CONSECUTIVE_FAILURES) {
        if (paused) {
          AppUtils.log("Pausing");
          break;
        }
        // The native image is allocated once and refilled for every frame.
        if(iplImageIn==null)
          iplImageIn = opencv_core.IplImage.create(finalSize, IPL_DEPTH, PIXEL_DEPTH);
        // Rewinding before put writes from the start, and rewinding after lets the next copy read
        // from the start.
        iplImageIn.getByteBuffer().rewind();
        iplImageIn.getByteBuffer().put(inputBuffer);
        iplImageIn.getByteBuffer().rewind();
        // The first frame becomes the anchor bitmap and Unshake's reference and is written
        // unchanged; it is already counted by framesStabilized starting at 1.
        if (!anchorSet) {
          anchorBitmap = Bitmap.createBitmap(iplImageIn.width(), iplImageIn.height(), pixelType);
          anchorBitmap.copyPixelsFromBuffer(iplImageIn.getByteBuffer());
          cineStabilizer.setAnchorFrame(iplImageIn);
          fos.write(inputBuffer);
          anchorSet = true;
          continue;
        }
        // Homography that maps this frame onto the anchor.
        opencv_core.CvMat homographyMatrix = cineStabilizer.alignToAnchor(iplImageIn);
        stabilizedBitmap = (stabilizedBitmap==null)? Bitmap.createBitmap(anchorBitmap.getWidth(), anchorBitmap.getHeight(), pixelType):stabilizedBitmap;
        iplImageIn.getByteBuffer().rewind();
        stabilizedBitmap.copyPixelsFromBuffer(iplImageIn.getByteBuffer());
        rootBitmap = (rootBitmap==null)? Bitmap.createBitmap(anchorBitmap.getWidth(), anchorBitmap.getHeight(), pixelType):rootBitmap;
        bmCanvas = (bmCanvas==null)? new Canvas(rootBitmap) : bmCanvas;
        // The anchor is drawn first, so areas the warped frame leaves uncovered show anchor
        // pixels.
        bmCanvas.drawBitmap(anchorBitmap, 0, 0, paint);
        // Copies the nine homography doubles into the float array that Matrix.setValues takes.
        double[] dvals = homographyMatrix.get();
        for (int i = 0; i < vals.length; i++) {
          vals[i] = (float)dvals[i];
        }
        m.setValues(vals);
        bmCanvas.drawBitmap(stabilizedBitmap, m, smoothPaint);
        if (outputBuffer == null) {
          // Allocated once from the bitmap's byte count, since every frame has the same size.
          outputBuffer = ByteBuffer.allocate(rootBitmap.getByteCount());
        }
        outputBuffer.rewind();
        rootBitmap.copyPixelsToBuffer(outputBuffer);
        outputBuffer.rewind();
        fos.write(outputBuffer.array());
        homographyMatrix.release();
        framesStabilized++;
        // Stops at totalFrames even when the file holds more frames.
        if (framesStabilized == totalFrames) {
          break;
        }
      }
      if (iplImageIn != null)
        iplImageIn.release();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
    try {
      fileInputStream.close();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Native resources are freed after each run, which is why start rebuilds finalSize.
    cineStabilizer.release();
    finalSize.setNull();
    finalSize.deallocate();
    finalSize = null;

    // Only a count above the limit throws; isStabilized also requires the count to be below the
    // limit, so a count equal to it returns false.
    if(Unshake.getFailedCount() > Unshake.MAX_CONSECUTIVE_FAILURES)
      throw new RuntimeException("Failed to Stabilize");
    return isStabilized();
  }

  public int getNumStabilized() {
    // Clamps a negative count to 0.
    return framesStabilized < 0? 0:framesStabilized;
  }
}
