/*
 * Collects an email and password, checks their lengths and asks AppUser to authorize through the
 * email path, with the button disabled and a progress dialog shown while the call runs. Success
 * fills the shared LoginChildrenResultManager singleton and finishes, while each failure
 * re-enables the form and turns the error into a toast and, for the two known cases, a focused
 * field.
 */
package com.quavoria.main.onboarding;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;

/**
 * Email and password login for an existing account. A wrong password or an unknown email keeps
 * the form open with a message. On success the result goes to LoginActivity through
 * LoginChildrenResultManager (RESULT_OK, real request code 1311), because this screen is started
 * by CreateAccountActivity, which is already gone when it finishes.
 */
public class LoginEmailActivity extends CineActivity {

	public static final int REQUEST_CODE = 1311;

	private EditText mEmail;
	private EditText mPassword;
	private Button mLogin;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_email);
		mEmail = (EditText) findViewById(R.id.login_email_address);
		mPassword = (EditText) findViewById(R.id.login_email_password);
		mLogin = (Button) findViewById(R.id.login_email_ok);

		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The email is trimmed but the password is kept exactly as typed, so leading or
				// trailing spaces count toward its four characters.
				final String email = mEmail.getText().toString().trim();
				final String password = mPassword.getText().toString();

				// The same minimum lengths as on sign-up.
				if (email.length() < 2) {
					AppUtils.showToastToUser(LoginEmailActivity.this, R.string.account_invalid_email);
					mEmail.requestFocus();
					return;
				}
				else if (password.length() < 4) {
					AppUtils.showToastToUser(LoginEmailActivity.this, R.string.account_invalid_password);
					mPassword.requestFocus();
					return;
				}

				login(email, password);
			}
		});
	}

	private void login(final String email, final String password) {
		AppUser user = AppUtils.FactAppUser();
		user.setEmail(email);
		user.setPassword(password);

		// Disabling the button stops a second request from starting while one is running; the
		// failure callback enables it again.
		mLogin.setEnabled(false);
		mProgress = AppUtils.getProgressDialog(this);
		mProgress.show();

		user.authorizeWithQuavoriaViaEmail(false, new AppUser.AuthorizeCallback() {

			@Override
			public void onSuccess(AppUser user) {
				AppUtils.dismissDialog(mProgress);
				// These fields and the result code are set before finish(), so they are already in
				// place when the finished screen's result is delivered.
				LoginChildrenResultManager result = LoginChildrenResultManager.getInstance();
				result.setResultCode(RESULT_OK);
				result.setRealRequestCode(REQUEST_CODE);
				result.setEmail(email);
				result.setPassword(password);

				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void failedWithError(AppUser user, AppUser.AppUserAuthError error) {
				AppUtils.dismissDialog(mProgress);
				mLogin.setEnabled(true);
				switch (error) {
					case NOT_AUTHORIZED:
						AppUtils.showToastToUser(LoginEmailActivity.this, R.string.login_error_wrong_password);
						mPassword.requestFocus();
						break;
					case NO_EMAIL:
						AppUtils.showToastToUser(LoginEmailActivity.this, R.string.login_error_unknown_email);
						mEmail.requestFocus();
						break;
					// Any other error value gets the generic server-connection message and leaves
					// the focus where it was.
					default:
						AppUtils.showToastToUser(LoginEmailActivity.this, R.string.error_message_server_connection_error);
						break;
				}
			}
		});
	}
}
