/*
 * Follow activity entry parsed from server JSON; for the FRIEND source the "actor" and "actee"
 * keys are read the other way round. foldWithActivity merges another FRIEND follow entry by the
 * same actor into this one.
 */
package com.quavoria.main.activitydata;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;

import java.util.ArrayList;

import org.json.JSONObject;

public class FollowActivity extends Activity {

	public FollowActivity(Source source, JSONObject jsonDict) {
		super(source, jsonDict);
	}

	@Override
	public void fromJSON(JSONObject jsonDict, Source source) {
		AppUser actor, actee;
		String createdAtString, id;
		ArrayList<AppUser> actees = null;

		// here we invert actor and actee if it's a follow activity from
		// FRIEND
		if (getSource() == Source.FRIEND) {
			actor = AppUser.userFromJSON(jsonDict.optJSONObject("actee"));
			actee = AppUser.userFromJSON(jsonDict.optJSONObject("actor"));
		} else {
			actor = AppUser.userFromJSON(jsonDict.optJSONObject("actor"));
			actee = AppUser.userFromJSON(jsonDict.optJSONObject("actee"));
		}

		// A missing actor falls back to "user", and a missing actee falls back to the current app
		// user.
		if (actor == null) {
			actor = AppUser.userFromJSON(jsonDict.optJSONObject("user"));
		}

		if (actee == null) {
			actee = AppUtils.FactAppUser();
		}

		// common to all activities
		createdAtString = jsonDict.optString("created_at");

		actees = new ArrayList<AppUser>();

		if (actee != null) {
			actees.add(actor);
		}

		id = jsonDict.optString("id");

		this.setId(id);
		this.setSource(source);
		this.setCreatedAtString(createdAtString);
		this.setActor(actee);
		this.setActees(actees);
	}

	/**
	 * Returns this after merging, or null when the entries do not merge. Only a FRIEND-source
	 * entry folds, and only with another FollowActivity whose actor has the same object id. For
	 * example, follows by one actor at time t1 and a later time t2 leave one entry that lists both
	 * actees, dated t2.
	 */
	@Override
	public FollowActivity foldWithActivity(Activity activity) {
		FollowActivity result = this;
		
		if (getSource() == Source.FRIEND && activity != this && activity != null && activity.getClass().equals(getClass())) {
			FollowActivity otherActivity = (FollowActivity)activity;
			
			if (this.getActor().getObjectId().equals(otherActivity.getActor().getObjectId())) {
				this.getActees().addAll(otherActivity.getActees());
				
				if (otherActivity.getCreatedAt().after(this.getCreatedAt())) this.setCreatedAt(otherActivity.getCreatedAt());
			}
			else result = null;
		}
		else result = null;
		
		return result;
	}

	public static String getKind() {
		return "friend";
	}
}
