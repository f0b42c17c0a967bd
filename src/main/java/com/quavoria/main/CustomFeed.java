package com.quavoria.main;

/**
 * One feed offered by the server's "explore" list: its display name and the url that is used as
 * the feed's call id.
 */
public class CustomFeed {
	private final String name;
	private final String url;

	/**
	 * Both values are final, so a feed never changes after it is built.
	 */
	public CustomFeed(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
