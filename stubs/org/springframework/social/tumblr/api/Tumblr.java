// Stands in for spring-social-tumblr's Tumblr API (not served by any registry): the OAuth
// credentials and the blog the posts go to.
package org.springframework.social.tumblr.api;

public class Tumblr {

	final String consumerKey;
	final String consumerSecret;
	final String accessToken;
	final String secret;

	public Tumblr(String consumerKey, String consumerSecret, String accessToken, String secret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.secret = secret;
	}

	public BlogOperations blogOperations(String blogHostName) {
		return new BlogOperations(this, blogHostName);
	}
}
