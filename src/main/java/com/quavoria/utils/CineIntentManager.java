/*
 * Static helpers that build and launch the app's Android intents: share choosers for HTML text,
 * plain text and GIF files, a video import chooser, and the in-app screens for frame selection,
 * editing, upload, landing, camera, onboarding and login. Screens started for a result use the
 * request-code constants below, so the caller's onActivityResult can tell which one returned. The
 * landing and camera paths give the same camera screen different codes. A single static quit flag
 * is shared across the process for activities to read and set.
 */
package com.quavoria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.camera.CameraActivity;
import com.quavoria.main.cineplayer.EditCineActivity;
import com.quavoria.main.clipvideo.ChooseFramesActivity;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.onboarding.LoginActivity;
import com.quavoria.main.onboarding.OnboardingActivity;
import com.quavoria.main.upload.UploadActivity;

import java.io.File;

public class CineIntentManager{

	/**
	 * Codes are passed to startActivityForResult and come back in onActivityResult; 100 marks the
	 * camera opened as the landing screen and 105 the camera opened from another screen, so the
	 * two camera launches stay distinguishable.
	 */
	public final static int CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE = 100;
	public final static int SELECT_FRAMES_ACTIVITY_REQUEST_CODE = 101;
	public final static int CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE = 103;
	public final static int LOGIN_ACTIVITY_REQUEST_CODE = 104;
	public final static int CAPTURE_VIDEO_ACTIVITY_CHILD_REQUEST_CODE = 105;
	public final static int LANDING_ACTIVITY_REQUEST_CODE = 106;
	public final static int UPLOAD_CINE_REQUEST_CODE = 107;
	public final static int IMPORT_VIDEO_CHOOSER_REQUEST_CODE = 200;

	public final static String CINEMAGRAPH_KEY = "cinemagraphToPost";
	public final static String POST_TWEET_KEY = "tweetToPost";
	public final static String FACEBOOK_INTENT_FILTER_STRING = "quavoria.facebook";
	public final static String TWITTER_INTENT_FILTER_STRING = "quavoria.twitter";

	/**
	 * Process-wide flag with no persistence: it starts false in each new process and holds
	 * whatever the last setQuitAllActivities call stored.
	 */
	private static boolean shouldQuitActivities = false;

	public static boolean getQuitAllActivities() {
		return shouldQuitActivities;
	}

	public static void setQuitAllActivities(boolean shouldQuit) {
		shouldQuitActivities = shouldQuit;
	}

