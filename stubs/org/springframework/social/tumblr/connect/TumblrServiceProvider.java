// Stands in for spring-social-tumblr's TumblrServiceProvider (not served by any registry): gives a
// Tumblr API bound to the app's consumer key and the user's access token.
package org.springframework.social.tumblr.connect;

import org.springframework.social.tumblr.api.Tumblr;

public class TumblrServiceProvider {

	private final String consumerKey;
	private final String consumerSecret;

	public TumblrServiceProvider(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public Tumblr getApi(String accessToken, String secret) {
		return new Tumblr(consumerKey, consumerSecret, accessToken, secret);
	}
}
