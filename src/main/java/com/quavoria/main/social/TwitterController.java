package com.quavoria.main.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.quavoria.main.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in, friend ids and tweets through twitter4j. The service URLs are twitter4j's own
 * settings (the system properties twitter4j.restBaseURL, twitter4j.oauth.requestTokenURL,
 * twitter4j.oauth.authorizationURL and twitter4j.oauth.accessTokenURL), and so are the consumer
 * key and secret, which default to placeholders here.
 */
public class TwitterController {

	/**
	 * Must differ from the other request codes LoginActivity handles (1311, 1312 and Facebook's).
	 */
	public static final int REQUEST_CODE_LOGIN = 55535;
	/**
	 * Own result codes: RESULT_CANCELED here is 5, not Activity.RESULT_CANCELED (0), so callers
	 * must compare against these constants.
	 */
	public static final int RESULT_AUTHORIZED = 1;
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_CANCELED = 5;
	public static final String EXTRA_ACCESS_TOKEN = "mstKeyTwitterAccessToken";

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Kept in the app's files directory. Removing the file (logout) makes the next login go
	 * through the web sign-in again.
	 */
	private static final String TOKEN_FILE_NAME = "twitterAccessToken.dat";
	private static final int MAX_TWEET_LENGTH = 140;

	public interface Callback {
		public void onSuccess();
		public void onFailure();
	}

	public interface FriendsCallback {
		public void onSuccess(long[] ids);
		public void onFailure();
	}

	/**
	 * Returns the stored token when the user has already authorized the app. Otherwise it starts
	 * TwitterLoginActivity for REQUEST_CODE_LOGIN and returns null; the token then arrives in the
	 * caller's onActivityResult with RESULT_AUTHORIZED and the EXTRA_ACCESS_TOKEN extra.
	 */
	public static AccessToken login(Activity activity) {
		AccessToken token = getAccessToken(activity);
		// Only a missing or unreadable token file starts the web sign-in.
		if (token == null) {
			activity.startActivityForResult(new Intent(activity, TwitterLoginActivity.class), REQUEST_CODE_LOGIN);
		}
		return token;
	}

	public static void logout(Context context) {
		File file = tokenFile(context);
		if (file.exists()) {
			// Only the local token is removed; nothing is sent to Twitter.
			file.delete();
		}
	}

	/**
	 * The ids of every account the user follows, read page by page on a background thread. The
	 * callback runs on the main thread; without a stored token it fails.
	 */
	public static void getFriendsIdList(Context context, final FriendsCallback callback) {
		final AccessToken token = getAccessToken(context);
		// Without a token the callback runs at once on the caller's thread, not on the main thread
		// via onPostExecute.
		if (token == null) {
			callback.onFailure();
			return;
		}

		new AsyncTask<Void, Void, long[]>() {
			@Override
			protected long[] doInBackground(Void... params) {
				try {
					Twitter twitter = twitter(token);
					List<Long> all = new ArrayList<Long>();
					// A cursor of -1 asks for the first page. Each page gives the next cursor, and
					// the loop ends on the page without a next one.
					long cursor = -1;
					IDs ids;
					do {
						ids = twitter.getFriendsIDs(cursor);
						for (long id : ids.getIDs()) {
							all.add(id);
						}
						cursor = ids.getNextCursor();
					} while (ids.hasNext());

					long[] result = new long[all.size()];
					for (int i = 0; i < result.length; i++) {
						result[i] = all.get(i);
					}
					return result;
				} catch (Exception e) {
					AppUtils.logException(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(long[] result) {
				if (result != null) {
					callback.onSuccess(result);
				} else {
					callback.onFailure();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Posts text, with the media file attached when one is given. With truncate set, text longer
	 * than a tweet is cut to 140 characters. The callback runs on the main thread.
	 */
	public static void tweet(Context context, String text, final File media, boolean truncate, final Callback callback) {
		final AccessToken token = getAccessToken(context);
		// Like a missing token, a null text fails at once on the caller's thread.
		if (token == null || text == null) {
			callback.onFailure();
			return;
		}
		// For example, 150 characters with truncate set are cut to the first 140. Without truncate
		// the text is sent unchanged.
		final String status = (truncate && text.length() > MAX_TWEET_LENGTH) ? text.substring(0, MAX_TWEET_LENGTH) : text;

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					StatusUpdate update = new StatusUpdate(status);
					// A media file that does not exist is left out, and the tweet goes out as text
					// only.
					if (media != null && media.exists()) {
						update.setMedia(media);
					}
					twitter(token).updateStatus(update);
					return true;
				} catch (Exception e) {
					AppUtils.logException(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A fresh configuration each time, so the twitter4j system properties in force now apply.
	 */
	static Configuration configuration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		// A set system property takes precedence over the constant.
		builder.setOAuthConsumerKey(System.getProperty("twitter4j.oauth.consumerKey", CONSUMER_KEY));
		builder.setOAuthConsumerSecret(System.getProperty("twitter4j.oauth.consumerSecret", CONSUMER_SECRET));
		return builder.build();
	}

	static Twitter twitter(AccessToken token) {
		TwitterFactory factory = new TwitterFactory(configuration());
		// Without a token the instance has only the consumer key; TwitterLoginActivity uses it to
		// get the request token.
		return token != null ? factory.getInstance(token) : factory.getInstance();
	}

	/**
	 * The whole token is kept, so the screen name and the other fields of the access token
	 * response survive a restart.
	 */
	static void storeAccessToken(Context context, AccessToken token) {
		try {
			// Overwrites any earlier token. A write failure is only logged, so the caller still
			// gets the token, but the next login goes through the web sign-in again.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tokenFile(context)));
			try {
				out.writeObject(token);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	private static AccessToken getAccessToken(Context context) {
		File file = tokenFile(context);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// A file that can't be read or isn't a token gives null, the same as no file.
				return (AccessToken) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			return null;
		}
	}

	private static File tokenFile(Context context) {
		// Uses the application context so every caller resolves the same file.
		return new File(context.getApplicationContext().getFilesDir(), TOKEN_FILE_NAME);
	}
}
