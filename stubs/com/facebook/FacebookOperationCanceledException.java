// Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK 3.x (not served by
// any registry): handed to the status callbacks when the user leaves the login screen without signing in.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the SDK class, only the message constructor exists.
	 */
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