	public static void sendHtmlEmailIntent(Context context, String chooserTitle, String subject, String body)
	{
		// The body is parsed as HTML into styled text, which travels in EXTRA_TEXT under the
		// text/html type; the chooser lets the user pick the receiving app.
		Spanned spanned = Html.fromHtml(body);

		Intent emailIntent = new Intent();

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, spanned);
		emailIntent.setType("text/html");
		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}

	public static void sendTextToIntentChooser(Context context, String chooserTitle, String subject, String body)
	{
		// An exception from analytics is swallowed so it does not keep the share sheet from
		// opening.
		try {
			QuavoriaApplication.getMixPanelWrapper().trackShare();
		}catch (Exception e){

		}
		Intent emailIntent = new Intent();
		emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}
	
	public static void sendGifToIntentChooser(Context context, String chooserTitle, String subject, File gifFile)
	{

		Intent emailIntent = new Intent();
		emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
		// The subject is repeated in the text body with a fixed trailer line, e.g. "Hi" becomes
		// "Hi\nCreated with Quavoria".
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject + "\nCreated with Quavoria");
		emailIntent.setType("image/gif");
		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}

	public static void importVideoIntentChooser(Activity activity){

		Intent videoChooser;
		// Below KitKat the legacy GET_CONTENT picker is used with the openable category, read
		// permission and a local-only hint; from KitKat on, the storage access framework's
		// OPEN_DOCUMENT picker is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			videoChooser = new Intent(Intent.ACTION_GET_CONTENT);
			videoChooser.setType("video/*");

			videoChooser.addCategory(Intent.CATEGORY_OPENABLE);
			videoChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// we only want to import local files
			videoChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		else {
			videoChooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			videoChooser.addCategory(Intent.CATEGORY_OPENABLE);
			videoChooser.setType("video/*");
		}

		// The chooser title comes from the application resources, so the passed activity is only
		// used to start the chooser.
		Intent intent = Intent.createChooser(videoChooser, QuavoriaApplication.getInstance().getResources().getString(R.string.import_video_intent_title));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// A camera recording intent is offered as an extra first choice in the chooser, at quality
		// 0 (low) and capped at 20 seconds; whichever option the user takes, the result returns
		// with IMPORT_VIDEO_CHOOSER_REQUEST_CODE.
		Intent recordIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		recordIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		recordIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{recordIntent});

		activity.startActivityForResult(intent, IMPORT_VIDEO_CHOOSER_REQUEST_CODE);
	}

	public static void startSelectFrameActivity(Activity context, Uri videoPath)
	{
		Intent selectFramesIntent = new Intent(context, ChooseFramesActivity.class);
		// The chosen video URI is passed in EXTRA_STREAM; the result comes back under
		// SELECT_FRAMES_ACTIVITY_REQUEST_CODE.
		selectFramesIntent.putExtra(Intent.EXTRA_STREAM,videoPath);
		context.startActivityForResult(selectFramesIntent, SELECT_FRAMES_ACTIVITY_REQUEST_CODE);
	}

	public static void startCreateCinemagraphActivity(Activity context, String cinemagraphPath, boolean imported)
	{
		Intent createCineIntent = new Intent(context, EditCineActivity.class);
		// The editor receives the clip path under the "filePath" key and the import flag under
		// "imported".
		createCineIntent.putExtra("filePath", cinemagraphPath);
		createCineIntent.putExtra("imported", imported);
		context.startActivityForResult(createCineIntent, CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE);
		// The transition override has to follow the start call directly to apply to this launch,
		// sliding the new screen in from the right.
		context.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}
	
	public static void startUploadCineActivity(Activity context)
	{
		Intent intent = new Intent(context, UploadActivity.class);
		context.startActivityForResult(intent, UPLOAD_CINE_REQUEST_CODE);
		context.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	/**
	 * Starts either the main landing screen or the camera, depending on the start-in-capture setting.
	 * The main landing intent is built from the application context.
	 */
	public static void selectAndStartLandingActivity(Activity context, boolean clearTask, boolean shouldSlideBackIn)
	{

		Intent intent;
		int requestCode;

		if(!AppUtils.FactAppData().isStartInCapture()){
			intent = new Intent(context.getApplicationContext(), MainActivity.class);
			requestCode = LANDING_ACTIVITY_REQUEST_CODE;
		}else{
			intent = new Intent(context, CameraActivity.class);
			requestCode = CAPTURE_VIDEO_ACTIVITY_PARENT_REQUEST_CODE;
		}


		if (clearTask)
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// The chosen code is also stored as an extra, so the started screen can tell whether it
		// was opened as the landing screen (106) or as the camera parent (100). For example, with
		// start-in-capture on and clearTask false, CameraActivity starts with only CLEAR_TOP and
		// code 100.
		intent.putExtra("requestCode", requestCode);

		context.startActivityForResult(intent, requestCode);

		// The setting is read again here; the slide-back animation plays only for the camera path,
		// never for the main landing screen.
		if(AppUtils.FactAppData().isStartInCapture() && shouldSlideBackIn)
			context.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	public static void startLandingActivity(Activity context, boolean clearTask)
	{
		// Passing null extras starts the landing screen with only the flags set below.
		startLandingActivity(context,clearTask,null);
	}

	public static void startLandingActivity(Activity context, boolean clearTask, Bundle extras)
	{
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
		if (clearTask)
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}
		// Caller extras are merged in after the flags, and the screen reports back under
		// LANDING_ACTIVITY_REQUEST_CODE.
		if(extras!=null){
			intent.putExtras(extras);
		}

		context.startActivityForResult(intent, LANDING_ACTIVITY_REQUEST_CODE);
	}

	public static void startCaptureVideoActivity(Activity context, boolean shouldSlideBackIn)
	{
		Intent videoIntent = new Intent(context, CameraActivity.class);
		// Uses the child code 105 rather than 100, so results from this camera launch are kept
		// apart from the landing-path camera.
		context.startActivityForResult(videoIntent, CAPTURE_VIDEO_ACTIVITY_CHILD_REQUEST_CODE);
		if (shouldSlideBackIn)
			context.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

    public static void startOnboardingActivity(Activity context)
	{
		Intent loginIntent = new Intent(context, OnboardingActivity.class);
		// Started without a request code, so no onActivityResult callback is delivered for
		// onboarding.
		context.startActivity(loginIntent);
	}
    
    public static void startLoginActivity(Activity context)
    {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        // Login reports back under LOGIN_ACTIVITY_REQUEST_CODE.
        context.startActivityForResult(loginIntent, LOGIN_ACTIVITY_REQUEST_CODE);
    }
}
