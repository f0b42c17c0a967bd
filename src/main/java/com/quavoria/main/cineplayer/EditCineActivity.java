/*
 * Runs the cinemagraph editing screen. It builds a PlayerView from the display size, places it
 * behind the other views in the preview frame, and surrounds it with a filter list and a bottom
 * panel. Three tab buttons choose whether that panel shows the loop, speed or mask controls, and
 * the active tab is the one whose activated flag is set. Tab clicks slide the panel out, swap the
 * visible control and slide it back, while the FX toggle swaps between the filter list and the
 * panel. The player's draw callbacks hide the top and bottom bars during a stroke; leaving goes
 * through a confirmation dialog, and the next menu item opens the upload screen, whose result
 * closes this one.
 */
package com.quavoria.main.cineplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class EditCineActivity extends CineActivity {

    /**
     * Length of the animation used to move views between different screens (milliseconds).
     */
    private static final long TRANSITION_ANIMATION_LENGTH = 300;

    /**
     * Slid up by its own height while the user draws and back to zero afterwards.
     */
    private FrameLayout topControls;

    /**
     * Holds the loop, speed and mask controls; it is hidden by moving it below the screen, not by
     * changing its visibility.
     */
    private LinearLayout bottomControls;

    /**
     * Row of tab buttons; starts INVISIBLE and becomes visible the first time moveInBottomControls
     * runs.
     */
    private LinearLayout controlTabContainer;

    /**
     * The three tab buttons; once setupButtons has run exactly one is activated, and
     * getActiveControlTabId reads the current tab from that flag.
     */
    private final Set<ImageButton> controlTabs = new HashSet<ImageButton>();


    private DrawMaskControls drawMaskControls;
    private ToggleButton soundToggle;
    private ToggleButton fxToggleButton;
    private Button rotateButton;
    private LoopRadioButtons loopRadioButtons;
    private PlayerView playerView;
    private SpeedControl speedControl;



    private ProgressBar progressBar;

    private FilterList filterList;

    /**
     * Makes the effects-screen analytics event fire once per activity instance, however often the
     * FX toggle is switched on.
     */
    private boolean viewedEffectsScreen = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        AppUtils.setActionbarToCreationTheme(getActionBar(), super.getResources());

        // Screen size in pixels, passed to the PlayerView constructor.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        setContentView(R.layout.edit_cine_activity);

        playerView = new PlayerView(this,
                dm.widthPixels, dm.heightPixels);

        // Drawing on the video hides both bars so the whole frame is free, and the bars return
        // when the stroke ends.
        playerView.setDelegate(new PlayerView.PlayerViewDelegate() {

            @Override
            public void onDrawStart()
            {
                moveOutBottomControls(TRANSITION_ANIMATION_LENGTH);
                moveOutTopControls(TRANSITION_ANIMATION_LENGTH);
            }

            @Override
            public void onDrawEnd()
            {
                moveInBottomControls(TRANSITION_ANIMATION_LENGTH);
                moveInTopControls(TRANSITION_ANIMATION_LENGTH);
            }
        });
        // The bar starts indeterminate and full, and switches to determinate only when the first
        // per-frame update arrives; onComplete hides it again.
        playerView.setFilterProgressDelegate(new PlayerView.FilterProgressDelegate() {

            @Override
            public void onStart(int totalFrames) {
                progressBar.setIndeterminate(true);
                progressBar.setMax(totalFrames);
                progressBar.setProgress(progressBar.getMax());

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int framesProcessed) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(framesProcessed);
            }

            @Override
            public void onComplete() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        FrameLayout preview = ((FrameLayout)findViewById(R.id.video_mask_preview));
        preview.addView(playerView);
        moveToBack(playerView, preview);


        // The path comes from the filePath extra when present, otherwise null is passed; the last
        // argument to play is true only when the generator's bitmap list is null or empty.
        Bundle bundle = getIntent().getExtras();
        String path = null;
        if (bundle != null && bundle.getString("filePath") != null)
            path = bundle.getString("filePath");
        playerView.play(path, 0, (CinemagraphGenerator.getInstance().getBitmapList() == null || CinemagraphGenerator.getInstance().getBitmapList().size() == 0));

        // initialize controls
        drawMaskControls = (DrawMaskControls) findViewById(R.id.drawMaskControls);
        // Each control gets the player here, before any click can reach it, because their
        // listeners call it directly.
        drawMaskControls.setPlayerView(playerView);

        filterList = ((FilterList) findViewById(R.id.filterList));
        filterList.setPlayerView(playerView);
        loopRadioButtons = (LoopRadioButtons) findViewById(R.id.loopRadioButtons);
        speedControl = (SpeedControl) findViewById(R.id.speedControl);
        speedControl.setCallback(new SpeedControl.SpeedChangeCallback() {
            @Override
            public void onSpeedChanged() {
                try {
                    if (soundToggle != null) {
                        if (soundToggle.isChecked()) {
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        });



        bottomControls = (LinearLayout) findViewById(R.id.bottomControls);
        topControls = (FrameLayout) findViewById(R.id.topControls);
        controlTabContainer = (LinearLayout) findViewById(R.id.controlTabContainer);

        progressBar = ((ProgressBar)findViewById(R.id.progressBar));
        // Stays hidden until filtering reports onStart.
        progressBar.setVisibility(View.INVISIBLE);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Must run after the lookups above, because it uses controlTabContainer, the three control
        // views and playerView.
        setupButtons();

        // An analytics failure is only logged, so screen setup still finishes.
        try {
            QuavoriaApplication.getMixPanelWrapper().trackReachedFiltersScreen();
        } catch (Exception e) {
            AppUtils.logException(e);
        }


    }

    /**
     * Creates temp.dat in the final-video cache directory and, when no raw path is given, saves
     * the generator's bitmaps into it asynchronously, storing the written file's path as the
     * filePath extra.
     */
    private void saveFrames(String pathToRawFile)
    {
        File tempFile = null;

        try {
            tempFile = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
            tempFile.createNewFile();
        } catch (ExternalMediaException e) {
            finish();
            AppUtils.logException(e);
        } catch (IOException e) {
            finish();
            AppUtils.logException(e);
        }

        if (pathToRawFile == null)
            CinemagraphGenerator.getInstance().saveOriginalFramesAsync(CinemagraphGenerator.getInstance().getBitmapList(), tempFile, true, new CinemagraphGenerator.Callback() {
                @Override
                public void onComplete(boolean succeeded, File file) {
                    try {
                        getIntent().putExtra("filePath", file.getPath());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void anchorHasBeenProcessed() {

                }

                @Override
                public void onProgress(Integer progress) {

                }
            });
    }

    private void setupButtons() {

        final ImageButton changeSpeedTab = (ImageButton) findViewById(R.id.speedTab);
        final ImageButton changeDrawTab  = (ImageButton) findViewById(R.id.maskTab);
        final ImageButton changeLoopTab  = (ImageButton) findViewById(R.id.loopTab);


        controlTabs.add(changeLoopTab);
        controlTabs.add(changeSpeedTab);
        controlTabs.add(changeDrawTab);

        fxToggleButton = (ToggleButton) findViewById(R.id.toggle_fx);

        // The loop tab starts active, so the first switchVisibleBottomControlViews call shows the
        // loop radio buttons and leaves mask drawing off.
        changeLoopTab.setActivated(true);



        fxToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means the effects side: the bottom panel slides in and the filter list
                // slides out of view; unchecked reverses both.
                if (isChecked) {
                    moveInBottomControls(TRANSITION_ANIMATION_LENGTH);
                    moveOutFilters();

                    if (!viewedEffectsScreen)
                    {
                        QuavoriaApplication.getMixPanelWrapper().trackReachedEffectsScreen();
                        viewedEffectsScreen = true;
                    }
                } else {
                    moveOutBottomControls(TRANSITION_ANIMATION_LENGTH);
                    moveInFilters();

                }
            }
        });


        // Clicking the tab that is already active does nothing. Otherwise every other tab is
        // cleared before the clicked one is set, so exactly one stays active, and the panel then
        // animates to the new control.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.isActivated()) {
                    return;
                }

                for (ImageButton button : controlTabs) {
                        if (!button.equals(v)) {
                            button.setActivated(false);
                        }
                    }

                // activate clicked tab button
                v.setActivated(true);

                bringInActiveControls();            }
        };
        for (ImageButton button : controlTabs)
            button.setOnClickListener(tabClickListener);


        // Shows the control that matches the loop tab activated above.
        switchVisibleBottomControlViews();


        // hide controlTabs during initialization to avoid showing a flicker
        controlTabContainer.setVisibility(View.INVISIBLE);
        ViewTreeObserver vto = controlTabContainer.getViewTreeObserver();
        // Heights are zero until the first layout pass, so the panel is pushed off-screen only
        // once real sizes are known, with zero duration so it jumps there. The listener removes
        // itself so later layouts don't hide the panel again; below JELLY_BEAN only the older
        // removal method is available.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                moveOutBottomControls(0);

                // Remove our listener, since we don't need to do this any longer
                ViewTreeObserver obs = controlTabContainer.getViewTreeObserver();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        setupSoundToggleButton();
        setupRotateButton();

}


/**
 * Checked means sound on, so muted == isChecked is the case where audio and toggle disagree, and
 * only then is the muted flag changed. Turning sound on also resets fps to the recorded rate,
 * re-initialises the speed seek bar and refreshes the visible bottom control.
 */
private void setupSoundToggleButton()
{
    soundToggle = (ToggleButton) findViewById(R.id.btn_soundToggle);
    soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                if (CinemagraphGenerator.getInstance().getAudio().isMuted() == isChecked) {
                    CinemagraphGenerator.getInstance().getAudio().setMuted(!isChecked);

                    if (isChecked) {
                        CinemagraphGenerator.getInstance().setFps(CinemagraphGenerator.getInstance().getRecordedFps());
                        speedControl.initSeekBarProgress();
                        switchVisibleBottomControlViews();
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    });
    // Starts with sound on; the listener fires only if this call changes the toggle's state.
    soundToggle.setChecked(true);
}

    private void setupRotateButton()
    {
        rotateButton = (Button) findViewById(R.id.btn_rotate);
        boolean showRotateButton = getIntent().getBooleanExtra("imported", false);
        // Rotation is offered only for imported clips on API levels below JELLY_BEAN_MR1.
        showRotateButton = showRotateButton && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1);
        rotateButton.setVisibility((showRotateButton) ? View.VISIBLE : View.GONE);
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Each click adds 90 degrees, wrapping at 360, turning the view around its
                    // centre. The generator gets Math.round(angle - 0.5f): 180f gives round(179.5)
                    // = 180 and 0f gives round(-0.5) = 0, so whole-degree angles pass through
                    // unchanged.
                    float angle = playerView.getRotation();
                    angle = (angle + 90) % 360;
                    playerView.setPivotX(playerView.getWidth() / 2);
                    playerView.setPivotY(playerView.getHeight() / 2);
                    playerView.setRotation(angle);

                    CinemagraphGenerator.getInstance().setAngle(Math.round(angle - 0.5f));
                } catch(Exception e) {
                    AppUtils.logException(e);
                }
            }
        });
    }

    /**
     * All three tabs lead to the same slide-out, swap and slide-in animation; when no tab is
     * active the id is 0, which matches no case, so nothing happens.
     */
    private void bringInActiveControls()
    {
        switch (getActiveControlTabId()) {

            case R.id.loopTab:
                changeBottomControls();
                break;

            case R.id.speedTab:
                changeBottomControls();
                break;

            case R.id.maskTab:
                changeBottomControls();
                break;
        }
    }

    /**
     * Shows only the control for the active tab and enables drawing on the player only for the
     * mask tab; with no active tab nothing changes.
     */
    public void switchVisibleBottomControlViews()
    {
        switch (getActiveControlTabId()) {

            case R.id.loopTab:
                //
                // loopSelectControls Tab
                //

                this.drawMaskControls.setVisibility(View.GONE);
                this.speedControl.setVisibility(View.GONE);
                this.loopRadioButtons.setVisibility(View.VISIBLE);
                this.playerView.setDrawMaskEnabled(false);
                break;

            case R.id.speedTab:
                //
                // SpeedControl Tab
                //

                this.drawMaskControls.setVisibility(View.GONE);
                this.speedControl.setVisibility(View.VISIBLE);
                this.loopRadioButtons.setVisibility(View.GONE);
                this.playerView.setDrawMaskEnabled(false);
                break;

            case R.id.maskTab:
                //
                // DrawMask Tab
                //

                this.drawMaskControls.setVisibility(View.VISIBLE);
                this.speedControl.setVisibility(View.GONE);
                this.loopRadioButtons.setVisibility(View.GONE);
                this.playerView.setDrawMaskEnabled(true);
                break;
        }
    }

    /**
     * Slides the panel down by the tab row height plus twice its own height (e.g. 100 + 2 × 200 =
     * 500 px) and swaps the visible control once it is off-screen. It then slides the panel back
     * to 0, each leg taking 150 ms, and keeps the hardware layer until the return ends.
     */
    private void changeBottomControls() {


        this.bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.bottomControls.animate()
                .translationY(controlTabContainer.getHeight() + (bottomControls.getHeight() * 2))
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        switchVisibleBottomControlViews();

                        bottomControls.animate()
                                .translationY(0)
                                .setDuration(150)
                                .setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
                                    }
                                });
                    }
                });
    }

    /**
     * Drawing is switched off first so touches over the filter list don't mark the mask; the list
     * is made visible before it animates up to 0.
     */
    public void moveInFilters()
    {
        this.playerView.setDrawMaskEnabled(false);
        this.filterList.setVisibility(View.VISIBLE);
        this.filterList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.filterList.animate()
                .translationY(0)
                .setDuration(TRANSITION_ANIMATION_LENGTH)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterList.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    /**
     * The list becomes GONE only after it has slid down by its own height, so it stays visible
     * while it moves.
     */
    public void moveOutFilters()
    {
        this.filterList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.filterList.animate()
                .translationY(filterList.getHeight())
                .setDuration(TRANSITION_ANIMATION_LENGTH)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterList.setVisibility(View.GONE);
                        filterList.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    private void setCurrentControlTab(int controlTabId)
    {
        for (ImageButton button : controlTabs)
        {
            button.setActivated((button.getId() == controlTabId));
        }
    }

    /**
     * Returns the id of the first activated tab met in HashSet order; because only one tab is
     * active, the order doesn't matter. A result of 0 means no tab is active.
     */
    private int getActiveControlTabId()
    {
        for (ImageButton button : controlTabs)
        {
            if (button.isActivated())
                return button.getId();
        }

        return 0; // tab not found
    }

    /**
     * Moves the view to index 0 so it is drawn first, behind its siblings. With children [A, B,
     * P], P at index 2, the loop brings A and then B to the front: [B, P, A], then [P, A, B].
     */
    private void moveToBack(View view, ViewGroup parent)
    {
        int childIndex = parent.indexOfChild(view);
        for (int i = 0; i < childIndex; i++)
            parent.bringChildToFront(parent.getChildAt(0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_cine_menu, menu);

        return true;
    }

    /**
     * Home opens the abandon dialog instead of navigating up; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                this.onBackPressed();
                break;

            case R.id.menu_next:
                this.endActivity();
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The player pauses and resumes with the activity; both calls are guarded against a null
        // player.
        if (playerView != null) {
            playerView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) {
            playerView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    /**
     * The upload screen's result is handled in onActivityResult.
     */
    private void endActivity() {

        CineIntentManager.startUploadCineActivity(EditCineActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If quit all activities request is set, just close this activity
        if (CineIntentManager.getQuitAllActivities())
        {
            finish();
            return;
        }

        switch (requestCode) {

            // For the upload, the result is passed on only when it is OK; this screen closes
            // in either case.
            case CineIntentManager.UPLOAD_CINE_REQUEST_CODE:
                // A cancelled or failed upload still closes this screen, but without RESULT_OK.
                if (resultCode == RESULT_OK)
                    this.setResult(RESULT_OK);

                this.finish();
                break;
        }
    }

    /**
     * Back never closes the screen directly; only Yes leads to abandonCreation, and No just
     * dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)
            .setTitle(R.string.abandon_creation_dialog_title)
            .setMessage(R.string.abandon_creation_dialog_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    abandonCreation();
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }

    /**
     * The analytics screen name follows the FX toggle, so checked reports effects and unchecked
     * reports filters. Tracking errors are only logged, so cleanup and finish still run.
     */
    public void abandonCreation() {
        try {
            boolean inEffects = fxToggleButton.isChecked();
            String screenName = inEffects ? "effects" : "filters";
            QuavoriaApplication.getMixPanelWrapper().trackInterruptedCreate(screenName);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        CinemagraphGenerator.getInstance().cleanOnAbandon();

        finish();
    }

    /**
     * Every finish, including abandoning and closing after upload, uses the left/right slide
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Moves the panel down by the tab row height plus twice its own height and the tab row down by
     * its own height. A duration of 0 jumps there at once, as on first layout, and the hardware
     * layers last only as long as the animation.
     */
    public void moveOutBottomControls(long duration)
    {
        this.bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.bottomControls.animate()
                .translationY(this.controlTabContainer.getHeight() + (this.bottomControls.getHeight() * 2))
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });

        this.controlTabContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.controlTabContainer.animate()

                .translationY(this.controlTabContainer.getHeight())
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlTabContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    /**
     * Slides the bar up by its own height, past the top edge.
     */
    public void moveOutTopControls(long duration)
    {
        this.topControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.topControls.animate()
                .translationY(-this.topControls.getHeight())
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        topControls.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    public void moveInTopControls(long duration)
    {
        this.topControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.topControls.animate()

                .translationY(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        topControls.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }


    /**
     * Makes the tab row visible, undoing the initial INVISIBLE, then returns both views to
     * translation 0. Mask drawing comes back only after the panel arrives and only if the mask tab
     * is active, since the filter list and tab switches turn it off.
     */
    public void moveInBottomControls(long duration)
    {
        this.controlTabContainer.setVisibility(View.VISIBLE);
        this.bottomControls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.bottomControls.animate()

                .translationY(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomControls.setLayerType(View.LAYER_TYPE_NONE, null);
                        if (getActiveControlTabId() == R.id.maskTab)
                            playerView.setDrawMaskEnabled(true);
                    }
                });

        this.controlTabContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.controlTabContainer.animate()

                .translationY(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlTabContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }
}
