// Stands in for spring-social-tumblr's BlogPostOperations (not served by any registry): create()
// sends the photo post, OAuth-signed with signpost, as multipart/form-data to
// <tumblr base>v2/blog/<host>/post, where the base is the system property quavoria.tumblr
// (default http://api.tumblr.com/), and takes the new post's id from the reply.
package org.springframework.social.tumblr.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.springframework.core.io.Resource;

public class BlogPostOperations {

	private final BlogOperations blog;

	BlogPostOperations(BlogOperations blog) {
		this.blog = blog;
	}

	public void create(ModifyPhotoPost post) {
		try {
			String boundary = "TumblrPost" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, boundary, "type", "photo");
			if (post.getCaption() != null) {
				field(body, boundary, "caption", post.getCaption());
			}
			if (post.getLink() != null) {
				field(body, boundary, "link", post.getLink());
			}
			if (post.getTags() != null && post.getTags().size() > 0) {
				StringBuilder tags = new StringBuilder();
				for (String tag : post.getTags()) {
					tags.append(tags.length() > 0 ? "," : "").append(tag);
				}
				field(body, boundary, "tags", tags.toString());
			}
			if (post.getDate() != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				field(body, boundary, "date", format.format(post.getDate()));
			}
			if (post.getData() != null) {
				for (int i = 0; i < post.getData().size(); i++) {
					Resource resource = post.getData().get(i);
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data[" + i
							+ "]\"; filename=\"" + resource.getFilename()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = resource.getInputStream();
					byte[] buffer = new byte[16384];
					int read;
					while ((read = in.read(buffer)) >= 0) {
						body.write(buffer, 0, read);
					}
					in.close();
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

			String base = System.getProperty("quavoria.tumblr", "http://api.tumblr.com/");
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "v2/blog/"
					+ blog.blogHostName + "/post").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(blog.tumblr.consumerKey,
					blog.tumblr.consumerSecret);
			consumer.setTokenWithSecret(blog.tumblr.accessToken, blog.tumblr.secret);
			consumer.sign(connection);
			OutputStream out = connection.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			int status = connection.getResponseCode();
			if (status >= 300) {
				throw new IllegalStateException("Tumblr answered HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				reply.write(buffer, 0, read);
			}
			in.close();
			JsonObject json = new JsonParser().parse(reply.toString("UTF-8")).getAsJsonObject();
			post.setId(json.getAsJsonObject("response").get("id").getAsLong());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (OAuthException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name, String value)
			throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}
}
