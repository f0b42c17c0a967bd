package com.quavoria.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quavoria.main.social.FacebookController;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of the app's screens: reports each screen to Google Analytics and keeps the Facebook
 * session bound to the current activity through its lifecycle.
 */
public class CineActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gets savedInstanceState so the Facebook session can be restored after recreation.
		FacebookController.getInstance().setupFacebook(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so each visible period is reported once.
		EasyTracker.getInstance(this).activityStart(this);
		FacebookController.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		FacebookController.getInstance().onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Adds the Facebook state to the same bundle after the framework's state.
		FacebookController.getInstance().onSavedInstanceState(outState);
	}
}
