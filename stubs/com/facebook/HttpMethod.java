// Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x (not served by any registry).
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
