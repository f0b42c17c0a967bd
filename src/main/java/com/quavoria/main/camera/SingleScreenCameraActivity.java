/*
 * Runs a two-stage cinemagraph creation flow. In the capture stage, holding the capture control or
 * the camera preview records frames through CineFrameRecorder and audio through AudioRecorder. In
 * the edit stage, a PlayerView replays those frames with loop, speed, mask and filter controls
 * before posting. endCapture hands the fps, rotation, audio and decoded bitmaps to the shared
 * CinemagraphGenerator, and moveToEditStage then swaps the preview for the player.
 * mCineCreateStage decides what pause, resume, back and home do, and reinitCameraActivity resets
 * everything to a fresh capture. Posting generates the video, and a GIF when Tumblr is on, stores
 * the cine, then opens the landing screen or returns a result, depending on the starting request
 * code.
 */
package com.quavoria.main.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FontEditText;
import android.widget.FontTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.CinemagraphDataSourceDelegate;
import com.quavoria.main.FragmentationManager;
import com.quavoria.main.R;
import com.quavoria.main.Range;
import com.quavoria.main.cineplayer.CaptureControlView;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.cineplayer.DrawMaskControls;
import com.quavoria.main.cineplayer.FilterList;
import com.quavoria.main.cineplayer.LoopRadioButtons;
import com.quavoria.main.cineplayer.LoopType;
import com.quavoria.main.cineplayer.PlayerView;
import com.quavoria.main.cineplayer.SocialBar;
import com.quavoria.main.cineplayer.SpeedControl;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.filters.FilterType;
import com.quavoria.main.landing.TumblrLoginDialogFragment;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.quavoria.utils.GeneratedCinemagraphController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import twitter4j.auth.AccessToken;

public class SingleScreenCameraActivity extends BaseCameraActivity implements CineFrameRecorder.FrameCaptureCallback
{
	/**
	 * Log tag passed to AppUtils.log when opening the camera fails.
	 */
	private static final String TAG = "CameraActivity";
	
	/**
	 * Duration in milliseconds of every panel slide; changeBottomControls spends half of it
	 * sliding out and half sliding back in.
	 */
	private static final long TRANSITION_ANIMATION_LENGTH = 320;
	
	private static final boolean USE_CAPTION_BUTTON = false;
	
	/**
	 * Last value passed to Camera.setDisplayOrientation, written by setCameraDisplayOrientation;
	 * being static, it is shared by every instance of this activity.
	 */
	private static int currentDisplayRotation = 0;
	
	/* State variables */
	
	private enum CineCreateStage
	{
		/**
		 * Recording frames from the live camera preview.
		 */
		STAGE_CAPTURE,
		/**
		 * Reviewing and adjusting the recorded frames in a PlayerView.
		 */
		STAGE_EDIT
	};
	/**
	 * Only moveToEditStage switches this to STAGE_EDIT, and only reinitCameraActivity switches it
	 * back; onPause, onResume, back, home and the logo click all branch on it.
	 */
	private CineCreateStage mCineCreateStage;
	
	/**
	 * Posting progress: set to POST_STAGE_NO on entering edit, POST_STAGE_UPLOAD once the final
	 * video exists, and POST_STAGE_UPDATE when the cine is written to app data.
	 */
	private enum PostCineStage
	{
		/**
		 * Nothing posted yet for the current edit session.
		 */
		POST_STAGE_NO,
		/**
		 * Final video generated; posting still to come.
		 */
		POST_STAGE_UPLOAD,
		/**
		 * Cine added to app data and updated for sharing.
		 */
		POST_STAGE_UPDATE;
	}
	
	/**
	 * Decides how the activity exits: the default code opens the landing screen, any other code
	 * returns a result to the caller.
	 */
	private int mStartRequestCode;
	
	/* UI Elements */
	
	private View.OnTouchListener recordingTouchListener;
	/**
	 * Hidden on single-camera devices and while recording; shown again by reinitCameraActivity.
	 */
	private Button cameraToggle = null;
	/**
	 * Its checked state mirrors the flash mode; toggleFlashlight and the change listener keep the
	 * two in step.
	 */
	private ToggleButton torchToggle;
	private FrameLayout previewLayout;
	/**
	 * Recreated by each setupCamera call and removed when entering edit or finishing.
	 */
	private CameraPreview mPreview;
	/**
	 * Tracks filter rendering progress in the edit stage through PlayerView's
	 * FilterProgressDelegate.
	 */
	private ProgressBar filterProgressBar;
	/**
	 * Recording progress on a 0 to 10000 scale, driven by onFrameCaptured.
	 */
	private ProgressBar timerProgressBar;
	private CaptureControlView mCaptureControl;
	/**
	 * Holds the post and delete buttons; it slides in and out together with the social bar.
	 */
	private FrameLayout containerPostDelete;
	private Button btnPost;
	private Button btnDelete;
	private SocialBar mSocialBar;
	/**
	 * The effects menu item is created disabled and enabled only on entering edit; its icon level
	 * shows which edit panel is up.
	 */
	private MenuItem actionFxItem;
	private MenuItem actionCommentItem;
	private MenuItem actionMuteItem;
	private MenuItem actionUnmuteItem;
	private LinearLayout bottomControls;
	private LinearLayout controlTabContainer;
	/**
	 * Shared by both showProgressDialog overloads and dismissProgressDialog; generation and GIF
	 * progress callbacks also write to it.
	 */
	private ProgressDialog progressDialog;
	
	private LoopRadioButtons loopRadioButtons;
	private SpeedControl speedControl;
	private DrawMaskControls drawMaskControls;
	private FilterList filterList;
	
	/**
	 * Which edit panel is on screen; set to SOCIAL_PANEL when edit starts and flipped by
	 * toggleFxView.
	 */
	private ControlTypeShown currentEditControlShown;
	/**
	 * Exists only in the edit stage; null during capture.
	 */
	private PlayerView playerView;
	private FontEditText edtCaptionBubble;
		 
	/**
	 * The two mutually exclusive edit panels: sharing and post controls, or the effect tabs.
	 */
	private enum ControlTypeShown
	{ SOCIAL_PANEL, VIDEO_EFFECTS };
	
	/**
	 * These flags make each analytics event fire at most once and choose the interruption category
	 * in abandonCaptureNoChance.
	 */
	private boolean hasTouchedScreen = false;
	private boolean hasTouchedCaptureButton = false;
	private boolean hasSeenEffects = false;
	private boolean hasSeenShare = false;
	private boolean viewedEffectsScreen = false;
	private boolean wasCaptionShowing = false;
	/**
	 * First-run tutorial hint, placed above the capture control once its height is known.
	 */
	private FontTextView txtHint;
	private FontTextView txtHintNext;
	/**
	 * Badge on the custom action bar; it stays null when the standard action bar is used.
	 */
	private FontTextView txtNewContentBadge;
	
	/* Capture */
	
	private final int numCameras = Camera.getNumberOfCameras();
	private Camera mCamera;
	private MediaRecorder mMediaRecorder;

	/**
	 * Receives preview frames through CameraPreview. It is nulled on entering edit, so later
	 * touches are ignored, and rebuilt by reinitCameraActivity.
	 */
	private CineFrameRecorder frameRecorder;
	private AudioRecorder recorder = new AudioRecorder();
	
	/**
	 * Negative one means no orientation has been fixed yet. The first clip locks it, and every
	 * later clip reuses it, so all clips share one rotation.
	 */
	private int cineOrientation = -1;

	/**
	 * For example, holds of 1200 ms and 800 ms leave 2000 here; endCapture divides frames by this
	 * to get the fps.
	 */
	private int totalTimeRecorded = 0; // total time recorded, including rest
	private long timeRecordingStarted;  // time when the recording last started
	
	/**
	 * Used to ignore camera switches less than 1500 ms apart.
	 */
	private long timeCameraToggleLastClicked = 0;
	
	/**
	 * Mounting angle of the current camera sensor, taken from CameraInfo in
	 * setCameraDisplayOrientation and added to the device angle in getOrientationHint.
	 */
	private int cameraOrientation;
	private CameraOrientationEventListener cameraOrientationEventListener;
	
	/**
	 * Length of the generated video, divided by 1000 for analytics in postCinemagraph.
	 */
	private long finalVideoLength;
	
	/**
	 * Number of press-and-hold clips in this session. Zero makes endCapture do nothing and lets
	 * dismiss skip the confirmation dialog.
	 */
	private int clipNum = 0;
	
	/**
	 * Filled in loop, speed, mask and filter order; the tab click listener keeps exactly one of
	 * them activated.
	 */
	private final List<ImageButton> controlTabs = new ArrayList<ImageButton>();
	private PostCineStage mPostCineStage = PostCineStage.POST_STAGE_NO;
	
	/**
	 * Current tutorial stage, always replaced by the value updateHints returns.
	 */
	private int hintsStage;
	
	/* Lifecycle methods */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first, so cameraToUse and isRecording are available to the setup
		// below.
		super.onCreate(savedInstanceState);
		
		// With no extra, the default parent code applies, meaning the activity returns to the
		// landing screen rather than to a caller.
		mStartRequestCode = getIntent().getIntExtra("requestCode", CineIntentManager.CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE);
		
		// we need this for enabling the progress indicator in the ActionBar
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// Created before any setupCamera call, because CameraPreview receives this instance to
		// deliver frames into.
		frameRecorder = new CineFrameRecorder(this);
		
		// A user who has not finished capture once sees the hint sequence driven by updateHints.
		isCapturingFirstTime = !AppUtils.FactAppUser().hasSeenCaptureTutorial();
		
		// requestWindowFeature above and this action bar setup both run before setContentView; the
		// window feature must be requested before content is set.
		setupActionBar();
		
		setContentView(R.layout.camera_main_single);
		
		/* Init UI elements */
		
		previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
		
		timerProgressBar = (ProgressBar) findViewById(R.id.capture_progress_bar);
		// Using 10000 steps lets onFrameCaptured show fine progress even when MAX_FRAMES is small.
		timerProgressBar.setMax(10000);
		timerProgressBar.setVisibility(View.GONE);
		
		edtCaptionBubble = (FontEditText) findViewById(R.id.capture_caption_edit);
		
		setupCameraToggleButton();
		setupTorchToggleButton();
		setupCaptureControlView();
		setupBtnPostDelete();
		setupSocialBar();
		setupBottomControls();


		
		txtHint = (FontTextView) findViewById(R.id.text_hint);
		txtHintNext = (FontTextView) findViewById(R.id.text_hint_next);
		// With a first-time user, stage 0 shows the first hint and returns 1; otherwise the hints
		// are hidden and 0 comes back.
		hintsStage = updateHints(0, 0);
		
