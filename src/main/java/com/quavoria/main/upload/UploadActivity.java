/*
 * Drives the screen shown after a cinemagraph is captured. It starts rendering the final video in
 * the background as soon as it is created, while the user enters a title and tags, sets the
 * sharing switches, or asks for an animated gif to share. Since the user can act before rendering
 * ends, the flags hasGeneratedCine, pendingGifGeneration, pendingFinish and pendingShareGifIntent
 * record each request, and the completion callbacks replay them. The finish path runs from
 * onOptionsItemSelected, through generateGif when Tumblr is on, to didTapDoneButton and then
 * didShareDone, which stores and saves the cine and closes with RESULT_OK. The Facebook, Twitter
 * and Tumblr switches each start a login flow and are set back to match its outcome.
 */
package com.quavoria.main.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.facebook.Session;
import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.cineplayer.LoopType;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.filters.FilterType;
import com.quavoria.main.landing.TumblrLoginDialogFragment;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.quavoria.utils.GeneratedCinemagraphController;
import com.quavoria.utils.GeneratedCinemagraphControllerDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import twitter4j.auth.AccessToken;

public class UploadActivity extends CineActivity {

	

	/**
	 * Bundle key that keeps gifShareFile across activity recreation, so a gif already copied out
	 * is reused rather than copied again.
	 */
	private static final String GIF_SHARE_FILE_KEY = "gifShareFile";

	private LinearLayout shareGifButton = null;
	private Switch quavoriaToggleButton = null;
	private Switch facebookToggleButton = null;
	private Switch twitterToggleButton = null;
	private Switch tumblrToggleButton = null;

	private EditText titleEditText;
	private EditText tagsEditText;

	/**
	 * True only after the video render succeeds; generateGif and the finish path wait on it.
	 */
	private boolean hasGeneratedCine = false;
	/**
	 * Set when a gif is requested before the video exists; the video callback then calls
	 * generateGif, and the gif callback clears it.
	 */
	private boolean pendingGifGeneration = false;
	/**
	 * Set by any menu item selection and cleared in didTapDoneButton; both completion callbacks
	 * check it to resume the finish path.
	 */
	private boolean pendingFinish = false;
	/**
	 * Set by a share tap that has to wait for a gif; the gif callback clears it and shares.
	 */
	private boolean pendingShareGifIntent = false;
	/**
	 * Copy of the gif in the external share directory; null means the next share must copy it
	 * first.
	 */
	private File gifShareFile = null;
	private ProgressDialog progressDialog;

	/**
	 * Read from the rendered file; didTapDoneButton divides it by 1000f for metrics, so 4500 is
	 * reported as 4.5.
	 */
	private long finalVideoLength;

	/** Set once a cine has been shared and the app does not go straight back to capture.
	 */
	public static boolean hasCreatedCine = false;

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		// On recreation, restore the shared gif copy saved by onSaveInstanceState.
		if(icicle != null){
			gifShareFile = (File)icicle.get(GIF_SHARE_FILE_KEY);
		}
		AppUtils.setActionbarToCreationTheme(getActionBar(), getResources());
		getActionBar().setDisplayShowTitleEnabled(true);
		// Removed again in onDestroy, so the singleton does not keep this activity as a listener.
		GeneratedCinemagraphController.getInstance().addListener(generatedCinemagraphControllerListener);
		setContentView(R.layout.upload);
		
		titleEditText = (EditText) this.findViewById(R.id.titleTextField);
		tagsEditText = (EditText) this.findViewById(R.id.tagsTextField);
		
		CinemagraphGenerator.getInstance().generateCineAsync(new CinemagraphGenerator.Callback() {
			@Override
			public void onComplete(boolean succeeded, File generatedFile){
				if(succeeded){
					finalVideoLength = AppUtils.getLengthOfVideo(generatedFile);
					GeneratedCinemagraphController.getInstance().updateWithFinalCinemagraph(generatedFile);
					hasGeneratedCine = true;

					// The gif request is replayed first, because its own callback checks
					// pendingFinish and then calls didTapDoneButton. Only when no gif is pending
					// does a queued finish run here directly.
					if(pendingGifGeneration) generateGif();
					else if(pendingFinish) didTapDoneButton();

				}else{
					try {
						// Throwing and catching at once gives logException an exception that
						// carries this message and a stack trace.
						throw new RuntimeException("Video did not get generated - so no upload is made");
					}catch (Exception e) {
						AppUtils.logException(e);
					}
					// Cleanup has its own guard, so a failure there still lets the toast, dialog
					// dismissal and finish run.
					try {
						CinemagraphGenerator.getInstance().cleanOnAbandon();
					}catch (Exception e) {
						AppUtils.logException(e);
					}
					AppUtils.showToastToUser(UploadActivity.this, R.string.error_generating_video);
					dismissProgressDialog();
					finish();
				}
			}

			@Override
			public void anchorHasBeenProcessed() {
				//Nothing to do here..
			}

			@Override
			public void onProgress(Integer progress) {
				updateProgress(progress);
			}
		});


