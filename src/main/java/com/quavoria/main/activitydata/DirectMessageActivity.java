/*
 * Direct message entry parsed like a comment, but isValid drops the cinemagraph requirement, so
 * the fallback comment built when no cinemagraph parses still counts if it has text and an actee.
 */
package com.quavoria.main.activitydata;

import org.json.JSONObject;

public class DirectMessageActivity extends CommentActivity {

	public DirectMessageActivity(Source source, JSONObject jsonDict) {
		super(source, jsonDict);
	}

	@Override
	public void fromJSON(JSONObject jsonDict, Source source) {
		super.fromJSON(jsonDict, source);
	}

	public static String getKind() {
		return "wallpost";
	}
	
	@Override
	public boolean isValid() {
		boolean atLeastOneActedObject = (this.getActees().size() >= 1 || this.getCines().size() >= 1);
		boolean result = getActor() != null && getCreatedAtString() != null && getId() != null && atLeastOneActedObject;
		
		result = result && getComment() != null && getComment().text != null && getComment().text.length() > 0;
		
		return result;
	}
}
