// Stands in for spring-social-tumblr's BlogOperations (not served by any registry): one blog of
// the signed-in Tumblr user.
package org.springframework.social.tumblr.api;

public class BlogOperations {

	final Tumblr tumblr;
	final String blogHostName;

	BlogOperations(Tumblr tumblr, String blogHostName) {
		this.tumblr = tumblr;
		this.blogHostName = blogHostName;
	}

	public BlogPostOperations blogPostOperations() {
		return new BlogPostOperations(this);
	}
}
