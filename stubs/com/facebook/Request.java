// Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (not served by any registry): a Graph API
// call answered by FakeFacebookAccounts with the session's access token.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphUser user = response.getError() == null ? (GraphUser) response.getGraphObject() : null;
					callback.onCompleted(user, response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					List<GraphUser> users = null;
					if (response.getError() == null) {
						users = new ArrayList<GraphUser>();
						JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
						for (int i = 0; data != null && i < data.length(); i++) {
							users.add(new Response.JsonGraphObject(data.optJSONObject(i)));
						}
					}
					callback.onCompleted(users, response);
				}
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	/**
	 * Sends the call to the Graph API stand-in; a reply carrying "error" becomes the response's error.
	 */
	Response execute() {
		String accessToken = session != null ? session.getAccessToken() : null;
		// The call is answered in memory by FakeFacebookAccounts with this session's token, unlike
		// the Facebook SDK, which sends it over HTTP to the Graph API service.
		JSONObject reply = FakeFacebookAccounts.graph(accessToken, graphPath, parameters, httpMethod);
		JSONObject error = reply.optJSONObject("error");
		if (error != null) {
			return new Response(this, null, new FacebookRequestError(error.optInt("code"), error.optString("type"),
					error.optString("message")));
		}
		return new Response(this, new Response.JsonGraphObject(reply), null);
	}

	void deliver(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	@Override
	public String toString() {
		return "{Request: " + httpMethod + " " + graphPath + ", parameters: " + parameters + "}";
	}
}