		setupButtons();
		try {
			QuavoriaApplication.getMixPanelWrapper().trackReachedShareScreen();
		} catch (Exception x) {
			AppUtils.logException(x);
		}
	}

	private void setupButtons(){
		shareGifButton = (LinearLayout) findViewById(R.id.share_gif_btn);
		shareGifButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a copied gif, the tap shows progress and generates one. The gif callback
				// copies the file and shares it because pendingShareGifIntent is set.
				if(gifShareFile == null){
					pendingShareGifIntent = true;
					showProgressDialog();
					generateGif();
				}else{
					shareGif(gifShareFile);
				}
			}
		});
		// Dims the button to half opacity while it is pressed. Returning false lets the click
		// listener still receive the tap.
		shareGifButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case(MotionEvent.ACTION_DOWN):
					v.setAlpha(.5f);
					break;
				case(MotionEvent.ACTION_UP):
					v.setAlpha(1f);
					break;
				}
				return false;
			}
		});

		quavoriaToggleButton = (Switch) findViewById(R.id.toggleButton_quavoria);
		facebookToggleButton = (Switch) findViewById(R.id.toggleButton_facebook);
		twitterToggleButton = (Switch) findViewById(R.id.toggleButton_twitter);
		tumblrToggleButton = (Switch) findViewById(R.id.toggleButton_tumblr);

		// The quavoria switch always starts on; didTapDoneButton stores its state as cine.privacy.
		quavoriaToggleButton.setChecked(true);

		// The other switches start on only when the user is already authorized with that service.
		facebookToggleButton.setChecked(AppUtils.FactAppUser().isAuthorizedWithFacebookPost());
		twitterToggleButton.setChecked(AppUtils.FactAppUser().isAuthorizedWithTwitter());
		tumblrToggleButton.setChecked(AppUtils.FactAppUser().isAuthorizedWithTumblr());

		CompoundButton.OnCheckedChangeListener optionChangedListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only turning a switch on starts a login. Turning it off just leaves it
				// unchecked. The quavoria switch shares this listener but matches no case.
				if(isChecked){
					switch(buttonView.getId()) {
					case(R.id.toggleButton_facebook):
						loginFacebook();
						break;
					case(R.id.toggleButton_twitter):
						loginTwitter();
						break;
					case(R.id.toggleButton_tumblr):
						handleTumblrChecked(isChecked);
						break;
					}
				}
			}
		};
		quavoriaToggleButton.setOnCheckedChangeListener(optionChangedListener);
		facebookToggleButton.setOnCheckedChangeListener(optionChangedListener);
		twitterToggleButton.setOnCheckedChangeListener(optionChangedListener);
		tumblrToggleButton.setOnCheckedChangeListener(optionChangedListener);
	}



	private void loginTwitter(){
		AccessToken token = TwitterController.login(UploadActivity.this);
		// A non-null token means Twitter authorization completed at once, so the user is recorded
		// and the switch is set on.
		if(token != null) {
			AppUtils.FactAppUser().didLoginTwitter(""+token.getUserId());
			twitterToggleButton.setChecked(true);
		} else {
			// A null token means authorization continues in another activity. Its result arrives
			// in onActivityResult with TwitterController.REQUEST_CODE_LOGIN.
			AppUtils.log("Waiting for twitter auth...");
		}
	}

	protected void handleTumblrChecked(boolean isChecked) {
		// When the user is already authorized nothing happens and the switch stays on. Otherwise
		// it is turned off first and only turned back on by onLogIn. The shared listener receives
		// false for that change and does nothing.
		if (isChecked && !AppUtils.FactAppUser().isAuthorizedWithTumblr()) {
			tumblrToggleButton.setChecked(false);
			showProgressDialog();
			AppUtils.FactAppData().getTumblrController().showLoginDialog(UploadActivity.this, new TumblrLoginDialogFragment.LoginDialogListener() {

				@Override
				public void onLogIn() {
					AppUtils.log("Logged into Tumblr");
					tumblrToggleButton.setChecked(true);
					dismissProgressDialog();
				}

				@Override
				public void onCancel() {
					AppUtils.log("Login to Tumblr FAIL!");
					tumblrToggleButton.setChecked(false);
					dismissProgressDialog();
				}
			});
		}
	}

	private void loginFacebook(){
		showProgressDialog();
		FacebookController.loginFacebook(UploadActivity.this, new FacebookController.Callback() {				
			@Override
			public void onSuccess(){
				// Logging in is not enough to post, so publish permission is requested as a second
				// step. The switch stays on only if both steps succeed.
				if(!FacebookController.getInstance().hasPublishPermissions()){
					FacebookController.getInstance().requestPublishPermissions(UploadActivity.this, new FacebookController.Callback() {

						@Override
						public void onSuccess() {
							facebookToggleButton.setChecked(true);
							dismissProgressDialog();
						}
						@Override
						public void onFailure() {
							facebookToggleButton.setChecked(false);
							dismissProgressDialog();
						}
					});
				}else{
					facebookToggleButton.setChecked(true);
					dismissProgressDialog();
				}
			}
			@Override
			public void onFailure(){
				facebookToggleButton.setChecked(false);
				dismissProgressDialog();
				AppUtils.showToast(UploadActivity.this, "failed to login to facebook!", Toast.LENGTH_LONG);
			}
		});
	}


	/**
	 * Left empty so the back key does nothing; the screen closes only through the finish path or a
	 * failed render.
	 */
	@Override 
	public void onBackPressed(){
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		GeneratedCinemagraphController.getInstance().removeListener(generatedCinemagraphControllerListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Set before branching so a callback that completes later still continues to
		// didTapDoneButton.
		pendingFinish = true;
		showProgressDialog();
		// Uploading to Tumblr needs the gif, so it is generated first and its callback finishes.
		// If the video is not ready, generateGif only queues the request.
		if(AppUtils.FactAppUser().isAuthorizedWithTumblr() && tumblrToggleButton.isChecked()){
			generateGif();
		}else{
			if(hasGeneratedCine){
				didTapDoneButton();
			}
			//else the upload will resume when the quavoria finished generating.
		}
		return true;
	}

	/**
	 * Shares only when the copied file exists.
	 */
	private void shareGif(File gifToShare){
		if(gifToShare != null && gifToShare.exists()){

			Cinemagraph cine = GeneratedCinemagraphController.getInstance().getCine();
			// The title is rebuilt with the tags so the chooser text matches the name the upload
			// will use.
			cine.name = addTagsToTitle(cine);

			CineIntentManager.sendGifToIntentChooser(UploadActivity.this, "Share Gif",
					cine.name, gifToShare);
			dismissProgressDialog();
			try {
				QuavoriaApplication.getMixPanelWrapper().trackShareGif();
			} catch (Exception x) {
				//Do nothing. Mixpanel is nice, but nothing is fatal if it malfunctions.
			}
		}
	}

	public void generateGif() {
		if(!hasGeneratedCine){
			pendingGifGeneration = true;
		}else{
			// The gif is written to the path the cine reports; didTapDoneButton deletes that file
			// when Tumblr is off.
			File finalGifFile = new File(GeneratedCinemagraphController.getInstance().getCine().finalMovieGifFilePath());
			CinemagraphGenerator.getInstance().generateAnimatedGif(finalGifFile, new CinemagraphGenerator.Callback() {
				@Override
				public void onComplete(boolean succeeded, File generatedFile) {
					pendingGifGeneration = false;
					if(succeeded){
						AppUtils.showToast(UploadActivity.this, "generated gif", Toast.LENGTH_SHORT);
						// A pending finish takes priority over a pending share, so a share request
						// left queued is not acted on.
						if(pendingFinish){
							didTapDoneButton();
						}else if(pendingShareGifIntent){
							pendingShareGifIntent = false;
							// The gif is copied out to external storage so other apps can read it.
							// If the copy fails, nothing is shared, gifShareFile is left null so the
							// next tap copies again, and the progress dialog is dismissed.
							if(gifShareFile == null){
								try{
									File externalGifShareDir = CineLocations.getExternalGifShareDir();
									// createTempFile gives each copy a unique name starting with
									// "cine" and ending in ".gif".
									gifShareFile = File.createTempFile("cine", ".gif", externalGifShareDir);
									AppUtils.copyFile(generatedFile, gifShareFile);
									AppUtils.showToastToUser(UploadActivity.this, "Gif copied to: " + gifShareFile.getPath());
								}catch (ExternalMediaException e){
									dismissProgressDialog();
								}catch (IOException e) {
									gifShareFile = null;
									dismissProgressDialog();
								}
							}
							shareGif(gifShareFile);
						}
					}else{
						AppUtils.showToast(UploadActivity.this, "failed to generate gif", Toast.LENGTH_SHORT);
						dismissProgressDialog();
					}
				}

				@Override
				public void anchorHasBeenProcessed() {
					//Nothing to do here..					
				}

				@Override
				public void onProgress(Integer progress) {
					updateProgress(progress);					
				}
			});
		}
	}

	/**
	 * Updates are dropped when no dialog is showing, and any exception is logged so a progress
	 * tick cannot crash the activity.
	 */
	private void updateProgress(Integer progress) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setProgress(progress);
			}
		} catch(Exception x) {
			AppUtils.logException(x);
		}
	}


	private void showProgressDialog() {
		try {
			// The determinate dialog's range is set from the generator's total frame count,
			// against which the callbacks' progress values are shown.
			progressDialog = AppUtils.getDeterminateProgressDialog(this, CinemagraphGenerator.getInstance().getTotalNumberOfFrames());
			progressDialog.show();
		}catch(Exception x) {
			AppUtils.logException(x);
		}
	}


	private void dismissProgressDialog() {
		try {
			if (progressDialog != null) AppUtils.dismissDialog(progressDialog);
		} catch (Exception x) {
			AppUtils.logException(x);
		}
	}


	/**
	 * Rewrites cine.name, nameWithoutTags and creatorTags and returns the new name. For example,
	 * title "Sunset" with tags beach and sky gives "Sunset #beach #sky", with nameWithoutTags
	 * "Sunset".
	 */
	public String addTagsToTitle(Cinemagraph cine){
		cine.name = getCineTitle();
		cine.nameWithoutTags = cine.name;
		cine.creatorTags = getCreatorTags(cine);
		for (String tag : cine.creatorTags) {
			cine.name = cine.name.concat(" #"+tag);
		}
		return cine.name;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.upload_menu, menu);
		return true;
	}


	private void didTapDoneButton() {
		pendingFinish = false;
		Cinemagraph cine = GeneratedCinemagraphController.getInstance().getCine();
		

		// The switch states are copied into the cine's sharing options before metrics are read, so
		// trackCreation reports the same choices.
		cine.sharingOptions.sharingOnTwitter = twitterToggleButton.isChecked();
		cine.sharingOptions.sharingOnTumblr = tumblrToggleButton.isChecked();
		cine.sharingOptions.sharingOnFacebook = facebookToggleButton.isChecked();
		cine.privacy = quavoriaToggleButton.isChecked();
		LoopType loopType = null;
		FilterType filterType = null;
		/* The metrics gathering shall not prevent the creator of the quavoria reaching his/her
		 * moment of glory, bask in her own world-wide fame/infamy/obscurity.
		 */
		try {
			// Every metric read sits inside this try; an exception here, such as an empty bitmap
			// list at get(0), only skips tracking.
			loopType = CinemagraphGenerator.getInstance().getLoopType();
			filterType = CinemagraphGenerator.getInstance().getCurrentFilterType();
			boolean hasMask = CinemagraphGenerator.getInstance().shouldShowMask();
			boolean speedWasAdjusted = CinemagraphGenerator.getInstance().getFps() != CinemagraphGenerator.getInstance().getRecordedFps();
			boolean hasSound = !CinemagraphGenerator.getInstance().getAudio().isMuted();
			// Orientation is judged from the first frame: wider than tall counts as wide.
			boolean isWide = CinemagraphGenerator.getInstance().getBitmapList().get(0).getWidth() > CinemagraphGenerator.getInstance().getBitmapList().get(0).getHeight();
			int numberOfClips = CinemagraphGenerator.getInstance().getNumberOfClips();
			float videoLength = finalVideoLength / 1000f;
			QuavoriaApplication.getMixPanelWrapper().trackCreation(loopType, filterType, hasMask, speedWasAdjusted, hasSound, isWide, numberOfClips, videoLength, cine.sharingOptions);
		}catch(Exception e){
			//Do nothing. Mixpanel is nice, but nothing is fatal if it malfunctions.
		}
		// The metrics above read generator state before cleanOnShare runs.
		CinemagraphGenerator.getInstance().cleanOnShare();
		cine.name = addTagsToTitle(cine);
		// The gif is kept only when the cine goes to Tumblr; otherwise its file is deleted, and a
		// failed delete is only logged.
		if(!cine.sharingOptions.sharingOnTumblr){
			/*If the animated code wasn't generated (because its used for uploading to tumblr),
			delete the file
			 */
			try{
				File gifFile = new File(cine.finalMovieGifFilePath());
				if(gifFile.exists()){
					gifFile.delete();
				}
			}catch (Exception e) {
				AppUtils.logException(e);
			}
		}

		didShareDone();
	}


	/**
	 * Tags already on the cine come first, stripped of special characters and de-duplicated. Typed
	 * tags follow if they are not already in the list and are not default tags, so a typed tag
	 * that matches a stripped cine tag appears once.
	 */
	private ArrayList<String> getCreatorTags(Cinemagraph cine){
		ArrayList<String> tags = AppUtils.FactParseTags(tagsEditText.getText().toString());
		ArrayList<Comment.Tag> commentTags = cine.allTags();
		ArrayList<String> newTags = new ArrayList<String>();
		if(commentTags != null){
			for (Comment.Tag cineTag : commentTags) {
				String newTag = cineTag.text.replaceAll(AppUtils.FactSpecialCharsRegex(), "");
				if(! newTags.contains(newTag))
					newTags.add(newTag);
			}
		}
		for (String tag : tags) {
			if( ! newTags.contains(tag)){
				if(!AppUtils.FactDefaultTags().contains(tag)){
					newTags.add(tag);
				}
			}
		}
		return newTags;

	}

	/**
	 * Sync results from the shared controller are only logged.
	 */
	GeneratedCinemagraphControllerDelegate generatedCinemagraphControllerListener = new GeneratedCinemagraphControllerDelegate(){

		@Override
		public void didSyncCinemagraph(Cinemagraph cine, AppData data) {
			AppUtils.log("success!!");
		}

		@Override
		public void failedToSyncCinemagraph(Cinemagraph cine, AppData data) {
			AppUtils.log("FAIL!!1!  X(");
		}
	};



	/**
	 * An empty title, or one that cannot be read, falls back to "Cine".
	 */
	public String getCineTitle() {
		String title;
		try {
			title = titleEditText.getText().toString();
			if (title == null || title.length() == 0) {
				title = "Cine";
			}
		} catch (Exception x) {
			title = "Cine";
		}
		return title;
	}





	/**
	 * Adds and saves the cine, then either returns to capture or sets hasCreatedCine, and closes
	 * with RESULT_OK.
	 */
	private void didShareDone(){
		finishCinemagraphGeneration();
		AppUtils.FactAppData().save();
		dismissProgressDialog();
		if (AppUtils.FactAppData().isStartInCapture()) {
			CineIntentManager.startCaptureVideoActivity(this, true);
		} else {
			UploadActivity.hasCreatedCine = true;
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void finishCinemagraphGeneration(){
		Cinemagraph newCine = GeneratedCinemagraphController.getInstance().getCine();
		AppUtils.FactAppData().addCinemagraph(newCine);
		// The cine is added first, then marked NeedsFacebook and updated, so the stored copy
		// carries that state.
		newCine.shareState = Cinemagraph.ShareState.NeedsFacebook;
		AppUtils.FactAppData().updateCinemagraph(newCine);
		AppUtils.showToast(this, "Started updating cine: "+newCine.objectId, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Only the gif copy is saved; the pending flags and hasGeneratedCine start again at false
		// after recreation.
		outState.putSerializable(GIF_SHARE_FILE_KEY, gifShareFile);
		super.onSaveInstanceState(outState);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's authorize result is handed back to its controller to complete the login that
        // loginFacebook started.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            FacebookController.getInstance().onFacebookActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == TwitterController.REQUEST_CODE_LOGIN) {
			// The Twitter activity returns the token as a serializable extra; the switch follows
			// the outcome of the authorize callback.
			if (resultCode == TwitterController.RESULT_AUTHORIZED){
				AccessToken token = (AccessToken) data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN);
				AppUtils.onTwitterAuthorized(token, new AppUser.AuthorizeCallback() {
					@Override
					public void onSuccess(AppUser user) {
						twitterToggleButton.setChecked(true);
					}
					@Override
					public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
						twitterToggleButton.setChecked(false);
					}
				});
			} else {
				// Any result other than authorized, including cancel, turns the Twitter switch
				// off.
				twitterToggleButton.setChecked(false);
			}
		}
    }
}
