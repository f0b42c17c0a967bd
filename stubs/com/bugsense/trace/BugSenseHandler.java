// Stand-in for com.bugsense.trace.BugSenseHandler of the BugSense crash reporter (not served by any
// registry): reported exceptions and events are logged and kept in memory instead of being sent;
// getSentExceptions and getSentEvents return them.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	private static String apiKey = null;
	private static final List<Exception> exceptions = new ArrayList<Exception>();
	private static final List<String> events = new ArrayList<String>();

	private BugSenseHandler() {
	}

	public static synchronized void initAndStartSession(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "Session started for " + context.getPackageName());
	}

	public static synchronized void sendException(Exception exception) {
		exceptions.add(exception);
		Log.w(TAG, "Handled exception" + (apiKey == null ? " (not initialized)" : ""), exception);
	}

	public static synchronized void sendEvent(String event) {
		events.add(event);
		Log.i(TAG, "Event: " + event);
	}

	public static synchronized List<Exception> getSentExceptions() {
		return new ArrayList<Exception>(exceptions);
	}

	public static synchronized List<String> getSentEvents() {
		return new ArrayList<String>(events);
	}
}
