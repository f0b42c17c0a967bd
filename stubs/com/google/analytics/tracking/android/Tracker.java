// Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics for Android v3 (not served by
// any registry): keeps every hit it is sent in memory instead of sending it; getHits returns them.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void send(Map<String, String> params) {
		Map<String, String> hit = Collections.unmodifiableMap(new HashMap<String, String>(params));
		synchronized (hits) {
			hits.add(hit);
		}
		Log.v("GAV3", "Hit: " + hit);
	}

	/**
	 * Not in the SDK's Tracker; only this stub keeps hits.
	 */
	public List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}
}
