/*
 * Hosts a screen for finding people through Facebook, Twitter, device contacts or a search. The
 * main fragment's callbacks start each route. The Facebook, Twitter and contacts routes build a
 * comma-joined list of ids or email addresses, send it through ServerBridge, and parse the
 * "friends" array of the reply into AppUser objects. A non-empty result is pushed as a
 * PeopleFragment onto a back stack inside one FrameLayout, while an empty or failed result shows a
 * toast. Facebook and Twitter logins can finish in onActivityResult, which resumes the matching
 * route.
 */
package com.quavoria.main.find;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.PeopleFragment;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.ServerBridge;
import com.quavoria.main.coredata.UserDataSource;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.CineLocations;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

@Deprecated
public class FindFriendsActivity extends CineActivity implements NestedFragmentActivity {
	/**
	 * The frame is built in code, so it gets this fixed id. Fragment transactions target it, and
	 * after recreation the restored fragments find their container under the same id.
	 */
	private final int CONTENT_VIEW_ID = 10101010;

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop, so each visible period is
		// reported as one activity session.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView. It enables the spinner that
		// setProgressBarIndeterminateVisibility toggles around each server call.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setupActionBar();

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));

		
		// After recreation the fragment manager restores the main fragment itself; adding it again
		// would stack a duplicate, so the restored one only takes the callbacks again.
		FindFriendsFragment fMain = savedInstanceState == null ? FindFriendsFragment.newInstance()
				: (FindFriendsFragment) getSupportFragmentManager().findFragmentByTag("main");
		if (fMain != null) {
			// The callbacks capture this activity instance, so they are set again on every
			// creation, including on a restored fragment.
			fMain.setCallbacks(new FindFriendsFragment.FindFriendsCallbacks() {
				
				@Override
				public void OnTwitterClick() {
					// An already authorized user goes straight to the friend lookup. When login
					// returns no token, nothing more happens here, and a result delivered under
					// TwitterController.REQUEST_CODE_LOGIN is handled in onActivityResult.
					if (AppUtils.FactAppUser().isAuthorizedWithTwitter()) {
						twitterFriends();
					} else {
						AccessToken token = TwitterController.login(FindFriendsActivity.this);
						if (token!=null) {
							// Both authorization callbacks are empty, so twitterFriends runs right
							// away without waiting for the authorization outcome.
							AppUtils.onTwitterAuthorized(token, new AppUser.AuthorizeCallback() {
								@Override public void onSuccess(AppUser appUser) {}
								@Override public void failedWithError(AppUser appUser, AppUser.AppUserAuthError error) {}
							});
							twitterFriends();
						}
					}
				}
				
				@Override
				public void OnSearchClick() {
					FindFriendsActivity.this.addNestedFragment(PeopleFragment.newInstance(AppUtils.FactAppUser(), UserDataSource.Kind.Search, true));
				}
				
				@Override
				public void OnFacebookClick() {
			        // A fresh session is made on each click and set active, so onActivityResult
			        // can hand it the login result through getActiveSession. The callback then
			        // drives onSessionStateChange.
			        Session session = new Session(FindFriendsActivity.this);
			        Session.setActiveSession(session);

			        session.openForRead(new Session.OpenRequest(FindFriendsActivity.this).setCallback(callback));
				}
				
				@Override
				public void OnContactClick() {
					contactFriends();
				}
			});
		
			// The fragment is added only on a fresh start, because a restored one is already
			// attached.
			if (savedInstanceState == null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(CONTENT_VIEW_ID, fMain, "main").commit();
			}
		}		
	}
	
	private void setupActionBar() {
		// Replaces the standard title with a custom view whose home element acts like the back
		// button.
		View view = getLayoutInflater().inflate(R.layout.actionbar_common, null);
		TextView title = (TextView)view.findViewById(R.id.actionbar_title);
		title.setText(getTitle());
		
		View home = view.findViewById(R.id.actionbar_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FindFriendsActivity.this.onBackPressed();
			}
		});
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(view);
	}
	
	@Override
	public void addNestedFragment(Fragment f) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter_from_right, R.anim.hold);
		ft.addToBackStack(null);
		ft.add(CONTENT_VIEW_ID, f);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public boolean removeNestedFragment() {
		boolean ok = true;
		try {
			ok = this.getSupportFragmentManager().popBackStackImmediate();
		} catch (Exception e) {}
		
		if (ok) {
			this.invalidateOptionsMenu();
		}
		
		return ok;		
	}

	@Override
	public void showFullscreenVideo(String URL) {
	}

	@Override
	public void showHint(String hint) {
	}

	@Override
	public void hideHint() {
	}
	
	@Override 
	public void finish() {
		// Plays no enter animation for the screen below and slides this one out to the bottom.
		super.finish();
		overridePendingTransition( 0, R.anim.exit_to_bottom);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The shared image cache is resumed here and paused in onPause, matching the activity's
		// foreground time.
		CineLocations.resumeImageCache(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CineLocations.pauseImageCache();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A Facebook login result is forwarded to the active session, which then fires the status
		// callback.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
		    Session session = Session.getActiveSession();
		    if (session != null) {
		        session.onActivityResult(this, requestCode, resultCode, data);
		    }
		} else if (requestCode == TwitterController.REQUEST_CODE_LOGIN) {
			// A result other than RESULT_AUTHORIZED is ignored.
			if (resultCode==TwitterController.RESULT_AUTHORIZED) {
				// The Twitter login screen returns the token as a serializable extra. The token is
				// then stored the same way as in OnTwitterClick before the friend lookup.
				AccessToken accToken = (AccessToken)data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN);
				AppUtils.onTwitterAuthorized(accToken, new AppUser.AuthorizeCallback() {
					@Override public void onSuccess(AppUser appUser) {}
					@Override public void failedWithError(AppUser appUser, AppUser.AppUserAuthError error) {}
				});
				twitterFriends();
			}
		}
	}
	
    /**
     * Created once per activity and passed to each Facebook open request.
     */
    private final Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only an opened session starts the lookup. The closed state is ignored.
        if (state.isOpened()) {
            facebookFriends(session);
        } else if (state.isClosed()) {
        }
    }
    
    /**
     * The Graph friends request runs asynchronously. A null list is treated as a Facebook error,
     * and an empty list ends with "No friends found" without contacting the server. For example,
     * friends with ids "12" and "34" are sent as "12,34".
     */
    private void facebookFriends(Session session) {
    	Request myFriendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
    		@Override
    		public void onCompleted(List<GraphUser> users, Response response) {
    			if (users!=null) {
    				if (users.size() > 0) {
    					StringBuilder sb = new StringBuilder();
    					for (GraphUser user : users) {
    						if (sb.length()>0) sb.append(',');
    						sb.append(user.getId());
    					}
    					
    					// The spinner shown here is hidden again in both onSuccess and onFailure.
    					FindFriendsActivity.this.setProgressBarIndeterminateVisibility(true);
    					
    					ServerBridge.bridge().facebookFriends(AppUtils.FactAppUser(), sb.toString(), false, new ServerBridge.Callback() {
							@Override
							public void onSuccess(Map<String, Object> response) {
								FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
								
								List<AppUser> users;
								try {
									// The bridge puts the parsed reply under "jsonObjectResponse".
									// A missing "friends" array throws JSONException, which is
									// routed to this callback's own onFailure so the spinner is
									// hidden and a server error toast is shown.
									JSONObject jresponse = (JSONObject)response.get("jsonObjectResponse");
									JSONArray jsonFriends = jresponse.getJSONArray("friends");
									users = AppUser.usersFromJSONArray(jsonFriends);
								} catch (JSONException e) {
									onFailure(response);
									return;
								}
								
								if (users.size() > 0) {
									FindFriendsActivity.this.addNestedFragment(PeopleFragment.newInstance(AppUtils.FactAppUser(), users, false, false, null, null));
								} else {
									errorNoFriends();
								}
							}
							
							@Override
							public void onFailure(Map<String, Object> response) {
								FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
								errorServerConnection();
							}
						});
    				} else {
    					errorNoFriends();
    				}
    			} else {
    				errorFacebook();
    			}
    		}
    	});
		myFriendsRequest.executeAsync();
    }
    
    private void twitterFriends() {
    	// The callback receives the numeric ids the user follows. For example, {5, 7} becomes
    	// "5,7" before the server call. An empty array ends with "No friends found".
    	TwitterController.getFriendsIdList(this, new TwitterController.FriendsCallback() {
			
			@Override
			public void onSuccess(long[] following) {
				if (following.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (long l : following) {
						if (sb.length()>0) sb.append(',');
						sb.append(l);
					}
					
					FindFriendsActivity.this.setProgressBarIndeterminateVisibility(true);
					
					ServerBridge.bridge().twitterFriends(AppUtils.FactAppUser(), sb.toString(), false, new ServerBridge.Callback() {
						@Override
						public void onSuccess(Map<String, Object> response) {
							FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
							
							List<AppUser> users;
							try {
								JSONObject jresponse = (JSONObject)response.get("jsonObjectResponse");
								JSONArray jsonFriends = jresponse.getJSONArray("friends");
								users = AppUser.usersFromJSONArray(jsonFriends);
							} catch (JSONException e) {
								onFailure(response);
								return;
							}
							
							if (users.size() > 0) {
								FindFriendsActivity.this.addNestedFragment(PeopleFragment.newInstance(AppUtils.FactAppUser(), users, false, false, null, null));
							} else {
								errorNoFriends();
							}
						}
						
						@Override
						public void onFailure(Map<String, Object> response) {
							FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
							errorServerConnection();
						}
					});
				} else {
					errorNoFriends();
				}
			}
			
			@Override
			public void onFailure() {
				errorTwitter();
			}
		});
    }
    
    private void contactFriends() {
    	// Reads every email row on the device, in the order of the DATA4 column, and joins the
    	// addresses with commas. The server call runs even when no address is found, sending an
    	// empty string.
    	StringBuilder sb = new StringBuilder();

    	String[] projection = new String[] {
    	        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
    	        ContactsContract.CommonDataKinds.Email.DATA
    	};

    	// With no selection, the query returns all email rows. It runs synchronously on the
    	// calling thread.
    	Cursor pCur = getContentResolver().query( 
    	         ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
    	         projection, 
    	         null, 
    	         null, 
    	         ContactsContract.CommonDataKinds.Email.DATA4);

    	while (pCur.moveToNext()) {
    		if (sb.length()>0) sb.append(',');
    		sb.append(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
    	}
    	// The cursor is closed before the network call, because only the joined string is needed
    	// afterwards.
    	pCur.close();
    	
    	this.setProgressBarIndeterminateVisibility(true);
		
		ServerBridge.bridge().emailFriends(AppUtils.FactAppUser(), sb.toString(), false, new ServerBridge.Callback() {
			@Override
			public void onSuccess(Map<String, Object> response) {
				FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
				
				List<AppUser> users;
				try {
					JSONObject jresponse = (JSONObject)response.get("jsonObjectResponse");
					JSONArray jsonFriends = jresponse.getJSONArray("friends");
					users = AppUser.usersFromJSONArray(jsonFriends);
				} catch (JSONException e) {
					onFailure(response);
					return;
				}
				
				if (users.size() > 0) {
					FindFriendsActivity.this.addNestedFragment(PeopleFragment.newInstance(AppUtils.FactAppUser(), users, false, false, null, null));
				} else {
					errorNoFriends();
				}
			}
			
			@Override
			public void onFailure(Map<String, Object> response) {
				FindFriendsActivity.this.setProgressBarIndeterminateVisibility(false);
				errorServerConnection();
			}
		});
    }
    
    /**
     * The error toasts use fixed English text and the short duration.
     */
    private void errorServerConnection() {
    	Toast.makeText(this, "Server connection error", Toast.LENGTH_SHORT).show();
    }
    
    private void errorNoFriends() {
    	Toast.makeText(this, "No friends found", Toast.LENGTH_SHORT).show();
    }
    
    private void errorFacebook() {
    	Toast.makeText(this, "Error reading Facebook user data", Toast.LENGTH_SHORT).show();
    }
    
    private void errorTwitter() {
    	Toast.makeText(this, "Retrieving followers failed", Toast.LENGTH_SHORT).show();
    }
}
