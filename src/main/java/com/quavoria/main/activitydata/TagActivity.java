/*
 * Builds a tag activity from a JSON dictionary and merges tag activities by the same actor.
 * fromJSON reads an actor, one actee and at most one cinemagraph, then stores them with the id,
 * source and creation string through the base-class setters. isValid adds the rule that at least
 * one cinemagraph must be present. foldWithActivity merges another TagActivity into this one in
 * place. It collects actees for USER-sourced activities and cinemagraphs otherwise, and it keeps
 * the later creation time.
 */
package com.quavoria.main.activitydata;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.ExternalMediaException;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagActivity extends Activity {

    public TagActivity(Source source, JSONObject jsonDict) {
        super(source, jsonDict);
    }

    @Override
    public void fromJSON(JSONObject jsonDict, Source source) {
        AppUser actor = AppUser.userFromJSON(jsonDict.optJSONObject("actor"));
        AppUser actee = AppUser.userFromJSON(jsonDict.optJSONObject("actee"));

        if (actor == null) {
            actor = AppUtils.FactAppUser();
        }

        // The actee may be stored under "user" instead of "actee". The actor gets a default above
        // instead, so the check below mainly catches a missing actee.
        if (actee == null)
            actee = AppUser.userFromJSON(jsonDict.optJSONObject("user"));

        if (actor == null || actee == null)
            return; // at least one entity is not a user... return invalid

        ArrayList<AppUser> actees = new ArrayList<AppUser>();
        actees.add(actee);

        String createdAtString = jsonDict.optString("created_at");
        JSONObject cineDict = jsonDict.optJSONObject("quavoria");

        Cinemagraph cine = null;
        try {
            // If parsing throws or returns null, cines stays empty and isValid rejects the
            // activity.
            cine = Cinemagraph.cinemagraphFromJSON(cineDict, null);
        } catch (ExternalMediaException e) {
            e.printStackTrace();
        }
        ArrayList<Cinemagraph> cines = new ArrayList<Cinemagraph>();
        if (cine != null)
            cines.add(cine);

        String id = jsonDict.optString("id");

        setId(id);
        setSource(source);
        setCreatedAtString(createdAtString);
        setActor(actor);
        setActees(actees);
        setCines(cines);
    }

    @Override
    public boolean isValid() {
        return super.isValid() && getCines().size() > 0;
    }

    @Override
    public TagActivity foldWithActivity(Activity otherActivity) {
        // Only a different activity of exactly this class can merge. A null result tells the
        // caller that no fold happened.
        if (otherActivity == this
                || otherActivity == null
                || !otherActivity.getClass().equals(this.getClass())) {
            return null;
        }

        TagActivity otherTagActivity = (TagActivity) otherActivity;
        // Activities by different actors never fold. Actors are compared by object id.
        if (!getActor().getObjectId().equals(otherTagActivity.getActor().getObjectId())) {
            return null;
        }

        // Both branches add to this activity's own lists in place. For example, two USER tags with
        // actees [B] and [C] end as one activity with actees [B, C] and the later of the two
        // creation times.
        if (this.getSource() == Source.USER) {
            getActees().addAll(otherTagActivity.getActees());
            if (otherTagActivity.getCreatedAt().after(getCreatedAt())) {
                setCreatedAt(otherTagActivity.getCreatedAt());
            }
        } else {
            getCines().addAll(otherTagActivity.getCines());
            if (otherTagActivity.getCreatedAt().after(getCreatedAt())) {
                setCreatedAt(otherTagActivity.getCreatedAt());
            }
        }

        return this;
    }

    public static String getKind() {
        return "tag";
    }
}
