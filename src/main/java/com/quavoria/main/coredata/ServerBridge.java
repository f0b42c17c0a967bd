/*
 * Turns app actions such as feeds, cinemagraph edits, comments, likes, follows, account setup,
 * wall posts and push settings into form-encoded POST calls against one JSON server, and hands
 * each reply back through a two-method callback. Each action method fills a parameter map for the
 * server and a separate userData map for the caller, often adding the session token and phone id
 * through insertAuthId, then funnels into asyncPerformRequest. That method builds the URL,
 * attaches files and posts through an AsyncHttpClient that the instance creates on first use.
 * Replies pass through appDataRequestDidSucceed or appDataRequestDidFail, which add the status
 * code and body to that same userData map before calling the callback. Handlers stay in a static
 * set until they finish, and every instance's client draws threads from one static pool.
 */
package com.quavoria.main.coredata;

import android.os.Build;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.PushSettings;
import com.quavoria.main.activitydata.Activity;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.FriendData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns at most one HTTP client, so the client an action method returns is the same
 * object for every call made on that bridge, and cancelAll stops that bridge's requests together
 * rather than one at a time.
 */
public class ServerBridge {

	// async-http holds a response handler only weakly while its reply waits on the main looper
	private static final Set<AsyncHttpResponseHandler> PENDING_HANDLERS = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	// bridge() returns a new instance on every call, so all clients share one pool of three threads
	private static final ThreadPoolExecutor THREAD_POOL = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

	/**
	 * The request path calls one of these with the userData map the action method built, now
	 * carrying responseStatusCode; some methods call onFailure(null), or pass a map without a
	 * status, directly when they refuse to send anything.
	 */
	public interface Callback {
		public void onSuccess(Map<String, Object> userData);

		public void onFailure(Map<String, Object> userData);
	}

	private static String TAG = "ServerBridge";

	/**
	 * Created by the first asyncPerformRequest on this instance and reused afterwards, so a
	 * timeout set for one call stays in force for every later call on this bridge.
	 */
	private AsyncHttpClient httpClient = null;

	/**
	 * Created on the first request; cancelRequest removes entries from it.
	 */
	private ArrayList<AsyncHttpClient> allRequests;

	/**
	 * Builds a fresh bridge with no client yet; a caller that wants to cancel later must keep this
	 * instance, since a new one has no link to earlier requests.
	 */
	public static ServerBridge bridge() {

		return new ServerBridge();
	}

	/**
	 * This only removes the client from the tracked list; it does not stop any request that is
	 * already in flight. The client carries every request of this bridge, so cancelling it would
	 * drop their callbacks too.
	 */
	public void cancelRequest(AsyncHttpClient req) {
		// A bridge that has never sent a request still has a null list, so the call then does
		// nothing.
		if (req != null && allRequests != null) {
			allRequests.remove(req);
		}
	}

	public void cancelAll() {
		// A bridge with no request sent yet has no client and nothing to cancel; the true argument
		// lets requests that are already running be interrupted.
		if (httpClient != null) {
			httpClient
					.cancelRequests(QuavoriaApplication.getInstance()
							.getApplicationContext(), true);
		}
	}

	/**
	 * Adds the session token under cg_token and the phone id under phoneId, each only when it is
	 * non-empty; a null user leaves the map unchanged, so methods passing an optional user may
	 * send no auth fields at all. The map must be mutable.
	 */
	public void insertAuthId(Map<String, String> dict, AppUser user) {
		if (user != null) {
			if (user.getAuthId() != null && user.getAuthId().length() > 0) {
				dict.put("cg_token", user.getAuthId());
			}

			if (user.getPhoneId() != null && user.getPhoneId().length() > 0) {
				dict.put("phoneId", user.getPhoneId());
			}
		}
	}

	/**
	 * Sends one POST for callId and returns this bridge's shared client, or null when callId is
	 * null, in which case no request is made and the callback is never called. Null args, files or
	 * userData are replaced by empty maps, so once a request is sent the callback always receives
	 * a non-null userData.
	 */
	protected AsyncHttpClient asyncPerformRequest(String callId,
			Map<String, String> args, Map<String, File> files,
			Map<String, Object> userData, final int timeout,
			final Callback sbCallback) {
		AsyncHttpClient req = null;

		if (callId == null) {
			req = null;
		} else {

			if (allRequests == null) {
				allRequests = new ArrayList<AsyncHttpClient>();
			}

			// The base URL comes from the quavoria.server system property when set, and the call
			// id is appended with no separator, so the base must end in a slash. For callId like
			// the URL is the base followed by like.json; an id already ending in .json is left as
			// it is.
			final String TAPPED_BASE_URL = System.getProperty("quavoria.server", "https://api.example/");

			String url = TAPPED_BASE_URL + callId;

			if (!url.endsWith(".json")) {
				url += ".json";
			}

			AppUtils.log(TAG, url);

			// The client is created once per ServerBridge and reused for all later calls; its
			// threads come from the pool all bridges share.
			if (httpClient == null) {
				httpClient = new AsyncHttpClient();

				httpClient.setThreadPool(THREAD_POOL);
			}

			// Any positive timeout sets the client timeout to 20 000 ms, so the argument's value
			// only chooses this branch. Because the client is reused, this setting remains for
			// later calls on the same bridge, including those that pass 0.
			if (timeout > 0) {
				// setTimeoutInMilliSec
				httpClient.setTimeout(20 * 1000);
			}

			if (userData == null) {
				userData = new HashMap<String, Object>();
			}
			if (args == null) {
				args = new HashMap<String, String>();
			}
			if (files == null) {
				files = new HashMap<String, File>();
			}

			// userInfo keeps the call's inputs together for the reply handlers, which read back
			// only its userData entry.
			final Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("callId", callId);
			userInfo.put("args", args);
			userInfo.put("files", files);
			userInfo.put("userData", userData);

			// Only the string arguments go into RequestParams here; files are added below under
			// their own keys.
			RequestParams requestParams = new RequestParams(args);

			// Only the keys picture and upload are sent, so a file under any other key in files is
			// ignored. A missing file is logged and the request still goes out without it.
			if (files.containsKey("picture")) {
				try {
					File fileToUpload = files.get("picture");
					Log.d(TAG, ">>>>>>>>>> [ KEY = \"picture\" ] File To Upload: "
							+ fileToUpload);
					requestParams.put("picture", fileToUpload);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "File with KEY = \"picture\" not found !!!");
					AppUtils.logException(e);
				}
			}

			if (files.containsKey("upload")) {
				try {
					File fileToUpload = files.get("upload");
					Log.d(TAG, ">>>>>>>>>> [ KEY = \"upload\" ] File To Upload: "
							+ fileToUpload);
					requestParams.put("upload", fileToUpload);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "File with KEY = \"upload\" not found !!!");
					AppUtils.logException(e);
				}
			}

