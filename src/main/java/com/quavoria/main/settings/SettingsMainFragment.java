/*
 * Builds the settings screen, with rows that open nested screens, switches that connect or
 * disconnect Facebook, Twitter and Tumblr, an optional launch-mode switch, legal and rating links,
 * and logout. Each service keeps a boolean mirror of its switch, read from the app user's
 * authorization state in onCreate and again in onResume. Row clicks flip the mirror and call
 * setChecked, so a change, whether tapped or set from code, ends in the switch's listener, which
 * starts the login or logout. Twitter login may finish inline or later through onActivityResult,
 * and failures on either path push the switch back to off.
 */
package com.quavoria.main.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.feedreader.LikeFeedFragment;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.main.landing.TumblrLoginDialogFragment;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.Tweakables;
import com.facebook.Session;

import twitter4j.auth.AccessToken;

public class SettingsMainFragment extends Fragment {

	/**
	 * Request code matched in onActivityResult; a result with a "facebook" or "twitter" extra
	 * turns that switch on.
	 */
	private final int REQUEST_FIND = 101;

	/**
	 * Mirrors of the three service switches; each listener writes isChecked here first, so a row
	 * click always toggles from the switch's current state.
	 */
	private boolean facebookOn, twitterOn, tumblrOn;
	/**
	 * When true, the Facebook row opens a nested Facebook screen and shows an arrow instead of the
	 * switch; onCreate sets it false, so the row toggles the switch instead.
	 */
	private boolean facebookActive;
	/** True while onResume resyncs the switches, so the listeners start no login or logout. */
	private boolean resyncing;
	
