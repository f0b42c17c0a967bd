// Stand-in for com.mixpanel.android.mpmetrics.MixpanelAPI of the Mixpanel Android library (not served by any
// registry): one instance per project token; every tracked event, with the registered super properties
// merged into its properties, is kept in memory instead of being sent; getTrackedEvents returns them.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {

	public static final class Event {
		public final String name;
		public final JSONObject properties;
		public final long time;

		private Event(String name, JSONObject properties, long time) {
			this.name = name;
			this.properties = properties;
			this.time = time;
		}

		@Override
		public String toString() {
			return name + " " + properties;
		}
	}

	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final String token;
	private final JSONObject superProperties = new JSONObject();
	private final List<Event> events = new ArrayList<Event>();
	private boolean logPosts = false;

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static MixpanelAPI getInstance(Context context, String token) {
		synchronized (instances) {
			MixpanelAPI instance = instances.get(token);
			if (instance == null) {
				instance = new MixpanelAPI(token);
				instances.put(token, instance);
			}
			return instance;
		}
	}

	/**
	 * From now on every tracked event is also written to the log.
	 */
	public synchronized void logPosts() {
		logPosts = true;
	}

	public synchronized void registerSuperProperties(JSONObject superProperties) {
		try {
			copyInto(superProperties, this.superProperties);
		} catch (JSONException e) {
			Log.e("MixpanelAPI", "Cannot register super properties", e);
		}
	}

	public synchronized void track(String eventName, JSONObject properties) {
		try {
			// Only the token and the super properties go in; the real library also adds its own
			// fields, such as time and distinct_id, and sends the events.
			JSONObject merged = new JSONObject();
			merged.put("token", token);
			copyInto(superProperties, merged);
			if (properties != null) {
				copyInto(properties, merged);
			}
			Event event = new Event(eventName, merged, System.currentTimeMillis());
			events.add(event);
			if (logPosts) {
				Log.i("MixpanelAPI", "Tracked " + event);
			}
		} catch (JSONException e) {
			Log.e("MixpanelAPI", "Cannot track " + eventName, e);
		}
	}

	public synchronized List<Event> getTrackedEvents() {
		return new ArrayList<Event>(events);
	}

	private static void copyInto(JSONObject from, JSONObject to) throws JSONException {
		Iterator<?> keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.put(key, from.get(key));
		}
	}
}