			// The handler captures userInfo and the callback, registers itself in PENDING_HANDLERS
			// as it is built and removes itself in onFinish, so it stays reachable until its
			// request has ended.
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

				Callback callback;

				{
					this.callback = sbCallback;
					PENDING_HANDLERS.add(this);
				}

				@Override
				public void onSuccess(String jsonString) {
					Log.d(TAG,
							"[ AsyncHttpResponseHandler ] onSuccess(String jsonString)");
					// The status passed on here is always 200, whatever code the server sent with
					// its success reply.
					appDataRequestDidSucceed(jsonString, 200, userInfo, callback);
				}

				@Override
				public void onStart() {
					// Initiated the request
					AppUtils.log(TAG, "Initiated the request");
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Log.d(TAG,
							"[ AsyncHttpResponseHandler ] onFailure(Throwable e, String response), RESPONSE:\n " + response);
					// Status 0 means no HTTP status was found: a null throwable, or one that is
					// not an HttpResponseException, whose failed cast is swallowed below, leaves
					// it at 0, while an HttpResponseException carrying 404 gives 404.
					int statusCode = 0;

					try {
						if (e != null) {
							HttpResponseException responseException = (HttpResponseException) e;
							statusCode = responseException.getStatusCode();
							Log.d(TAG,
									"[ AsyncHttpResponseHandler ]  exception.getStatusCode(): "
											+ statusCode);
						}
					} catch (Exception e1) {
						// TODO: handle exception
					}
					// Response failed :(
					AppUtils.log(TAG, "Response failed :(");
					appDataRequestDidFail(response, statusCode, userInfo, callback);
				}

