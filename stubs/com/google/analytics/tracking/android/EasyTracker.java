// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics for Android v3 (not served
// by any registry): the one app-wide Tracker; activityStart sends an app view named after the activity, and
// the first one after every activity has stopped starts a new session.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {
	private static EasyTracker instance = null;

	private int activitiesStarted = 0;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "appview");
		hit.put("&cd", activity.getClass().getCanonicalName());
		synchronized (this) {
			// Unlike the SDK, no session timeout has to pass first.
			if (activitiesStarted == 0) {
				hit.put("&sc", "start");
			}
			activitiesStarted++;
		}
		send(hit);
	}

	public synchronized void activityStop(Activity activity) {
		if (activitiesStarted > 0) {
			activitiesStarted--;
		}
	}
}
