package com.quavoria.main;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quavoria.utils.CineLocations;
import com.quavoria.utils.MixPanelWrapper;
import com.quavoria.utils.Tweakables;
import com.bugsense.trace.BugSenseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Process-wide application object: sets up analytics and crash reporting, clears old feed video
 * files and measures the space left for the feed cache once at start.
 */
public class QuavoriaApplication extends Application {

	/**
	 * Below this many MB free for the feed cache at start, onboarding warns the user.
	 */
	public static final long MIN_DISK_SPACE_FOR_CACHE_ON_START = 50;

	/**
	 * The camera and its native frame code only run on ARM phones.
	 */
	public static boolean PHONE_IS_ARM = false;

	// Service keys are placeholders; a release build puts its own here.
	private static final String MIXPANEL_TOKEN = "MIXPANEL_TOKEN";
	private static final String BUGSENSE_API_KEY = "BUGSENSE_API_KEY";

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static QuavoriaApplication instance = null;
	private static MixPanelWrapper mixPanelWrapper = null;

	private long cacheSizeAfterStart = 0;

	public static QuavoriaApplication getInstance() {
		return instance;
	}

	/**
	 * Never null: before onCreate has run, a wrapper without an API is returned, and its tracking
	 * calls do nothing.
	 */
	public static MixPanelWrapper getMixPanelWrapper() {
		if (mixPanelWrapper == null) {
			mixPanelWrapper = new MixPanelWrapper(null);
		}
		return mixPanelWrapper;
	}

	/**
	 * The versionName from the manifest, or "" when it cannot be read.
	 */
	public static String getVersionName() {
		// Before onCreate, instance is null and the NullPointerException branch yields "".
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.logException(e);
		} catch (NullPointerException e) {
		}
		return "";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so anything the rest of onCreate calls can already reach the application.
		instance = this;

		// Replaces any API-less wrapper handed out earlier. Callers still holding that one keep a
		// wrapper that does nothing.
		mixPanelWrapper = new MixPanelWrapper(MixpanelAPI.getInstance(this, MIXPANEL_TOKEN));
		if (Tweakables.DEBUG_BUILD) {
			mixPanelWrapper.enableLog();
		}

		BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);

		// Only the primary ABI is checked.
		PHONE_IS_ARM = Build.CPU_ABI != null && Build.CPU_ABI.toLowerCase().startsWith("arm");

		// Old files go before the free space is measured, so the figure includes the room they
		// freed.
		CineLocations.removeOldVideoCacheFiles();
		cacheSizeAfterStart = CineLocations.getAvailableSpaceInFeedCacheLocation();
	}

	/**
	 * MB free in the feed cache location when the process started; 0 when it could not be read.
	 */
	public long getCacheSizeAfterStart() {
		return cacheSizeAfterStart;
	}
}