				@Override
				public void onFinish() {
					// Completed the request (either success or failure)
					AppUtils.log(TAG, "Completed the request (either success or failure)");
					PENDING_HANDLERS.remove(this);
				}

			};

			// Every request is posted with the application context, which is the same context
			// cancelAll passes when cancelling.
			httpClient.post(QuavoriaApplication.getInstance()
					.getApplicationContext(), url, requestParams, responseHandler);
			req = httpClient;
		}

		return req;
	}

	/**
	 * Overload with timeout 0, which leaves the client's current timeout untouched.
	 */
	private AsyncHttpClient asyncPerformRequest(String callId,
			Map<String, String> args, Map<String, File> files,
			Map<String, Object> userData, final Callback callback) {
		return asyncPerformRequest(callId, args, files, userData, 0, callback);
	}

	/**
	 * Adds responseStatusCode to the caller's userData and reports failure; callback is called
	 * without a null check on this path, so any request that can fail needs a non-null callback.
	 */
	private void appDataRequestDidFail(String response_string, int statusCode,
			Map<String, Object> userInfo, Callback callback) {

		Map<String, Object> userData = (Map<String, Object>) userInfo
				.get("userData");

		// A missing userData is reported as an event and replaced by an empty map, so the callback
		// still receives a map holding the status.
		if (userData == null) {
			userData = new HashMap<String, Object>();
			try {
				BugSenseHandler
						.sendEvent("appDataRequestDidFail returned null");
			} catch (Exception e) {
				AppUtils.logException(e);
			}

		}

		userData.put("responseStatusCode", statusCode);
		callback.onFailure(userData);
	}

	/**
	 * Fills the caller's userData with responseStatusCode, the raw body as responseData when it is
	 * non-null, and the parsed object as jsonObjectResponse when the body is non-empty and
	 * FactParseJSONString returns an object. For an empty body only the first two keys are set,
	 * and for a null body only the status.
	 */
	private void appDataRequestDidSucceed(String response_string,
			int statusCode, Map<String, Object> userInfo, Callback callback) {

		AppUtils.log(TAG, "" + response_string);
		Map<String, Object> userData = (Map<String, Object>) userInfo
				.get("userData");
		if (userData == null) {
			userData = new HashMap<String, Object>();
		}

		userData.put("responseStatusCode", statusCode);

		if (response_string != null) {
			userData.put("responseData", response_string);

			if (response_string.length() > 0) {
				JSONObject jsonObjectResponse = AppUtils
						.FactParseJSONString(response_string);

				if (jsonObjectResponse != null) {
					userData.put("jsonObjectResponse", jsonObjectResponse);
				}
			}
		}

		// A null callback is allowed on this path; the filled map is then dropped.
		if (callback != null) {
			callback.onSuccess(userData);
		}
	}

	/**
	 * The feed type is used directly as the server call id, with no arguments and no auth fields.
	 */
	public AsyncHttpClient getFeedList(String feedType, AppUser user,
			Callback callback) {
		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		return asyncPerformRequest(feedType, null, null, userData, callback);
	}

	/**
	 * user must be non-null because its object id is read directly; the current app user is sent
	 * separately as asking_uid.
	 */
	public Object getUsers(AppUser user, String callId, int limit,
			String searchString, Callback callback) {
		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> args = new HashMap<String, String>();
		// A limit of 0 means the default of 50; negative values are sent unchanged.
		if (limit == 0) {
			limit = 50;
		}

		args.put("limit", String.valueOf(limit));
		args.put("user_id", user.getObjectId());

		// A search string, even an empty one, is sent under tagName; only null leaves it out.
		if (searchString != null) {
			args.put("tagName", searchString);
		}
		args.put("asking_uid", AppUtils.FactAppUser().getObjectId());
		insertAuthId(args, user);

		return asyncPerformRequest(callId, args, null, userData, callback);
	}

	/**
	 * Sends call new with an optional source_id and no auth fields; the cinemagraph travels in
	 * userData so the callback can read it back.
	 */
	protected AsyncHttpClient newCinemagraph(Cinemagraph cinemagraph,
			Callback callback) {
		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);

		Map<String, String> params = new HashMap<String, String>();
		if (cinemagraph.sourceId != null) {
			params.put("source_id", cinemagraph.sourceId);
		}

		return asyncPerformRequest("new", params, null, userData, callback);
	}

	/**
	 * Changes the cinemagraph itself before sending: a null name or description becomes an empty
	 * string, and a missing creator or creator id is replaced by the current app user.
	 */
	protected AsyncHttpClient updateCinemagraph(Cinemagraph cinemagraph,
			Callback callback) {
		cinemagraph.name = cinemagraph.name != null ? cinemagraph.name : "";

		cinemagraph.description = cinemagraph.description != null ? cinemagraph.description
				: "";

		if (cinemagraph.creator == null || cinemagraph.creator.getObjectId() == null) {
			cinemagraph.creator = AppUtils.FactAppUser();
		}

		// With no creator id even after that fallback, failure is reported at once with null
		// userData and null is returned, so callers must handle both a null result and a null map.
		if (cinemagraph.creator == null || cinemagraph.creator.getObjectId() == null) {
			try {
				throw new RuntimeException(
						"updating cinemagraph where the user id is null");
			} catch (RuntimeException e) {
				AppUtils.logException(e);
				callback.onFailure(null);
				return null;
			}

		}
		String userId = cinemagraph.creator.getObjectId();

		// The location is always sent; it stays as {} unless the place has both city and country,
		// in which case city, country, latitude and longitude are added, the coordinates in their
		// string form.
		JSONObject locationJSONData = new JSONObject();

		if (cinemagraph.place != null && cinemagraph.place.city != null
				&& cinemagraph.place.country != null) {

			try {
				locationJSONData.put("city", cinemagraph.place.city);
				locationJSONData.put("country", cinemagraph.place.country);
				locationJSONData.put("latitude", "" + cinemagraph.place.latitude);
				locationJSONData.put("longitude", "" + cinemagraph.place.longitude);
			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.logException(e);
			}
		}

		// The id is put without a check, so a cinemagraph that has not been created on the server
		// yet sends a null id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("name", cinemagraph.name);
		params.put("description", cinemagraph.description);
		params.put("privacy", String.valueOf(cinemagraph.privacy));
		params.put("user_id", userId);
		params.put("location", locationJSONData.toString());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);

		return asyncPerformRequest("update", params, null, userData, callback);
	}

	/**
	 * Sends the movie file under upload with a fixed frame count of 40 and fps of 20, a zero crop
	 * rectangle, rotation 0, the real width and height from getSize(), and the device model; no
	 * auth fields are added.
	 */
	protected AsyncHttpClient uploadCinemagraph(Cinemagraph cinemagraph,
			Callback callback) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("id", cinemagraph.objectId);

		params.put("numFrames", "40");
		params.put("fps", "20");

		// TODO check the rest of the tags to see if support things of
		// our app is suppose to support

		if (cinemagraph.getSize().width > cinemagraph.getSize().height) {
			params.put("displayRotation", "0");
		} else {
			params.put("displayRotation", "0");
		}

		params.put("rect_x", "0");
		params.put("rect_y", "0");
		params.put("rect_width", "0");
		params.put("rect_height", "0");

		params.put("cine_width", "" + cinemagraph.getSize().width);
		params.put("cine_height", "" + cinemagraph.getSize().height);

		params.put("device_model", Build.MODEL);

		Map<String, File> files = new HashMap<String, File>();
		files.put("upload", new File(cinemagraph.finalMovieFilePath()));

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);

		// Passing 40 as timeout only switches on the fixed 20 000 ms client timeout described in
		// asyncPerformRequest.
		return asyncPerformRequest("upload", params, files, userData, 40, callback);
	}

	/**
	 * Any exception while building the request, for example from a null app user, is logged and
	 * reported through onFailure(null), and null is returned.
	 */
	protected AsyncHttpClient deleteCinemagraph(String cinemagraphId,
			Callback callback) {
		AsyncHttpClient req = null;

		try {
			AppUser user = AppUtils.FactAppUser();

			Map<String, String> params = new HashMap<String, String>();
			params.put("quavoria_id", cinemagraphId);
			params.put("user_id", user.getObjectId());
			insertAuthId(params, user);

			Map<String, Object> userData = new HashMap<String, Object>();
			userData.put("cinemagraphId", cinemagraphId);

			req = asyncPerformRequest("delete", params, null, userData, callback);
		} catch (Exception e) {
			AppUtils.logException(e);
			callback.onFailure(null);
		}

		return req;
	}

	/**
	 * Builds one page of a feed; upToId and sinceId bound the page and are copied into userData so
	 * the callback can tell which page arrived.
	 */
	public AsyncHttpClient getCinemagraphsForFeedId(String feedId,
			String upToId, String sinceId, int limit, AppUser user,
			String tagName, Cinemagraph cinemagraph, Callback callback) {

		// assert only runs when Java assertions are enabled; otherwise a null feedId returns null
		// without calling back, and a limit of 0 is sent as it is.
		assert (feedId != null && limit > 0);

		// Every # is stripped, so #cats becomes cats; a tag made only of # signs becomes empty and
		// is then not sent.
		if (tagName != null) {
			tagName = tagName.replaceAll("#", "");
		}

		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> userData = new HashMap<String, Object>();
		if (upToId != null) {

			// The server key is uptoId, spelled differently from the userData key upToId.
			params.put("uptoId", upToId);
			userData.put("upToId", upToId);
		}

		if (sinceId != null) {

			params.put("sinceId", sinceId);
			userData.put("sinceId", sinceId);
		}
		
		// The current app user's id goes as my_user_id, while the optional user argument's id goes
		// as user_id.
		if(AppUtils.FactAppUser().getObjectId()!= null)		{
			params.put("my_user_id", AppUtils.FactAppUser().getObjectId());
		}

		if (user != null) {
			if(user.getObjectId() != null)
			params.put("user_id", user.getObjectId());
		}

		if (tagName != null && tagName.length() > 0) {
			tagName = tagName.replace("#", "");
			params.put("tagName", tagName);
		}

		if (cinemagraph != null) {
			params.put("quavoria_id", cinemagraph.objectId);
		}

		params.put("limit", String.valueOf(limit));

		// The auth fields come from the user argument, not the app user, so a null user sends
		// none.
		insertAuthId(params, user);

		return asyncPerformRequest(feedId, params, null, userData, callback);
	}

	/**
	 * The call id depends on the comment: replyComment with to_id set to the replied commenter
	 * when that commenter has an id, otherwise addComment.
	 */
	protected AsyncHttpClient addCommentForCinemagraph(Cinemagraph cinemagraph,
			Comment comment, AppUser user, Callback callback) {

		assert (cinemagraph.objectId != null
				&& user.getObjectId() != null && ((comment.text != null && comment.text.length() > 0) || (comment.attachedCinemagraph != null && comment.attachedCinemagraph.objectId != null)));

		

		// Analytics exceptions are caught and ignored so they do not stop the request.
		try {
			QuavoriaApplication.getMixPanelWrapper().trackComment();
		} catch (Exception e) {
			// TODO: handle exception
		}
		// A null text is replaced by an empty string on the comment object itself, as happens for
		// a comment that carries only a cinemagraph.
		if (comment.text == null) {
			comment.text = "";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("user_id", user.getObjectId());
		params.put("comment_string", comment.text);

		params.put("comment_string_xml", comment.textXML);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);
		userData.put("user", user);
		userData.put("comment", comment);

		insertAuthId(params, user);

		// An attached cinemagraph with an id is sent as cine_id, alongside or instead of text.
		if (comment.attachedCinemagraph != null
				&& comment.attachedCinemagraph.objectId != null) {
			params.put("cine_id", comment.attachedCinemagraph.objectId);
		}

		AsyncHttpClient req = null;

		if (comment.repliedComment != null
				&& comment.repliedComment.commenter != null
				&& comment.repliedComment.commenter.getObjectId() != null) {
			params.put("to_id", comment.repliedComment.commenter.getObjectId());

			req = asyncPerformRequest("replyComment", params, null, userData,
					callback);
		} else {
			req = asyncPerformRequest("addComment", params, null, userData,
					callback);
		}
		return req;
	}

	/**
	 * Tracks the like, then posts like with the cinemagraph id, the user id and the auth fields;
	 * repost, unlike and unrepost build the same parameters and differ only in call id and
	 * tracking.
	 */
	protected AsyncHttpClient likeCinemagraph(Cinemagraph cinemagraph,
			AppUser user, Callback callback) {
		assert (cinemagraph.objectId != null && user.getObjectId() != null);

		
		try {
			QuavoriaApplication.getMixPanelWrapper().trackLike();
		} catch (Exception e) {
			// TODO: handle exception
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("user_id", user.getObjectId());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);
		userData.put("user", user);

		insertAuthId(params, user);

		return asyncPerformRequest("like", params, null, userData, callback);
	}

	protected AsyncHttpClient repostCinemagraph(Cinemagraph cinemagraph,
			AppUser user, Callback callback) {
		assert (cinemagraph.objectId != null && user.getObjectId() != null);
		
		try {
			QuavoriaApplication.getMixPanelWrapper().trackRepost();
		} catch (Exception e) {
			// TODO: handle exception
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("user_id", user.getObjectId());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);
		userData.put("user", user);

		insertAuthId(params, user);

		return asyncPerformRequest("repost", params, null, userData, callback);
	}

	/**
	 * Same parameters as likeCinemagraph but no tracking call.
	 */
	protected AsyncHttpClient unlikeCinemagraph(Cinemagraph cinemagraph,
			AppUser user, Callback callback) {
		assert (cinemagraph.objectId != null && user.getObjectId() != null);

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("user_id", user.getObjectId());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);
		userData.put("user", user);

		insertAuthId(params, user);

		return asyncPerformRequest("unlike", params, null, userData, callback);
	}

	/**
	 * Same parameters as repostCinemagraph but no tracking call.
	 */
	protected AsyncHttpClient unrepostCinemagraph(Cinemagraph cinemagraph,
			AppUser user, Callback callback) {
		assert (cinemagraph.objectId != null && user.getObjectId() != null);

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cinemagraph.objectId);
		params.put("user_id", user.getObjectId());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);
		userData.put("user", user);

		insertAuthId(params, user);

		return asyncPerformRequest("unrepost", params, null, userData, callback);
	}

	/**
	 * Fetches one cinemagraph by its id as quavoria_id; no auth fields are sent.
	 */
	public AsyncHttpClient showCinemagraph(Cinemagraph cinemagraph,
			Callback callback) {
		assert (cinemagraph.objectId != null);

		Map<String, String> params = new HashMap<String, String>();
		params.put("quavoria_id", cinemagraph.objectId);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("cinemagraph", cinemagraph);

		return asyncPerformRequest("show", params, null, userData, callback);
	}

	/**
	 * Requires a user with no session token yet. A missing Facebook id, email or name and a null
	 * access token are each sent as an empty string, so the server always receives all four keys.
	 */
	protected AsyncHttpClient createAccountFacebookForUser(AppUser user,
			Callback callback) {

		CineAssert.assertTrue((user != null && user
				.getAuthId() == null));

		HashMap<String, String> userDic = user.getFacebookUserData();
		String accessToken = user.getFacebookAccessToken();

		String idString = userDic.get("id") != null ? userDic.get("id") : "";

		String accessTokenString = accessToken != null ? accessToken : "";

		String email = userDic.get("email") != null ? userDic.get("email") : "";

		String name = userDic.get("name") != null ? userDic.get("name") : "";

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("fb_id", idString);
		params.put("fb_access", accessTokenString);
		params.put("name", name);
		params.put("email", email);
		if (user.getPhoneId() != null) {
			params.put("phoneId", user.getPhoneId());
		}

		return asyncPerformRequest("createAccountFacebook", params, null,
				userData, callback);
	}

	/**
	 * Unlike the Facebook path, id_str and screen_name are passed on even when null, while email
	 * is sent only when present and a missing description becomes empty.
	 */
	protected AsyncHttpClient createAccountTwitterForUser(AppUser user,
			Callback callback) {

		CineAssert
				.assertTrue((user != null && user.getAuthId() == null));

		Map<String, String> userDic = user.getTwitterUserData();

		String twitterIdString = userDic.get("id_str");
		String twitterNameString = userDic.get("screen_name");
		String email = user.getPrimaryEmail();

		String description = userDic.get("description") != null ? userDic
				.get("description") : "";

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();

		params.put("tw_id", twitterIdString);
		params.put("name", twitterNameString);
		if (email != null) {
			params.put("email", email);
		}
		params.put("description", description);

		return asyncPerformRequest("createAccountTwitter", params, null,
				userData, callback);
	}

	/**
	 * Only a non-empty email is asserted; a null name or password is sent as an empty string, and
	 * no auth fields are sent.
	 */
	protected AsyncHttpClient createAccountEmailForUser(AppUser user,
			Callback callback) {

		CineAssert.assertTrue((user.getEmail() != null && user
				.getEmail().length() > 0));

		String description = user.getName() == null ? "" : user.getName();
		String emailString = user.getEmail();
		String password = user.getPassword() == null ? "" : user.getPassword();

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();

		params.put("email", emailString);
		params.put("name", description);
		params.put("password", password);

		return asyncPerformRequest("createAccountEmail", params, null, userData,
				callback);

	}

	/**
	 * Refuses without sending when the user is null, already has a session token, or has an empty
	 * email: onFailure(null) runs synchronously and null is returned.
	 */
	protected AsyncHttpClient loginAccountEmailWithMoreErrorCodesForUser(
			AppUser user, Callback callback) {

		if (user == null || user.getAuthId() != null
				|| user.getEmail().length() <= 0) {
			callback.onFailure(null);
			return null;
		}

		String description = user.getName() != null ? user.getName() : "";

		String emailString = user.getEmail();
		String password = user.getPassword() != null ? user.getPassword() : "";

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("email", emailString);
		params.put("name", description);
		params.put("password", password);
		if (user.getPhoneId() != null) {
			params.put("phoneId", user.getPhoneId());
		}

		return asyncPerformRequest("loginAccountEmailWithMoreErrorCodes",
				params, null, userData, callback);

	}

	/**
	 * Sends the edited profile plus an optional picture; null name, email, description and website
	 * become empty strings and are written back to the user before the request.
	 */
	protected AsyncHttpClient updateAccountForUser(AppUser user,
			String filePath, Callback callback) {
		CineAssert.assertTrue((user != null && user.getObjectId() != null));

		String userName = user.getName();
		String userEmail = user.getEmail();
		String description = user.getDescription();
		String website = user.getWebsite();

		userName = userName == null ? "" : userName;
		userEmail = userEmail == null ? "" : userEmail;
		description = description == null ? "" : description;
		website = website == null ? "" : website;

		// An empty name reports failure for the user and sends no update request.
		if (userName.length() == 0) {
			// This failure map is immutable and has no responseStatusCode, unlike the maps
			// delivered after a finished request.
			callback.onFailure(Collections.<String, Object>singletonMap("user", user));
			return null;
		}

		// create the user data dictionary

		user.setName(userName);
		user.setEmail(userEmail);
		user.setDescription(description);
		user.setWebsite(website);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();

		// The email is normalized on the user but not sent; only name, description and website go
		// with the id.
		params.put("id", user.getObjectId());

		// fb_id is sent only when the stored Facebook data has a non-empty id; tw_id below follows
		// the same rule.
		if (user.getFacebookUserData() != null) {
			String facebookID = user.getFacebookUserData().get("id");

			facebookID = facebookID == null ? "" : facebookID;

			if (facebookID.length() > 0) {
				params.put("fb_id", facebookID);
			}

		}

		String twitterIdString = user.getTwitterId();
		if (twitterIdString != null && twitterIdString.length() > 0) {
			params.put("tw_id", twitterIdString);
		}

		params.put("name", userName);

		params.put("description", description);
		params.put("website", website);

		Set<String> alternateEmails = user.getUserEmails();

		if (alternateEmails != null && alternateEmails.size() > 0) {
			JSONArray alternateJsonArray = new JSONArray();
			Iterator<String> it = alternateEmails.iterator();

			while (it.hasNext()) {
				alternateJsonArray.put(it.next());
			}

			String jsonFmtEmailArray = alternateJsonArray.toString();

			params.put("alt_emails", jsonFmtEmailArray);
		}

		Map<String, File> files = new HashMap<String, File>();

		// The picture is attached only when the file exists, so a wrong path still updates the
		// profile but leaves the picture out.
		if (filePath != null) {
			File imageFile = new File(filePath);

			Log.d("AppData", ">>>> new File(profilePictureFilePath): "
					+ imageFile);

			if (imageFile.exists()) {
				files.put("picture", imageFile);
			}

		}

		insertAuthId(params, user);

		return asyncPerformRequest("updateAccount", params, files, userData,
				callback);
	}

	/**
	 * Picks the server call from source: USER gives activities, FRIEND socialActivities and
	 * DIRECT_MESSAGE dmActivities. Any other source leaves the call id null, so nothing is sent
	 * and the callback is not called.
	 */
	public AsyncHttpClient activitiesForUser(Activity.Source source, AppUser user,
			String refId, int limit, Callback callback) {
		assert (user.getObjectId() != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());

		if (refId != null) {
			params.put("uptoId", refId);
			userData.put("uptoId", refId);
		}
		// limit is also copied into userData as a string so the callback can see the page size it
		// asked for.
		params.put("limit", String.valueOf(limit));
		userData.put("limit", String.valueOf(limit));

		String serverMethod = null;

		switch (source) {
		case USER:
			serverMethod = "activities";
			break;
		case FRIEND:
			serverMethod = "socialActivities";
			break;
		case DIRECT_MESSAGE:
			serverMethod = "dmActivities";
			break;
		}

		// limit is passed in the timeout slot, so any positive limit switches on the fixed 20 000
		// ms client timeout.
		return asyncPerformRequest(serverMethod, params, null, userData, limit,
				callback);
	}

	/**
	 * Asks for one user's info by id, with the current app user as asking_uid; no auth fields are
	 * sent.
	 */
	protected AsyncHttpClient userInfo(String user_id,
			Callback callback) {
		assert ( user_id != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user_id", user_id);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user_id);
		params.put("asking_uid", AppUtils.FactAppUser().getObjectId());

		return asyncPerformRequest("userInfo", params, null, userData, callback);
	}

	/**
	 * Asserts the user has an id, then requests findFriends with only user_id.
	 */
	public AsyncHttpClient findFriendsForUser(AppUser user, Callback callback) {
		CineAssert.assertNotNull(user.getObjectId());

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());

		return asyncPerformRequest("findFriends", params, null, userData,
				callback);
	}

	/**
	 * Sends the given Twitter id string unchanged as tw_ids, with null turned into empty, and
	 * autoFollow as 1 or 0; no auth fields are sent. The Facebook and email variants below differ
	 * only in parameter key and call id.
	 */
	public AsyncHttpClient twitterFriends(AppUser user,
			String socialDataString, boolean autoFollow, Callback callback) {

		socialDataString = socialDataString == null ? "" : socialDataString;
		assert (user.getObjectId() != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("tw_ids", socialDataString);

		int autoFollowInt = 0;
		if (autoFollow) {
			autoFollowInt = 1;
		}
		params.put("auto_follow", autoFollowInt + "");

		return asyncPerformRequest("allTwFriends", params, null, userData,
				callback);
	}

	public AsyncHttpClient facebookFriends(AppUser user,
			String socialDataString, boolean autoFollow, Callback callback) {

		socialDataString = socialDataString == null ? "" : socialDataString;

		assert (user.getObjectId() != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("fb_ids", socialDataString);

		int autoFollowInt = 0;
		if (autoFollow) {
			autoFollowInt = 1;
		}
		params.put("auto_follow", autoFollowInt + "");

		return asyncPerformRequest("allFbFriends", params, null, userData,
				callback);
	}

	public AsyncHttpClient emailFriends(AppUser user, String socialDataString,
			boolean autoFollow, Callback callback) {

		socialDataString = socialDataString == null ? "" : socialDataString;
		assert (user.getObjectId() != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("email_ids", socialDataString);

		int autoFollowInt = 0;
		if (autoFollow) {
			autoFollowInt = 1;
		}
		params.put("auto_follow", autoFollowInt + "");

		return asyncPerformRequest("allEmailFriends", params, null, userData,
				callback);
	}

	/**
	 * Requests allFriends with only user_id and no auth fields.
	 */
	protected AsyncHttpClient allFriends(AppUser user, Callback callback) {
		assert (user.getObjectId() != null);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());

		return asyncPerformRequest("allFriends", params, null, userData,
				callback);
	}

	/**
	 * Posts on a user's wall: replyWallpost with to_id when the comment replies to a commenter who
	 * has an id, otherwise addWallpost; an attached cinemagraph with an id goes as cine_id.
	 */
	public AsyncHttpClient addWallPostForOwner(AppUser wallOwner,
			Comment comment, AppUser user, Callback callback) {

		// A null or empty text without an attached cinemagraph fails the assert instead of
		// throwing.
		CineAssert.assertTrue((wallOwner.getObjectId() != null
				&& user.getObjectId() != null && ((comment.text != null && comment.text
				.length() > 0) || (comment.attachedCinemagraph != null && comment.attachedCinemagraph.objectId != null))));

		// A null text becomes an empty string on the comment itself, so a cinemagraph-only post
		// still sends comment_string.
		if (comment.text == null) {
			comment.text = "";
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("wall_id", wallOwner.getObjectId());
		params.put("user_id", user.getObjectId());
		params.put("comment_string", comment.text);

		insertAuthId(params, user);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("wallOwner", wallOwner);
		userData.put("user", user);
		userData.put("comment", comment);

		if (comment.attachedCinemagraph != null
				&& comment.attachedCinemagraph.objectId != null) {
			params.put("cine_id", comment.attachedCinemagraph.objectId);
		}

		AsyncHttpClient req = null;

		if (comment.repliedComment != null
				&& comment.repliedComment.commenter != null
				&& comment.repliedComment.commenter.getObjectId() != null) {
			params.put("to_id", comment.repliedComment.commenter.getObjectId());

			req = asyncPerformRequest("replyWallpost", params, null, userData,
					callback);
		} else {
			req = asyncPerformRequest("addWallpost", params, null, userData,
					callback);
		}
		return req;
	}

	/**
	 * Deletes one wall post by the comment's id, sending wall owner, user and post ids plus auth
	 * fields.
	 */
	public AsyncHttpClient deleteWallPostForOwner(AppUser wallOwner,
			Comment comment, AppUser user, Callback callback) {

		CineAssert
				.assertTrue((wallOwner.getObjectId() != null
						&& user.getObjectId() != null && comment.objectId != null));

		Map<String, String> params = new HashMap<String, String>();
		params.put("wall_id", wallOwner.getObjectId());
		params.put("user_id", user.getObjectId());
		params.put("wallpost_id", comment.objectId);

		insertAuthId(params, user);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("wallOwner", wallOwner);
		userData.put("user", user);
		userData.put("comment", comment);

		return asyncPerformRequest("deleteWallpost", params, null, userData,
				callback);
	}

	/**
	 * Requests the dialog between user and targetUser, with targetUser's id sent as to_id.
	 */
	public AsyncHttpClient getDialogForTargetUser(AppUser targetUser,
			AppUser user, Callback callback) {

		CineAssert
				.assertTrue((targetUser.getObjectId() != null
						&& user.getObjectId() != null));

		Map<String, String> params = new HashMap<String, String>();
		params.put("to_id", targetUser.getObjectId());
		params.put("user_id", user.getObjectId());

		insertAuthId(params, user);

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("targetUser", targetUser);
		userData.put("user", user);

		return asyncPerformRequest("getDialog", params, null, userData,
				callback);
	}

	/**
	 * Asks isFollowing about the pair; both ids are asserted and both users come back in userData.
	 */
	public AsyncHttpClient isFollowingUser(AppUser user, AppUser otherUser,
			Callback callback) {

		CineAssert.assertTrue((user != null && user.getObjectId() != null));

		CineAssert.assertTrue((otherUser != null && otherUser
				.getObjectId() != null));

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		userData.put("otherUser", otherUser);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("other_user_id", otherUser.getObjectId());

		insertAuthId(params, user);

		return asyncPerformRequest("isFollowing", params, null, userData,
				callback);
	}

	public AsyncHttpClient followUser(AppUser user, AppUser otherUser,
			Callback callback) {

		// trackFollow is called before the ids are checked, so it runs even for a call whose
		// asserts then fail.
		try {
			QuavoriaApplication.getMixPanelWrapper().trackFollow();
		} catch (Exception e) {
			// TODO: handle exception
		}
		CineAssert.assertTrue( user != null
				&& user.getObjectId() != null);

		// A null otherUser fails the assert through the false branch instead of being dereferenced
		// inside the check.
		CineAssert.assertTrue((otherUser == null ? false : otherUser
				.getObjectId() != null));

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		userData.put("otherUser", otherUser);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("other_user_id", otherUser.getObjectId());

		insertAuthId(params, user);

		return asyncPerformRequest("follow", params, null, userData, callback);
	}

	public AsyncHttpClient unfollowUser(AppUser user, AppUser otherUser,
			Callback callback) {

		CineAssert
				.assertTrue((user != null && user.getObjectId() != null));

		CineAssert.assertTrue((otherUser != null && otherUser
				.getObjectId() != null));

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		userData.put("otherUser", otherUser);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("other_user_id", otherUser.getObjectId());

		insertAuthId(params, user);

		return asyncPerformRequest("unfollow", params, null, userData, callback);
	}

	public AsyncHttpClient followUsers(AppUser user,
			List<AppUser> otherUsers, Callback callback) {
		try {
			QuavoriaApplication.getMixPanelWrapper().trackFollow();
		} catch (Exception e) {
			// TODO: handle exception
		}
		CineAssert.assertTrue( user != null
				&& user.getObjectId() != null);

		// Builds the id list by hand as [a,b,c]: a comma is added only once something follows the
		// bracket, so an empty list gives [] and ids are not quoted.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append('[');
		for (AppUser otherUser : otherUsers) {
			CineAssert.assertTrue( otherUser != null
					&& otherUser.getObjectId() != null);
			if (strBuilder.length() > 1)
				strBuilder.append(',');
			strBuilder.append(otherUser.getObjectId());
		}
		strBuilder.append(']');

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		userData.put("otherUsers", otherUsers);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("friend_ids", strBuilder.toString());

		insertAuthId(params, user);

		return asyncPerformRequest("followUsers", params, null, userData,
				callback);
	}

	public AsyncHttpClient unfollowUsers(AppUser user,
			List<AppUser> otherUsers, Callback callback) {
		CineAssert.assertTrue( user != null
				&& user.getObjectId() != null);

		// Same list format as in followUsers.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append('[');
		for (AppUser otherUser : otherUsers) {
			CineAssert.assertTrue( otherUser != null
					&& otherUser.getObjectId() != null);
			if (strBuilder.length() > 1)
				strBuilder.append(',');
			strBuilder.append(otherUser.getObjectId());
		}
		strBuilder.append(']');

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);
		userData.put("otherUsers", otherUsers);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("friend_ids", strBuilder.toString());

		insertAuthId(params, user);

		return asyncPerformRequest("unfollowUsers", params, null, userData,
				callback);
	}

	/**
	 * user must be non-null since its id is read directly; its auth fields are added.
	 */
	protected AsyncHttpClient trendingTags(AppUser user,
			Callback callback) {

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		insertAuthId(params, user);

		return asyncPerformRequest("trendingTags", params, null, userData,
				callback);
	}

	/**
	 * Uses the current app user, not an argument; a null app user throws here before any request
	 * is made.
	 */
	public AsyncHttpClient showPushSettings(Callback callback) {
		AppUser user = AppUtils.FactAppUser();

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		insertAuthId(params, user);

		return asyncPerformRequest("showPushSettings", params, null, userData,
				callback);
	}

	/**
	 * Each switch is sent as 1 when enabled and 0 otherwise, so all five keys are always present.
	 */
	public AsyncHttpClient updatePushSettings(
			PushSettings pushSettings, Callback callback) {
		AppUser user = AppUtils.FactAppUser();

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("creations_enabled", pushSettings.isCreationsEnabled() ? "1"
				: "0");
		params.put("likes_enabled", pushSettings.isLikesEnabled() ? "1" : "0");
		params.put("reposts_enabled", pushSettings.isRepostsEnabled() ? "1"
				: "0");
		params.put("comments_enabled", pushSettings.isCommentsEnabled() ? "1"
				: "0");
		params.put("follows_enabled", pushSettings.isFollowsEnabled() ? "1"
				: "0");
		insertAuthId(params, user);

		return asyncPerformRequest("updatePushSettings", params, null,
				userData, callback);
	}

	public AsyncHttpClient addFriends(HashSet<FriendData> friends,
			Callback callback) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		String friendsJson = gson.toJson(friends);

		AppUser user = AppUtils.FactAppUser();

		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("user", user);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user.getObjectId());
		params.put("friends", friendsJson);
		insertAuthId(params, user);

		return asyncPerformRequest("addFriends", params, null, userData,
				callback);
	}

}
