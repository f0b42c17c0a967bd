package com.quavoria.main.landing;

import android.support.v4.app.Fragment;

/**
 * Implemented by activities that host nested fragments, show fullscreen video and show a hint
 * banner; an implementation may make any of these do nothing.
 */
public interface NestedFragmentActivity {
	
	/**
	 * Add a nested fragment
	 * @param frag		the nested fragment
	 */
	public void addNestedFragment(Fragment frag);
	
	/**
	 * Remove the top fragment from the nested fragment stack.
	 */
	public boolean removeNestedFragment();	
	
	/**
	 * May be called to show fullscreen video view
	 */
    public void showFullscreenVideo(final String URL);
    
    /**
	 * Show hint banner on top of app
	 * @param hint - string with hint text
	 */
	public void showHint(String hint);
	
	
	/**
	 * Hides the banner shown by showHint.
	 */
	public void hideHint();
}
