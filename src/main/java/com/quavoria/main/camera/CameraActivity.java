/*
 * Runs a hold-to-record capture screen. It opens the selected camera, shows its preview, and
 * records frames through CineFrameRecorder and sound through AudioRecorder while the capture
 * button or the preview is held down. Held segments add up into one clip. When the frame limit is
 * reached or Next is tapped, the frames become bitmaps. These are passed to the
 * CinemagraphGenerator singleton along with the measured frame rate, rotation, audio and clip
 * count, then saved to a cache file before the create screen opens. onResume builds the camera and
 * preview and onPause releases them. The screen also handles first-time hints, video import, the
 * torch, the front/back switch and a new-content badge.
 */
package com.quavoria.main.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FontButton;
import android.widget.FontTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.CinemagraphDataSourceDelegate;
import com.quavoria.main.FragmentationManager;
import com.quavoria.main.R;
import com.quavoria.main.Range;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.quavoria.utils.GAWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * isRecording, cameraToUse and isCapturingFirstTime are not declared here, so they come from
 * BaseCameraActivity; this class both reads and writes them.
 */
public class CameraActivity extends BaseCameraActivity {
    private static final String TAG = "CameraActivity";
    /**
     * Static, so the value is shared by every instance. setCameraDisplayOrientation writes it and
     * reset() sets it back to 0.
     */
    private static int currentDisplayRotation = 0;
    private Button cameraToggle = null;
    /**
     * Read once when the activity is constructed. A value below 2 hides the camera switch button.
     */
    private final int numCameras = Camera.getNumberOfCameras();
    /**
     * The sensor mounting angle taken from CameraInfo in setCameraDisplayOrientation;
     * getOrientationHint adds the device orientation to it.
     */
    private int cameraOrientation;
    private CameraPreview mPreview;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * Set to null by finish(). reset() frees the old recorder's native buffer and builds a new
     * one.
     */
    private CineFrameRecorder frameRecorder;
    private FrameLayout previewLayout;
    // Progress bar and associated timing data
    private ProgressBar timerProgressBar;
    // flag for orientation hint
    private int cineOrientation = -1;
    /**
     * Also receives recordingTouchListener, so holding either this button or the preview records.
     */
    private FontButton captureButton;
    // toggle for flashlight
    private ToggleButton torchToggle;
    private ImageButton importButton;
    /**
     * Milliseconds summed over every held segment. endActivity divides the frame count by this
     * value to get the recorded FPS.
     */
    private int totalTimeRecorded = 0;
    private long timeRecordingStarted;
    /**
     * Zero means no switch has happened yet, so the 1500 ms debounce lets the first click through.
     */
    private long timeCameraToggleLastClicked = 0;
    private Camera.Size optimalSize;
    private CameraOrientationEventListener cameraOrientationEventListener;
    /**
     * Null until onCreateOptionsMenu runs; until then updateFrameProgress does nothing.
     */
    private MenuItem nextMenuItem;
    /**
     * Only found when the custom action bar is inflated in start-in-capture mode, otherwise null.
     * setNewContentBadge catches the resulting NullPointerException.
     */
    private FontTextView txtNewContentBadge;
    // Audio Recorder
    private AudioRecorder recorder = new AudioRecorder();
    // number of times recording was started, passed on to the generator
    private int clipNum = 0;
    // current position of the timerProgressBar
    private int progressAmt;
    // first-time hint views and the current hint stage
    private FontTextView txtHint, txtHintNext;
    /**
     * Step in the first-time hint sequence driven by updateHints: 0 means not yet shown, 1 to 5
     * follow the scripted steps, and higher values only toggle visibility.
     */
    private int hintsStage;
    private boolean hasTouchedScreen = false, hasTouchedCaptureButton = false;




