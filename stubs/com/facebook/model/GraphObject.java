// Stand-in for com.facebook.model.GraphObject of the Facebook Android SDK 3.x (not served by any registry).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	public JSONObject getInnerJSONObject();
}
