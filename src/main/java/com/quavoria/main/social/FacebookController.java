/*
 * Wraps the Facebook SDK's active Session in one lazily created shared controller. An activity
 * calls setupFacebook first, which restores or creates the active session and records the activity
 * that later permission requests and toasts use; onStart, onStop and onFacebookActivityResult keep
 * the session tied to that activity's lifecycle. loginFacebook drives login in steps: login opens
 * the session, its one-shot status listener reports the token, getOpenGraphMe fetches the profile,
 * and the app user is updated before the caller's Callback fires. Open Graph posts go through
 * postOG, which needs publish permissions; requestPublishPermissions asks for them and sets a
 * pending flag that stops login listeners from treating the resulting token update as a new login.
 */
package com.quavoria.main.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {

	/**
	 * Built on the first getInstance call and then reused, so every caller shares the same
	 * fbActivity and pending-publish flag.
	 */
	private static FacebookController instance = null;
	
	public static FacebookController getInstance() {
		if (instance == null) {
			instance = new FacebookController();
		}
		return instance;
	}

	
	/**
	 * Set by setupFacebook and read by postOG for its permission request and its toasts, so
	 * setupFacebook must run before anything is posted.
	 */
	Activity fbActivity = null;
	
	/**
	 * Acts only when no session is active yet. It restores one from the saved bundle if possible,
	 * otherwise builds a new one, then installs it as the active session. The activity is recorded
	 * even when a session already exists.
	 */
	public void setupFacebook(Activity activity, Bundle savedInstanceState) {
		fbActivity = activity;
		Session session = Session.getActiveSession();
		
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
			// A session that found a cached token starts in CREATED_TOKEN_LOADED; opening it for
			// read here puts that token to use with the shared listener attached.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity)
					.setCallback(statusCallback));
			}
			else if (session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
				
			}
		}
	}

	/**
	 * Puts the active session's state into the bundle so that setupFacebook can hand it to
	 * restoreSession after the activity is recreated.
	 */
	public void onSavedInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	/**
	 * Issues an asynchronous Graph request for the current user. If a user comes back, the
	 * delegate gets onGotFBUserInfo; otherwise it gets onFailedToLogin. The email is read with
	 * optString, so a profile without an email yields an empty string rather than an exception.
	 */
	public void getOpenGraphMe(final FacebookControllerCallback delegate) {
		Session session = Session.getActiveSession();
		
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
            public void onCompleted(GraphUser user, Response response) {
            	if (user != null) {
            		AppUtils.log("Logged in as " + user.getName());
            		String name = user.getName();
            		String email = user.getInnerJSONObject().optString("email");
            		String userName = user.getUsername();
            		String userId = user.getId();

            		delegate.onGotFBUserInfo(email, name, userId, userName);
            	} else {
            		delegate.onFailedToLogin();
            	}
            }
        });
		Request.executeBatchAsync(request);
	}
	
	/**
	 * False when there is no active session; otherwise true only for the SDK's opened states,
	 * OPENED and OPENED_TOKEN_UPDATED.
	 */
	public boolean isSessionValid() {
		Session session = Session.getActiveSession();
		return session != null ? session.getState().isOpened() : false;
	}
	
	/**
	 * Shared listener that is passed to restoreSession and openForRead and is added and removed by
	 * onStart and onStop. Its body is empty, so state changes are acted on only by the listeners
	 * that login, logout and requestPublishPermissions add.
	 */
	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
        	
        }
    };

	/**
	 * Assumes an active session, which setupFacebook installs; calling it before setupFacebook
	 * would dereference null.
	 */
	public void onStart() {
		Session.getActiveSession().addCallback(statusCallback);
	}
	
    public void onStop() {
    	Session.getActiveSession().removeCallback(statusCallback);
    }
	
	/**
	 * Each step has its own try block so that a failure in one does not skip the rest. Forwarding
	 * the result lets the session finish a login or permission flow and fire the listeners added
	 * by login or requestPublishPermissions. If data is null, the toast step throws and is
	 * silently skipped.
	 */
	public void onFacebookActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
			Session.getActiveSession().addCallback(statusCallback);
		} catch (Exception e) {
		}
        try {
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		} catch (Exception e) {
		}
        try {
			AppUtils.showToast(activity, activity.getResources().getString(R.string.error_message_facebook_result, resultCode, data.toString()), Toast.LENGTH_LONG);
		} catch (Exception e) {
		}
    }
	
	
	/**
	 * Used only when login opens an existing unopened session and was given no permission list.
	 */
	private List<String> readPermissionsForFacebook() {
		String [] permissions = new String[] {"email"};
		return Arrays.asList(permissions);

	}
	
	/**
	 * hasPublishPermissions checks that this list is granted, and requestPublishPermissions asks
	 * for it.
	 */
	private List<String> publishPermissionsForFacebook() {
		String [] permissions = new String[] {"publish_actions"};
		return Arrays.asList(permissions);
	}
	
	public interface Callback {
		public void onSuccess();
		public void onFailure();
	}

	/**
	 * If isLoggedIn already holds, the callback succeeds synchronously. Otherwise login runs with
	 * a controller callback that maps results onto Callback. onLogout and onUpdatedPermissions do
	 * nothing, so in those cases the caller hears nothing.
	 */
	public static void loginFacebook(Activity activity, final Callback callback){
		if (FacebookController.getInstance().isLoggedIn()){
			callback.onSuccess();
		}
		else{
			FacebookControllerCallback controllerCallback = new FacebookControllerCallback() {
				@Override
				public void onFacebookLoggedIn() {
					callback.onSuccess();
				}
				@Override
				public void onFailedToLogin() {
					callback.onFailure();
				}
				@Override
				public void onGotFBToken(String fbToken, Date expDate) {
					// Records the token and its expiry on the app user, then asks for the profile
					// so that facebookDidLogin can complete sign-in.
					AppUtils.FactAppUser().fbDidLogin(fbToken, expDate);
					//at this point we should have a fb token
					FacebookController.getInstance().getOpenGraphMe(new FacebookControllerCallback() {
						@Override
						public void onFacebookLoggedIn() {
						}
						@Override
						public void onFailedToLogin() {
							callback.onFailure();
						}
						@Override
						public void onLogout() {
						}
						@Override
						public void onGotFBToken(String token, Date expDate) {
						}
						@Override
						public void onGotFBUserInfo(String email, String name, String id,
								String userName) {
							// On this path the caller's Callback succeeds only after
							// facebookDidLogin reports success.
							AppUtils.FactAppUser().facebookDidLogin(email, name, id, userName, new AppUser.AuthorizeCallback(){
								@Override
								public void onSuccess(AppUser me) {
									//managed to parse response
									callback.onSuccess();
								}
								@Override
								public void failedWithError(AppUser me, AppUser.AppUserAuthError error) {
									callback.onFailure();
								}
							});
						}
						@Override
						public void onUpdatedPermissions() {
						}
		        	});
				}
				@Override
				public void onGotFBUserInfo(String email, String name, String id,
						String userName) {
					AppUtils.FactAppUser().facebookDidLogin(email, name, id, userName, new AppUser.AuthorizeCallback(){
						@Override
						public void onSuccess(AppUser me) {
						}
						@Override
						public void failedWithError(AppUser me, AppUser.AppUserAuthError error) {
						}
					});
					callback.onSuccess();
				}
				@Override
				public void onLogout() {
				}
				@Override
				public void onUpdatedPermissions() {
				}
    		};
			// The permission list comes from the app user; if it is non-null and the session can
			// be opened in place, the session is opened for publish.
			FacebookController.getInstance().login(activity, AppUtils.FactAppUser().defaultPermissionsForFacebook(), controllerCallback);			
		}
	}
	
	/**
	 * The listener ignores OPENING and removes itself on the first settled state, so each login
	 * call reports at most once. OPENED_TOKEN_UPDATED maps to onUpdatedPermissions, and other open
	 * states map to onGotFBToken unless a publish reauthorization is pending. CLOSED_LOGIN_FAILED
	 * maps to onFailedToLogin, and every other closed state maps to onLogout.
	 */
	public void login(Activity activity, List<String> permissions, final FacebookControllerCallback facebookControllerCallback) {
		Session session = Session.getActiveSession();
		
		Session.StatusCallback loginCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
            	if (state == SessionState.OPENING) {
            		return;
            	}
            	else {
		        	if (state.isOpened()) {
		        		session.removeCallback(this);
		        		AppUtils.log(session.getAccessToken());
		        		if (facebookControllerCallback != null) {
		        			if (state == SessionState.OPENED_TOKEN_UPDATED) {
		        				facebookControllerCallback.onUpdatedPermissions();
		        			}
		        			else if (!pendingPublishReauthorization) {
		        				facebookControllerCallback.onGotFBToken(session.getAccessToken(), session.getExpirationDate());
		        			}
		        		}
		        	}
		        	else {
		        		session.removeCallback(this);
		        		if (facebookControllerCallback != null) {
		        			if (state == SessionState.CLOSED_LOGIN_FAILED) {
		        				facebookControllerCallback.onFailedToLogin();
		        			}
		        			else {
		        				facebookControllerCallback.onLogout();
		        			}
		        		}
		        	}
            	}
            }
		};
		// A session that is neither opened nor closed, such as one freshly created in
		// setupFacebook, is opened in place. Otherwise, for example after logout leaves it closed,
		// openActiveSession starts a fresh active session with login UI allowed.
		if (session != null && !session.isOpened() && !session.isClosed()) {
			Session.getActiveSession().addCallback(loginCallback);
			if (permissions != null) {
				session.openForPublish(new Session.OpenRequest(activity).setPermissions(permissions));
				
			}
			else {
				session.openForRead(new Session.OpenRequest(activity).setPermissions(readPermissionsForFacebook()));
			}
		}
		else {
			Session.openActiveSession(activity, true, loginCallback);
		}
    }
	
	/**
	 * Closing the session and clearing its cached token drives the added listener to a closed
	 * state, which normally reports onLogout. The listener mirrors login's mapping, but it does
	 * not skip OPENING. This needs an active session to exist.
	 */
	public void logout(final FacebookControllerCallback facebookControllerCallback) {
		Session session = Session.getActiveSession();
		
		Session.StatusCallback logoutCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
	        		session.removeCallback(this);
	        		AppUtils.log(session.getAccessToken());
	        		if (facebookControllerCallback != null) {
	        			if (state == SessionState.OPENED_TOKEN_UPDATED) {
	        				facebookControllerCallback.onUpdatedPermissions();
	        			}
	        			else if (!pendingPublishReauthorization) {
	        				facebookControllerCallback.onGotFBToken(session.getAccessToken(), session.getExpirationDate());
	        			}
	        		}
	        	}
	        	else {
	        		session.removeCallback(this);
	        		if (facebookControllerCallback != null) {
	        			if (state == SessionState.CLOSED_LOGIN_FAILED) {
	        				facebookControllerCallback.onFailedToLogin();
	        			}
	        			else {
	        				facebookControllerCallback.onLogout();
	        			}
	        		}
	        	}
            }
		};
		
		Session.getActiveSession().addCallback(logoutCallback);
		session.closeAndClearTokenInformation();
    }

	
	public interface FacebookControllerCallback {
		public void onFacebookLoggedIn();
		public void onFailedToLogin();
		public void onGotFBToken(String token, Date expDate);
		public void onGotFBUserInfo(String email, String name, String id, String userName);
		public void onLogout();
		public void onUpdatedPermissions();
	}

	
	
	/**
	 * Returns true when every element of subset is contained in superset, so an empty subset
	 * always passes. For example, ["publish_actions"] checked against ["email"] returns false at
	 * the first element.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Posts the built-in like action for the cinemagraph, naming it by an Open Graph URL built
	 * from its objectId.
	 */
	public void likeCinemagraph(Cinemagraph cinemagraph, Callback callback) {
		String objectId = cinemagraph.objectId; String action = "me/og.likes";
		
		Bundle postParams = new Bundle();
		postParams.putString("object", "http://moviepics.example/showOG/" + objectId);
		postOG(postParams, action, callback);
	}
		
	/**
	 * Posts the app's create action through the same postOG flow, with the object URL as the only
	 * parameter.
	 */
	public void postCreation(Cinemagraph cinemagraph, Callback callback) {
		// post to open graph
		String objectId = cinemagraph.objectId; 
		
		String action = "me/appcinemagram:create";
		
		Bundle postParams = new Bundle();
		postParams.putString("quavoria", "http://moviepics.example/showOG/" + objectId);
		
		postOG(postParams, action, callback);
	}
	
	/**
	 * False with no active session; otherwise true only if every publish permission appears among
	 * the session's granted permissions.
	 */
	public boolean hasPublishPermissions() {
		Session session = Session.getActiveSession();
		if (session == null) {
			return false;
		}
		List<String> permissions = session.getPermissions();
        return isSubsetOf(publishPermissionsForFacebook(), permissions);
	}
	
	/**
	 * Set just before a publish-permission request and cleared when its listener sees a final
	 * state or when the request throws. While it is set, login and logout listeners suppress
	 * onGotFBToken.
	 */
	private boolean pendingPublishReauthorization = false;
	
	/**
	 * Succeeds immediately if publish permissions are already granted. Otherwise it reopens the
	 * session from the token cache, falling back to the active session if that throws, and fails
	 * if neither yields a session. It then requests the publish permissions, and a one-shot
	 * listener reports the outcome.
	 */
	public void requestPublishPermissions(Activity activity, final Callback callback) {
        if (hasPublishPermissions()) {
            if (callback != null) {
            	callback.onSuccess();
            }
            return;
        }
        
        // update current session token
        
        Session session = null;
        
        try {
        	session = Session.openActiveSessionFromCache(activity);
        } catch (Exception e1) {
        	AppUtils.logException(e1);
        	// on exception, we still proceed and try to grab the active session
        	try {
        		// try to get an active session
        		session = Session.getActiveSession();
        	}
        	catch (Exception e2) {
        		AppUtils.logException(e2);
        	}
        }
        
        if (session == null) {
        	if (callback != null) {
        		callback.onFailure();
        	}
        	return;
        }
        
        pendingPublishReauthorization = true;
        Session.NewPermissionsRequest newPermissionsRequest = new Session
                .NewPermissionsRequest(activity, publishPermissionsForFacebook());
        
        // attach our callback
        Session.getActiveSession().addCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session,
                    SessionState state, Exception exception) {
                // An exception or any closed state ends the request as a failure. Other states,
                // such as OPENING, leave the listener attached and waiting.
                if (exception != null || state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                	// error or canceled
                    if (callback != null) {
                    	callback.onFailure();
                    }
                    session.removeCallback(this);
                    pendingPublishReauthorization = false;
                    return;
                }

                // Only a token update that actually grants every publish permission counts as
                // success; an update without them, as when the user declines, ends it as a failure.
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    if (callback != null) {
                    	if (hasPublishPermissions()) {
                    		callback.onSuccess();
                    	} else {
                    		callback.onFailure();
                    	}
                    }
                    session.removeCallback(this);
                    pendingPublishReauthorization = false;
                }
            }	
        });
        
        try {
        	// Any exception here clears the pending flag and reports failure straight away, rather
        	// than through the listener.
        	session.requestNewPublishPermissions(newPermissionsRequest);
        } catch (Exception e) {
        	AppUtils.logException(e);
        	// on exception, callback with failure
        	pendingPublishReauthorization = false;
        	if (callback != null) {
        		callback.onFailure();
        	}
        }
    }
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void postOG(Bundle postParams, String action, final Callback fcCallback) {
		Session session = Session.getActiveSession();
		
		if (session == null) {
			fcCallback.onFailure();
		}
		else if (!hasPublishPermissions()) {
			requestPublishPermissions(fbActivity, null);
			fcCallback.onFailure();
		}
		else {
			Request.Callback callback= new Request.Callback() {
				
		     public void onCompleted(Response response) {
		    	 GraphObject graphObject = response.getGraphObject();
		    	 String id = null;
		    	 if (graphObject != null) {
			         JSONObject jsonObject = graphObject.getInnerJSONObject();
			         try {
			             // getString throws when the response has no id field; the error is
			             // logged, id stays null, and the post still counts as a success unless
			             // the response carries an error.
			             id = jsonObject.getString("id");
			         } catch (JSONException e) {
			             AppUtils.log( "JSON error "+ e.getMessage());
			         }
		    	 }
		    	 FacebookRequestError error = response.getError();
		    	 if (error != null) {
		    		 // quick dirty feedback
		    		 fcCallback.onFailure();
		    		 AppUtils.showToast(fbActivity.getApplicationContext(), "Facebook post error: " + error.getErrorMessage(), Toast.LENGTH_SHORT);
		    	 }
		    	 else {
		    		 // quick dirty feedback
		    		 fcCallback.onSuccess();
		    		 AppUtils.showToast(fbActivity.getApplicationContext(), "Facebook post: " + id, Toast.LENGTH_LONG);
		    	 }
		     }
		 };

		 
		 // The action string is used as the Graph path, and the bundle supplies the form
		 // parameters of the POST.
		 Request request = new Request(session, action, postParams, 
		                       HttpMethod.POST, callback);

		 new RequestAsyncTask(request).execute();
		}
	}
	
	/**
	 * Null unless the active session is open, so callers must handle a missing token.
	 */
	public String getAccessToken() {
		if (isSessionValid()) {
			return Session.getActiveSession().getAccessToken();
		}
		return null;
	}
	
	/**
	 * Null under the same condition as getAccessToken.
	 */
	public Date getAccessTokenExpirationDate() {
		if (isSessionValid()) {
			return Session.getActiveSession().getExpirationDate();
		}
		return null;
	}

	/**
	 * Requires an open session that also holds both a token and an expiration date; loginFacebook
	 * uses this to skip the login flow.
	 */
	public boolean isLoggedIn() {
		return isSessionValid() 
				
		&&	Session.getActiveSession().getAccessToken() != null
		&& !(Session.getActiveSession().getExpirationDate() == null);
	}
}
