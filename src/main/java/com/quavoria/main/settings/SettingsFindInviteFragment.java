/*
 * Lists ways to find friends and starts one from each tapped row: Facebook, Twitter, phone
 * contacts, an invite screen or a list of featured users. The Facebook, Twitter and contacts flows
 * use the host activity's progress indicator. They collect account ids or email addresses, join
 * them with commas and ask AppData for the matching app users. They then open a PeopleFragment in
 * the NestedFragmentActivity host, or show a toast or dialog. Twitter login may finish through
 * onActivityResult instead of handing back a token at once. One flag per source drops a second
 * lookup for that source while one is pending, and every callback path clears it.
 */
package com.quavoria.main.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.PeopleFragment;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.UserDataSource;
import com.quavoria.main.invite.InviteActivity;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.MixPanelWrapper;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import twitter4j.auth.AccessToken;

public class SettingsFindInviteFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * One guard per source. It is set when a lookup starts and cleared on each outcome, so extra
	 * lookups requested while one is pending are dropped.
	 */
	private boolean isGettingTwitterFriends = false;
	private boolean isGettingFBFriends = false;
	private boolean isGettingContactFriends = false; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// No container means no layout slot, so null is returned and no listeners are attached.
		if(container == null) {
			return view;
		}
		
		view = inflater.inflate(R.layout.settings_findinvite, container, false);
		view.findViewById(R.id.settings_facebook_friends).setOnClickListener(this);
		view.findViewById(R.id.settings_twitter_friends).setOnClickListener(this);
		view.findViewById(R.id.settings_google_friends).setOnClickListener(this);
		view.findViewById(R.id.settings_contacts_friends).setOnClickListener(this);
		view.findViewById(R.id.settings_invite_friends).setOnClickListener(this);
		view.findViewById(R.id.settings_suggested_users).setOnClickListener(this);
		 
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each row id maps to one flow. Ids without a case reach default and do nothing.
		switch (v.getId()) {
			case R.id.settings_facebook_friends:
				loginFacebook();
				break;
			case R.id.settings_twitter_friends:
				loginTwitter();
				break;
			case R.id.settings_contacts_friends:
				getContactsFriends();
				break;
			case R.id.settings_invite_friends: 
				Intent inviteIntent = new Intent(getActivity(), InviteActivity.class);
				// The invite screen is started for a result under code 100. onActivityResult below
				// branches only on the Facebook and Twitter request codes.
				startActivityForResult(inviteIntent, 100);
				// Called right after starting the activity, so the transition uses these two
				// animations instead of the default.
				getActivity().overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
				break;
			case R.id.settings_suggested_users:
				// Featured users come from a data-source kind rather than a lookup here, so no
				// progress indicator or guard flag is involved.
				PeopleFragment peopleFragment = PeopleFragment.newInstance(
						AppUtils.FactAppUser(), UserDataSource.Kind.Featured, false);
				((NestedFragmentActivity)getActivity()).addNestedFragment(peopleFragment);
				break;
			default:
				break;
		}
	} 
	
	/**
	 * source is the label handed to PeopleFragment. The callers pass twitter, facebook or
	 * contacts.
	 */
	private void showPeopleList(List<AppUser> appUserList,
			String source) {
		// Called first on every path. It checks the activity itself, so it does nothing once the
		// fragment has left.
		finishProgress();
		
		// A lookup that reports back after this fragment left has no screen to show on.
		if(getActivity() == null) {
			return;
		}
		// An empty list shows the no-friends toast instead of an empty people screen.
		if(appUserList.size() > 0) {
			PeopleFragment peopleFragment = PeopleFragment.newInstance(
					AppUtils.FactAppUser(), appUserList, false, true, source, PeopleFragment.FindFriendsType.SETTINGS); 
			((NestedFragmentActivity)getActivity()).addNestedFragment(peopleFragment);	
		}
		else {
			AppUtils.showToastToUser(getActivity(), R.string.no_friends_found);
		}
	}
	
	/**
	 * Both progress helpers check getActivity because they run from async callbacks that can
	 * arrive after the fragment has detached.
	 */
	public void startProgress() {
		if(getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void finishProgress() {
		if(getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * titleId is a string resource id used as the dialog title. Any exception from showing the
	 * dialog, for example once the activity is gone, is logged and not rethrown.
	 */
	private void handleNoFriendsFound(int titleId) {
		finishProgress();
		try {
			new AlertDialog.Builder(getActivity())
			.setTitle(titleId)
			.setMessage(R.string.error_message_no_friends_found)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		} catch (Exception e) { 
			AppUtils.logException(e);
		} 
	}
	
	/**
	 * Used for network and login failures. Like handleNoFriendsFound, it stops the indicator first
	 * and logs, rather than throws, any error from showing the dialog.
	 */
	private void handleFail() {
		finishProgress();
		try {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error_message_error)
			.setMessage(R.string.error_message_server_connection_error)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		} catch (Exception e) { 
			AppUtils.logException(e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook's login screen reports back here. Passing the result on lets FacebookController
		// finish the login begun in loginFacebook.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			FacebookController.getInstance().onFacebookActivityResult(getActivity(), requestCode, resultCode, data);
        } else if (requestCode == TwitterController.REQUEST_CODE_LOGIN) { 
			// A result other than RESULT_AUTHORIZED just stops the progress indicator.
			if (resultCode == TwitterController.RESULT_AUTHORIZED) {
                // The token carried in the Twitter login result. It is registered with the app the
                // same way as in loginTwitter.
                AccessToken accessToken = (AccessToken) data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN); 
                
        		AppUtils.onTwitterAuthorized(accessToken, new AppUser.AuthorizeCallback() {
					
					@Override
					public void onSuccess(AppUser appUser) { 
						// On this path the indicator started in loginTwitter is turned off before
						// the friend lookup begins.
						finishProgress();
						getTwitterFriends();
					}
					
					@Override
					public void failedWithError(AppUser appUser,
							AppUser.AppUserAuthError error) { 
						handleFail();
					}
					
				});
			}
			else {
				finishProgress();
			}
		} 
	
	}
	
	private void loginTwitter() {
		
		startProgress();
		
		// A non-null token lets the friend lookup start at once. Otherwise the code waits for the
		// login result, which onActivityResult handles under REQUEST_CODE_LOGIN.
		AccessToken accessToken = TwitterController.login(getActivity());
		if(accessToken != null) { 
			AppUtils.onTwitterAuthorized(accessToken, new AppUser.AuthorizeCallback() {
				
				@Override
				public void onSuccess(AppUser appUser) { 
					getTwitterFriends(); 
				}
				
				@Override
				public void failedWithError(AppUser appUser,
						AppUser.AppUserAuthError error) { 
					handleFail();
				}
				
					});
		}
		else {
			AppUtils.log("Waiting for twitter auth..."); 
		} 
		
	}
	
	private void getTwitterFriends(){ 
		
		// When a lookup is already pending, this returns without any callback and leaves the
		// progress indicator to the pending lookup.
		if(!isGettingTwitterFriends) {
			
			isGettingTwitterFriends = true;
			
			TwitterController.getFriendsIdList(getActivity(), new TwitterController.FriendsCallback() {
	
				@Override
				public void onFailure() {  
					handleFail();
					isGettingTwitterFriends = false;
				}
	
				@Override
				public void onSuccess(long[] friends) { 
					
					// An empty id list skips the server call: the indicator stops, a failure event
					// with zero counts is tracked and a toast is shown.
					if(friends.length > 0) {
						// Puts a comma only between entries. For ids 12, 345 and 6 the string is
						// 12,345,6.
						StringBuilder accountsCommaSeparatedString = new StringBuilder();
						for (long id : friends) {
							if (accountsCommaSeparatedString.length() > 0)
								accountsCommaSeparatedString.append(',');
							accountsCommaSeparatedString.append(id);
						} 
						 
						AppUtils.FactAppData().getTwitterFriends(AppUtils.FactAppUser(), accountsCommaSeparatedString.toString(), false, new AppData.GetUsersCallback() {
							 
							@Override
							public void onSuccess(ArrayList<AppUser> result) {
								if(result != null && result.size() > 0) {
									showPeopleList(result, "twitter");
								}
								else {
									handleNoFriendsFound(R.string.login_twitter);
								} 
								
								// Cleared after the result is handled, for both the found and the
								// empty case.
								isGettingTwitterFriends = false;
							}
	
							@Override
							public void onFailure() {
								handleFail();
								
								isGettingTwitterFriends = false;
							} 
		 
						});
					}
					else {
						finishProgress();
						
						QuavoriaApplication.getMixPanelWrapper().trackSettingsFoundFriendsEvent(MixPanelWrapper.FindFriendsEventType.FAILURE, MixPanelWrapper.FriendsSource.TWITTER, 0, 0, false);
						
						AppUtils.showToastToUser(getActivity(), R.string.no_friends_found);
						
						isGettingTwitterFriends = false;
					}
				}
			});	
		} 
	}
	
	private void loginFacebook() {
		startProgress();

		FacebookController.loginFacebook(getActivity(), new FacebookController.Callback() {
			
			@Override
			public void onSuccess() {
				getFacebookFriends();
			}
			
			@Override
			public void onFailure() {
				handleFail();
			}
		});
	} 
	
	private void getFacebookFriends() { 
		
		// Same guard as for Twitter. The flag is cleared on a Graph error, an empty list, a server
		// result and a server failure.
		if(!isGettingFBFriends) {
			
			isGettingFBFriends = true;
			
			Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						// The Graph error is checked before users, so a failed request reports a
						// connection error rather than no friends.
						if(response.getError() != null ) {
							handleFail();
							isGettingFBFriends = false;
						}
						else {
							if(users != null && users.size() > 0) {
								
								StringBuilder accountsCommaSeparatedString = new StringBuilder();
								for (GraphUser fbUser : users) {
									if (accountsCommaSeparatedString.length() > 0)
										accountsCommaSeparatedString.append(',');
									// The Facebook user ids are joined the same way as the Twitter
									// ids, for example 10,20 for two friends.
									accountsCommaSeparatedString.append(fbUser.getId());
								}
								 
								AppUtils.FactAppData().getFacebookFriends(AppUtils.FactAppUser(), accountsCommaSeparatedString.toString(), false, new AppData.GetUsersCallback() {
									
									@Override
									public void onSuccess(ArrayList<AppUser> result) {
										if(result != null && result.size() > 0) {
											showPeopleList(result, "facebook");
										}
										else { 
											// Unlike the empty Graph list below, an empty server
											// answer is tracked as a failure and shown as a dialog
											// rather than a toast.
											QuavoriaApplication.getMixPanelWrapper().trackSettingsFoundFriendsEvent(MixPanelWrapper.FindFriendsEventType.FAILURE, MixPanelWrapper.FriendsSource.FACEBOOK, 0, 0, false);
											handleNoFriendsFound(R.string.login_facebook);
										} 
										
										isGettingFBFriends = false;
									}

									@Override
									public void onFailure() {
										handleFail();
										isGettingFBFriends = false; 
									} 
				 
								});
							}
							else {
								finishProgress();
								
								AppUtils.showToastToUser(getActivity(), R.string.no_friends_found);
								
								isGettingFBFriends = false;
							}
						} 
					}
				});
			
			// The request runs asynchronously, and the callback above does all the follow-up work.
			request.executeAsync();
		} 
	} 
	
	private void getContactsFriends() {
		 
		// The flag is tested before startProgress, so a repeated tap during a lookup changes
		// nothing.
		if(!isGettingContactFriends) {
			
			isGettingContactFriends = true;
			
			startProgress();

			String emailAddressesCommaSeparated = AppUtils.getEmailAddresses(getActivity());
			// An empty string means no addresses were collected, so the server is not asked and a
			// toast is shown instead.
			if(emailAddressesCommaSeparated.length() > 0) {
				AppUtils.FactAppData().getEmailFriends(AppUtils.FactAppUser(), emailAddressesCommaSeparated, false, new AppData.GetUsersCallback() {
					
					@Override
					public void onSuccess(ArrayList<AppUser> result) {
						if(result != null && result.size() > 0) {
							showPeopleList(result, "contacts");
						}
						else { 
							QuavoriaApplication.getMixPanelWrapper().trackSettingsFoundFriendsEvent(MixPanelWrapper.FindFriendsEventType.FAILURE, MixPanelWrapper.FriendsSource.CONTACTS, 0, 0, false);
							handleNoFriendsFound(R.string.login_contacts);
						} 
	 
						isGettingContactFriends = false;
					}

					@Override
					public void onFailure() { 
						handleFail();  
						isGettingContactFriends = false;
					} 
 
				});
			}
			else {
				finishProgress();
				
				AppUtils.showToastToUser(getActivity(), R.string.no_friends_found);
				
				isGettingContactFriends = false;
			}

		} 
	}
	
	@Override
	public void onDetach() {
		// Turned off before super.onDetach, while getActivity still returns the host, so the
		// indicator does not stay on after this screen leaves mid-lookup.
		finishProgress();
		super.onDetach();
	}

	
}
