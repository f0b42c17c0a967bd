/*
 * Signs a user in to Tumblr with xAuth, keeps the resulting OAuth token pair and primary blog host
 * in one process-wide instance, and publishes a Cinemagraph either as a photo post carrying the
 * cached GIF or as a link post. login runs requestAccessToken on a background task, parses the
 * token pair from the form-encoded reply, then chains getTumblrBlogInfo, which fetches the user
 * info and stores the primary blog host before reporting success. Every outgoing request passes
 * through signRequest, which signs with the consumer credentials and also with the stored token
 * pair once both halves exist. Both posting paths read the stored tokens and host, so they depend
 * on a completed login. Results reach the caller only through the Callback interface.
 */
package com.quavoria.main.social;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.landing.TumblrLoginDialogFragment;
import com.google.gson.annotations.Expose;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.social.tumblr.api.BlogOperations;
import org.springframework.social.tumblr.api.BlogPostOperations;
import org.springframework.social.tumblr.api.ModifyPhotoPost;
import org.springframework.social.tumblr.api.Tumblr;
import org.springframework.social.tumblr.connect.TumblrServiceProvider;

public class TumblrController {

	private static final String USER_INFO_URL = "http://api.tumblr.com/v2/user/info";
	private static final String ACCESS_TOKEN_URL = "https://www.tumblr.com/oauth/access_token";
	private static final String CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

	private static TumblrController instance = null;
	
	@Expose
	private String oauth_token;
	
	@Expose
	private String oauth_token_secret;
	
	@Expose
	private String tumblrHostName;

	/**
	 * Created on the first call and reused afterwards, so every caller shares the same token pair
	 * and blog host.
	 */
	public static TumblrController getInstance() {
		if (instance == null)
			instance = new TumblrController();
		return instance;
	}

	/**
	 * The system property quavoria.tumblr, when set, replaces the scheme and host of a Tumblr URL,
	 * e.g. "http://127.0.0.1:8080/tumblr/" + "v2/user/info".
	 */
	private static String tumblrUrl(String url) {
		String base = System.getProperty("quavoria.tumblr");
		// The inner indexOf skips past "//", the outer one finds the slash that ends the host, and
		// the substring keeps only the path after it, so the property value must end with its own
		// slash.
		return base == null ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
	}

	/**
	 * The host is set only after the blog-info step succeeds, so a login that got tokens but no
	 * primary blog still reads as unauthorized.
	 */
	public boolean isAuthorized() {
		if (tumblrHostName != null && oauth_token != null && oauth_token_secret != null)
			return true;
		else		
			return false;
	}

	public void showLoginDialog(FragmentActivity activity,
			final TumblrLoginDialogFragment.LoginDialogListener callback) {
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		// Removing any earlier "dialog" fragment in the same transaction keeps two login dialogs
		// from stacking, and the back-stack entry lets Back dismiss the new one.
		Fragment prev = activity.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null)
			ft.remove(prev);
		ft.addToBackStack(null);