	private View vFindInviteFriends, vCinesLiked, vNotifications, vFacebook, vTwitter, vTumblr, vTos, vPolicy, vRate;
	private Switch swtFacebook, swtTwitter, swtTumblr, swtStartInCapture;
	private ImageView imgFacebookArrow;
	private Button btnLogout;
	
	
	public SettingsMainFragment() {
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		facebookActive = false;
		
		// Initial switch values come from the stored user's authorization; onResume reads them
		// again each time the screen returns.
		facebookOn = AppUtils.FactAppUser().isAuthorizedWithFacebookRead();
		twitterOn = AppUtils.FactAppUser().isAuthorizedWithTwitter();
		tumblrOn = AppUtils.FactAppUser().isAuthorizedWithTumblr();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and null is
		// returned.
		if (container == null)
			return null;

		View v = inflater.inflate(R.layout.settings_main, container, false);
		
		vFindInviteFriends = v.findViewById(R.id.settings_findinvite_friends);
		vCinesLiked = v.findViewById(R.id.settings_cines_liked);
		vNotifications = v.findViewById(R.id.settings_notifications);
		vFacebook = v.findViewById(R.id.settings_facebook);
		swtFacebook = (Switch)v.findViewById(R.id.settings_switch_facebook);
		imgFacebookArrow = (ImageView)v.findViewById(R.id.settings_arrow_facebook);
		
		vTwitter = v.findViewById(R.id.settings_twitter);
		swtTwitter = (Switch)v.findViewById(R.id.settings_switch_twitter);
		vTumblr = v.findViewById(R.id.settings_tumblr);
		swtTumblr = (Switch)v.findViewById(R.id.settings_switch_tumblr);
		
		// When the flag hides the launch-mode option, its whole container is hidden and
		// swtStartInCapture stays null, which the listener setup further down checks before use.
		if (Tweakables.SHOW_START_IN_CAPTURE_SWITCH) {
			swtStartInCapture = (Switch)v.findViewById(R.id.settings_switch_launchmode);
			swtStartInCapture.setChecked(AppUtils.FactAppData().isStartInCapture());
		} else {
			v.findViewById(R.id.settings_settings_container).setVisibility(View.GONE);
		}
		
		vTos = v.findViewById(R.id.settings_tos);
		vPolicy = v.findViewById(R.id.settings_policy);
		vRate = v.findViewById(R.id.settings_rate);
		btnLogout = (Button)v.findViewById(R.id.settings_logout);
		
		swtFacebook.setVisibility(facebookActive ? View.GONE : View.VISIBLE);
		imgFacebookArrow.setVisibility(facebookActive ? View.VISIBLE : View.GONE);
		
		// Checked states are set before any listener is attached, so filling them in starts no
		// login or logout.
		swtFacebook.setChecked(facebookOn);
		swtTwitter.setChecked(twitterOn);
		swtTumblr.setChecked(tumblrOn);
		
		//Events
		vFindInviteFriends.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((NestedFragmentActivity)getActivity()).addNestedFragment(new SettingsFindInviteFragment());
			}
		});
		
		// Like the rows around it, this pushes a nested screen onto the host, which must be a
		// NestedFragmentActivity for the cast to succeed.
		vCinesLiked.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((NestedFragmentActivity)getActivity()).addNestedFragment(new LikeFeedFragment());
			}
		});
		
		vNotifications.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((NestedFragmentActivity)getActivity()).addNestedFragment(new SettingsNotificationsFragment());
			}
		});
		
		
		
		vFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (facebookActive)
					((NestedFragmentActivity)getActivity()).addNestedFragment(new SettingsFacebookFragment());
				else {
					// Flipping the mirror and calling setChecked routes the work through the
					// switch listener; for example, facebookOn false becomes true, the switch
					// turns on, and the listener calls loginFacebook.
					facebookOn = !facebookOn;
					swtFacebook.setChecked(facebookOn);
				}
			}
		});
		
		swtFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every setChecked call reaches this listener, including the resets in failure
				// callbacks. A change from code therefore starts a real login or logout just as a
				// tap does, except for the resync in onResume.
				facebookOn = isChecked;
				// The mirror is updated before this check, so facebookOn stays in step with the
				// switch even during a resync.
				if (resyncing)
					return;
				
				if (isChecked) {
					FacebookController.loginFacebook(getActivity(), new FacebookController.Callback() {
						@Override
						public void onSuccess() {
							// After read login, publish permission is requested only if it is
							// missing; both outcomes are ignored, so the switch stays on either
							// way.
							if (!FacebookController.getInstance().hasPublishPermissions()) {
								FacebookController.getInstance().requestPublishPermissions(getActivity(), new FacebookController.Callback() {
									@Override
									public void onSuccess() {}
									
									@Override
									public void onFailure() {}
								});
							}
						}
						
						@Override
						public void onFailure() {
							AppUtils.showToastToUser(getActivity(), R.string.error_message_auth_failed);
							// Turning the switch off here re-enters the listener with false, which
							// runs the logout branch below.
							swtFacebook.setChecked(false);
						}
					});
				}
				else {
					// Logout gets no callback, so nothing here waits for or reacts to its result.
					FacebookController.getInstance().logout(null);
				}
			}
		});
		
		vTwitter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same pattern as the Facebook row: flipping the mirror and calling setChecked
				// hands the login or logout to the switch listener.
				twitterOn = !twitterOn;
				swtTwitter.setChecked(twitterOn);
				
			}
		});
		
		swtTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				twitterOn = isChecked;
				if (resyncing)
					return;
				
				if (isChecked) {
					// A null token means login did not finish inline; the result then arrives
					// through onActivityResult with TwitterController.REQUEST_CODE_LOGIN.
					AccessToken token = TwitterController.login(getActivity());
					// With a token already in hand, authorization finishes at once through
					// AppUtils, the same call onActivityResult makes for the deferred path.
					if (token != null) {
						AppUtils.onTwitterAuthorized(token, new AppUser.AuthorizeCallback(){
							@Override
							public void onSuccess(AppUser user) { }
							@Override
							public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
								AppUtils.showToastToUser(getActivity(), R.string.error_message_auth_failed);
								// Turning the switch off re-enters the listener with false, which
								// logs out of both the Twitter controller and the stored user.
								swtTwitter.setChecked(false);
							}
						});
					}
				}
				else {
					TwitterController.logout(getActivity());
					AppUtils.FactAppUser().logoutFromTwitter();
				}
			}
		});
		
		vTumblr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				tumblrOn = !tumblrOn;
				swtTumblr.setChecked(tumblrOn);
				
			}
		});
		
		swtTumblr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tumblrOn = isChecked;
				if (resyncing)
					return;
				
				if (isChecked) {
					// Tumblr login runs in a dialog; app data is saved only on log-in, while
					// cancel turns the switch off, re-entering this listener and running the
					// logout branch.
					AppUtils.FactAppData().getTumblrController().showLoginDialog(getActivity(),
							new TumblrLoginDialogFragment.LoginDialogListener(){
						@Override
						public void onLogIn() {
							AppUtils.FactAppData().save();
						}
						@Override
						public void onCancel() {
							AppUtils.showToastToUser(getActivity(), R.string.canceled);
							swtTumblr.setChecked(false);
						}
					});
				}
				else {
					AppUtils.FactAppData().getTumblrController().logout();
					// App data is saved right after the controller's logout, so the change is
					// persisted.
					AppUtils.FactAppData().save();
				}
			}
		});

		if (swtStartInCapture != null) {
			swtStartInCapture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The choice is saved at once, analytics super properties are set up again,
					// and the host rebuilds its interface, so the host must be a MainActivity.
					AppUtils.FactAppData().setStartInCapture(isChecked);
					AppUtils.FactAppData().save();
					QuavoriaApplication.getMixPanelWrapper().setupSuperProperties();
					((MainActivity)getActivity()).reEstablishInterface();
				}
			});
		}
		
		vTos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				browse(getString(R.string.url_tos));
			}
		});

		vPolicy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				browse(getString(R.string.url_policy));
			}
		});

		vRate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				browse(getString(R.string.url_rate));
			}
		});
		
		// Logout is delegated to the host activity, which must be a MainActivity for the cast to
		// succeed.
		btnLogout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).logout();
			}
		});
		
		// Declares that this fragment takes part in the host's options menu.
		setHasOptionsMenu(true);
		return v;
	}
	
	/**
	 * Opens the URL in whatever activity handles ACTION_VIEW; any exception, such as no handler
	 * being installed, is swallowed, so the tap then does nothing.
	 */
	private void browse(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results are routed by request code: Facebook's default authorize code goes to its
        // controller with the host activity, Twitter's login code is handled here, and
        // REQUEST_FIND may turn switches on.
        if(requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE){
        	FacebookController.getInstance().onFacebookActivityResult(getActivity(), requestCode, resultCode, data);
        }
        else if(requestCode == TwitterController.REQUEST_CODE_LOGIN){
        	if(resultCode == TwitterController.RESULT_AUTHORIZED){
        		// The access token arrives as a serializable extra and is authorized the same way
        		// as the inline token in the Twitter listener.
        		AccessToken token = (AccessToken)data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN);
        		AppUtils.onTwitterAuthorized(token, new AppUser.AuthorizeCallback(){
					@Override
					public void onSuccess(AppUser user) { }
					@Override
					public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
						AppUtils.showToastToUser(getActivity(), R.string.error_message_auth_failed);
						swtTwitter.setChecked(false);
					}
        		});
          }
        	else if(resultCode == TwitterController.RESULT_CANCELED){
        		AppUtils.showToastToUser(getActivity(), R.string.canceled);
        		swtTwitter.setChecked(false);
        	}
        	else{
        		AppUtils.showToastToUser(getActivity(), R.string.error_message_auth_failed);
        		swtTwitter.setChecked(false);
        	}
        }
        else if(requestCode == REQUEST_FIND) {
        	// Only the presence of each extra matters, not its value; setChecked(true) fires the
        	// listener only if the switch was off, and it then starts that service's login.
        	if (data.hasExtra("facebook"))
        		swtFacebook.setChecked(true);
        	
        	if (data.hasExtra("twitter"))
        		swtTwitter.setChecked(true);
        }
        
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();

		// Authorization may have changed on other screens, so state is re-read and the switches
		// are resynced. The listeners then only take the value; they start no login or logout.
		facebookOn = AppUtils.FactAppUser().isAuthorizedWithFacebookRead();
		twitterOn = AppUtils.FactAppUser().isAuthorizedWithTwitter();
		tumblrOn = AppUtils.FactAppUser().isAuthorizedWithTumblr();
		
		// The flag must wrap all three setChecked calls; without it, a switch whose stored state
		// differs from its shown state would start a login or logout.
		resyncing = true;
		swtFacebook.setChecked(facebookOn);
		swtTwitter.setChecked(twitterOn);
		swtTumblr.setChecked(tumblrOn);
		resyncing = false;
    }
	
}
