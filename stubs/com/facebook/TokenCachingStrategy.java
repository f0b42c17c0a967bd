// Stand-in for com.facebook.TokenCachingStrategy of the Facebook Android SDK 3.x (not served by any
// registry): keeps the session's access token, expiry and permissions in the app's SharedPreferences, as the
// SDK's default cache does.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's class is abstract; its SharedPreferences cache is the subclass
 * SharedPreferencesTokenCachingStrategy.
 */
public class TokenCachingStrategy {
	static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
	static final String EXPIRATION_DATE_KEY = "com.facebook.TokenCachingStrategy.ExpirationDate";
	static final String PERMISSIONS_KEY = "com.facebook.TokenCachingStrategy.Permissions";
	private static final String PREFERENCES_NAME = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";

	private final SharedPreferences preferences;

	public TokenCachingStrategy(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The cached token, or null when none is stored.
	 */
	public Bundle load() {
		String token = preferences.getString(TOKEN_KEY, null);
		if (token == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putString(TOKEN_KEY, token);
		bundle.putLong(EXPIRATION_DATE_KEY, preferences.getLong(EXPIRATION_DATE_KEY, 0));
		String permissions = preferences.getString(PERMISSIONS_KEY, "");
		bundle.putStringArrayList(PERMISSIONS_KEY, permissions.length() > 0
				? new ArrayList<String>(Arrays.asList(permissions.split(","))) : new ArrayList<String>());
		return bundle;
	}

	public void save(Bundle bundle) {
		ArrayList<String> permissions = bundle.getStringArrayList(PERMISSIONS_KEY);
		preferences.edit()
				.putString(TOKEN_KEY, bundle.getString(TOKEN_KEY))
				.putLong(EXPIRATION_DATE_KEY, bundle.getLong(EXPIRATION_DATE_KEY))
				.putString(PERMISSIONS_KEY, permissions != null ? TextUtils.join(",", permissions) : "")
				.commit();
	}

	public void clear() {
		preferences.edit().clear().commit();
	}
}
