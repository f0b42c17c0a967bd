package com.quavoria.main.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.MixPanelWrapper;
import com.facebook.Session;

import twitter4j.auth.AccessToken;

/**
 * Sign-up and login host, started for LOGIN_ACTIVITY_REQUEST_CODE. It offers Facebook, Twitter
 * and email; email sign-up runs through CreateAccountActivity, which leads on to
 * LoginEmailActivity for an existing account. Both hand their result back through
 * LoginChildrenResultManager. Once the user is authorized with Quavoria the landing screen is
 * started and this screen finishes.
 */
public class LoginActivity extends CineActivity {

	/**
	 * Must differ from REQUEST_EMAIL_LOGIN (1311), TwitterController.REQUEST_CODE_LOGIN and the
	 * Facebook code, because onActivityResult switches on all four.
	 */
	static final int REQUEST_EMAIL_SIGNUP = 1312;
	private static final int REQUEST_EMAIL_LOGIN = LoginEmailActivity.REQUEST_CODE;
	/**
	 * The Facebook SDK's own request code, so the result of its login screen lands in the
	 * REQUEST_FACEBOOK case and goes back to the SDK.
	 */
	private static final int REQUEST_FACEBOOK = Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE;

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.login_btn_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithFacebook();
			}
		});

		findViewById(R.id.login_btn_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored token is used at once; otherwise the result arrives in onActivityResult.
				AccessToken token = TwitterController.login(LoginActivity.this);
				if (token != null) {
					authorizeWithTwitter(token);
				}
			}
		});

		findViewById(R.id.login_btn_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before the child starts, so values left by an earlier run are not read
				// as this run's result.
				LoginChildrenResultManager.getInstance().reset();
				startActivityForResult(new Intent(LoginActivity.this, CreateAccountActivity.class), REQUEST_EMAIL_SIGNUP);
			}
		});
	}

	private void loginWithFacebook() {
		// A session left open by an earlier user would skip the account step, so it is closed
		// first.
		if (FacebookController.getInstance().isLoggedIn() && !AppUtils.FactAppUser().isAuthorizedWithQuavoria()) {
			FacebookController.getInstance().logout(null);
		}

		showProgress();
		FacebookController.loginFacebook(this, new FacebookController.Callback() {
			@Override
			public void onSuccess() {
				hideProgress();
				if (AppUtils.FactAppUser().isAuthorizedWithQuavoria()) {
					QuavoriaApplication.getMixPanelWrapper().trackCreateAccount(MixPanelWrapper.LoginType.FACEBOOK, 0);
					startLanding();
				} else {
					AppUtils.showToastToUser(LoginActivity.this, R.string.error_message_auth_failed);
				}
			}

			@Override
			public void onFailure() {
				hideProgress();
				// Without a Facebook session the login itself was given up; with one, the account
				// step failed.
				if (FacebookController.getInstance().isLoggedIn()) {
					AppUtils.showToastToUser(LoginActivity.this, R.string.error_message_auth_failed);
				} else {
					AppUtils.showToastToUser(LoginActivity.this, R.string.login_facebook_canceled);
				}
			}
		});
	}

	private void authorizeWithTwitter(AccessToken token) {
		showProgress();
		AppUtils.onTwitterAuthorized(token, new AppUser.AuthorizeCallback() {
			@Override
			public void onSuccess(AppUser user) {
				hideProgress();
				QuavoriaApplication.getMixPanelWrapper().trackCreateAccount(MixPanelWrapper.LoginType.TWITTER, 0);
				startLanding();
			}

			@Override
			public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
				hideProgress();
				AppUtils.showToastToUser(LoginActivity.this, R.string.error_message_auth_failed);
			}
		});
	}

	private void createEmailAccount(String name, String email, String password, final String photoPath) {
		AppUser user = AppUtils.FactAppUser();
		user.setName(name);
		user.setEmail(email);
		user.setPassword(password);

		showProgress();
		// True asks for a new account; LoginEmailActivity passes false to log into an existing
		// one.
		user.authorizeWithQuavoriaViaEmail(true, new AppUser.AuthorizeCallback() {
			@Override
			public void onSuccess(AppUser user) {
				hideProgress();
				// The photo goes up with the first account update, now that the account has an id.
				if (photoPath != null) {
					// decodeFile gives null for a file it can't read or decode; the picture is
					// then skipped and the account is still saved.
					Bitmap photo = BitmapFactory.decodeFile(photoPath);
					if (photo != null) {
						user.updateProfilePicture(photo);
						AppUtils.FactAppData().updateUser(user, null);
					}
				}
				// Saved whether or not a photo was attached.
				AppUtils.FactAppData().save();
				QuavoriaApplication.getMixPanelWrapper().trackCreateAccount(MixPanelWrapper.LoginType.EMAIL, 0);
				startLanding();
			}

			@Override
			public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
				hideProgress();
				// The server refuses a known email with another password.
				if (error == AppUser.AppUserAuthError.NOT_AUTHORIZED) {
					AppUtils.showToastToUser(LoginActivity.this, R.string.login_error_signup_failed);
				} else {
					AppUtils.showToastToUser(LoginActivity.this, R.string.error_message_server_connection_error);
				}
			}
		});
	}

	/**
	 * The landing screen is started before this one finishes, and RESULT_OK tells whoever started
	 * this screen that login succeeded.
	 */
	private void startLanding() {
		CineIntentManager.selectAndStartLandingActivity(this, true, false);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LoginChildrenResultManager children = LoginChildrenResultManager.getInstance();
		String name = null, email = null, password = null, photoPath = null;
		// CreateAccountActivity may hand over to LoginEmailActivity and finish as cancelled; the
		// manager then says which child really answered and how.
		if (requestCode == REQUEST_EMAIL_SIGNUP) {
			// Zero means no child recorded a result, so the codes Android delivered are kept.
			if (children.getRealRequestCode() != 0) {
				requestCode = children.getRealRequestCode();
				resultCode = children.getResultCode();
			}
			name = children.getName();
			email = children.getEmail();
			password = children.getPassword();
			photoPath = children.getPhotoPath();
			// Cleared right after copying, so the password is not kept past this call and cannot
			// be read again by a later result.
			children.reset();
		}

		// Request codes not listed here are ignored.
		switch (requestCode) {
			case REQUEST_FACEBOOK:
				FacebookController.getInstance().onFacebookActivityResult(this, requestCode, resultCode, data);
				break;

			case TwitterController.REQUEST_CODE_LOGIN:
				if (resultCode == TwitterController.RESULT_AUTHORIZED) {
					authorizeWithTwitter((AccessToken) data.getSerializableExtra(TwitterController.EXTRA_ACCESS_TOKEN));
				} else if (resultCode == TwitterController.RESULT_CANCELED) {
					AppUtils.showToastToUser(this, R.string.login_twitter_canceled);
				} else {
					AppUtils.showToastToUser(this, R.string.error_message_auth_failed);
				}
				break;

			case REQUEST_EMAIL_SIGNUP:
				// A cancelled sign-up does nothing and shows no message.
				if (resultCode == RESULT_OK) {
					createEmailAccount(name, email, password, photoPath);
				}
				break;

			case REQUEST_EMAIL_LOGIN:
				// LoginEmailActivity has already logged the user in.
				if (resultCode == RESULT_OK && AppUtils.FactAppUser().isAuthorizedWithQuavoria()) {
					QuavoriaApplication.getMixPanelWrapper().trackLoginExistingAccount(MixPanelWrapper.LoginType.EMAIL);
					startLanding();
				}
				break;
		}
	}

	private void showProgress() {
		// The previous dialog is dismissed first, so two dialogs never stack and none is left
		// without a reference.
		hideProgress();
		mProgress = AppUtils.getProgressDialog(this);
		mProgress.show();
	}

	private void hideProgress() {
		if (mProgress != null) {
			AppUtils.dismissDialog(mProgress);
			mProgress = null;
		}
	}
}
