/*
 * Routes an incoming link to a screen by the host of the intent's data URI: one of three landing
 * pages, the capture screen, a user or cinemagraph page with an id, or onboarding for anything
 * else. An intent with no data starts nothing. The activity finishes itself as soon as it has
 * started the next screen.
 */
package com.quavoria.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavoria.utils.CineIntentManager;

public class DeepLinkingManager extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri data = intent.getData();
		if(data != null)
		{
			// The id is carried in the host itself, e.g. "user_id=42" gives starting_id "42".
			// A URI with no host counts as an unknown link.
			String host = data.getHost() != null ? data.getHost() : "";
			// For popular, activity and friends, the starting_page value is the host itself.
			if(host.equals("popular"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("starting_page", "popular");
				CineIntentManager.startLandingActivity(this, false, bundle);
			}
			else if(host.equals("activity"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("starting_page", "activity");
				CineIntentManager.startLandingActivity(this, false, bundle);
			}
			else if(host.equals("friends"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("starting_page", "friends");
				CineIntentManager.startLandingActivity(this, false, bundle);
			}
			else if(host.equals("capture"))
			{
				CineIntentManager.startCaptureVideoActivity(this, false);
			}
			else if(host.startsWith("user_id="))
			{
				Bundle bundle = new Bundle();
				bundle.putString("starting_page", "user");
				// This takes everything after the first '='; for example, "cine_id=7" gives "7",
				// and a bare "user_id=" gives an empty id.
				bundle.putString("starting_id", host.substring(host.indexOf('=') + 1 ));
				CineIntentManager.startLandingActivity(this, false, bundle);
			}
			else if(host.startsWith("cine_id="))
			{
				Bundle bundle = new Bundle();
				bundle.putString("starting_page", "cine");
				bundle.putString("starting_id", host.substring(host.indexOf('=') + 1 ));
				CineIntentManager.startLandingActivity(this, false, bundle);
			}
			else // unknown link: fall back to onboarding
			{
				CineIntentManager.startOnboardingActivity(this);
			}
		}
		
		// This runs on every path, including a missing URI.
		finish();
	}

}
