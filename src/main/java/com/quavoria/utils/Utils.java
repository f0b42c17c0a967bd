package com.quavoria.utils;

import android.os.Build;

/**
 * Checks of the running platform version, for APIs that older devices lack.
 */
public class Utils {

	/**
	 * Static checks only, never instantiated.
	 */
	private Utils() {}

	/**
	 * Each check holds on the named version and on every later one.
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