    /**
     * Puts the screen back in its just-created state so a new capture can start in the same
     * activity. onActivityResult calls it when the generator screens come back without RESULT_OK.
     * The camera itself is rebuilt by onResume, not here.
     */
    private void reset() {
        this.recorder = new AudioRecorder();
        // The old recorder's native buffer is freed before its reference is dropped. A new
        // recorder is needed because CameraPreview receives the recorder when setupCamera builds
        // it.
        if (frameRecorder != null)
            frameRecorder.freeNativeBuffer();
        this.frameRecorder = new CineFrameRecorder(new CineFrameRecorder.FrameCaptureCallback() {
            public void onFrameCaptured(int totalFramesAdded) {
                updateFrameProgress(totalFramesAdded);

            }
        });
        hasTouchedScreen = false;
        hasTouchedCaptureButton = false;
        timeCameraToggleLastClicked = 0;
        totalTimeRecorded = 0;
        clipNum = 0;
        progressAmt = 0;
        // setupCamera recomputes this on the next onResume, which follows onActivityResult in the
        // Android lifecycle.
        currentDisplayRotation = 0;
        timerProgressBar.setProgress(progressAmt);
        timerProgressBar.setVisibility(View.GONE);
        // Running the setup methods again finds the views and re-applies the listeners and the
        // starting visibility of every control.
        setupCaptureButton();
        setupCameraToggleButton();
        setupTorchToggleButton();
        setupImportButton();
        // Setting -1 makes the next press compute a fresh orientation hint instead of reusing the
        // one from the last capture.
        cineOrientation = -1;
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // Created before onResume calls setupCamera, because the preview is given this recorder.
        // Each captured frame reports its running total to updateFrameProgress.
        frameRecorder = new CineFrameRecorder(new CineFrameRecorder.FrameCaptureCallback() {
            public void onFrameCaptured(int totalFramesAdded) {
                updateFrameProgress(totalFramesAdded);

            }
        });
        isCapturingFirstTime = !AppUtils.FactAppUser().hasSeenCaptureTutorial();

        setupActionBar();

        setContentView(R.layout.camera_main);

        previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        timerProgressBar = (ProgressBar) findViewById(R.id.capture_progress_bar);
        // 10000 steps give fine resolution: a frame count at half of MAX_FRAMES shows as progress
        // 5000.
        timerProgressBar.setMax(10000);
        timerProgressBar.setVisibility(View.GONE);

        setupCaptureButton();
        setupCameraToggleButton();
        setupTorchToggleButton();
        setupImportButton();

        // Starting from stage 0 shows the first hint when the tutorial has not been seen, and
        // returns stage 1.
        hintsStage = updateHints(0, 0);

        // Only created here; onResume enables it and onPause disables it.
        this.cameraOrientationEventListener = new CameraOrientationEventListener(this);

        // The badge starts hidden and is shown only when the asynchronous refresh in
        // trySetNewContentBadge finds new items.
        setNewContentBadge(0, false);
        trySetNewContentBadge();
    }

    /**
     * Called with the recorder's running frame total. Any frames enable Next and show the bar, and
     * zero frames hide both. Progress equals frames / MAX_FRAMES × 10000.
     */
    public void updateFrameProgress(long countCalled) {
        if(nextMenuItem != null && timerProgressBar != null){

            if (countCalled > 0)       {
                timerProgressBar.setVisibility(View.VISIBLE);
                nextMenuItem.setEnabled(true);
            }
            else      {
                timerProgressBar.setVisibility(View.GONE);
                nextMenuItem.setEnabled(false);
            }

            // Float division keeps the fraction. For example, a quarter of MAX_FRAMES gives 0.25 ×
            // 10000 = 2500.
            progressAmt = (int) (((float)countCalled / CineFrameRecorder.MAX_FRAMES) * timerProgressBar.getMax());
            timerProgressBar.setProgress(progressAmt);
            // At the frame limit the current segment is closed as on release, and the capture ends
            // without waiting for the user. Setting isRecording to false first means later frame
            // callbacks cannot call endActivity again.
            if (frameRecorder.getTotalFrames() >= CineFrameRecorder.MAX_FRAMES  && isRecording == true)	{
                isRecording = false;
                totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
                endActivity();
            }
        }
    }

