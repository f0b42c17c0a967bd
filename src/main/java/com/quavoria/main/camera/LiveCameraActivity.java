/*
 * Shows a camera preview in a TextureView and copies preview frames into a ring of 80 preallocated
 * bitmaps, choosing the slot by a running frame counter modulo the ring size. onCreate builds the
 * view and registers this activity as its surface listener. When the surface is ready, the camera
 * is opened, set to its smallest-width preview size and started; each onSurfaceTextureUpdated then
 * schedules a copy into the ring and reports frames per second every 80 frames. finish stops
 * further captures, hands the ring to the CinemagraphGenerator singleton and opens the create
 * screen once, and the camera is released when the surface is destroyed.
 */
package com.quavoria.main.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.R;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LiveCameraActivity extends CineActivity implements TextureView.SurfaceTextureListener {

  private Camera mCamera;
  private MyTextureView mTextureView;
  private FrameLayout previewLayout;
  /**
   * Ring of frame buffers reused in order frames % size, so after 80 frames the oldest slot is
   * overwritten; frame 83, for example, lands in slot 3.
   */
  ArrayList<Bitmap> bitmapFrames = new ArrayList<Bitmap>();
  long normalizedFrameGap=0;
  /**
   * Time at which the current 80-frame FPS window began; it is reset whenever frames reaches a
   * multiple of 80.
   */
  long normalizedFrameStart=0;
  long millis=0;
  /**
   * Delay before the next grab in the timer loop: 50 ms minus the time since the last grab, never
   * below 1.
   */
  int frameDelay=0;
  /**
   * Count of frames taken so far; it picks the ring slot and marks the 80-frame FPS windows.
   */
  int frames=0;
  int cameraOrientation;
  int currentDisplayRotation;
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  Runnable runGrab = new Runnable() {
    @Override
    public void run() {
      // Copies the current texture into the slot for the current count without advancing the
      // count.
      mTextureView.getBitmap(bitmapFrames.get(frames%bitmapFrames.size()));
    }
  };
  /**
   * Time of the previous grab in the timer loop, from which millis is derived.
   */
  long previousTimeMS;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The texture view is built in code, so its surface listener is set before it joins the
    // preview container.
    mTextureView = new MyTextureView(this);
    mTextureView.setSurfaceTextureListener(this);
    setContentView(R.layout.camera_main);
    previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
    mTextureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    previewLayout.addView(mTextureView);

  }

  /**
   * Allocates bitmaps of 360x480 RGB_565 until the ring holds 80, whatever width and height are
   * passed in.
   */
  private void initializeVideoFrames(int width,int height)
  {
    // Starting from the current size means repeat calls only top the ring up to 80 and never grow
    // it past that.
    for(int i=bitmapFrames.size();i<80;i++)
    {
      Bitmap bmp = Bitmap.createBitmap(360,480, Bitmap.Config.RGB_565);
      bitmapFrames.add(bmp);
    }


  }
  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // Camera.open() with no id opens the first back-facing camera; the orientation call below
    // receives the CAMERA_FACING_BACK constant as its camera id.
    mCamera = Camera.open();
    Camera.Parameters  cameraParams = mCamera.getParameters();
    cameraParams.setRecordingHint(true);
    cameraParams.set("cam_mode", 1);
    cameraParams.setRotation(0);
    List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
    int previewWidth=0;
    int previewHeight=0;
    // pick the supported preview size with the smallest width
    for(Camera.Size size:sizes)
    {
      // previewWidth == 0 makes the first size the starting candidate; for example, sizes 640x480,
      // 320x240 and 1280x720 end with 320x240.
      if(previewWidth > size.width || previewWidth==0) {
        previewWidth = size.width;
        previewHeight = size.height;
      }
    }

    cameraParams.setPreviewSize(previewWidth, previewHeight);
    // The preview size is passed in, but every ring bitmap is created at a fixed 360x480.
    initializeVideoFrames(previewWidth,previewHeight);
    int finalFpsMin=0;
    int finalFpsMax=20000;
    List<int[]> supportedPreviewFpsRanges=cameraParams.getSupportedPreviewFpsRange();
    // Only a range whose maximum exceeds the current finalFpsMax replaces it, so with no maximum
    // above 20000 the values stay at 0 and 20000.
    for(int[] fpsRange:supportedPreviewFpsRanges) {
      if(fpsRange[1]>finalFpsMax) {
        finalFpsMax=fpsRange[1];
        finalFpsMin=fpsRange[0];
      }
    }
    // For example, a chosen 15000-30000 range leaves finalFpsMax at 29000.
    finalFpsMax=finalFpsMax-1000;
    List<String> focusModes=cameraParams.getSupportedFocusModes();
    // Continuous video focus is set only when the camera lists it; otherwise the default focus
    // mode stays.
    if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
      cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

    mCamera.setParameters(cameraParams);
    setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
    try {
      // Binds the preview to the view's surface texture, so each new camera frame triggers
      // onSurfaceTextureUpdated.
      mCamera.setPreviewTexture(surface);
      mCamera.startPreview();

    } catch (IOException ioe) {
      // Something bad happened
    }
    // Timer loop: the handler belongs to the calling thread's looper, and each run grabs one frame
    // and re-posts itself to keep about 50 ms between grabs.
    final Handler handler = new Handler();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if(frames %80 == 0) {
          // Logs the average milliseconds per frame over the last 80 frames.
          AppUtils.log("FPS", "" + ((System.currentTimeMillis()-normalizedFrameStart)/80));
          normalizedFrameStart=System.currentTimeMillis();
        }
        mTextureView.getBitmap(bitmapFrames.get(frames%bitmapFrames.size()));
        frames++;
        millis = System.currentTimeMillis() - previousTimeMS;
        previousTimeMS = System.currentTimeMillis();
        // For example, 20 ms since the last run gives a 30 ms delay, while 70 ms gives -20, which
        // is raised to 1.
        frameDelay= (int) (50 - millis);
        if(frameDelay < 1) {
          frameDelay = 1;
        }
        handler.postDelayed(this, frameDelay);
      }


    };

  }

  /**
   * Computes the preview rotation from the camera's mounting angle and the display rotation,
   * stores both values in the fields and applies the result; a back camera mounted at 90 with the
   * display at 0 gives (90 - 0 + 360) % 360 = 90, and with the display at 90 it gives 0.
   */
  public void setCameraDisplayOrientation(Activity activity,
                                          int cameraId, Camera camera) {
    CineAssert.assertNotNull(camera);
    Camera.CameraInfo info =
            new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation = activity.getWindowManager().getDefaultDisplay()
            .getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
    }

    cameraOrientation = info.orientation;
    int result = 0;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // For example, a front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0, and
      // the mirror step then keeps 0.
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {  // back-facing
      result = (info.orientation - degrees + 360) % 360;
    }
    currentDisplayRotation = result;
    camera.setDisplayOrientation(currentDisplayRotation);

    Camera.Parameters param = camera.getParameters();
    // Picture rotation stays at 0; only the on-screen preview is turned.
    param.setRotation(0);

    camera.setParameters(param);



  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    // Restarts the preview after a size change without choosing a new preview size.
    mCamera.stopPreview();
    mCamera.startPreview();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    mCamera.stopPreview();
    mCamera.release();
    // Returning true lets the TextureView release the surface texture itself once the camera is
    // let go.
    return true;
  }
  boolean exiting=false;
  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    // Set by finish; after that, no more frames are copied or counted.
    if(!exiting) {
      // The background step does nothing, and the copy runs later in onPostExecute on the main
      // thread, using frames as it stands then, which the increment below has already advanced.
      new AsyncTask<Void, Integer, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... params) {

          return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
          mTextureView.getBitmap(bitmapFrames.get(frames % bitmapFrames.size()));

        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      if (frames % 80 == 0) {
        // FPS is 1000 divided by the mean gap; for example, 4000 ms over 80 frames gives 50 ms per
        // frame and 20.0 FPS.
        float fps = 1000.0f / (((float) (System.currentTimeMillis() - normalizedFrameStart)) / 80.0f);
        // No toast at frame 0, because that window had no earlier start.
        if(frames!=0)
        Toast.makeText(this, "FPS: " + fps, Toast.LENGTH_SHORT).show();
        AppUtils.log("FPS", "" + fps);
        normalizedFrameStart = System.currentTimeMillis();
      }
      frames++;
    }
  }
 /**
  * Guards finish so that the hand-off and the new activity happen only once, even if finish is
  * called again.
  */
 boolean once=false;
  @Override
  public void finish() {
    exiting=true;
    if(!once) {
      File stubFile = null;
      try {
        // Empty stub file in the video cache directory; its path is what the create screen
        // receives.
        stubFile = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
        stubFile.createNewFile();
      } catch (ExternalMediaException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Hands over the ring as filled so far, in slot order, which differs from capture order once
      // more than 80 frames have been taken.
      CinemagraphGenerator.getInstance().setBitmapList(bitmapFrames);
      // Without the cache directory there is no stub file, and no create screen is opened.
      if (stubFile != null)
        CineIntentManager.startCreateCinemagraphActivity(this, stubFile.getPath(), false);
      super.finish();
      once=true;
    }
  }

  /**
   * A TextureView whose size-change hook only writes a log entry.
   */
  class MyTextureView extends TextureView{
    public MyTextureView(Context context)
    {
      super(context);
    }

    @Override
    public void onSizeChanged(int w,int h, int oldw, int oldh)
    {
      AppUtils.log("");
    }
  }
}
