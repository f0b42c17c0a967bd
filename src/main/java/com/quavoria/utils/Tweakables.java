/*
 * Holds build switches and fixed settings that the rest of the app reads directly; every field
 * except SHOW_START_IN_CAPTURE_SWITCH is final, so only that flag can change at run time.
 */
package com.quavoria.utils;

public class Tweakables 
{
	public static boolean SHOW_START_IN_CAPTURE_SWITCH = false;
	
	public static final boolean START_FROM_CAPTURE = false;
	public static final boolean DEBUG_BUILD = false; // Anything behind this flag should turned off and tested in the release build.
	
	public static boolean useCustomFont() { return false; }
	
	/**
	 * 7*24*60*60*1000 is 604,800,000, seven days in milliseconds; it fits in an int, so nothing
	 * overflows before the result widens to long.
	 */
	public static final long KEEP_VIDEO_CACHE_TIME = 7*24*60*60*1000;
	public static final boolean QA_BUILD = false;
	public static final boolean ENABLE_ASSERTS = false;	
	public static final String SERVER_URL = "http://app-server.example/";
	
	/**
	 * 1024 * 1024 is 1,048,576.
	 */
	public static final int MAX_TUMBLR_GIF_SIZE = 1024 * 1024;
	public static final boolean USE_SINGLE_SCREEN_CAPTURE = false;
	
	public static final boolean USE_DEBUG_FILE_LOCATIONS = false;
	public static final boolean SAVE_FRAMES_IN_CAMERA = true;

}