        /* Capture specific */
        
        cameraOrientationEventListener = new CameraOrientationEventListener(this);
        
        /* Action bar */
        
        setNewContentBadge(0, false);
        
		/* setup */
        
		trySetNewContentBadge();
        
        /* Controller show and hide */
        
        initControlPanelsShow();

        // The camera is not opened here; onResume sees STAGE_CAPTURE and calls setupCamera.
        mCineCreateStage = CineCreateStage.STAGE_CAPTURE;
	}
	
	private void setupActionBar()
	{
		ActionBar bar = getActionBar();
		// In capture-first mode, a custom bar with a logo and new-content badge replaces the
		// home-as-up arrow.
		if (AppUtils.FactAppData().isStartInCapture())
		{
			View customBarView = getLayoutInflater().inflate(R.layout.actionbar_capture, null);
			customBarView.findViewById(R.id.actionbar_logo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// In the capture stage the logo works only after the preview is ready, so the
					// activity cannot be abandoned while the camera is still opening.
					if (mCineCreateStage != CineCreateStage.STAGE_CAPTURE || (mPreview != null && mPreview.isReady()))
					{
						abandonCapture(false);
					}
				}
			});
			
			// The only place the badge view is assigned.
			txtNewContentBadge = (FontTextView) customBarView.findViewById(R.id.new_content_badge);
			
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setCustomView(customBarView);
		}
		else
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
		}
		
		AppUtils.setActionbarToCreationTheme(bar, getResources());
	}
	
	private void setupCameraToggleButton()
	{
		cameraToggle = (Button) findViewById(R.id.btn_cameraToggle);
		// With fewer than two cameras there is nothing to switch to, so the button is hidden and
		// gets no listener.
		if (numCameras < 2)
			cameraToggle.setVisibility(View.GONE);
		else
		{
			cameraToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// ignore toggles that come too soon after the previous one
					if (!isRecording && System.currentTimeMillis() - timeCameraToggleLastClicked >= 1500)
					{
						// The torch belongs to the camera being released, so it is switched off
						// before switching.
						toggleFlashlight(false);
						timeCameraToggleLastClicked = System.currentTimeMillis();
						// Flips between front and back, then setupCamera releases the old camera
						// and opens the new one.
						if (cameraToUse == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							cameraToUse = Camera.CameraInfo.CAMERA_FACING_BACK;
						}
						else
						{
							cameraToUse = Camera.CameraInfo.CAMERA_FACING_FRONT;
						}
						setupCamera();
					}
				}
			});
		}
	}
	
	private void setupTorchToggleButton()
	{
		torchToggle = (ToggleButton) findViewById(R.id.btn_torchToggle);
		// Hidden until setupCamera finds that the camera reports a flash mode and the device is
		// not on the flashlight exclusion list.
		torchToggle.setVisibility(View.GONE);
		torchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Guards against toggles arriving while no camera is open.
				if (mCamera != null)
				{
					toggleFlashlight(isChecked);
				}
			}
		});
	}
	
	private void setupCaptureControlView()
	{
		mCaptureControl = (CaptureControlView) findViewById(R.id.capture_control_view);
		
		mCaptureControl.setDismissVisibility(View.GONE);
		mCaptureControl.setProceedVisibility(View.GONE);
		
		mCaptureControl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removed at once so the margins are computed on the first layout only.
				mCaptureControl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				((FrameLayout.LayoutParams) txtHint.getLayoutParams()).bottomMargin = mCaptureControl.getMeasuredHeight();
				((FrameLayout.LayoutParams) txtHintNext.getLayoutParams()).bottomMargin = (mCaptureControl.getMeasuredHeight()*2)/3;
				((ViewGroup) txtHint.getParent()).requestLayout();
			}
		});
		
		mCaptureControl.setOnCaptureControlListener(new CaptureControlView.OnCaptureControlListener()
		{
			@Override
			public void onProceedClick(Button button)
			{
				// endCapture itself checks the stage, the recording state and whether any clip
				// exists.
				endCapture();
			}
			
			@Override
			public void onDismissClick(Button button)
			{
				// Confirmation is only needed when at least one clip has been recorded and
				// recording is not under way.
				if (clipNum > 0 && !isRecording)
				{
					/* Show dialog asking user if they want to discard */
					
					new AlertDialog.Builder(SingleScreenCameraActivity.this)
						.setTitle(R.string.abandon_creation_dialog_title)
						.setMessage(R.string.abandon_creation_dialog_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								reinitCameraActivity();
							}
						}).setNegativeButton(R.string.no, null).show();
				}
				else
				{
					reinitCameraActivity();
				}
			}
			
			@Override
			public void onCaptureClick(Button button)
			{
			}
		});
		
		// Shared by the capture control and the camera preview, so holding either one records.
		recordingTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// A press while already recording, or after the frame recorder was released
					// for editing, is reported as unhandled.
					if (!isRecording && frameRecorder != null)
					{
						try
						{
							// Distinguishes button holds from screen holds for the once-only
							// analytics events; analytics failures are only logged.
							if (v instanceof Button)
							{
								if (!hasTouchedCaptureButton)
								{
									QuavoriaApplication.getMixPanelWrapper().trackDidHoldButtonToRecord();
								}
								hasTouchedCaptureButton = true;
							}
							else
							{
								if (!hasTouchedScreen)
								{
									QuavoriaApplication.getMixPanelWrapper().trackDidHoldScreenToRecord();
								}
								hasTouchedScreen = true;
							}
						}
						catch (Exception e)
						{
							AppUtils.logException(e);
						}
						
						/* request a garbage collection before recording starts */
						
						System.gc();
						
						// Audio starts before isRecording is set, and the timestamp is taken last,
						// so elapsed time counts from the moment recording is flagged.
						startAudioRecording();
						
						isRecording = true;
						
						timeRecordingStarted = System.currentTimeMillis();
						
						// Only the first clip of a session samples the device orientation; later
						// clips reuse it.
						if (cineOrientation == -1)
						{
							cineOrientation = getOrientationHint();
						}
						
						frameRecorder.setOrientation(cineOrientation);

						// Switching cameras or flash mid-session is not offered once recording
						// begins.
						cameraToggle.setVisibility(View.GONE);
						torchToggle.setVisibility(View.GONE);
						
						mCaptureControl.setCapturePressed(true);
						
						// Advances the tutorial on the press, for example from stage 1 to 2.
						hintsStage = updateHints(hintsStage, event.getAction());
						
						// A non-zero count enables endCapture and the dismiss confirmation.
						clipNum++;
					}
					else
					{
						// we don't know how to handle this - so return unhandled
						handled = false;
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Time is only added if this press actually started recording; both the
					// dismiss and proceed buttons then become usable.
					if (isRecording)
					{
						totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
						
						mCaptureControl.setDismissVisibility(View.VISIBLE);
						mCaptureControl.setProceedVisibility(View.VISIBLE);
					}
					
					// Cleared on every release, even one whose press was ignored.
					isRecording = false;

					// Resets the recorder's static first-frame flag so the next clip starts
					// afresh.
					CineFrameRecorder.hasRecordedFirstFrame = false;

					// Advances the tutorial on release, for example from stage 2 to 3.
					hintsStage = updateHints(hintsStage, event.getAction());
					
					// Audio is stopped per clip; the recorder itself is kept until endCapture or a
					// release call.
					stopAudioRecording();

					mCaptureControl.setCapturePressed(false);
				}
				else
				{
					handled = false;
				}
				
				return handled;
			}
		};
		
		mCaptureControl.setOnTouchListener(recordingTouchListener);
	}
	
	@Override
	public void onFrameCaptured(int newTotalFrames)
	{
		if (timerProgressBar != null)
		{
			// The bar stays hidden until at least one frame exists.
			timerProgressBar.setVisibility(newTotalFrames > 0 ? View.VISIBLE : View.GONE);
			
			// Maps frames to the 10000-step bar; reaching half of MAX_FRAMES gives 5000.
			int progressAmt = (int) (((float) newTotalFrames / CineFrameRecorder.MAX_FRAMES) * timerProgressBar.getMax());
			timerProgressBar.setProgress(progressAmt);
			
			// At the frame limit, capture ends without waiting for release. Time is added and
			// isRecording cleared first, because endCapture refuses to run while recording.
			if (frameRecorder.getTotalFrames() >= CineFrameRecorder.MAX_FRAMES && isRecording)
			{
				totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
				isRecording = false;
				endCapture();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Release the flashlight and, while capturing, the camera
		
		toggleFlashlight(false);
		
		// Closes the open time span so totalTimeRecorded still reflects the clip cut short by the
		// pause.
		if (isRecording)
		{
			totalTimeRecorded += System.currentTimeMillis() - timeRecordingStarted;
			isRecording = false;
		}
		
		// In capture the camera and audio are released so other apps can use them; in edit only
		// playback stops.
		switch (mCineCreateStage)
		{
			case STAGE_CAPTURE:
				releaseCaptureResources();
				break;
			case STAGE_EDIT:
				if (playerView != null)
				{
					playerView.pause();
				}
				break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A press that was in progress when the activity paused is not resumed.
		isRecording = false;
		try
		{
			// The capture button is reset to its unpressed look; any failure is only logged.
			mCaptureControl.setCapturePressed(false);
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
		
		switch (mCineCreateStage)
		{
			case STAGE_CAPTURE:
				// Reopens the camera released in onPause. This is also the first camera open after
				// onCreate.
				setupCamera();
				break;
			case STAGE_EDIT:
				if (playerView != null)
				{
					playerView.resume();
				}
				break;
		}
		
	}
	
	/* Menu */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.camera_menu_single, menu);
		actionFxItem = menu.findItem(R.id.camera_action_fx);
		actionCommentItem = menu.findItem(R.id.camera_action_comment);
		actionMuteItem = menu.findItem(R.id.camera_action_mute);
		actionUnmuteItem = menu.findItem(R.id.camera_action_unmute);
		// Editing actions start disabled or hidden; moveToEditStage enables the effects and mute
		// items.
		actionFxItem.setEnabled(false);
		actionCommentItem.setEnabled(false);
		actionCommentItem.setVisible(false);
		actionMuteItem.setVisible(false);
		actionUnmuteItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Same guard as the logo click. When the preview is not ready yet, the base class
				// handles home.
				if (mCineCreateStage != CineCreateStage.STAGE_CAPTURE || (mPreview != null && mPreview.isReady()))
				{
					abandonCapture(false);
				}
				else
				{
					handled = super.onOptionsItemSelected(item);
				}
				break;
			case R.id.camera_action_fx:
				toggleFxView();
				break;
			case R.id.camera_action_comment:
				// Toggles the caption bubble in or out depending on whether it is shown.
				if (edtCaptionBubble.getVisibility() != View.VISIBLE)
				{
					moveCaptionBubbleIn(TRANSITION_ANIMATION_LENGTH);
				}
				else
				{
					moveCaptionBubbleOut(TRANSITION_ANIMATION_LENGTH);
				}
				break;
			case R.id.camera_action_mute:
				// Mute and unmute items replace each other, so exactly one is visible during edit.
				actionMuteItem.setVisible(false);
				actionUnmuteItem.setVisible(true);
				playerView.setMuted(true);
				break;
			case R.id.camera_action_unmute:
				actionMuteItem.setVisible(true);
				actionUnmuteItem.setVisible(false);
				playerView.setMuted(false);
				// Unmuting resets the speed seek bar. Changing speed in turn selects the mute
				// item, so sound and a changed speed are never on at once.
				speedControl.initSeekBarProgress();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	public void toggleFxView()
	{
		// Swaps between the sharing panel plus caption and the effects tabs, sliding one out while
		// the other slides in.
		switch (currentEditControlShown)
		{
			case SOCIAL_PANEL:
				if (!viewedEffectsScreen)
				{
					QuavoriaApplication.getMixPanelWrapper().trackReachedEffectsScreen();
					viewedEffectsScreen = true;
				}
				// Records whether the caption was up before it is hidden.
				wasCaptionShowing = edtCaptionBubble.getVisibility() == View.VISIBLE;
				moveSocialBarOut(TRANSITION_ANIMATION_LENGTH);
				moveCaptionBubbleOut(TRANSITION_ANIMATION_LENGTH);
				moveBottomControlsIn(TRANSITION_ANIMATION_LENGTH);
				currentEditControlShown = ControlTypeShown.VIDEO_EFFECTS;
				// Icon level 1 marks the effects panel as open, level 0 the sharing panel.
				actionFxItem.getIcon().setLevel(1);
				
				if (!hasSeenEffects)
				{
					QuavoriaApplication.getMixPanelWrapper().trackReachedEffectsScreen();
					hasSeenEffects = true;
				}
				
				break;
			case VIDEO_EFFECTS:
				moveBottomControlsOut(TRANSITION_ANIMATION_LENGTH);
				moveSocialBarIn(TRANSITION_ANIMATION_LENGTH);
				moveCaptionBubbleIn(TRANSITION_ANIMATION_LENGTH);
				currentEditControlShown = ControlTypeShown.SOCIAL_PANEL;
				actionFxItem.getIcon().setLevel(0);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// In capture, back is ignored until the preview is ready.
		if (mCineCreateStage != CineCreateStage.STAGE_CAPTURE || (mPreview != null && mPreview.isReady()))
		{
			// Back from the effects panel returns to the sharing panel instead of abandoning.
			if (mCineCreateStage == CineCreateStage.STAGE_EDIT
					&& currentEditControlShown == ControlTypeShown.VIDEO_EFFECTS)
			{
				toggleFxView();
			}
			else
			{
				// Passing true makes a confirmed discard restart capture, and an unconfirmed exit
				// return a cancel result.
				abandonCapture(true);
			}
		}
	}
	
	@Override
	public void finish()
	{
		/* Release everything */
		if (playerView != null)
		{
			playerView.pause();
			previewLayout.removeView(playerView);
			playerView = null;
		}
		
		releaseCaptureResources();
		
		if (mPreview != null)
		{
			previewLayout.removeView(mPreview);
			mPreview = null;
		}
		
		if (frameRecorder != null)
		{
			// Native memory is freed explicitly; the recorder is then dropped.
			frameRecorder.freeNativeBuffer();
		}
		
		frameRecorder = null;
		
		super.finish();
	}
	
	private void abandonCapture(final boolean isFromBackPressed)
	{
		// A dialog is shown only when there is something to lose: an edit session or at least one
		// captured frame.
		if (mCineCreateStage == CineCreateStage.STAGE_EDIT || (frameRecorder != null && frameRecorder.getTotalFrames() > 0))
		{
			/* Show dialog asking user if they want to discard */
			
			new AlertDialog.Builder(this).setTitle(R.string.abandon_creation_dialog_title)
				.setMessage(R.string.abandon_creation_dialog_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// From back, confirming discards the work and starts a new capture in the
						// same activity; from home or the logo it leaves.
						if (isFromBackPressed)
						{
							reinitCameraActivity();
						}
						else
						{
							abandonCaptureNoChance(false);
						}
					}
				}).setNegativeButton(R.string.no, null).show();
		}
		else
		{
			// Nothing to lose, so the exit happens without asking.
			abandonCaptureNoChance(isFromBackPressed);
		}
	}
	
	private void abandonCaptureNoChance(boolean isFromBackPressed)
	{
		// Don't want mixpanel failing on us..
		try
		{
			// The analytics category is chosen in order: never touched, then effects reached, then
			// share reached, otherwise capture.
			if (!hasTouchedScreen && !hasTouchedCaptureButton)
			{
				QuavoriaApplication.getMixPanelWrapper().trackDismissedCaptureScreenNoRecording();
			}
			else if (hasSeenEffects)
			{
				QuavoriaApplication.getMixPanelWrapper().trackInterruptedCreate("effects");
			}
			else if (hasSeenShare)
			{
				QuavoriaApplication.getMixPanelWrapper().trackInterruptedCreate("share");
			}
			else
			{
				QuavoriaApplication.getMixPanelWrapper().trackInterruptedCreate("capture");
			}
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
		
		toggleFlashlight(false);
		// Turns off the hint flag in app data before leaving.
		AppUtils.FactAppData().setNeedToShowHint(false);
		
		// Only the default launch, and not via back, goes to the landing
		// screen. Every other case returns RESULT_CANCELED to the caller.
		if (mStartRequestCode == CineIntentManager.CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE && !isFromBackPressed)
		{
			CineIntentManager.startLandingActivity(this, false);
		}
		else
		{
			setResult(RESULT_CANCELED, null);
		}
		finish();
	}
	
	private void abandonWithError()
	{
		toggleFlashlight(false);
		// Unlike abandonCaptureNoChance, this ignores how it was reached: the default launch
		// always goes to the landing screen.
		if (mStartRequestCode == CineIntentManager.CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE)
		{
			CineIntentManager.startLandingActivity(this, false);
		}
		else
		{
			setResult(RESULT_CANCELED, null);
		}
		
		finish();
	}
	
	private void reinitCameraActivity()
	{
		// Ignored while recording, so a reset cannot tear the camera down under an active clip.
		if (!isRecording)
		{
			/* Re-init base variables */
			
			switch (mCineCreateStage)
			{
				// Capture reset: the camera and native buffer are released here, and setupCamera
				// at the end reopens them.
				case STAGE_CAPTURE:
					timerProgressBar.setMax(10000);
					timerProgressBar.setVisibility(View.GONE);
					if (numCameras < 2)
						cameraToggle.setVisibility(View.GONE);
					else
						cameraToggle.setVisibility(View.VISIBLE);
					
					toggleFlashlight(false);
					
					mCaptureControl.setCapturePressed(false);
					
					if (frameRecorder != null)
					{
						frameRecorder.freeNativeBuffer();
					}
					releaseCaptureResources();
					break;
				// Edit reset happens only when a player exists; it hides edit controls, slides
				// capture controls back and returns the stage to capture.
				case STAGE_EDIT:
					/* Release everything */
					if (playerView != null)
					{
						playerView.pause();
						previewLayout.removeView(playerView);
						playerView = null;

						/* Reset UI elements */
						
						if (numCameras < 2)
							cameraToggle.setVisibility(View.GONE);
						else
							cameraToggle.setVisibility(View.VISIBLE);
						
						actionCommentItem.setEnabled(false);
						actionCommentItem.setVisible(false);
						actionFxItem.setEnabled(false);
						actionMuteItem.setVisible(false);
						actionUnmuteItem.setVisible(false);
						
						// Clears the caption so the next cine does not inherit it.
						edtCaptionBubble.setText(null);
						moveCaptionBubbleOut(TRANSITION_ANIMATION_LENGTH);
						
						// Only the panel currently shown needs sliding out.
						switch (currentEditControlShown)
						{
							case SOCIAL_PANEL:
								moveSocialBarOut(TRANSITION_ANIMATION_LENGTH);
								break;
							case VIDEO_EFFECTS:
								moveBottomControlsOut(TRANSITION_ANIMATION_LENGTH);
								break;
						}
						
						moveCaptureControlsIn(TRANSITION_ANIMATION_LENGTH);
						
						mCineCreateStage = CineCreateStage.STAGE_CAPTURE;
					}
					break;
			}
			
			// Session counters go back to their start values; cineOrientation set to -1 makes the
			// next clip sample orientation again.
			cineOrientation = -1;
			totalTimeRecorded = 0;
			timeRecordingStarted = 0;
			timeCameraToggleLastClicked = 0;
			// Restarts the tutorial at its first hint for users who still see hints.
			hintsStage = updateHints(0, 0);
			
			clipNum = 0;
			
			mCaptureControl.setDismissVisibility(View.GONE);
			mCaptureControl.setProceedVisibility(View.GONE);
			
			// Discards the generator state built from the abandoned session.
			CinemagraphGenerator.getInstance().cleanOnAbandon();
			
			// New recorders replace the ones whose buffers were freed or dropped. This must come
			// before setupCamera, which hands frameRecorder to the new preview.
			frameRecorder = new CineFrameRecorder(this);
			recorder = new AudioRecorder();
			
			setupCamera();
		}
	}
	
	/* Steps the first-time capture tutorial hints; stage 0 starts it, stage 6 means it is complete. */
	
	private int updateHints(final int currentStage, final int action)
	{
		// Returns the stage unchanged unless a step below advances it.
		int newStage = currentStage;

		// For a first-time user the sequence runs like this: 0 shows hint 1 and goes to 1; a press
		// at 1 goes to 2; a release at 2 goes to 3; a press at 3 goes to 4; a release at 4 shows
		// hint 3 and the next hint and goes to 5.
		if (isCapturingFirstTime && currentStage != 6) {
			
			// Any negative stage just hides both hints.
			if (currentStage < 0) {
				
				txtHint.setVisibility(View.GONE);
				txtHintNext.setVisibility(View.GONE);

			} else if (currentStage == 0) {

					txtHint.setVisibility(View.VISIBLE);
					txtHintNext.setVisibility(View.GONE);
					txtHint.setText(getResources().getString(R.string.hint_stage1));
					
					newStage = currentStage +1;
			} else {

				// Any action other than press or release changes nothing.
				switch (action) {
				
				case MotionEvent.ACTION_DOWN:
					if (currentStage == 1 || currentStage == 3) {
	                		txtHint.setText(getResources().getString(R.string.hint_recording));
	                		newStage = currentStage +1;
					} else if (currentStage > 4) {
						txtHint.setVisibility(View.GONE);
						txtHintNext.setVisibility(View.GONE);
					}

					break;

				case MotionEvent.ACTION_UP:
					if (currentStage == 2) {
	                		txtHint.setText(getResources().getString(R.string.hint_stage2));
	                		newStage = currentStage +1;
					} else if (currentStage == 4) {
							txtHint.setText(getResources().getString(R.string.hint_stage3));
							txtHintNext.setVisibility(View.VISIBLE);
	                		newStage = currentStage +1;
					} else if (currentStage == 5) {
						txtHint.setVisibility(View.GONE);
						txtHintNext.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
			
		} else {
			// all done - remove any remaining info
			txtHint.setVisibility(View.GONE);
			txtHintNext.setVisibility(View.GONE);
		}
		
		return newStage;
	}
	
	private void setupCamera()
	{
		// A camera left over from an earlier call must be released before the same or another one
		// can be opened.
		if (mCamera != null)
			mCamera.release();
		
		// Create an instance of Camera
		mCamera = getCameraInstance();
		// With no camera there is no capture screen, so the activity exits.
		if (mCamera == null)
		{
			abandonWithError();
		}
		else
		{
			Camera.Parameters params = mCamera.getParameters();
			
			// Aims for a 480x360 preview chosen by getOptimalPreviewSize.
			Camera.Size optimalSize = getVideoSize();
			params.setPreviewSize(optimalSize.width, optimalSize.height);
			
			// Tells the camera that the preview is meant for video recording.
			params.setRecordingHint(true);
			
			params.set("cam_mode", 1);
			
			// The torch button is offered only when the camera reports a flash mode and the device
			// is not listed as having a broken flashlight.
			if (params.getFlashMode() == null || FragmentationManager.flashlightDoesNotWorkForDevice())
				torchToggle.setVisibility(View.GONE);
			else
				torchToggle.setVisibility(View.VISIBLE);
			
			// Prefer continuous video focus, fall back to extended depth of field
			
			final List<String> focusModes = params.getSupportedFocusModes();
			// Prefers continuous video focus; otherwise extended depth of field; otherwise the
			// default focus is left as it is.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
			}
			
			mCamera.setParameters(params);
			
			// Also stores the sensor angle in cameraOrientation, which getOrientationHint needs.
			setCameraDisplayOrientation(this, cameraToUse, mCamera);
			
			// Create our Preview view and set it as the content of our activity.
			if (mPreview != null)
			{
				// The old preview view still references the released camera, so it is taken out
				// before a new one is added.
				previewLayout.removeView(mPreview);
			}
			
			toggleFlashlight(false);
			
			try {
				// If the preview cannot start, the message is logged and the activity exits with
				// an error.
				mCamera.startPreview();
			} catch (Exception previewException) {
				// the preview could not be started - leave the activity
				if (previewException != null) {
					AppUtils.log(previewException.getMessage());
					abandonWithError();
				}
			}
			
			// The preview gets the frame recorder so captured frames flow into it, and it gets the
			// same touch listener as the capture control.
			mPreview = new CameraPreview(this, mCamera, frameRecorder);
			previewLayout.addView(mPreview);
			mPreview.setOnTouchListener(recordingTouchListener);
			
			// Orientation tracking runs only while a camera is open; releaseCaptureResources
			// disables it.
			if (cameraOrientationEventListener != null && !cameraOrientationEventListener.isEnabled())
			{
				cameraOrientationEventListener.enable();
			}
		}
	}

	private Camera.Size getVideoSize()
	{
		final Camera.Parameters cameraParams = mCamera.getParameters();
		
		final List<Camera.Size> psizes = cameraParams.getSupportedPreviewSizes();
		final List<Camera.Size> vsizes = cameraParams.getSupportedVideoSizes();
		// Preview sizes that are also video sizes are preferred; when nothing matches, the
		// camera's preferred video preview size is used.
		final Camera.Size optimalSize = getOptimalPreviewSize(psizes, vsizes, 480, 360);
		if (optimalSize != null)
			return optimalSize;
		
		return cameraParams.getPreferredPreviewSizeForVideo();
	}
	
	private void startAudioRecording()
	{
		recorder.start();
	}
	
	private void stopAudioRecording()
	{
		try
		{
			recorder.stop();
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	private void toggleFlashlight(final boolean turnOn)
	{
		// Setting the toggle fires its change listener, which calls back in with the same value.
		// That nested call finds the state already matching, so the recursion stops after one
		// level.
		if (torchToggle.isChecked() != turnOn)
		{
			torchToggle.setChecked(turnOn);
		}
		
		if (turnOn)
		{
			try
			{
				Camera.Parameters p = mCamera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(p);
			}
			catch (Exception e)
			{
				// If the camera rejects torch mode, the toggle goes back to unchecked so it
				// reflects the unchanged flash.
				torchToggle.setChecked(false);
			}
		}
		else
		{
			try
			{
				Camera.Parameters p = mCamera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(p);
			}
			catch (Exception e)
			{
				// If the camera rejects turning the flash off, the toggle goes back to checked.
				torchToggle.setChecked(true);
			}
		}
	}
	
	private void setNewContentBadge(final int nContent, final boolean show)
	{
		try
		{
			// Counts above nine show as 9+, so 12 reads 9+ and 3 reads 3. Zero leaves the old
			// text, which is hidden anyway when show is false.
			if (nContent > 9)
			{
				txtNewContentBadge.setText("9+");
			}
			else if (nContent > 0)
			{
				txtNewContentBadge.setText(Integer.toString(nContent));
			}
			txtNewContentBadge.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		catch (NullPointerException npe)
		{
		}
	}
	
	private void trySetNewContentBadge()
	{
		// Refreshes the remote home feed to count cines the user has not yet seen.
		if (AppUtils.FactAppData().isStartInCapture())
		{
			CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome,
				AppUtils.FactAppUser())
				.refresh(new CinemagraphDataSourceDelegate()
				{
					@Override
					public void failedToInsertCinemagraphsStorage(CinemagraphDataSource dataSource, String errorReason)
					{
						// On either refresh failure the badge stays hidden.
						setNewContentBadge(0, false);
					}
					
					@Override
					public void failedToInsertCinemagraphsForDataSource(CinemagraphDataSource dataSource)
					{
						setNewContentBadge(0, false);
					}
					
					@Override
					public void dataSource(CinemagraphDataSource dataSource, Range insertedRange, Range deletedRange)
					{
						// Unseen cines are those listed before the last one seen. With the last
						// seen at index 3, n ends at 3; if it is not in the list, every cine is
						// counted.
						String lastID =
							AppUtils.FactAppData().getLastSeenCineInHomeFeed();
						
						int n = 0;
						if (lastID != null)
						{
							// clunky brute force search - but it should work
							for (final Cinemagraph cine : dataSource.cinemagraphs)
							{
								if (lastID.equals(cine.objectId))
								{
									break;
								}
								n++;
							}
							
							// factor in "syncing" cinemagraphs too
							
							final ArrayList<Cinemagraph> syncingCines = AppUtils.FactAppData().getSynchingCinemagraphs();
							
							if (syncingCines != null)
							{
								for (final Cinemagraph cine : syncingCines)
								{
									// Cines still syncing are counted too, unless done or the
									// original is pending delete; two such cines raise 3 to 5.
									if (cine.syncState != Cinemagraph.SyncState.Done && (cine.getOriginalObjectId() == null || !AppUtils.FactAppData().getDeletePendingCineIds().contains(cine.getOriginalObjectId())))
									{
										n++;
									}
								}
							}
						}
						else // no last seen cine - count everything
						{
							// Without a last-seen id, the whole feed counts as new.
							n = dataSource.cinemagraphs.size();
						}
						setNewContentBadge(n, n > 0);
					}
				});
		}
	}
	
	/**
	 * Finds the optimal preview size for a given video frame size. Only sizes with exactly the frame's aspect ratio are considered; of those,
	 * the one that is at least as large as the frame and closest to it wins. Sizes also supported for video are preferred when there are any.
	 * 
	 * @param psizes - All supported preview sizes for the camera.
	 * @param vsizes - The sizes supported for video on the given camera. Can be NULL, which allows the method to consider all preview sizes.
	 * @param videoFrameWidth
	 * @param videoFrameHeight
	 * @return the optimal preview size to be used, or NULL if one could not be found
	 */
	
	private Camera.Size getOptimalPreviewSize(final List<Camera.Size> psizes, final List<Camera.Size> vsizes, final int videoFrameWidth, final int videoFrameHeight)
	{
		// The starting delta is far larger than any real difference, so the first qualifying size
		// always replaces it.
		int closestDelta = 100000;
		Camera.Size closestSize = null;
		List<Camera.Size> sizes = new ArrayList<Camera.Size>();
		
		// 480 by 360 gives 4:3, about 1.3333.
		final float aspectRatio = ((float) videoFrameWidth / videoFrameHeight);
		
		// First match the aspect ratio
		
		List<Camera.Size> correctAspectRatioSizes = new ArrayList<Camera.Size>();
		for (Camera.Size size : psizes)
		{
			// Exact float comparison works for sizes with the same reduced ratio: 640 by 480 and
			// 480 by 360 both give the same float, while 1280 by 720 does not.
			if (((float) size.width / size.height) == aspectRatio)
			{
				correctAspectRatioSizes.add(size);
			}
		}
		
		// now add any matching video sizes if we can
		
		if (vsizes != null)
		{
			// Keeps the right-ratio preview sizes that also appear among the video sizes.
			for (Camera.Size size : correctAspectRatioSizes)
			{
				for (Camera.Size vsize : vsizes)
				{
					if (size.equals(vsize))
					{
						sizes.add(size);
					}
				}
			}
		}
		
		// in case there are no matching video sizes, just go with all preview sizes of the right aspect ratio
		
		if (sizes.size() == 0)
		{
			sizes = correctAspectRatioSizes;
		}
		
		// find the closest in size
		
		for (Camera.Size size : sizes)
		{
			// Smaller sizes are skipped. For a 480 by 360 target, 480 by 360 wins with delta 0
			// over 640 by 480 with delta 280, and 320 by 240 is never considered.
			if (size.width >= videoFrameWidth && size.height >= videoFrameHeight)
			{
				final int combinedDelta = Math.abs(size.width - videoFrameWidth) + Math.abs(size.height - videoFrameHeight);
				if (combinedDelta < closestDelta)
				{
					closestDelta = combinedDelta;
					closestSize = size;
				}
			}
		}
		
		if (closestSize == null)
		{
			// Shows a toast and returns null, which makes getVideoSize fall back to the camera's
			// preferred size.
			AppUtils.showToast(this, "no compatable size found", Toast.LENGTH_LONG);
		}
		
		return closestSize;
	}
	
	private int getOrientationHint()
	{
		// An unknown device angle is treated as 0, upright portrait.
		int orientationHint = -1;
		if (cameraOrientationEventListener != null)
		{
			orientationHint = cameraOrientationEventListener.currentOrientation;
		}
		if (orientationHint == -1)
		{
			orientationHint = 0;
		}
		
		// Adds the sensor angle and wraps past 360; a device angle of 90 with a 270 sensor gives
		// 360 % 360 = 0.
		return (orientationHint + cameraOrientation) % 360;
	}
	
	/** A safe way to get an instance of the Camera object. */
	private Camera getCameraInstance()
	{
		Camera c = null;
		try
		{
			// Opens the front or back camera chosen by cameraToUse. Failure logs, shows a toast
			// and returns null, which setupCamera treats as fatal.
			c = Camera.open(cameraToUse); // attempt to get a Camera instance
		}
		catch (Exception e)
		{
			AppUtils.log(TAG, e.getLocalizedMessage());
			AppUtils.showToast(getApplicationContext(), "Failed to obtain camera - is flashlight on?", Toast.LENGTH_LONG);
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
	
	private void releaseCaptureResources()
	{
		// The media recorder must go first because its release relocks the camera, which must
		// still be open.
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first
		releaseCamera(); // release the camera immediately on pause event
		stopAudioRecording();
		// stop ends the current clip, while stopRecorder shuts the audio recorder down entirely.
		recorder.stopRecorder();
		// Orientation updates are not needed without a camera; setupCamera enables them again.
		if (cameraOrientationEventListener != null && cameraOrientationEventListener.isEnabled())
		{
			cameraOrientationEventListener.disable();
		}
	}
	
	private void releaseMediaRecorder()
	{
		if (mMediaRecorder != null)
		{
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			// Relocks the camera after the recorder lets it go, so the camera object is usable
			// again until releaseCamera.
			mCamera.lock(); // lock camera for later use
		}
	}
	
	private void releaseCamera()
	{
		if (mCamera != null)
		{
			// The preview callback is cleared before release so no frame arrives for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}
	
	/** Sets the camera display orientation so the preview renders upright for the current display rotation. */
	private void setCameraDisplayOrientation(final Activity activity, final int cameraId, final Camera camera)
	{
		CineAssert.assertNotNull(camera);
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		
		// Kept for getOrientationHint, which combines it with the device angle.
		cameraOrientation = info.orientation;
		
		int result;
		// The front camera mirrors, so its result is negated. A sensor at 270 with display
		// rotation 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		}
		else
		{ // back-facing
			// For the back camera, a sensor at 90 with display rotation 0 gives (90-0+360)%360 =
			// 90.
			result = (info.orientation - degrees + 360) % 360;
		}
		currentDisplayRotation = result;
		camera.setDisplayOrientation(currentDisplayRotation);
		
		Camera.Parameters param = camera.getParameters();
		// Pictures get no extra rotation here; clip rotation is carried separately through the
		// frame recorder's orientation.
		param.setRotation(0);
		camera.setParameters(param);
	}
	
	/* Social enabling */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppUtils.log("activityResult");
		
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			// Facebook login results go to its controller and then still fall through to the
			// checks below.
			FacebookController.getInstance().onFacebookActivityResult(this, requestCode, resultCode, data);
		}
		// otherwise we are dealing with a twitter response..
		else if (requestCode == TwitterController.REQUEST_CODE_LOGIN)
		{
			// Any result but RESULT_AUTHORIZED marks Twitter as off.
			// The early return skips the import and quit handling below.
			if (resultCode == TwitterController.RESULT_AUTHORIZED)
			{
				// The access token comes back as a serializable extra; the social bar switch
				// reflects whether authorization succeeded.
				AccessToken accessToken = (AccessToken) data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN);
				AppUtils.onTwitterAuthorized(accessToken, new AppUser.AuthorizeCallback()
				{
					@Override
					public void onSuccess(AppUser appUser)
					{
						mSocialBar.setTwitterActivated(true);
					}
					
					@Override
					public void failedWithError(AppUser forUser, AppUser.AppUserAuthError error)
					{
						mSocialBar.setTwitterActivated(false);
					}
				});
				return;
			}
			else
			{
				mSocialBar.setTwitterActivated(false);
			}
		}
		
		try
		{
			// A picked video skips capture: the frame selection screen opens and this activity
			// finishes.
			if (requestCode == CineIntentManager.IMPORT_VIDEO_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK)
			{
				Uri pathToVideo = data.getData();
				
				CineIntentManager.startSelectFrameActivity(this, pathToVideo);
				try
				{
					QuavoriaApplication.getMixPanelWrapper().trackImportMovie();
				}
				catch (Exception e)
				{
					AppUtils.logException(e);
				}
				finish();
			}
			else
			{
				// Another screen may have asked every activity in the flow to close.
				if (CineIntentManager.getQuitAllActivities())
				{
					finish();
				}
			}
		}
		catch (Exception ex)
		{
			AppUtils.logException(ex);
		}
	}
	
	@Deprecated
	@SuppressWarnings("unused")
	private int[] getFpsRange()
	{
		final Camera.Parameters cameraParams = mCamera.getParameters();
		final int[] range = new int[2];
		// Preview fps ranges are scaled by 1000, so 20000 means 20 fps.
		final int desiredFPS = 20000;
		cameraParams.getPreviewFpsRange(range);
		
		if (range[0] > desiredFPS)
		{ // some cameras aren't higher than 20
			range[0] = range[0];
		}
		else if (range[1] < desiredFPS)
		{
			range[0] = range[1];
		}
		else
		{
			range[0] = desiredFPS;
		}
		
		// Both entries end up equal: the minimum when it is above 20 fps, the maximum when it is
		// below, else exactly 20 fps.
		range[1] = range[0]; // just want one value - not a range
		
		return range;
	}
	
	private void endCapture()
	{
		// Runs only in capture, outside a hold and after at least one clip, so repeated proceed
		// taps or a frame-limit trigger can't run it twice mid-hold.
		if ((mCineCreateStage == CineCreateStage.STAGE_CAPTURE) && (!isRecording) && (clipNum != 0))
		{
			try
			{
				// Stopping the preview ends frame delivery; a failure is only logged.
				mCamera.stopPreview(); // stop the preview so that the camera becomes available for other useage
			}
			catch (Exception cameraException)
			{
				AppUtils.logException(cameraException);
			}
			mCaptureControl.setCapturePressed(false);
			
			// Audio is finalized and its reversed buffers prepared before the recorder is handed
			// to the generator.
			stopAudioRecording();
			recorder.stopRecorder();
			recorder.getReversedAudioBuffers();
			
			// Marking the tutorial seen means later sessions skip the hints.
			AppUtils.FactAppUser().setHasSeenCaptureTutorial(true);
			
			hintsStage = updateHints(6, 0);
			
			final int totalFrames = frameRecorder.getTotalFrames();
			
			// time is recorded in milliseconds, work in seconds
			final float timeRecordedInSeconds = totalTimeRecorded / 1000.0f;
			
			// For example, 60 frames over 3000 ms gives 60 / 3.0 = 20 fps.
			float recordedFPS = totalFrames / timeRecordedInSeconds;
			
			// Torch and camera are captured for analytics before toggleFlashlight clears the
			// toggle.
			final boolean isTorchActive = torchToggle.isChecked();
			final boolean isFrontCamera = cameraToUse == Camera.CameraInfo.CAMERA_FACING_FRONT;
			
			toggleFlashlight(false);
			
			AppUtils.showToast(this, "FPS:" + recordedFPS, Toast.LENGTH_SHORT);
			
			// The measured rate is passed to the frame recorder with a target of 20 fps and the
			// duration, and its returned rate is what the generator uses.
			recordedFPS = frameRecorder.adjustFPS(recordedFPS, 20, timeRecordedInSeconds);
			
			// The shared generator now holds fps, rotation, audio and clip count for the edit
			// stage and posting.
			CinemagraphGenerator.getInstance().setRecordedFps(recordedFPS);
			CinemagraphGenerator.getInstance().setRotation(frameRecorder.getOrientation());
			CinemagraphGenerator.getInstance().setAudio(recorder);
			CinemagraphGenerator.getInstance().setNumberOfClips(clipNum);
			
			speedControl.initSeekBarProgress();
			
			// The camera is released before the frames are converted, since the preview is no
			// longer needed.
			releaseCaptureResources();
			// Make the progress bar
			final ProgressDialog progressDialog = AppUtils.getDeterminateProgressDialog(this, frameRecorder.getTotalFrames());
			progressDialog.show();
			frameRecorder.getBitmapsAsync(new CineFrameRecorder.Callback()
			{
				@Override
				public void onProcessed(final ArrayList<Bitmap> result)
				{
					try
					{
						// Orientation for analytics comes from the first bitmap. Any failure here,
						// such as an empty list, is only logged and doesn't block editing.
						final boolean isLandscape = result.get(0).getWidth() > result.get(0).getHeight();
						QuavoriaApplication.getMixPanelWrapper().trackRecordTime(timeRecordedInSeconds, isTorchActive, isFrontCamera, isLandscape);
					}
					catch (Exception e)
					{
						AppUtils.logException(e);
					}

					AppUtils.dismissDialog(progressDialog);
					// The generator must hold the bitmaps before moveToEditStage, because
					// saveFrames and the player read them from it.
					CinemagraphGenerator.getInstance().setBitmapList(result);

					moveToEditStage();
				}
				
				@Override
				public void onFrameProcessed(int totalFramesProcessed, int totalFrames)
				{
					progressDialog.setProgress(totalFramesProcessed);
				}
			});
		}
	}
	
	private void moveToEditStage()
	{
		// The guard stops a second conversion callback or a late call from rebuilding the edit
		// stage.
		if (mCineCreateStage == CineCreateStage.STAGE_CAPTURE && !isRecording)
		{
			/* Save frames to disk */
			
			timerProgressBar.setVisibility(View.GONE);
			// Saving starts before the recorder is freed; the frames are already held by the
			// generator.
			saveFrames();
			
			/* Kill frame recorder, switch UI */
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			if (mPreview != null)
			{
				previewLayout.removeView(mPreview);
				mPreview = null;
			}
			
			// The player fills the screen in the layout that held the preview.
			playerView = new PlayerView(this, dm.widthPixels, dm.heightPixels);
			previewLayout.addView(playerView);
			playerView.play(null, 0, false);
			
			// Drawing a mask hides the current panel through this delegate and restores it
			// afterwards.
			playerView.setDelegate(playerViewDelegate);
			
			playerView.setFilterProgressDelegate(new PlayerView.FilterProgressDelegate()
			{
				@Override
				public void onStart(final int nTotalFrames)
				{
					// The filter bar becomes determinate over the number of frames being filtered
					// and hides when done.
					filterProgressBar.setIndeterminate(false);
					filterProgressBar.setMax(nTotalFrames);
					filterProgressBar.setProgress(0);
					filterProgressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onProgress(final int nCurrentFrame)
				{
					filterProgressBar.setIndeterminate(false);
					filterProgressBar.setProgress(nCurrentFrame);
				}
				
				@Override
				public void onComplete()
				{
					filterProgressBar.setVisibility(View.INVISIBLE);
				}
			});
			
			// The mask and filter controls act on this player from now on.
			drawMaskControls.setPlayerView(playerView);
			playerView.resume();
			
			filterList.setPlayerView(playerView);
			
			// Remove Capture stuff
			
			if (frameRecorder != null)
			{
				// The recorder is dropped so the touch listener ignores presses, and its native
				// buffer is freed.
				frameRecorder.freeNativeBuffer();
			}
			frameRecorder = null;
			System.gc();
			
			mPostCineStage = PostCineStage.POST_STAGE_NO;
			
			// Edit actions become available; the sound starts unmuted, so only the mute item is
			// shown.
			actionFxItem.setEnabled(true);
			actionMuteItem.setVisible(true);
			actionUnmuteItem.setVisible(false);
			
			// Edit starts on the loop tab, whose controls switchVisibleBottomControlViews then
			// shows.
			for (View v : controlTabs)
			{
				v.setActivated(v.getId() == R.id.loop_tab);
			}
			switchVisibleBottomControlViews();
			
			// Capture controls slide away while the caption and sharing panel slide in, and the
			// shown panel is recorded for toggleFxView.
			moveCaptionBubbleIn(TRANSITION_ANIMATION_LENGTH);
			moveCaptureControlsOut(TRANSITION_ANIMATION_LENGTH);
			moveSocialBarIn(TRANSITION_ANIMATION_LENGTH);
			currentEditControlShown = ControlTypeShown.SOCIAL_PANEL;
			
			hasSeenShare = true;
			
			// Set last, after every edit view exists, because onPause, onResume and back branch on
			// it.
			mCineCreateStage = CineCreateStage.STAGE_EDIT;
			
			QuavoriaApplication.getMixPanelWrapper().trackReachedShareScreen();
		}
	}
	
	private void saveFrames()
	{
		File stubFile = null;
		
		try
		{
			// An empty stub file in the final video cache directory is passed to the generator's
			// save call. If it cannot be created the activity is abandoned and nothing is saved.
			stubFile = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
			stubFile.createNewFile();
		}
		catch (ExternalMediaException e)
		{
			abandonWithError();
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			abandonWithError();
			e.printStackTrace();
			return;
		}
		
		// Original frames are saved asynchronously; changeBottomControls waits on this when the
		// mask tab opens.
		CinemagraphGenerator.getInstance().saveOriginalFramesAsync(CinemagraphGenerator.getInstance().getBitmapList(), stubFile, false, null);
	}
	
	private void moveCaptureControlsIn(final long animDuration)
	{
		// Each move-in method makes the view visible, animates it back to its resting place on a
		// hardware layer, and drops the layer when done.
		if (mCaptureControl.getVisibility() != View.VISIBLE)
		{
			mCaptureControl.setVisibility(View.VISIBLE);
			mCaptureControl.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			mCaptureControl.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mCaptureControl.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
	}
	
	private void moveCaptureControlsOut(final long animDuration)
	{
		if (mCaptureControl.getVisibility() == View.VISIBLE)
		{
			// A zero duration hides the view at once, so the first-layout hiding in
			// initControlPanelsShow never flashes; the view is gone after the animation.
			if (animDuration == 0)
			{
				mCaptureControl.setVisibility(View.INVISIBLE);
			}
			mCaptureControl.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			// Slides down by its own height, fully off the bottom edge.
			mCaptureControl.animate().translationY(mCaptureControl.getHeight()).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mCaptureControl.setVisibility(View.GONE);
					mCaptureControl.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
	}
	
	private void moveCaptionBubbleIn(final long animDuration)
	{
		if (edtCaptionBubble.getVisibility() != View.VISIBLE)
		{
			edtCaptionBubble.setVisibility(View.VISIBLE);
			edtCaptionBubble.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			edtCaptionBubble.animate().scaleX(1).translationX(0).scaleY(1).translationY(0).setDuration(animDuration)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						edtCaptionBubble.setLayerType(View.LAYER_TYPE_NONE, null);
					}
				});
		}
	}
	
	private void moveCaptionBubbleOut(final long animDuration)
	{
		if (edtCaptionBubble.getVisibility() == View.VISIBLE)
		{
			if (animDuration == 0)
			{
				edtCaptionBubble.setVisibility(View.INVISIBLE);
			}
			edtCaptionBubble.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			// The caption slides upward by its height, out past the top.
			edtCaptionBubble.animate().translationY(edtCaptionBubble.getHeight() * -1).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					edtCaptionBubble.setVisibility(View.GONE);
					edtCaptionBubble.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
	}
	
	private void setupBtnPostDelete()
	{
		containerPostDelete = (FrameLayout) findViewById(R.id.post_delete_container);
		
		btnPost = (Button) findViewById(R.id.btn_capture_post);
		btnPost.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flow: generate the final video, store it in GeneratedCinemagraphController, then
				// for Tumblr make a GIF first, and finally post and leave.
				CinemagraphGenerator.getInstance().generateCineAsync(new CinemagraphGenerator.Callback()
				{
					@Override
					public void onComplete(boolean succeeded, File finalCinemagraphFile)
					{
						if (succeeded)
						{
							// Stored for the analytics length reported in postCinemagraph.
							finalVideoLength = AppUtils.getLengthOfVideo(finalCinemagraphFile);
							
							/* Transfer to Generated Cinemagraph Controller */
							
							GeneratedCinemagraphController.getInstance().updateWithFinalCinemagraph(finalCinemagraphFile);
							
							mPostCineStage = PostCineStage.POST_STAGE_UPLOAD;
							// First we need to generate a GIF from the mp4 for Tumblr
							if (AppUtils.FactAppUser().isAuthorizedWithTumblr() && mSocialBar.isTumblrActivated())
							{
								generateGif();
							}
							else
							{
								// Without Tumblr the cine is posted right away and the activity
								// ends.
								postCinemagraph();
								dismissProgressDialog();
								endActivity();
							}
						}
						else
						{
							try
							{
								// On failure the error is logged, the user is told, and the
								// activity resets to a new capture.
								throw new RuntimeException("Video did not get generated - so no upload is made");
							}
							catch (Exception e)
							{
								AppUtils.logException(e);
								AppUtils.showToastToUser(SingleScreenCameraActivity.this, R.string.error_generating_video);
								dismissProgressDialog();
								reinitCameraActivity();
							}
						}
					}
					
					@Override
					public void onProgress(Integer progress)
					{
						try
						{
							progressDialog.setProgress(progress);
						}
						catch (Exception e)
						{}
					}
					
					@Override
					public void anchorHasBeenProcessed()
					{
					}
				});
				
				// Forward-backward loops play each frame twice, so 40 captured frames give a
				// dialog maximum of 80.
				int totalFrames = CinemagraphGenerator.getInstance().getBitmapList().size();
				if (CinemagraphGenerator.getInstance().getLoopType() == LoopType.LOOP_FORWARD_BACKWARD)
				{
					totalFrames *= 2; // the frames are also played in reverse order
				}
				
				// The dialog appears after generation has started; progress callbacks write to the
				// same dialog field.
				showProgressDialog(totalFrames);
			}
			
		});
		
		btnDelete = (Button) findViewById(R.id.btn_capture_delete);
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* Show dialog asking user if they want to discard */
				
				new AlertDialog.Builder(SingleScreenCameraActivity.this)
					.setTitle(R.string.abandon_creation_dialog_title)
					.setMessage(R.string.abandon_creation_dialog_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							reinitCameraActivity();
						}
					}).setNegativeButton(R.string.no, null).show();
			}
		});
	}
	
	private void setupSocialBar()
	{
		mSocialBar = (SocialBar) findViewById(R.id.social_bar);
		mSocialBar.setSaveVisibility(View.GONE);
		
		// Each switch starts in the state matching the user's current authorization.
		mSocialBar.setFacebookActivated(AppUtils.FactAppUser().isAuthorizedWithFacebookPost());
		mSocialBar.setTwitterActivated(AppUtils.FactAppUser().isAuthorizedWithTwitter());
		mSocialBar.setTumblrActivated(AppUtils.FactAppUser().isAuthorizedWithTumblr());
		
		mSocialBar.setOnSocialClickListener(new SocialBar.OnSocialClickListener()
		{
			@Override
			public void onTwitterClick(ImageButton button, boolean isActivated)
			{
				// Turning Twitter or Facebook on starts a login; turning them off needs no action
				// here.
				if (isActivated)
				{
					loginTwitter();
				}
			}
			
			@Override
			public void onTumblrClick(ImageButton button, boolean isActivated)
			{
				handleTumblrChecked(isActivated);
			}
			
			@Override
			public void onSaveClick(ImageButton button)
			{
			}
			
			@Override
			public void onFacebookClick(ImageButton button, boolean isActivated)
			{
				if (isActivated)
				{
					loginFacebook();
				}
			}
		});
	}
	
	private void setupBottomControls()
	{
		filterProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		filterProgressBar.setVisibility(View.INVISIBLE);
		
		bottomControls = (LinearLayout) findViewById(R.id.bottom_controls);
		controlTabContainer = (LinearLayout) findViewById(R.id.control_tab_container);
		
		final ImageButton btnLoop = (ImageButton) findViewById(R.id.loop_tab);
		// Loop is the tab that starts out active.
		btnLoop.setActivated(true);
		controlTabs.add(btnLoop);
		
		final ImageButton btnSpeed = (ImageButton) findViewById(R.id.speed_tab);
		controlTabs.add(btnSpeed);
		
		final ImageButton btnMask = (ImageButton) findViewById(R.id.mask_tab);
		controlTabs.add(btnMask);
		
		final ImageButton btnFxFilter = (ImageButton) findViewById(R.id.filter_tab);
		controlTabs.add(btnFxFilter);
		
		loopRadioButtons = (LoopRadioButtons) findViewById(R.id.loop_radio_buttons);
		
		speedControl = (SpeedControl) findViewById(R.id.speed_control);
		speedControl.setCallback(new SpeedControl.SpeedChangeCallback()
		{
			@Override
			public void onSpeedChanged()
			{
				// Changing speed mutes the sound, by reusing the mute menu handler whenever the
				// mute item is visible.
				if (SingleScreenCameraActivity.this.actionMuteItem != null
					&& SingleScreenCameraActivity.this.actionMuteItem.isVisible())
					SingleScreenCameraActivity.this.onOptionsItemSelected(SingleScreenCameraActivity.this.actionMuteItem);
			}
		});
		
		drawMaskControls = (DrawMaskControls) findViewById(R.id.draw_mask_controls);
		
		filterList = (FilterList) findViewById(R.id.filter_list);
		
		final View.OnClickListener tabClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicking the active tab does nothing. Otherwise only the clicked tab becomes
				// active and the panel is swapped with an animation.
				if (!v.isActivated())
				{
					for (ImageButton b : controlTabs)
					{
						if (!b.equals(v))
						{
							b.setActivated(false);
						}
						else
						{
							b.setActivated(true);
						}
					}
					changeBottomControls(TRANSITION_ANIMATION_LENGTH);
				}
			}
		};
		
		for (ImageButton b : controlTabs)
		{
			b.setOnClickListener(tabClickListener);
		}
		
		// Shows the loop controls to match the initial active tab.
		switchVisibleBottomControlViews();
	}
	
	private void initControlPanelsShow()
	{
		final ViewTreeObserver viewTreeObserver = controlTabContainer.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout()
			{
				// Runs once when heights are known. All panels are hidden instantly, then the
				// capture controls slide in.
				moveBottomControlsOut(0);
				moveSocialBarOut(0);
				moveCaptureControlsOut(0);
				moveCaptionBubbleOut(0);
				moveCaptureControlsIn(TRANSITION_ANIMATION_LENGTH);
				
				ViewTreeObserver obs = controlTabContainer.getViewTreeObserver();
				// The listener is removed with the call each platform level supports, so this runs
				// only once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					obs.removeGlobalOnLayoutListener(this);
				}
				else
				{
					obs.removeOnGlobalLayoutListener(this);
				}
			}
		});
	}
	
	private void moveSocialBarIn(final long animDuration)
	{
		if (mSocialBar.getVisibility() != View.VISIBLE)
		{
			mSocialBar.setVisibility(View.VISIBLE);
			mSocialBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			mSocialBar.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mSocialBar.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
			
			// The post and delete buttons follow the social bar in, unless already visible.
			if (containerPostDelete.getVisibility() != View.VISIBLE)
			{
				containerPostDelete.setVisibility(View.VISIBLE);
				containerPostDelete.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				
				containerPostDelete.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						containerPostDelete.setLayerType(View.LAYER_TYPE_NONE, null);
					}
				});
			}
		}
	}
	
	private void moveSocialBarOut(final long animDuration)
	{
		if (mSocialBar.getVisibility() == View.VISIBLE)
		{
			// A zero duration hides both the bar and the post and delete container at once.
			if (animDuration == 0)
			{
				mSocialBar.setVisibility(View.INVISIBLE);
				containerPostDelete.setVisibility(View.INVISIBLE);
			}
			mSocialBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			mSocialBar.animate().translationY(mSocialBar.getHeight()).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mSocialBar.setVisibility(View.GONE);
					mSocialBar.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
			
			if (containerPostDelete.getVisibility() == View.VISIBLE)
			{
				containerPostDelete.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				
				// The post and delete container moves far enough to clear the social bar and
				// itself.
				containerPostDelete.animate().translationY(mSocialBar.getHeight() + containerPostDelete.getHeight() * 2).setDuration(animDuration)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							containerPostDelete.setVisibility(View.GONE);
							containerPostDelete.setLayerType(View.LAYER_TYPE_NONE, null);
						}
					});
			}
		}
	}
	
	public void moveBottomControlsIn(final long animDuration)
	{
		// The effect panel and its tab row are checked and slid in separately, so either may
		// already be visible.
		if (bottomControls.getVisibility() != View.VISIBLE)
		{
			bottomControls.setVisibility(View.VISIBLE);
			bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			bottomControls.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
		
		if (controlTabContainer.getVisibility() != View.VISIBLE)
		{
			controlTabContainer.setVisibility(View.VISIBLE);
			controlTabContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			controlTabContainer.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					controlTabContainer.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
	}
	
	public void moveBottomControlsOut(final long animDuration)
	{
		if (bottomControls.getVisibility() == View.VISIBLE)
		{
			if (animDuration == 0)
			{
				bottomControls.setVisibility(View.INVISIBLE);
			}
			bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			// The panel moves past the tab row plus twice its own height, fully off screen.
			bottomControls.animate().translationY(controlTabContainer.getHeight() + bottomControls.getHeight() * 2).setDuration(animDuration)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						bottomControls.setVisibility(View.GONE);
						bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
					}
				});
		}
		
		if (controlTabContainer.getVisibility() == View.VISIBLE)
		{
			if (animDuration == 0)
			{
				controlTabContainer.setVisibility(View.INVISIBLE);
			}
			controlTabContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			controlTabContainer.animate().translationY(controlTabContainer.getHeight()).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					controlTabContainer.setVisibility(View.GONE);
					controlTabContainer.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		}
	}
	
	private int getActiveControlTabId()
	{
		for (ImageButton b : controlTabs)
		{
			if (b.isActivated())
			{
				return b.getId();
			}
		}
		// Returns 0 when no tab is active, which matches none of the cases in
		// switchVisibleBottomControlViews.
		return 0;
	}
	
	public void switchVisibleBottomControlViews()
	{
		boolean showMask = false;
		switch (getActiveControlTabId())
		{
			case R.id.loop_tab:
				drawMaskControls.setVisibility(View.GONE);
				speedControl.setVisibility(View.GONE);
				loopRadioButtons.setVisibility(View.VISIBLE);
				filterList.setVisibility(View.GONE);
				break;
			case R.id.speed_tab:
				drawMaskControls.setVisibility(View.GONE);
				speedControl.setVisibility(View.VISIBLE);
				loopRadioButtons.setVisibility(View.GONE);
				filterList.setVisibility(View.GONE);
				break;
			case R.id.mask_tab:
				drawMaskControls.setVisibility(View.VISIBLE);
				speedControl.setVisibility(View.GONE);
				loopRadioButtons.setVisibility(View.GONE);
				filterList.setVisibility(View.GONE);
				showMask = true;
				break;
			case R.id.filter_tab:
				drawMaskControls.setVisibility(View.GONE);
				speedControl.setVisibility(View.GONE);
				loopRadioButtons.setVisibility(View.GONE);
				filterList.setVisibility(View.VISIBLE);
				break;
		}
		if (playerView != null)
		{
			// Mask drawing on the player is enabled only while the mask tab is active.
			playerView.setDrawMaskEnabled(showMask);
		}
	}
	
	private void changeBottomControls(final long animDuration)
	{
		bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// The panel slides out in half the duration; the content is swapped at the bottom before
		// it returns.
		bottomControls.animate().translationY(controlTabContainer.getHeight() + bottomControls.getHeight() * 2).setDuration(animDuration / 2).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The mask tab needs the original frames, which saveFrames writes asynchronously,
				// so a progress dialog waits for them.
				if (getActiveControlTabId() == R.id.mask_tab && !CinemagraphGenerator.getInstance().areFramesSavedOriginal())
				{
					showProgressDialog();
					new AsyncTask<Void, Integer, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							// wait up to two seconds for the original frames to be saved
							final CinemagraphGenerator generator = CinemagraphGenerator.getInstance();
							final long timeStarted = System.currentTimeMillis();
							// Polls every 10 ms and gives up after 2000 ms; if saving finishes
							// after 500 ms, about 50 polls occur.
							while (generator.areFramesSavedOriginal() == false)
							{
								try
								{
									Thread.sleep(10);
								}
								catch (InterruptedException e)
								{}
								if (System.currentTimeMillis() - timeStarted > 2000)
								{
									break;
								}
							}
							return null;
						};
						
						@Override
						protected void onPostExecute(Void result)
						{
							// The panel is shown whether saving finished or the wait timed out.
							dismissProgressDialog();
							switchVisibleBottomControlViews();
							bottomControls.animate().translationY(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
							{
								@Override
								public void onAnimationEnd(Animator animation)
								{
									bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
								}
							});
						};
					}.execute();
				}
				else
				{
					switchVisibleBottomControlViews();
					// The other tabs swap at once and slide back in the remaining half of the
					// duration.
					bottomControls.animate().translationY(0).setDuration(animDuration / 2).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
						}
					});
				}
			}
		});
	}
	
	/* Facebook methods */
	
	private void loginFacebook()
	{
		showProgressDialog();
		
		FacebookController.loginFacebook(this, new FacebookController.Callback()
		{
			@Override
			public void onSuccess()
			{
				// Posting requires publish permission, so a successful login without it asks for
				// it; the switch reflects the final outcome.
				if (!FacebookController.getInstance().hasPublishPermissions())
				{
					FacebookController.getInstance().requestPublishPermissions(SingleScreenCameraActivity.this, new FacebookController.Callback()
					{
						@Override
						public void onSuccess()
						{
							mSocialBar.setFacebookActivated(true);
							dismissProgressDialog();
						}
						
						@Override
						public void onFailure()
						{
							mSocialBar.setFacebookActivated(false);
							dismissProgressDialog();
						}
					});
				}
				else
				{
					mSocialBar.setFacebookActivated(true);
					dismissProgressDialog();
				}
			}
			
			@Override
			public void onFailure()
			{
				mSocialBar.setFacebookActivated(false);
				dismissProgressDialog();
				AppUtils.showToast(SingleScreenCameraActivity.this, "failed to login to facebook!", Toast.LENGTH_LONG);
			}
		});
		
	}
	
	private synchronized void showProgressDialog()
	{
		try
		{
			// Each call replaces the shared dialog field with a new indeterminate dialog; failures
			// are only logged.
			progressDialog = AppUtils.getProgressDialog(this);
			progressDialog.show();
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	private synchronized void showProgressDialog(final int maxVal)
	{
		try
		{
			// A determinate dialog with maximum maxVal, fed by the generation and GIF progress
			// callbacks.
			progressDialog =
				AppUtils.getDeterminateProgressDialog(this, maxVal);
			progressDialog.show();
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	private synchronized void dismissProgressDialog()
	{
		try
		{
			// Safe to call when no dialog was ever shown.
			if (progressDialog != null)
			{
				AppUtils.dismissDialog(progressDialog);
			}
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	private void loginTwitter()
	{
		// A token returned here means Twitter is already authorized. A null one means the result
		// arrives later in onActivityResult under TwitterController.REQUEST_CODE_LOGIN.
		AccessToken accessToken = TwitterController.login(this);
		if (accessToken != null)
		{
			AppUtils.FactAppUser().didLoginTwitter(String.valueOf(accessToken.getUserId()));
			mSocialBar.setTwitterActivated(true);
		}
		else
		{
			AppUtils.log("Waiting for twitter auth...");
		}
	}
	
	protected void handleTumblrChecked(boolean isChecked)
	{
		// Login is only needed when turning Tumblr on for a user not yet authorized.
		if (isChecked && !AppUtils.FactAppUser().isAuthorizedWithTumblr())
		{
			showProgressDialog();
			AppUtils.FactAppData().getTumblrController().showLoginDialog(this, new TumblrLoginDialogFragment.LoginDialogListener()
			{
				@Override
				public void onLogIn()
				{
					AppUtils.log("Logged into Tumblr");
					mSocialBar.setTumblrActivated(true);
					dismissProgressDialog();
				}
				
				@Override
				public void onCancel()
				{
					AppUtils.log("Login to Tumblr FAIL!");
					mSocialBar.setTumblrActivated(false);
					dismissProgressDialog();
				}
			});
		}
	}
	
	private void generateGif()
	{
		// The GIF goes to the path held by the generated cine, alongside its final video.
		File gifFile = new File(GeneratedCinemagraphController.getInstance().getCine().finalMovieGifFilePath());
		CinemagraphGenerator.getInstance().generateAnimatedGif(gifFile, new CinemagraphGenerator.Callback()
		{
			@Override
			public void onComplete(boolean succeeded, File gifFile)
			{
				if (succeeded)
				{
					AppUtils.showToast(SingleScreenCameraActivity.this, "generated gif", Toast.LENGTH_SHORT);
					
					// Posting and leaving happen only once the GIF exists; on failure the dialog
					// closes and the user stays in edit.
					postCinemagraph();
					dismissProgressDialog();
					endActivity();
				}
				else
				{
					AppUtils.showToast(SingleScreenCameraActivity.this, "failed to generate gif", Toast.LENGTH_SHORT);
					dismissProgressDialog();
				}
			}
			
			@Override
			public void onProgress(Integer progress)
			{
				try
				{
					progressDialog.setProgress(progress);
				}
				catch (Exception e)
				{}
			}
			
			@Override
			public void anchorHasBeenProcessed()
			{
			}
		});
	}
	
	private void postCinemagraph()
	{
		final Cinemagraph cine = GeneratedCinemagraphController.getInstance().getCine();
		// The cine records which networks to share to, from the social bar switches at the moment
		// of posting.
		cine.sharingOptions.sharingOnTwitter = mSocialBar.isTwitterActivated();
		cine.sharingOptions.sharingOnTumblr = mSocialBar.isTumblrActivated();
		cine.sharingOptions.sharingOnFacebook = mSocialBar.isFacebookActivated();
		
		try
		{
			final LoopType loopType = CinemagraphGenerator.getInstance().getLoopType();
			final FilterType filterType = CinemagraphGenerator.getInstance().getCurrentFilterType();
			final boolean hasMask = CinemagraphGenerator.getInstance().shouldShowMask();
			// Speed counts as adjusted when the playback fps differs from the recorded one.
			final boolean speedWasAdjusted = CinemagraphGenerator.getInstance().getFps() != CinemagraphGenerator.getInstance().getRecordedFps();
			final boolean hasSound = !CinemagraphGenerator.getInstance().getAudio().isMuted();
			
			final boolean isLandscape = CinemagraphGenerator.getInstance().getBitmapList().get(0).getWidth() > CinemagraphGenerator.getInstance().getBitmapList().get(0).getHeight();
			final int numberOfClips = CinemagraphGenerator.getInstance().getNumberOfClips();
			
			// Converts the video length from milliseconds to seconds.
			final float videoLength = (finalVideoLength / 1000.0f);
			
			// Analytics failures are swallowed so they never block posting.
			QuavoriaApplication.getMixPanelWrapper().trackCreation(loopType, filterType, hasMask, speedWasAdjusted, hasSound, isLandscape, numberOfClips, videoLength, cine.sharingOptions);
		}
		catch (Exception ex)
		{}
		
		// Generator state is read for analytics above before it is cleaned here.
		CinemagraphGenerator.getInstance().cleanOnShare();
		
		cine.privacy = false;
		cine.name = getCineTitle();
		cine.nameWithoutTags = cine.name;
		cine.creatorTags = new ArrayList<String>();
		// The cine is added, marked as needing Facebook sharing, updated, and then app data is
		// saved.
		AppUtils.FactAppData().addCinemagraph(cine);
		cine.shareState = Cinemagraph.ShareState.NeedsFacebook;
		mPostCineStage = PostCineStage.POST_STAGE_UPDATE;
		AppUtils.FactAppData().updateCinemagraph(cine);
		AppUtils.showToast(SingleScreenCameraActivity.this, "Started updating cine: " + cine.objectId, Toast.LENGTH_SHORT);
		AppUtils.FactAppData().save();
	}
	
	public String getCineTitle()
	{
		String title = "Cine";
		try
		{
			title = edtCaptionBubble.getText().toString();
			// An empty caption falls back to the title Cine.
			if (title == null || title.length() == 0)
			{
				title = "Cine";
			}
		}
		catch (Exception ex)
		{}
		return title;
	}
	
	private void endActivity()
	{
		// Clears the torch and the hint flag, saves app data and closes any dialog before leaving.
		toggleFlashlight(false);
		AppUtils.FactAppData().setNeedToShowHint(false);
		AppUtils.FactAppData().save();
		dismissProgressDialog();
		
		// The default request code is used when the intent carries none. In that case the landing
		// screen opens on the friends page. Otherwise the caller gets the cine as JSON in a
		// RESULT_OK intent.
		if (mStartRequestCode == CineIntentManager.CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE)
		{
			Bundle options = new Bundle();
			options.putString("starting_page", "friends");
			CineIntentManager.startLandingActivity(this, false, options);
		}
		else
		{
			Intent data = new Intent();
			try
			{
				// If serializing the cine fails, the result still goes out as RESULT_OK without
				// the cine extra.
				data.putExtra("cine",
					GeneratedCinemagraphController.getInstance().getCine().toJsonString());
			}
			catch (Exception ex)
			{}
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	private static class CameraOrientationEventListener extends OrientationEventListener
	{
		/**
		 * Holds -1 until the first reading, which getOrientationHint treats as 0; then one of 0,
		 * 90, 180 or 270.
		 */
		public int currentOrientation = -1;
		/**
		 * Tracked here because the listener is asked whether it is enabled before enabling or
		 * disabling.
		 */
		private boolean enabled = false;
		
		public CameraOrientationEventListener(final Context context)
		{
			super(context);
		}
		
		@Override
		public void enable()
		{
			super.enable();
			enabled = true;
		}
		
		@Override
		public void disable()
		{
			super.disable();
			enabled = false;
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
		
		@Override
		public void onOrientationChanged(int orientation)
		{
			// Snaps the raw angle to the nearest quarter turn: 10 and 350 give 0, 100 gives 90,
			// 200 gives 180, and 300 gives 270.
			if (orientation != ORIENTATION_UNKNOWN)
			{
				if (((orientation < 45) || (orientation >= 315)))
				{
					// portrait
					currentOrientation = 0;
				}
				else if ((orientation >= 225) && (orientation < 315))
				{
					// right - landscape
					currentOrientation = 270;
				}
				else if ((orientation >= 135) && (orientation < 225))
				{
					// upside-down
					currentOrientation = 180;
				}
				else if ((orientation >= 45) && (orientation < 135))
				{
					// left - landscape
					currentOrientation = 90;
				}
			}
		}
	}
	
	/**
	 * While the user draws a mask, whichever panel is shown slides away, and it comes back when
	 * drawing ends.
	 */
	private PlayerView.PlayerViewDelegate playerViewDelegate = new PlayerView.PlayerViewDelegate()
	{
		@Override
		public void onDrawStart()
		{
			switch (currentEditControlShown)
			{
				case SOCIAL_PANEL:
					moveSocialBarOut(TRANSITION_ANIMATION_LENGTH);
					break;
				case VIDEO_EFFECTS:
					moveBottomControlsOut(TRANSITION_ANIMATION_LENGTH);
					break;
			}
		}
		
		@Override
		public void onDrawEnd()
		{
			switch (currentEditControlShown)
			{
				case SOCIAL_PANEL:
					moveSocialBarIn(TRANSITION_ANIMATION_LENGTH);
					break;
				case VIDEO_EFFECTS:
					moveBottomControlsIn(TRANSITION_ANIMATION_LENGTH);
					break;
			}
		}
	};
}
