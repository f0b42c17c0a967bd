/*
 * Thin static front to the Google Analytics EasyTracker: each call builds an event or timing hit
 * with MapBuilder and sends it, returning silently when the context or tracker is null. The
 * primitive-long overloads box the value and forward to the Long versions.
 */
package com.quavoria.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GAWrapper {
	public static void sendEvent(Context context, String category, String action, String label, Long value) {
		if(context == null)
			return;
		
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		if(easyTracker == null)
			return;
		
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}
	
	public static void sendEvent(Context context, String category, String action, String label, long value) {
		GAWrapper.sendEvent(context, category, action, label, (Long) value);
	}
	
	public static void sendTiming(Context context, String category, Long interval, String name, String label) {
		if(context == null)
			return;
		
		Tracker easyTracker = EasyTracker.getInstance(context);
		if(easyTracker == null)
			return;
		
		// The timing category is always the fixed "resources"; the category argument is not used.
		easyTracker.send(MapBuilder.createTiming("resources", interval, name, label).build());
	}

	public static void sendTiming(Context context, String category, long interval, String name, String label) {
		GAWrapper.sendTiming(context, category, (Long) interval, name, label);
	}
}
