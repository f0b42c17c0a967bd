/*
 * Activity entry for a comment on a cinemagraph, parsed from server JSON. fromJSON resolves the
 * actor and actee and parses the cinemagraph under "quavoria". It then looks up the matching
 * comment in that cinemagraph and falls back to a comment built from the entry's own text. isValid
 * then requires non-empty comment text and at least one cinemagraph.
 */
package com.quavoria.main.activitydata;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.utils.ExternalMediaException;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentActivity extends Activity {

	private Comment mComment;
	
	public CommentActivity(Source source, JSONObject jsonDict) {
		super(source, jsonDict);
	}
	
	@Override
	public void fromJSON(JSONObject jsonDict, Source source) {
		JSONObject object = null;
		AppUser actor = null, actee = null;
		Comment comment = null;
		String text = null, id = null, createdAtString = null;
		ArrayList<AppUser> actees = null;
		ArrayList<Cinemagraph> cines = null;
		Cinemagraph cinemagraph = null;

		// The actor is read from "actor", else from "user"; a missing actee defaults to the
		// current app user, and no field is set unless both resolve.
		object = jsonDict.optJSONObject("actor");
		if (object == null) object = jsonDict.optJSONObject("user");
		
		actor = AppUser.userFromJSON(object);
		id = jsonDict.optString("id");
		object = jsonDict.optJSONObject("actee");
		actee = AppUser.userFromJSON(object);
		if (actee == null) actee = AppUtils.FactAppUser();
		
		if (actor != null && actee != null) {
			actees = new ArrayList<AppUser>();
			actees.add(actee);
			
			text = jsonDict.optString("commentString", "");
			comment = null;
			createdAtString = jsonDict.optString("created_at", "");
			object = jsonDict.optJSONObject("quavoria");
			try {
				cinemagraph = Cinemagraph.cinemagraphFromJSON(object, null);
			} catch (ExternalMediaException e) {
				cinemagraph = null;
				e.printStackTrace();
			}
			cines = new ArrayList<Cinemagraph>();

			// here we build the comment object
			try {
				// try to find it in the object
				for (Comment oComment: cinemagraph.comments) {
					oComment.updateAllTags();
					
					if (comment == null && oComment.text.equals(text) && oComment.createdAtString.equals(createdAtString) && oComment.commenter.getObjectId().equals(actor.getObjectId())) {
						comment = oComment;
					}
				}
				
				cines.add(cinemagraph);
			} catch (Exception e) {
				// no usable cinemagraph, we build a fake comment for visual purposes
				comment = new Comment(actor);
				comment.createdAtString = createdAtString;
				comment.text = text;
				comment.updateAllTags();
			}
			
			this.setId(id);
			this.setSource(source);
			this.setCreatedAtString(createdAtString);
			this.setActor(actor);
			this.setActees(actees);
			this.setCines(cines);
			this.setComment(comment);
		}
	}
	
	@Override
	public boolean isValid() {
		boolean result = super.isValid();
		
		// A fallback comment fails here because cines is empty. A parsed cinemagraph with no
		// matching comment also fails, because the comment stays null.
		result = result && mComment != null && mComment.text != null && mComment.text.length() > 0 && this.getCines().size() > 0;
		
		return result;
	}
	
	public static String getKind() {
		return "comment";
	}
	
	public Comment getComment() {
		return mComment;
	}

	public void setComment(Comment comment) {
		this.mComment = comment;
	}
}
