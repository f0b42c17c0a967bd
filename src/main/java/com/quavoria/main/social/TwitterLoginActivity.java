package com.quavoria.main.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.R;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth sign-in in a web view. It gets a request token, shows Twitter's authorization
 * page and catches the redirect to CALLBACK_URL. With an oauth_verifier there it trades the
 * request token for an access token, stores it and finishes with RESULT_AUTHORIZED and the token
 * in EXTRA_ACCESS_TOKEN. A denied authorization or Back gives RESULT_CANCELED (5), any other
 * failure RESULT_FAILED.
 */
public class TwitterLoginActivity extends CineActivity {

	/**
	 * Passed to getOAuthRequestToken, so Twitter redirects here. Redirects are matched by prefix
	 * because they carry query parameters.
	 */
	public static final String CALLBACK_URL = "quavoria-twitter://callback";

	private WebView mWebView;
	private View mProgress;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private boolean mCallbackHandled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		setTitle(R.string.twitter_login_title);
		mWebView = (WebView) findViewById(R.id.twitter_login_webview);
		mProgress = findViewById(R.id.twitter_login_progress);

		// Set first, so Back or any other finish that does not go through finishWith reports
		// RESULT_CANCELED.
		setResult(TwitterController.RESULT_CANCELED);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isCallback(url)) {
					handleCallback(url);
					// True keeps the web view from trying to load the custom scheme.
					return true;
				}
				return false;
			}

			// Some versions hand a redirect to the callback only to onPageStarted.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (isCallback(url)) {
					// Stops the web view from trying to open the callback URL itself.
					view.stopLoading();
					handleCallback(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgress.setVisibility(View.GONE);
			}
		});

		// Kept in a field because the access-token exchange in handleCallback uses this same
		// instance with mRequestToken.
		mTwitter = TwitterController.twitter(null);
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					return mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (Exception e) {
					AppUtils.logException(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken requestToken) {
				if (requestToken == null) {
					// No request token, for example from a network error or a rejected consumer
					// key, ends the screen with RESULT_FAILED.
					finishWith(TwitterController.RESULT_FAILED, null);
					return;
				}
				mRequestToken = requestToken;
				mWebView.loadUrl(requestToken.getAuthorizationURL());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean isCallback(String url) {
		return url != null && url.startsWith(CALLBACK_URL);
	}

	/**
	 * Runs once: Twitter may report the same redirect more than once.
	 */
	private void handleCallback(String url) {
		if (mCallbackHandled) {
			return;
		}
		// Set before any async work, so a second report of the same redirect returns at once.
		mCallbackHandled = true;

		final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		// A redirect without a verifier, as on a denied authorization, counts as cancelled. So
		// does a redirect that comes before the request token is known.
		if (verifier == null || mRequestToken == null) {
			finishWith(TwitterController.RESULT_CANCELED, null);
			return;
		}

		mProgress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					return mTwitter.getOAuthAccessToken(mRequestToken, verifier);
				} catch (Exception e) {
					AppUtils.logException(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken == null) {
					finishWith(TwitterController.RESULT_FAILED, null);
					return;
				}
				// Stored before finishing, so later TwitterController.login calls return the token
				// without showing the web view.
				TwitterController.storeAccessToken(TwitterLoginActivity.this, accessToken);
				Intent data = new Intent();
				data.putExtra(TwitterController.EXTRA_ACCESS_TOKEN, accessToken);
				finishWith(TwitterController.RESULT_AUTHORIZED, data);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