    /**
     * In start-in-capture mode, a custom bar view holds a clickable logo that behaves like Back,
     * plus the badge. Otherwise the standard up navigation with logo and title is used.
     */
    private void setupActionBar() {
    	ActionBar bar = this.getActionBar();
        if (AppUtils.FactAppData().isStartInCapture()) {
            View customBarView = getLayoutInflater().inflate(R.layout.actionbar_capture, null);
            customBarView.findViewById(R.id.actionbar_logo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with Back, the logo does nothing until the preview reports that it is
                    // ready.
                    if (mPreview != null && mPreview.isReady()) {
                        abandonCapture(true);
                        finish();
                    }
                }
            });
            this.txtNewContentBadge = (FontTextView) customBarView.findViewById(R.id.new_content_badge);

            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(customBarView);
        }
        else {
    	bar.setDisplayHomeAsUpEnabled(true);
    	bar.setDisplayShowHomeEnabled(true);
    	bar.setDisplayUseLogoEnabled(true);
    	bar.setDisplayShowTitleEnabled(true);
        }
        AppUtils.setActionbarToCreationTheme(bar, this.getResources());    
    }

    /**
     * Reports whether any frame had been captured before the user left, turns the torch off, and
     * clears the need-to-show-hint flag when goToMainActivity is true. Analytics errors are logged
     * so they cannot stop the cleanup.
     */
    private void abandonCapture(boolean goToMainActivity) {
        try {
            boolean hasStartedCapture = this.frameRecorder != null && this.frameRecorder.getTotalFrames() > 0;
            if (hasStartedCapture) {
                QuavoriaApplication.getMixPanelWrapper().trackInterruptedCreate("capture");
            }
            else {
                QuavoriaApplication.getMixPanelWrapper().trackDismissedCaptureScreenNoRecording();
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }

        this.toggleFlashlight(false);

        if (goToMainActivity) {
            AppUtils.FactAppData().setNeedToShowHint(false);
        }
    }

    /**
     * A small state machine: takes the current stage and a touch action and returns the next
     * stage. Example: stage 0 shows hint 1 → 1; DOWN → recording text, 2; UP → hint 2, 3; DOWN →
     * 4; UP → hint 3 plus the next hint, 5. After that, DOWN hides both hints and UP shows only
     * the next hint, and every step adds one.
     */
    private int updateHints(int hintsStage, int action) {
        if(this.txtHint == null)
            this.txtHint = (FontTextView) this.findViewById(R.id.text_hint);
        if(this.txtHintNext == null)
            this.txtHintNext = (FontTextView) this.findViewById(R.id.text_hint_next);

        // When the tutorial has been seen, only the main hint is hidden and the stage is returned
        // unchanged.
        if (!isCapturingFirstTime) {
            this.txtHint.setVisibility(View.GONE);
        }
        else if (hintsStage < 0) {
            this.txtHint.setVisibility(View.GONE);
            this.txtHintNext.setVisibility(View.GONE);
        }
        else if(hintsStage == 0) {
            this.txtHint.setVisibility(View.VISIBLE);
            this.txtHint.setText(getResources().getString(R.string.hint_stage1));
            hintsStage++;
        }
        else {
            switch(action) {
            case MotionEvent.ACTION_DOWN:
                if(hintsStage == 1 || hintsStage == 3) {
                    this.txtHint.setText(getResources().getString(R.string.hint_recording));
                    hintsStage++;
                }
                else if (hintsStage > 4) {
                    this.txtHint.setVisibility(View.GONE);
                    this.txtHintNext.setVisibility(View.GONE);
                    hintsStage++;
                }   
                break;
            case MotionEvent.ACTION_UP:
                if(hintsStage == 2) {
                    this.txtHint.setText(getResources().getString(R.string.hint_stage2));
                    hintsStage++;
                }
                else if(hintsStage == 4) {
                    this.txtHint.setText(getResources().getString(R.string.hint_stage3));
                    this.txtHintNext.setVisibility(View.VISIBLE);
                    hintsStage++;
                }
                else if (hintsStage > 4) {
                    this.txtHint.setVisibility(View.GONE);
                    this.txtHintNext.setVisibility(View.VISIBLE);
                    hintsStage++;
                }
                break;
            default:
                break;
            }
        }
        return hintsStage;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

        // Next only works between segments and once more than one frame exists.
        case R.id.camera_next:
            if (!isRecording && frameRecorder.getTotalFrames() > 1) {
                endActivity();
            }
            break;
        case android.R.id.home:
            // Up navigation leaves the screen the same way Back does.
            if (mPreview != null && mPreview.isReady()) {
                abandonCapture(true);
                finish();
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * super is not called, so Back does nothing until the preview is ready. After that it leaves
     * through abandonCapture and finish().
     */
    public void onBackPressed() {
    	if (mPreview != null && mPreview.isReady()) {
            abandonCapture(true);
            finish();
        }
    }

    /**
     * Ends a capture. It stops the preview and audio, computes the frame rate, stores the capture
     * settings in the generator singleton, converts the frames to bitmaps off the UI flow, and
     * then saveFrames writes them out. The generator setters must run before getBitmapsAsync,
     * because the next screens read those values.
     */
    private void endActivity()	{
        // The dialog's maximum starts at the frame count, so onFrameProcessed can report a plain
        // count of processed frames.
        final ProgressDialog progressDialog = AppUtils.getDeterminateProgressDialog(this, frameRecorder.getTotalFrames());
        try {
        	progressDialog.show();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        try {
            mCamera.stopPreview();
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
        captureButton.setPressed(false);
        captureButton.setText(getResources().getString(R.string.capture_btn_hold));
        stopAudioRecording();
        recorder.stopRecorder();
        recorder.getReversedAudioBuffers();
        AppUtils.FactAppUser().setHasSeenCaptureTutorial(true);
        // Stage 5 with action 0 (ACTION_DOWN) takes the "hide both hints" branch, so no hint stays
        // on screen over the progress dialog.
        hintsStage = updateHints(5, 0);
        final int totalFrames = frameRecorder.getTotalFrames();
        final float timeRecordedInSeconds = totalTimeRecorded / 1000.0f;
        // Example: 120 frames over 6000 ms gives 120 / 6.0 = 20 fps. This is float division, so
        // zero recorded time gives Infinity or NaN rather than an exception.
        float recordedFPS = totalFrames / timeRecordedInSeconds;
        // Read before toggleFlashlight(false) below, which unchecks the toggle and would otherwise
        // always report false.
        final boolean isTorchActive = torchToggle.isChecked();
        final boolean frontCamera = cameraToUse == Camera.CameraInfo.CAMERA_FACING_FRONT;


        toggleFlashlight(false);

        AppUtils.showToast(this, "FPS:" + recordedFPS, Toast.LENGTH_SHORT);
        try{
            GAWrapper.sendEvent( this, "Creation", "FPS Captured", "" + Math.round(recordedFPS), Math.round( recordedFPS ));
            GAWrapper.sendEvent( this, "Creation", "Total Frames", "" + totalFrames, totalFrames );
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }

        // The recorded rate, the value 20.0 and the duration go to the recorder. Its result is the
        // frame rate the generator is given.
        float adjustedFps = frameRecorder.adjustFPS(recordedFPS, 20.0f, timeRecordedInSeconds);
        // Set again from the recorder's current frame count after adjustFPS has run.
        progressDialog.setMax(frameRecorder.getTotalFrames());
        CinemagraphGenerator.getInstance().setRecordedFps(adjustedFps);
        CinemagraphGenerator.getInstance().setRotation(frameRecorder.getOrientation());
        CinemagraphGenerator.getInstance().setAudio(recorder);
        CinemagraphGenerator.getInstance().setNumberOfClips(clipNum);
        final long startedGeneratingFrames = System.currentTimeMillis();

        frameRecorder.getBitmapsAsync(new CineFrameRecorder.Callback() {
            @Override
            public void onProcessed(ArrayList<Bitmap> results) {
                try {
                    boolean isLandscape = false;
                    // The first bitmap decides landscape (wider than tall) for analytics. An empty
                    // list throws here and is caught by the surrounding block.
                    if (results.get(0).getWidth() > results.get(0).getHeight()) {
                        isLandscape = true;
                    }
                    QuavoriaApplication.getMixPanelWrapper().trackRecordTime(timeRecordedInSeconds, isTorchActive, frontCamera, isLandscape);
                }
                catch (Exception ex) {
                    AppUtils.logException(ex);
                }

                try {
                    // Both timings are measured from the same start. The first is taken before the
                    // bitmaps are stored and the second after.
                    long endedConvertingFrames = System.currentTimeMillis() - startedGeneratingFrames;
                    GAWrapper.sendTiming(CameraActivity.this, "Creation", endedConvertingFrames, "Converting frames", "" + totalFrames);
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
                // save the bitmaps in CinemagraphGenerator so we can access them again later
                CinemagraphGenerator.getInstance().setBitmapList(results);

                try {
                    long endedGeneratingFrames = System.currentTimeMillis() - startedGeneratingFrames;
                    GAWrapper.sendTiming(CameraActivity.this, "Creation", endedGeneratingFrames, "Generating frames", "" + totalFrames);
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }

                saveFrames(progressDialog);
            }
            @Override
            public void onFrameProcessed(int totalFramesProcessed, int totalFrames) {
                progressDialog.setProgress(totalFramesProcessed);
            }
        });
    }

    /**
     * Writes the generated bitmaps to a file named temp.dat in the final video cache directory,
     * then hands that file to the create screen. createNewFile leaves an existing file in place.
     * Failing to reach the directory or create the file dismisses the dialog and closes the camera
     * screen.
     */
    private void saveFrames(final ProgressDialog progressDialog)	{
        progressDialog.show();
        File f = null;
        try {
            f = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat" );
            f.createNewFile();
        } catch (ExternalMediaException e1) {
            AppUtils.dismissDialog(progressDialog);
            finish();
            e1.printStackTrace();
            return;
        } catch (IOException e1) {
            AppUtils.dismissDialog(progressDialog);
            finish();
            e1.printStackTrace();
            return;
        }
        CinemagraphGenerator.getInstance().saveOriginalFramesAsync(
                CinemagraphGenerator.getInstance().getBitmapList(), f, false, new CinemagraphGenerator.Callback() {
                    @Override
                    public void onProgress(Integer percentage) {
                        progressDialog.setProgress(percentage);
                    }
                    @Override
                    public void onComplete(boolean success, File file) {
                        // The next activity is started before the dialog is dismissed. Frames that
                        // could not be written close the camera as the failures above do.
                        if (success)
                            CineIntentManager.startCreateCinemagraphActivity(CameraActivity.this, file.getPath(), false);
                        else
                            finish();
                        AppUtils.dismissDialog(progressDialog);
                    }
                    @Override
                    public void anchorHasBeenProcessed() {
                    }
                }
                );

    }

    /**
     * Every exit through finish() frees the recorder's native buffer. Nulling the field stops the
     * touch listener, which checks for null, from starting a recording afterward.
     */
    @Override
    public void finish() {
    	if (frameRecorder != null)
    		frameRecorder.freeNativeBuffer();
    	frameRecorder = null;
    	super.finish();
    }

    /**
     * Opens cameraToUse, configures it and rebuilds the preview. onResume and the camera switch
     * call it, and any camera already open is released first. If no camera can be opened, the
     * activity finishes.
     */
    private void setupCamera()	{
        if (mCamera != null)
            mCamera.release();
        mCamera = getCameraInstance();
        if(mCamera == null)	{
            finish();            
        }
        else {
            Camera.Parameters cameraParams = mCamera.getParameters();
            optimalSize = getVideoSize();
            cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
            cameraParams.setRecordingHint(true);
            cameraParams.set("cam_mode", 1);

            // The torch button is shown only when the camera reports a flash mode and
            // FragmentationManager does not exclude the device.
            if (cameraParams.getFlashMode() == null || FragmentationManager.flashlightDoesNotWorkForDevice()) {
                torchToggle.setVisibility(View.GONE);
            }
            else {
                torchToggle.setVisibility(View.VISIBLE);
            }

            // Continuous-video focus is preferred, EDOF comes next, and if neither is supported
            // the camera's own default is kept.
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                     cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                }
            mCamera.setParameters(cameraParams);
            // Runs after setParameters so that the rotation parameter it sets is not overwritten
            // by the earlier parameter object.
            setCameraDisplayOrientation(CameraActivity.this, cameraToUse, mCamera);
            if(mPreview != null)
            	previewLayout.removeView(mPreview);
            toggleFlashlight(false);
            // Tell the camera to start
            try {
	            mCamera.startPreview();
            } catch(Exception e) {
            	if(e != null) {
                    AppUtils.log(e.getMessage());
            		finish();
            	}
            }
            mPreview = new CameraPreview ( CameraActivity.this, mCamera, frameRecorder );
            previewLayout.addView(mPreview);
            // The same listener is on the capture button, so holding anywhere on the preview also
            // records.
            mPreview.setOnTouchListener(recordingTouchListener);
        }
    }

    /**
     * Asks for the closest 4:3 size no smaller than 480×360 that suits both preview and video.
     * When none is found, it falls back to the camera's preferred preview size for video.
     */
    private Camera.Size getVideoSize()  {
    	Camera.Parameters cameraParams = mCamera.getParameters();
        List<Camera.Size> psizes = cameraParams.getSupportedPreviewSizes();
        List<Camera.Size> vsizes = cameraParams.getSupportedVideoSizes();
        Camera.Size optimalSize = getOptimalPreviewSize(psizes, vsizes, 480, 360);
        if(optimalSize == null)
            optimalSize = cameraParams.getPreferredPreviewSizeForVideo();
        return optimalSize;
    }

    // Attach the recording touch listener to the capture button
    private void setupCaptureButton()	{
		// Looked up again on every call because reset() runs the setup methods again.
		captureButton = (FontButton) findViewById(R.id.button_capture);
        captureButton.setOnTouchListener( recordingTouchListener );
    }
    
    // the primary capture controls
    private final View.OnTouchListener recordingTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN starts a segment and UP ends it. Returning false for DOWN while already
			// recording, or after finish(), tells Android this listener takes no further part in
			// that gesture.
			boolean handled = true;
            int action = event.getAction();
			if ( action == MotionEvent.ACTION_DOWN) {
				if(!isRecording && frameRecorder != null)	{

                    try {
                        // Analytics record once per screen session whether the user first held the
                        // button or the preview. Both flags are cleared in reset().
                        boolean didTouchCaptureButton = v.getId() == R.id.button_capture;
                        if (didTouchCaptureButton) {
                            if (!hasTouchedCaptureButton) {
                                QuavoriaApplication.getMixPanelWrapper().trackDidHoldButtonToRecord();
                            }
                            hasTouchedCaptureButton = true;
                        }
                        else {
                            if (!hasTouchedScreen) {
                                QuavoriaApplication.getMixPanelWrapper().trackDidHoldScreenToRecord();
                            }
                            hasTouchedScreen = true;
                        }
                    }
                    catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                    System.gc();
                    startAudioRecording();
                    isRecording = true;
					timeRecordingStarted = System.currentTimeMillis();
					// The orientation is fixed at the first press and reused for every later
					// segment, so all clips share one rotation until reset() clears it.
					if(cineOrientation == -1)
						cineOrientation = getOrientationHint();
					frameRecorder.setOrientation(cineOrientation);
					// The switch, import and torch controls are hidden while recording, so none of
					// them can change the camera mid-segment.
					cameraToggle.setVisibility(View.GONE);
                    importButton.setVisibility(View.GONE);
					torchToggle.setVisibility(View.GONE);

                    captureButton.setPressed(true);
                    captureButton.setText(CameraActivity.this.getResources().getString(R.string.capture_btn_recording));
                    hintsStage = updateHints(hintsStage, action);
                    // Counts held segments. endActivity passes the count to the generator as the
                    // number of clips.
                    clipNum++;
				} else {
					handled = false;
				}
			} else if (action == MotionEvent.ACTION_UP) {
                captureButton.setText( CameraActivity.this.getResources().getString(R.string.capture_btn_hold) );
                captureButton.setPressed(false);
				// Time is added only while still recording. updateFrameProgress may already have
				// closed the segment at the frame limit and added its time.
				if(isRecording == true)	{
                    totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
				}
				isRecording = false;
                // A static flag on CineFrameRecorder that is cleared on each release.
                CineFrameRecorder.hasRecordedFirstFrame = false;
                hintsStage = updateHints(hintsStage, action);
                stopAudioRecording();
			} else {
				handled = false;
			}
			return handled;
		}
    };

    /**
     * Unlike stopping, starting is not wrapped, so an exception from start reaches the touch
     * listener.
     */
    private void startAudioRecording() {
        this.recorder.start();
    }

    /**
     * Errors are logged and not thrown, because stop is called from release, onPause and
     * endActivity even when no recording is running.
     */
    private void stopAudioRecording() {
        try {
            this.recorder.stop();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void setupCameraToggleButton() {
        cameraToggle = (Button) findViewById(R.id.btn_cameraToggle);

        // With fewer than two cameras there is nothing to switch to, so no click listener is set.
        if(this.numCameras < 2)	{
            cameraToggle.setVisibility(View.GONE);        
        } else {
            cameraToggle.setVisibility(View.VISIBLE);
            cameraToggle.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // Debounced to one switch per 1500 ms. Clicks at t and t+1000 run only the
                    // first; a click at t+1500 runs. Switching is also refused while recording.
                    if (!isRecording &&
                            System.currentTimeMillis() - timeCameraToggleLastClicked >= 1500) {
                        // The torch is turned off while the current camera is still open, before
                        // setupCamera releases it.
                        toggleFlashlight(false);
                        timeCameraToggleLastClicked = System.currentTimeMillis();
                        if (cameraToUse == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraToUse = Camera.CameraInfo.CAMERA_FACING_BACK;
                        } else {
                            cameraToUse = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        }
                        setupCamera();
                    }
                }

            });
        }
    }

    /**
     * The torch starts hidden. setupCamera shows it once it knows the open camera has a flash.
     */
    private void setupTorchToggleButton() {
        torchToggle = (ToggleButton) findViewById(R.id.btn_torchToggle);
        torchToggle.setVisibility(View.GONE);
        torchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean turnOn) {
                if (mCamera != null)
                    toggleFlashlight(turnOn);
            }
        });
    }

    /**
     * Import is offered only on API 17 (JELLY_BEAN_MR1) and above. The torch is turned off before
     * the chooser opens.
     */
    private void setupImportButton() {
        importButton = (ImageButton) findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlashlight(false);
                CineIntentManager.importVideoIntentChooser(CameraActivity.this);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            importButton.setVisibility(View.VISIBLE);
        }
        else {
            importButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the toggle and the camera's flash mode in step. If setting the mode throws, the box is
     * flipped back so it does not show a state the camera refused.
     */
    private void toggleFlashlight(boolean turnOn)	{
        if(torchToggle.isChecked() != turnOn)
            torchToggle.setChecked(turnOn);
        if(turnOn)	{
            try	{
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);
            } catch (Exception e) {
                torchToggle.setChecked(false);
            }
        } else {
            try	{
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            } catch (Exception e) {
                torchToggle.setChecked(true);
            }
        }
    }

    /**
     * Counts above 9 show as "9+". A count of 0 keeps the previous text and relies on visible
     * being false to hide the badge.
     */
    private void setNewContentBadge(int nContent, boolean visible) {
        try {
            if (nContent > 9) {
                this.txtNewContentBadge.setText("9+");
            }
            else if (nContent > 0) {
                    this.txtNewContentBadge.setText(Integer.toString(nContent));
            }
            this.txtNewContentBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        catch (NullPointerException npe) {}
    }

    /**
     * Only in start-in-capture mode, where the badge exists. Refreshes the remote home feed and
     * counts the items the user has not seen.
     */
    private void trySetNewContentBadge() {
        if (AppUtils.FactAppData().isStartInCapture()) {
            CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome, AppUtils.FactAppUser()).refresh(new CinemagraphDataSourceDelegate() {
                @Override
                public void dataSource(CinemagraphDataSource ds, Range added, Range removed) {
                    int nLastSeen = 0;
                    int nNewCines = 0;
                    String lastSeenInHomeFeed = AppUtils.FactAppData().getLastSeenCineInHomeFeed();
                    // Counts feed items ahead of the last-seen id. If it sits at index 3,
                    // nLastSeen is 3; if it is absent, the whole list is counted.
                    if (lastSeenInHomeFeed != null) {
                        for (Cinemagraph cine : ds.cinemagraphs) {
                            if (lastSeenInHomeFeed.equals(cine.objectId)) {
                                break;
                            }
                            ++nLastSeen;
                        }
                        nNewCines = nLastSeen;
                        ArrayList<Cinemagraph> syncingCines = AppUtils.FactAppData().getSynchingCinemagraphs();
                        if (syncingCines != null) {
                            for (Cinemagraph cine : syncingCines) {
                                // Adds syncing cinemagraphs that are not Done, unless their
                                // original id is waiting for deletion. One with no original id
                                // always counts.
                                if (cine.syncState != Cinemagraph.SyncState.Done && (cine.getOriginalObjectId() == null || !AppUtils.FactAppData().getDeletePendingCineIds().contains(cine.getOriginalObjectId())))
                                    ++nNewCines;
                            }
                        }
                    }
                    else {
                        // With no last-seen id stored, the whole feed counts as new and syncing
                        // items are not added.
                        nNewCines = ds.cinemagraphs.size();
                    }

                    setNewContentBadge(nNewCines, nNewCines > 0);
                }
                @Override
                public void failedToInsertCinemagraphsForDataSource(CinemagraphDataSource ds) {
                    setNewContentBadge(0, false);
                }
                @Override
                public void failedToInsertCinemagraphsStorage(CinemagraphDataSource ds, String error) {
                    setNewContentBadge(0, false);
                }
            });
        }
    }
    
    /**
     * Keeps preview sizes whose width/height equals the desired ratio exactly as a float. When
     * video sizes are given, it narrows them to sizes in both lists, falling back to the
     * ratio-only list if that is empty. It then picks the size at least as large in both
     * dimensions with the smallest |Δw|+|Δh|.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> psizes, List<Camera.Size> vsizes, int desiredWidth, int desiredHeight) {
        int closestDelta = 100000;
        Camera.Size closestSize = null;
        List<Camera.Size> sizes = new ArrayList<Camera.Size>();
        float aspectRatio = (float)desiredWidth / desiredHeight;
        List<Camera.Size> correctAspectRatioSizes = new ArrayList<Camera.Size>();
        for(Camera.Size size : psizes)	{
        	if((float)size.width/size.height == aspectRatio)	{
        		correctAspectRatioSizes.add(size);
        	}
        }
        if(vsizes != null)
        for(Camera.Size size : correctAspectRatioSizes)	{
        	for(Camera.Size vsize : vsizes)	{
        		if(size.equals(vsize))
        			sizes.add(size);
        	}
        }
        if(sizes.size() == 0)
        	sizes = correctAspectRatioSizes;
        for(Camera.Size size : sizes)	{
            if (size.width >= desiredWidth && size.height >= desiredHeight) {
                // Example for 480×360: 640×480 gives 160+120 = 280 and 800×600 gives 560, so
                // 640×480 wins, and 480×360 itself gives 0.
                final int delta = Math.abs(size.width - desiredWidth ) + Math.abs(size.height - desiredHeight);
                if (delta < closestDelta) {
                    closestDelta = delta;
                    closestSize = size;
                }
            }
        }

        // Null is returned with a toast. getVideoSize then falls back to the preferred video
        // preview size.
        if (closestSize == null) 
        	AppUtils.showToast(this, "no compatable size found", Toast.LENGTH_LONG);
        return closestSize;
    }


    /**
     * Adds the sensor angle to the quantized device angle. Example: a sensor at 90 with the device
     * at 270 gives 360 % 360 = 0. An unknown device orientation (-1) counts as 0.
     */
    private int getOrientationHint()	{
        int deviceOrientation = -1;
    	if(this.cameraOrientationEventListener != null)
    		deviceOrientation = this.cameraOrientationEventListener.currentOrientation;
        if(deviceOrientation == -1)
        	deviceOrientation = 0;
        return (cameraOrientation + deviceOrientation) % 360;
    }

    /**
     * Returns null on failure after showing a toast; setupCamera then finishes the activity.
     */
    private Camera getCameraInstance()	{
        Camera c = null;
        try {
            c = Camera.open(cameraToUse);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            AppUtils.log(TAG,  e.getLocalizedMessage());
            AppUtils.showToast(this.getApplicationContext(), "Failed to obtain camera - is flashlight on?", Toast.LENGTH_LONG);
        }
        return c;
    }

    // standardized Android lifecycle method
    @Override
    protected void onPause() {
        super.onPause();
        // The torch is turned off while the camera is still open, because releaseCamera below
        // drops it.
        toggleFlashlight(false);
        // An open segment is closed as on release, so a press interrupted by pausing still counts
        // its time.
        if(isRecording == true)	{
            totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
            isRecording = false;
        }
        // Must come before releaseCamera: releaseMediaRecorder calls lock() on the camera, which
        // needs the camera still held.
        releaseMediaRecorder();
        releaseCamera();
        stopAudioRecording();
        recorder.stopRecorder();
        if(this.cameraOrientationEventListener != null)
        	this.cameraOrientationEventListener.disable();
    }

    // standardized Android lifecycle method
    @Override
    protected void onResume() {
        super.onResume();
        // A release that happened while paused never reached the touch listener, so the recording
        // state and button are forced back to idle.
        isRecording = false;
        try {
            this.captureButton.setPressed(false);
            this.captureButton.setText(this.getResources().getString(R.string.capture_btn_hold));
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
        setupCamera();
        if(this.cameraOrientationEventListener != null)
        	this.cameraOrientationEventListener.enable();
        // this is necessary to get the hardware volume controls to control
        // media stream volume instead of the default, which is ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // clean up tmp objects 
    private void releaseMediaRecorder() {
        // Resets and releases the recorder, then locks the camera so this process keeps control of
        // it.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    // clean up tmp objects
    private void releaseCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before release so no more frames are delivered to
            // the recorder.
            mCamera.setPreviewCallback(null);
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }
    
    /**
     * Uses the standard Camera display rotation formula. Back camera: (sensor − display + 360) %
     * 360, so sensor 90 with ROTATION_0 gives 90. Front camera: (sensor + display) % 360, then
     * mirrored as (360 − r) % 360, so sensor 270 with ROTATION_0 gives 270, then 90.
     */
    private void setCameraDisplayOrientation(Activity activity,
            int cameraId, android.hardware.Camera camera) { 
        CineAssert.assertNotNull(camera);
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation(); 
        int degrees = 0; 
        switch (rotation) { 
            case Surface.ROTATION_0: degrees = 0; break; 
            case Surface.ROTATION_90: degrees = 90; break; 
            case Surface.ROTATION_180: degrees = 180; break; 
            case Surface.ROTATION_270: degrees = 270; break; 
        } 

        // Stored for getOrientationHint, which adds the device angle to it.
        CameraActivity.this.cameraOrientation = info.orientation;

        int result; 
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
            result = (info.orientation + degrees) % 360; 
            result = (360 - result) % 360;  // compensate the mirror 
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360; 
        }
        CameraActivity.currentDisplayRotation = result;
        camera.setDisplayOrientation(CameraActivity.currentDisplayRotation); 
        Camera.Parameters param = camera.getParameters();
        // The parameter rotation is kept at 0; the generator gets its rotation from the recorder's
        // orientation instead.
        param.setRotation(0);
        camera.setParameters(param);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        // Cached so updateFrameProgress can enable Next once frames exist.
        nextMenuItem = menu.findItem(R.id.camera_next);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppUtils.log("activityResult");

        try {
            // A global quit flag closes this screen before any request code is looked at.
            if (CineIntentManager.getQuitAllActivities()) {
                finish();
            }
            else {
                switch (requestCode) {
                case CineIntentManager.SELECT_FRAMES_ACTIVITY_REQUEST_CODE:
                case CineIntentManager.CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE:
                    // A finished creation passes RESULT_OK up and closes. Any other result resets
                    // the screen for a new capture.
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        reset();
                    }
                    break;

                case CineIntentManager.IMPORT_VIDEO_CHOOSER_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        Uri pathToVideo = data.getData();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Keeps only the read and write grants that the chooser's result
                            // actually carries. Failing to persist them is ignored, and the import
                            // goes on.
                            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                getContentResolver().takePersistableUriPermission(pathToVideo, takeFlags);
                            }
                            catch (Exception ex) {
                                // never mind
                            }
                        }
                        CineIntentManager.startSelectFrameActivity(CameraActivity.this, pathToVideo);
                        try {
                            QuavoriaApplication.getMixPanelWrapper().trackImportMovie();
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }
        catch (Exception ex) {
            // Catches any error here, for example a null data intent, so a bad result cannot crash
            // the screen.
            AppUtils.logException(ex);
        }
    }

    /**
     * Camera preview FPS ranges are scaled by 1000, so 20000 means 20 fps. The value is clamped
     * into the supported range: with 7500–15000 supported, the result is {15000, 15000}.
     */
    @Deprecated
    private int[] getFpsRange() {
    	int desiredFPS =  20000;
    	Camera.Parameters cameraParams = mCamera.getParameters();
        int[] fpsRange = new int[2];
        cameraParams.getPreviewFpsRange(fpsRange);
        // clamp the desired fps into the supported preview fps range
        if (fpsRange[0] > desiredFPS) desiredFPS = fpsRange[0];
        else if (fpsRange[1] < desiredFPS) desiredFPS = fpsRange[1];
        fpsRange[0] = desiredFPS;
        fpsRange[1] = desiredFPS;
        return fpsRange;
    }

    /**
     * Rounds the sensor's degree reading to the nearest quarter turn, which getOrientationHint
     * reads. It starts at -1, meaning no reading yet.
     */
    private static class CameraOrientationEventListener extends OrientationEventListener {
        public int currentOrientation = -1;
        public CameraOrientationEventListener(Context context) {
            super(context);
        }
        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings keep the previous value. Example: 300 → 270, 44 → 0, 315 → 0, 100 →
            // 90.
            if (orientation != ORIENTATION_UNKNOWN) {
                if ((orientation >= 315) || (orientation < 45)) {
                    currentOrientation = 0;
                }
                else {
                    if ((orientation >= 225) && (orientation < 315)) {
                        currentOrientation = 270;
                    }
                    else {
                        if ((orientation >= 135) && (orientation < 225)) {
                            currentOrientation = 180;
                        }
                        else {
                            if ((orientation >= 45) && (orientation < 135)) {
                                currentOrientation = 90;
                            }
                        }
                    }
                }
            }
        }
    }
}
