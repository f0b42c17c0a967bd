/*
 * Serves as the entry screen. A user already authorized with Quavoria is sent straight on to the
 * landing screen, with their emails refreshed and address-book friends gathered in the background.
 * Anyone else sees the onboarding feed fragment and a menu action that opens login. The screen
 * also reports the session start to the analytics wrapper, shows the app version through
 * showToastQA, and warns when the cache space measured at start is low. The NestedFragmentActivity
 * methods are implemented without effect.
 */
package com.quavoria.main.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.feedreader.OnboardingFeedFragment;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.AddressBookUtils;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.FriendData;

import java.util.HashSet;

public class OnboardingActivity extends CineActivity implements NestedFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mixpanel stuff
		QuavoriaApplication.getMixPanelWrapper().setupSuperProperties();
		QuavoriaApplication.getMixPanelWrapper().sessionStarted();  // report statistics on new session
		
		// if user authorized with quavoria, go directly to activity of it
	    if (AppUtils.FactAppUser() != null && AppUtils.FactAppUser().isAuthorizedWithQuavoria()) {
	    	AppUtils.FactAppUser().updateUserEmails(OnboardingActivity.this);
	    	asyncGetFriendInfo();
			CineIntentManager.selectAndStartLandingActivity(this, false, false);
			this.finish();
	    }
	    else{
		
		// The theme is applied before setContentView so the inflated views use it.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.onboarding);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      	   transaction.add(R.id.onboarding_frame, new OnboardingFeedFragment()).commit(); 

      	 String version = "";
         try {
             PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
             version = pInfo.versionName;
             AppUtils.showToastQA(getApplicationContext(), "version: " + version);
         } catch (PackageManager.NameNotFoundException e) {
                 e.printStackTrace();
         }   
         
      	// check disk space
      if (QuavoriaApplication.getInstance().getCacheSizeAfterStart() < QuavoriaApplication.MIN_DISK_SPACE_FOR_CACHE_ON_START 
    		  && QuavoriaApplication.getInstance().getCacheSizeAfterStart() > 0){
    	  
    	  // Shown only when the cache size measured at start is above zero but below
    	  // MIN_DISK_SPACE_FOR_CACHE_ON_START, so a zero reading gives no warning; back cannot
    	  // dismiss it, and Ignore just closes it.
    	  new AlertDialog.Builder(this)
    	  	.setIcon(android.R.drawable.ic_dialog_info)
    	  	.setCancelable(false)
    	    .setTitle( R.string.cache_start_warning_title )
    	    .setMessage( R.string.cache_start_warning_content )
    	    .setPositiveButton( R.string.exit, new DialogInterface.OnClickListener()
    	    {
    	        public void onClick(DialogInterface dialog, int which)
    	        {
    	        	// Sets CineIntentManager's quit-all flag, then finishes this screen.
    	        	CineIntentManager.setQuitAllActivities(true);
   	    		 	OnboardingActivity.this.finish();
    	        }
    	    } )
    	    .setNegativeButton( R.string.ignore, null )
    	    .create()
    	    .show();
      }
      
 	 	  
	   }
	}
 
	
	public void asyncGetFriendInfo(){
		// The address book is read off the main thread; any exception there is logged and yields
		// null, and onPostExecute, back on the main thread, passes only a non-empty set to
		// trackFriends.
		AsyncTask<Void, Integer, HashSet<FriendData>> friendInfoTask = new AsyncTask<Void, Integer, HashSet<FriendData>>() {
			@Override
			protected HashSet<FriendData> doInBackground(Void ... params) {
				HashSet<FriendData> friendInfo = null;
				try{
					friendInfo = AddressBookUtils.getFriendInfo(OnboardingActivity.this);
				}
				catch(Exception e){
					AppUtils.logException(e);
				}
				return friendInfo;
			}

			@Override
			protected void onPostExecute(HashSet<FriendData> friendInfo) {
				if(friendInfo != null && friendInfo.size() != 0){
					try{
						AppUtils.FactAppData().trackFriends(friendInfo);
					}
					catch(Exception e){
						AppUtils.logException(e);
					}
				}
			}
		};
		
		// THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
		// queuing on the default serial executor.
		friendInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onboarding, menu);
        return true;
    }

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		boolean result;
	    switch (item.getItemId()) {
	        case R.id.action_get_started:
	        	// Get started opens login and closes onboarding; any other item falls through to
	        	// the superclass.
	        	CineIntentManager.startLoginActivity(this);
        		finish();
	        	result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	
    @Override
    public void onPause() {
       	super.onPause();
            // Paired with resumeImageCache in onResume.
            CineLocations.pauseImageCache();
    }
    
    @Override
	public void onResume() {
		super.onResume();        
		// Resumes the image cache paused in onPause; the volume keys are then set to adjust the
		// music stream.
		CineLocations.resumeImageCache(this);      
        
        // --- adjust volume ---------------------
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
    }

	/**
	 * The nested-fragment, video and hint calls have no effect on this screen, and
	 * removeNestedFragment always reports false.
	 */
	@Override
	public void addNestedFragment(Fragment frag) {
		
	}

	@Override
	public boolean removeNestedFragment() {
		return false;
	}

	@Override
	public void showFullscreenVideo(String URL) {
		
	}
	
	@Override
	public void showHint(String hint) {
		// DO NOTHING		
	}

	@Override
	public void hideHint() {
		// DO NOTHING
		
	}
	
}