		TumblrLoginDialogFragment dialog = new TumblrLoginDialogFragment();
		dialog.setListener(callback);
		dialog.show(ft, "dialog"); // Show calls commit
	}

	public void login(final String email, final String password,
			final Callback callback) {
		// email and password are passed to execute, so they arrive as params[0] and params[1] in
		// requestAccessToken; the instance initializer captures the callback for onPostExecute.
		new AsyncTask<String, Integer, String>() {

			Callback aCallback;
			{
				this.aCallback = callback;
			}

			@Override
			protected String doInBackground(String... params) {

				// Response is "oauth_token=...&oauth_token_secret=..."
				return requestAccessToken(params);
			}

			// Runs on the UI thread, so the token fields are written there and not from the
			// background thread.
			@Override
			protected void onPostExecute(String response) {
				if (response == null) {
					aCallback.onFailure(null);
				} else {
					boolean successToken = false;
					boolean successSecretToken = false;

					// For "oauth_token=abc&oauth_token_secret=xyz" the loop stores "abc" and
					// "xyz"; the "oauth_token=" test cannot match the secret part because its next
					// character is an underscore. A lone token is still stored even when failure
					// is reported.
					String[] split = TextUtils.split(response, "&");
					for (String s : split) {
						if (s.startsWith("oauth_token=")) {
							oauth_token = s.replace("oauth_token=", "");
							successToken = true;
						} else if (s.startsWith("oauth_token_secret=")) {
							oauth_token_secret = s.replace("oauth_token_secret=", "");
							successSecretToken = true;
						}
					}

					if (successToken && successSecretToken) {
						getTumblrBlogInfo(aCallback);
					} else {
						// Turning the separators into newlines makes a form-encoded error body
						// readable as a multi-line message.
						aCallback.onFailure(response.replace('&', '\n'));
					}

				}
			}
		}.execute(email, password);

	}

	/**
	 * After this isAuthorized is false and signRequest signs with the consumer credentials alone.
	 */
	public void logout() {
		oauth_token = null;
		oauth_token_secret = null;
		tumblrHostName = null;
	}

	/**
	 * Fetches the user info signed with the token pair just stored; a signing failure, network
	 * error or unreadable body yields a null JSON object, which getHostName turns into a failure.
	 */
	private void getTumblrBlogInfo(final Callback callback) {
		new AsyncTask<Void, Integer, JSONObject>() {

			Callback acallback;

			{
				acallback = callback;
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject infoJSON = null;

				final HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(tumblrUrl(USER_INFO_URL));

				boolean signed = signRequest(httppost);
				if (signed) {
					InputStream data = getResponseData(httpclient, httppost);
					if (data != null) {
						String postResponse = extractResponseString(data);
						AppUtils.log(postResponse);
						infoJSON = AppUtils.FactParseJSONString(postResponse);
					}
				}

				return infoJSON;

			}

			@Override
			protected void onPostExecute(JSONObject response) {

				String userBlogHostName = getHostName(response);

				if (userBlogHostName != null) {
					tumblrHostName = userBlogHostName;
					acallback.onSuccess();
				} else {
					acallback.onFailure(null);
				}

			}
		}.execute();

	}

	/**
	 * Returns the response body stream for the caller to read fully, or null after a protocol or
	 * I/O error.
	 */
	private InputStream getResponseData(HttpClient httpclient, HttpPost httppost) {
		InputStream data = null;
		try {
			HttpResponse response = httpclient.execute(httppost);
			data = response.getEntity().getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Extracts the host name of the user's primary blog from the
	 * response of http://api.tumblr.com/v2/user/info
	 */
	private String getHostName(JSONObject infoJSON) {
		if (infoJSON == null)
			return null;

		JSONObject meta = infoJSON.optJSONObject("meta");
		if (meta == null)
			return null;

		// optInt gives 0 when "status" is missing, so a reply without a status is rejected like
		// any non-200 one.
		int status = meta.optInt("status");
		if (status != HttpStatus.SC_OK)
			return null;

		JSONObject responseJSON = infoJSON.optJSONObject("response");
		if (responseJSON == null)
			return null;

		JSONObject userJSON = responseJSON.optJSONObject("user");
		if (userJSON == null)
			return null;

		JSONArray blogsJSON = userJSON.optJSONArray("blogs");
		if (blogsJSON == null || blogsJSON.length() == 0)
			return null;

		// JUST TAKE THE First primary BLOG
		JSONObject blogJSON = null;
		// Takes the first entry whose "primary" flag is true; entries that are not JSON objects
		// are skipped, and a list with no primary blog yields null.
		for (int i = 0; i < blogsJSON.length(); i++) {
			JSONObject candidateBlogJSON = blogsJSON.optJSONObject(i);
			if (candidateBlogJSON == null)
				continue;
			if (candidateBlogJSON.optBoolean("primary")) {
				blogJSON = candidateBlogJSON;
				break;
			}
		}
		if (blogJSON == null)
			return null;

		String blogUrl = blogJSON.optString("url");
		if (blogUrl == null)
			return null;

		return blogUrl.replaceFirst("^https?://", "").replace("/", "");

	}

	/**
	 * Exchanges a username and password for an access token with xAuth's client_auth mode and
	 * returns the raw form-encoded reply, or null when signing or the request fails.
	 */
	protected String requestAccessToken(String... params) {

		String response = null;

		final HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(tumblrUrl(ACCESS_TOKEN_URL));

		List<BasicNameValuePair> postParams = Arrays.asList(
				new BasicNameValuePair("x_auth_username", params[0]),
				new BasicNameValuePair("x_auth_password", params[1]),
				new BasicNameValuePair("x_auth_mode", "client_auth"));

		// The form body is attached before signing so the signer can include its url-encoded
		// fields in the OAuth signature.
		setRequestParams(httppost, postParams);
		boolean signed = signRequest(httppost);

		if (signed) {
			InputStream data = getResponseData(httpclient, httppost);
			if (data != null) {
				response = extractResponseString(data);
			}
		}

		return response;
	}

	private void setRequestParams(HttpPost httppost,
			List<BasicNameValuePair> postParams) {
		UrlEncodedFormEntity postEntity;
		try {
			postEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform is required to support UTF-8, so this branch is not reached in
			// practice.
			throw new RuntimeException("wtf");
		}
		httppost.setEntity(postEntity);
	}

	/**
	 * Builds a fresh consumer per request; any signpost exception is printed and reported as
	 * false, and callers then skip sending the request.
	 */
	private boolean signRequest(HttpPost httppost) {
		boolean signed = false;
		try {
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			if (oauth_token != null && oauth_token_secret != null)
				consumer.setTokenWithSecret(oauth_token, oauth_token_secret);
			consumer.sign(httppost);
			signed = true;
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
		return signed;
	}

	private String extractResponseString(InputStream data) {
		try {
			// Reads up to 65536 chars per pass until read returns -1, so bodies of any length are
			// joined; an I/O error returns null instead of a partial string.
			char[] buffer = new char[0x10000];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(data, "UTF-8");
			int read;
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					out.append(buffer, 0, read);
				}
			} while (read >= 0);

			in.close();
			return out.toString();

		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Completion contract for login and posting; errMsg is often null, so implementations must not
	 * assume a message is present.
	 */
	public static interface Callback {
		public void onSuccess();

		public void onFailure(String errMsg);
	}

	public void postCineToTumblr(boolean postGif, Cinemagraph cine,
			Callback callback) {
		if (postGif)
			postGifToTumblr(cine, callback);
		else
			postLinkToTumblr(cine,callback);
	}

	/**
	 * Builds the form fields for a Tumblr link post: the HTML description embeds the GIF image,
	 * "url" points to the Cinemagraph's page by objectId, and "name" carries the caption.
	 */
	private RequestParams getRequestParams(Cinemagraph cinemagraph) {
		RequestParams params = new RequestParams();

		params.put("type", "link");

		String tagString = getTags(cinemagraph);
		if (tagString != null)
			params.put("tags", tagString);

		String gifHtmlPath = cinemagraph.gifHtmlPath;
		String gifHomePage = "http://cinemagr.am/show/" + cinemagraph.objectId;

		// The US locale keeps day and month names in English whatever the device language; the
		// pattern gives weekday, month, day, time, numeric zone offset and year.
		SimpleDateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy",
				Locale.US);
		String formattedDate = df.format(new Date());

		params.put("date", formattedDate);

		String caption = getCaption(cinemagraph);

		params.put("format", "html");
		String html = "<div>" + "<p>"
				+ "<img src=\""
				+ gifHtmlPath
				+ "\"/>"
				+ "</p>"
				+ "<p></p>"
				+ " <br/> "
				+ "<p>(Taken with "
				+ "<a href=\"http://cinemagr.am/tumblr\">http://cinemagr.am</a>"
				+ ")</p></div>";
		params.put("description", html);
		params.put("url", gifHomePage);
		params.put("name", caption);

		return params;
	}

	/**
	 * Prefers nameWithoutTags when non-empty, falls back to name, and returns an empty string when
	 * both are null, so callers never get null.
	 */
	private String getCaption(Cinemagraph cinemagraph) {
		String commentString = "";
		String caption = "";

		if (commentString.length() > 0) {
			caption = commentString;
		} else if (cinemagraph.nameWithoutTags != null &&cinemagraph.nameWithoutTags.length() > 0) {
			caption = cinemagraph.nameWithoutTags;
		} else if (cinemagraph.name != null) {
			caption = cinemagraph.name;
		}

		return caption;
	}

	/**
	 * Returns the creator tags comma-separated, or null when the list or the joined string is
	 * empty, which makes getRequestParams leave out the "tags" field; creatorTags itself must not
	 * be null.
	 */
	public String getTags(Cinemagraph cinemagraph) {

		if (cinemagraph.creatorTags.size() > 0) {
			String tags = AppUtils
					.FactTagsStringCommaSeparated(cinemagraph.creatorTags);
			if (tags.length() > 0)
				return tags;
		}

		return null;
	}

	/**
	 * The API client and the photo post are built on the calling thread; only the create call runs
	 * in the background task.
	 */
	public void postGifToTumblr(Cinemagraph cine, final Callback callback) {

		TumblrServiceProvider tumblrServiceProvider = new TumblrServiceProvider(
				CONSUMER_KEY, CONSUMER_SECRET);
		Tumblr tumblr = tumblrServiceProvider.getApi(oauth_token, oauth_token_secret);

		final BlogOperations blogOperations = tumblr.blogOperations(tumblrHostName);
		final BlogPostOperations postOperations = blogOperations
				.blogPostOperations();

		ModifyPhotoPost photoPost = new ModifyPhotoPost();

		// The GIF is read from the path in finalMovieCachedGif, so that cached file must exist
		// before posting.
		File gifFile = new File(cine.finalMovieCachedGif);
		FileSystemResource fileSystemResource = new FileSystemResource(gifFile);

		ArrayList<Resource> fileList = new ArrayList<Resource>();
		fileList.add(fileSystemResource);

		photoPost.setData(fileList);
		photoPost.setDate(new Date());

		if (cine.creatorTags.size() > 0)
			photoPost.setTags(cine.creatorTags);

		String caption = getCaption(cine);

		String captionString = caption
				+ " (Taken with <a href='http://cinemagr.am/tumblr'>Quavoria</a>)";

		photoPost.setCaption(captionString);

		String gifHomePage = "http://cinemagr.am/show/" + cine.objectId;
		photoPost.setLink(gifHomePage);

		try {
			new AsyncTask<Object, Integer, Long>() {

				private Callback aCallback;

				{
					aCallback = callback;
				}

				@Override
				protected Long doInBackground(Object... params) {
					BlogPostOperations postOperations = (BlogPostOperations) params[0];
					ModifyPhotoPost photoPost = (ModifyPhotoPost) params[1];
					Long postId = null;
					try {

						// TUMBLR post
						postOperations.create(photoPost);
						// Success is judged by whether the post object reports a non-null,
						// non-zero id after create; any exception from create returns null, which
						// is reported as failure with no message.
						postId = photoPost.getId();

					} catch (Exception e) {
						return postId;
					}

					return postId;

				}

				@Override
				protected void onPostExecute(Long postNum) {
					if (postNum == null || postNum == 0) {
						AppUtils.log("Fail!!");
						aCallback.onFailure(null);
					} else {
						AppUtils.log("Success!!");
						aCallback.onSuccess();
					}
				}
			}.execute(postOperations, photoPost);

		} catch (Exception e) {
			AppUtils.log("Fail!!");
			callback.onFailure(e.getLocalizedMessage());
		}

	}
	
	private void postLinkToTumblr(Cinemagraph cine, final Callback callback) {
		String hostName;
		try {
			hostName = URLEncoder.encode(tumblrHostName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			callback.onFailure("Could not encode host");
			return;
		} catch (NullPointerException e1){
			callback.onFailure("NullPointer on encoding for Tumblr");
			return;
		}
		String fullUrlString = tumblrUrl("http://api.tumblr.com/v2/blog/"+hostName+"/post");
		
		RequestParams params = getRequestParams(cine);
		
		// POST CINE!!!
		OAuthAsyncHttpClient httpClient = new OAuthAsyncHttpClient();
		// Tumblr can answer with a JSON object or a JSON array, so both success and both failure
		// overloads are overridden and forward to the same callback.
		httpClient.oAuthPost(fullUrlString, params, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				AppUtils.log("success");
				callback.onSuccess();
			}
			
			@Override
			public void onSuccess(int statusCode, JSONArray response) {
				AppUtils.log("success");
				callback.onSuccess();
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				AppUtils.log("fail");
				callback.onFailure(e.getLocalizedMessage());
			}
			
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				AppUtils.log("fail");
				callback.onFailure(e.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * Declared as an inner class so oAuthPost can call the outer signRequest and sign with the
	 * stored token pair.
	 */
	public class OAuthAsyncHttpClient extends AsyncHttpClient{
		public void oAuthPost(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
		   HttpPost httpPost = new HttpPost(url);
		   if (params != null) {
			   try {
				   // If building the entity throws, the request is still signed and sent, just
				   // without a body.
				   httpPost.setEntity(params.getEntity(responseHandler));
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
		   
		   boolean wasSigned = signRequest(httpPost);
		   AppUtils.log("was signed = "+wasSigned);
		   
		   // Hands the signed request to AsyncHttpClient's own client and context, so the reply is
		   // delivered through responseHandler.
		   sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), httpPost, null, responseHandler, null);
		}
	}

}
