/*
 * Like activity entry: fromJSON reads the actor, the actee and the liked cinemagraph, and
 * foldWithActivity merges likes for display. Entries from the USER source merge when they concern
 * the same cinemagraph and gather the users. Entries from other sources merge when they share an
 * actor and gather the cinemagraphs.
 */
package com.quavoria.main.activitydata;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.ExternalMediaException;

import java.util.ArrayList;

import org.json.JSONObject;

public class LikeActivity extends Activity {

	public LikeActivity(Source source, JSONObject jsonDict) {
		super(source, jsonDict);
	}

	/**
	 * Returns this after merging, or null when the two do not merge, and keeps the later creation
	 * time. For example, likes of cinemagraph c by users a and b become one entry with actees a
	 * and b. The USER branch reads the first cinemagraph of each entry, so both need one, as
	 * isValid requires.
	 */
	@Override
	public LikeActivity foldWithActivity(Activity activity) {
		LikeActivity result = this;
		
		if (activity != this && activity != null && activity.getClass().equals(getClass())) {
			LikeActivity otherActivity = (LikeActivity)activity;
			
			if (this.getSource() == Source.USER) {
				if (this.getCines().get(0).objectId.equals(otherActivity.getCines().get(0).objectId)) {
					this.getActees().addAll(otherActivity.getActees());
					
					if (otherActivity.getCreatedAt().after(this.getCreatedAt())) this.setCreatedAt(otherActivity.getCreatedAt());
				}
				else result = null;
			}
			else {
				if (this.getActor().getObjectId().equals(otherActivity.getActor().getObjectId())) {
					this.getCines().addAll(otherActivity.getCines());
					
					if (otherActivity.getCreatedAt().after(this.getCreatedAt())) this.setCreatedAt(otherActivity.getCreatedAt());
				}
				else result = null;
			}
		}
		else result = null;
		
		return result;
	}

	public static String getKind() {
		return "like";
	}

	@Override
	public void fromJSON(JSONObject jsonDict, Source source) {
		JSONObject object;
		AppUser actor, actee;
		String createdAtString, id;
		ArrayList<AppUser> actees = null;
		ArrayList<Cinemagraph> cines = null;
		Cinemagraph cinemagraph = null;

		actor = AppUser.userFromJSON(jsonDict.optJSONObject("actor"));
		actee = AppUser.userFromJSON(jsonDict.optJSONObject("actee"));

		// A missing actor defaults to the current app user, and a missing actee falls back to
		// "user".
		if (actor == null) actor = AppUtils.FactAppUser();
		if (actee == null) actee = AppUser.userFromJSON(jsonDict.optJSONObject("user"));
		
		if (actor != null && actee != null) {
			actees = new ArrayList<AppUser>();
			actees.add(actee);
			createdAtString = jsonDict.optString("created_at");

			object = jsonDict.optJSONObject("quavoria");
			try {
				cinemagraph = Cinemagraph.cinemagraphFromJSON(object, null);
			} catch (ExternalMediaException e) {
				cinemagraph = null;
				e.printStackTrace();
			}

			cines = new ArrayList<Cinemagraph>();
			// A cinemagraph that fails to parse leaves cines empty, which isValid rejects.
			if (cinemagraph != null) cines.add(cinemagraph);

			id = jsonDict.optString("id");

			this.setId(id);
			this.setSource(source);
			this.setCreatedAtString(createdAtString);
			this.setActor(actor);
			this.setActees(actees);
			this.setCines(cines);
		}
	}

	@Override
	public boolean isValid() {
		boolean result = super.isValid();

		result = result && this.getCines().size() > 0;

		return result;
	}
}
