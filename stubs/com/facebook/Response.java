// Stand-in for com.facebook.Response of the Facebook Android SDK 3.x (not served by any registry): the reply
// that FakeFacebookAccounts' Graph API gives to one Request.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
	private final Request request;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(Request request, GraphObject graphObject, FacebookRequestError error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	Request getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? error : graphObject != null ? graphObject.getInnerJSONObject() : null) + "}";
	}

	/**
	 * A Graph object backed by its JSON, read as a user when the caller asks for one.
	 */
	static final class JsonGraphObject implements GraphUser {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public String getUsername() {
			return json.optString("username", null);
		}

		@Override
		public String toString() {
			return json.toString();
		}
	}
}
