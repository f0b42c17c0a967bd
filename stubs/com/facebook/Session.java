// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (not served by any registry). Opening a
// session shows no login screen: the sign-in is answered on the main looper by the account handed to
// FakeFacebookAccounts.setLoginAccount (no account: the user cancels, CLOSED_LOGIN_FAILED). Status callbacks
// are posted to the main looper as the SDK does, and the token is cached in SharedPreferences.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Logging in runs as a state machine. authorize records one PendingLogin and posts its answer to
 * the main looper. finishLogin acts only while that login is still pending, so a second answer, or
 * one arriving after closeAndClearTokenInformation, does nothing. Each state change is posted to
 * every registered callback.
 */
public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static final String SAVE_SESSION_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static final String STATE_KEY = "com.facebook.sdk.Session.state";
	/**
	 * The expiry is fixed at 60 days from sign-in, whereas the SDK takes it from the login result.
	 */
	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession = null;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = Collections.emptyList();

		/**
		 * The activity is ignored here; in the SDK it is the activity that starts the login
		 * screen.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions != null ? new ArrayList<String>(permissions) : Collections.<String>emptyList();
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		/**
		 * The activity is ignored, unlike the SDK, which starts the permissions screen from it.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions != null ? new ArrayList<String>(permissions) : Collections.<String>emptyList();
		}
	}

	/**
	 * A login screen that is still waiting for its answer.
	 */
	private static final class PendingLogin {
		final List<String> permissions;
		final boolean reauthorize;

		PendingLogin(List<String> permissions, boolean reauthorize) {
			this.permissions = permissions;
			this.reauthorize = reauthorize;
		}
	}

	private final TokenCachingStrategy tokenCache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken = null;
	private Date expirationDate = null;
	private final List<String> permissions = new ArrayList<String>();
	private PendingLogin pendingLogin = null;

	public Session(Context context) {
		this(context, null, null);
	}

	private Session(Context context, TokenCachingStrategy tokenCache, Bundle savedState) {
		this.tokenCache = tokenCache != null ? tokenCache : new TokenCachingStrategy(context);
		Bundle token = savedState != null ? savedState : this.tokenCache.load();
		state = SessionState.CREATED;
		if (token != null && token.getString(TokenCachingStrategy.TOKEN_KEY) != null
				&& token.getLong(TokenCachingStrategy.EXPIRATION_DATE_KEY) > System.currentTimeMillis()) {
			accessToken = token.getString(TokenCachingStrategy.TOKEN_KEY);
			expirationDate = new Date(token.getLong(TokenCachingStrategy.EXPIRATION_DATE_KEY));
			List<String> cached = token.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
			if (cached != null) {
				permissions.addAll(cached);
			}
			state = SessionState.CREATED_TOKEN_LOADED;
		}
		// A login screen that was open when the state was saved is gone with its activity.
		if (savedState != null && savedState.getString(STATE_KEY) != null) {
			SessionState saved = SessionState.valueOf(savedState.getString(STATE_KEY));
			if (saved != SessionState.OPENING) {
				state = saved;
			}
		}
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	/**
	 * This only swaps the reference; the SDK also closes a different previous session and
	 * broadcasts the change.
	 */
	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (bundle == null || bundle.getBundle(SAVE_SESSION_KEY) == null) {
			return null;
		}
		Session session = new Session(context, cachingStrategy, bundle.getBundle(SAVE_SESSION_KEY));
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			Bundle saved = session.tokenBundle();
			saved.putString(STATE_KEY, session.getState().name());
			bundle.putBundle(SAVE_SESSION_KEY, saved);
		}
	}

	/**
	 * Without a cached token a session is only opened (through the login screen) when allowLoginUI is set.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
	}

	public static Session openActiveSessionFromCache(Context context) {
		return openActiveSession(context, false, null);
	}

	private static Session openActiveSession(Context context, boolean allowLoginUI, OpenRequest openRequest) {
		Session session = new Session(context);
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	public final synchronized SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return getState().isOpened();
	}

	public final boolean isClosed() {
		return getState().isClosed();
	}

	public final synchronized String getAccessToken() {
		return accessToken;
	}

	public final synchronized Date getExpirationDate() {
		return expirationDate;
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void openForRead(OpenRequest openRequest) {
		if (openRequest != null) {
			for (String permission : openRequest.permissions) {
				if (permission.startsWith("publish") || permission.startsWith("manage")) {
					throw new FacebookException("Cannot pass a publish or manage permission (" + permission
							+ ") to a request for read authorization");
				}
			}
		}
		open(openRequest);
	}

	/**
	 * No permission check is made here, while the SDK refuses publish authorization with no
	 * permissions.
	 */
	public final void openForPublish(OpenRequest openRequest) {
		open(openRequest);
	}

	private synchronized void open(OpenRequest openRequest) {
		if (openRequest != null && openRequest.callback != null) {
			addCallback(openRequest.callback);
		}
		List<String> requested = openRequest != null ? openRequest.permissions : Collections.<String>emptyList();
		if (pendingLogin != null) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
		}
		if (state.isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		if (state.isClosed()) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a previously-closed session.");
		}
		// A cached token that already holds every requested permission opens without the login screen.
		if (state == SessionState.CREATED_TOKEN_LOADED && permissions.containsAll(requested)) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		authorize(requested, false);
	}

	public final synchronized void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (pendingLogin != null) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that has a pending request.");
		}
		if (!state.isOpened()) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		authorize(newPermissionsRequest.permissions, true);
	}

	/**
	 * A result for DEFAULT_AUTHORIZE_ACTIVITY_CODE answers a waiting login: RESULT_CANCELED cancels it, any
	 * other result signs in the handed-in account. Returns whether the result was taken.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		PendingLogin login;
		synchronized (this) {
			login = pendingLogin;
		}
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || login == null) {
			return false;
		}
		// The activity and data intent are ignored; the SDK reads the login outcome from data.
		finishLogin(login, resultCode == Activity.RESULT_CANCELED ? null : FakeFacebookAccounts.getLoginAccount());
		return true;
	}

	public final synchronized void closeAndClearTokenInformation() {
		// Only the token cache is cleared; the SDK also removes Facebook's cookies.
		tokenCache.clear();
		accessToken = null;
		expirationDate = null;
		permissions.clear();
		pendingLogin = null;
		switch (state) {
		case CREATED:
		case OPENING:
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
			break;
		case CREATED_TOKEN_LOADED:
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			setState(SessionState.CLOSED, null);
			break;
		default:
			break;
		}
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void authorize(List<String> requested, boolean reauthorize) {
		final PendingLogin login = new PendingLogin(new ArrayList<String>(requested), reauthorize);
		pendingLogin = login;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				finishLogin(login, FakeFacebookAccounts.getLoginAccount());
			}
		});
	}

	private synchronized void finishLogin(PendingLogin login, FakeFacebookAccounts.Account account) {
		if (pendingLogin != login) {
			return;
		}
		pendingLogin = null;
		if (account == null) {
			Exception canceled = new FacebookOperationCanceledException("User canceled log in.");
			setState(login.reauthorize ? state : SessionState.CLOSED_LOGIN_FAILED, canceled);
		}
		else if (!login.reauthorize) {
			accessToken = FakeFacebookAccounts.issueToken(account, login.permissions);
			expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
			permissions.clear();
			permissions.addAll(login.permissions);
			tokenCache.save(tokenBundle());
			setState(SessionState.OPENED, null);
		}
		else if (account != FakeFacebookAccounts.accountForToken(accessToken)) {
			setState(state, new FacebookException("User logged in as different Facebook user."));
		}
		else {
			FakeFacebookAccounts.grantPermissions(accessToken, login.permissions);
			for (String permission : login.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			tokenCache.save(tokenBundle());
			setState(SessionState.OPENED_TOKEN_UPDATED, null);
		}
	}

	private Bundle tokenBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(TokenCachingStrategy.TOKEN_KEY, accessToken);
		bundle.putLong(TokenCachingStrategy.EXPIRATION_DATE_KEY, expirationDate != null ? expirationDate.getTime() : 0);
		bundle.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, new ArrayList<String>(permissions));
		return bundle;
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		Handler handler = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : toCall) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + getState() + ", token:" + getAccessToken() + ", permissions:" + getPermissions() + "}";
	}
}
