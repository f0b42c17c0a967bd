/*
 * Reply entry parsed exactly as a comment activity; only its kind string, "reply", sets it apart.
 */
package com.quavoria.main.activitydata;

import org.json.JSONObject;

public class ReplyActivity extends CommentActivity {

	public ReplyActivity(Source source, JSONObject jsonDict) {
		super(source, jsonDict);
	}

	@Override
	public void fromJSON(JSONObject jsonDict, Source source) {
		super.fromJSON(jsonDict, source);
	}

	public static String getKind() {
		return "reply";
	}

}
