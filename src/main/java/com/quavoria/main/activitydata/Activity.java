/*
 * Parses server JSON into feed activities of several kinds, each a subclass picked by the static
 * factory from the entry's "kindof" string. A subclass constructor runs init, which stores any
 * given fields, puts empty lists in place of null actees or cinemagraphs, and then calls the
 * subclass's fromJSON. The factory discards any result that fails isValid, so callers receive
 * either a complete activity or null. The creation time is kept as a string and parsed into a Date
 * on the first getCreatedAt call, and the two relative-time formatters build on that. Subclasses
 * may override foldWithActivity to merge two activities into one.
 */
package com.quavoria.main.activitydata;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Activity {

    public enum Source {
        USER,
        FRIEND,
        DIRECT_MESSAGE
    }

	private String mId;
	private Date mCreatedAt;
	/**
	 * The raw server timestamp; mCreatedAt is only a cache of its parsed form, filled lazily by
	 * getCreatedAt.
	 */
	private String mCreatedAtString;
	private AppUser mActor;
	private ArrayList<AppUser> mActees;
	private ArrayList<Cinemagraph> mCines;
	private Source mSource;


    public Activity(Source source, JSONObject jsonDict) {
        init(source, jsonDict, null, null, null, null, null);
    }

    public Activity(Source source, JSONObject jsonDict, String id, String createdAtString, AppUser actor, ArrayList<AppUser> actees, ArrayList<Cinemagraph> cines) {
        init(source, jsonDict, id, createdAtString, actor, actees, cines);
    }

    private void init(Source source, JSONObject jsonDict, String id, String createdAtString, AppUser actor, ArrayList<AppUser> actees, ArrayList<Cinemagraph> cines) {
        this.setSource(source);
        this.setId(id);
        this.setCreatedAtString(createdAtString);
        this.setActor(actor);
        this.setActees(actees);
        this.setCines(cines);

        // Empty lists replace nulls so that isValid and the data source's filters can call size()
        // and iterate without null checks.
        if (this.mActees == null) {
            this.mActees = new ArrayList<AppUser>();
        }

        if (this.mCines == null) {
            this.mCines = new ArrayList<Cinemagraph>();
        }

        // fromJSON runs last, after the defaults above, so subclass parsing can overwrite any
        // field. It runs inside the superclass constructor, before the subclass's own field
        // initializers.
        this.fromJSON(jsonDict, source);
    }

    public static Activity activityFromJSON(JSONObject jsonDict, Source source) {
        Activity act = null;
        // A kind that matches no subclass leaves act null, so unknown entries are dropped rather
        // than failing.
        String kind = jsonDict.optString("kindof");
        if (kind != null) {
            if (kind.equals(LikeActivity.getKind())) {
                act = new LikeActivity(source, jsonDict);
            }else if (kind.equals(FollowActivity.getKind())) {
                act = new FollowActivity(source, jsonDict);
            }else if (kind.equals(CommentActivity.getKind())) {
                act = new CommentActivity(source, jsonDict);
            }else if (kind.equals(ReplyActivity.getKind())) {
                act = new ReplyActivity(source, jsonDict);
            }else if (kind.equals(DirectMessageActivity.getKind())) {
                act = new DirectMessageActivity(source, jsonDict);
            }else if (kind.equals(RepostActivity.getKind())) {
                act = new RepostActivity(source, jsonDict);
            }

            // An activity that parsed but lacks required data is discarded here, so the factory
            // returns either a valid activity or null.
            if (act != null && !act.isValid()) {
                act = null;
            }
        }
        return act;
    }

    /**
     * Keeps server order. Entries that are not JSON objects, have an unknown kind or are invalid
     * are skipped, and an empty array gives an empty list.
     */
    public static ArrayList<Activity> activitiesFromJSON(JSONArray jsonList, Source source) {
        ArrayList<Activity> activities = new ArrayList<Activity>();
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject jsonDict = jsonList.optJSONObject(i);
            if (jsonDict != null) {
                Activity act = Activity.activityFromJSON(jsonDict, source);
                if (act != null) {
                    activities.add(act);
                }
            }
        }
        return activities;
    }

    /**
     * A null result means the two activities cannot be merged. A non-null result takes the
     * receiver's place in the data source's folding loop.
     */
    public Activity foldWithActivity(Activity anotherActivity) {
        return null; // Activities that can be folded override this
    }

    /**
     * Static methods are not dispatched polymorphically, so the factory calls each subclass's own
     * getKind by class name.
     */
    public static String getKind() {
        return null;
    }

    /**
     * Requires an actor, a timestamp string, an id, and at least one actee or cinemagraph. For
     * example, a follow with one actee and no cinemagraphs passes.
     */
    public boolean isValid() {
        boolean valid = true;

        boolean atLeastOneActedObject = true;
        if (this.mActees.size() < 1 && this.mCines.size() < 1) {
            atLeastOneActedObject = false;
        }

        if (this.mActor == null || this.mCreatedAtString == null || this.mId == null || !atLeastOneActedObject) {
            valid = false;
        }

        return valid;
    }

    public String getCreatedAtString() {
        return mCreatedAtString;
    }

    public void setCreatedAtString(String mCreatedAtString) {
        this.mCreatedAtString = mCreatedAtString;
    }

    /**
     * If the string is null or fails to parse, nothing is cached and the current time is returned,
     * so each such call yields a fresh "now" and the age reads as 0 seconds.
     */
    public Date getCreatedAt() {
        if (this.mCreatedAt == null && this.mCreatedAtString != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            try {
                this.mCreatedAt = (df.parse(this.mCreatedAtString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (this.mCreatedAt == null) {
            return new Date();
        }

        return this.mCreatedAt;
    }

    @Deprecated
    public String getTimePassedAsString() {
        Date now = new Date();
        Date past = this.getCreatedAt();
        long secs = (now.getTime() - past.getTime())/1000L;

        // Integer division with thresholds in descending order. For example, 7,300 seconds passes
        // the 3,600 test and gives 7300/3600 = "2h".
        if (secs >= 86400) {
            return String.format(Locale.US, "%dd", secs/86400);
        }else if (secs >= 3600) {
            return String.format(Locale.US, "%dh", secs/3600);
        }else if (secs >= 60) {
            return String.format(Locale.US, "%dm", secs / 60);
        }else {
            return String.format(Locale.US, "%ds", secs);
        }
    }

    public String getTimeAsString() {
        Date now = new Date();
        Date past = this.getCreatedAt();
        long secs = (now.getTime() - past.getTime()) / 1000L;

        // For example, 90,000 seconds gives 90000/86400 = 1, shown as "1 days ago". A timestamp in
        // the future gives a negative count in the seconds branch.
        if (secs >= 86400) {
            return String.format(Locale.US, "%d days ago", secs/86400);
        }else if (secs >= 3600) {
            return String.format(Locale.US, "%d hours ago", secs/3600);
        }else if (secs >= 60) {
            return String.format(Locale.US, "%d minutes ago", secs / 60);
        }else {
            return String.format(Locale.US, "%d seconds ago", secs);
        }
    }

    public void setCreatedAt(Date mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public AppUser getActor() {
        return mActor;
    }

    public void setActor(AppUser mActor) {
        this.mActor = mActor;
    }

    public ArrayList<AppUser> getActees() {
        return mActees;
    }

    public void setActees(ArrayList<AppUser> mActees) {
        this.mActees = mActees;
    }

    public ArrayList<Cinemagraph> getCines() {
        return mCines;
    }

    public void setCines(ArrayList<Cinemagraph> mCines) {
        this.mCines = mCines;
    }

    protected abstract void fromJSON(JSONObject jsonDict, Source source);

    public Source getSource() {
        return mSource;
    }

    public void setSource(Source mSource) {
        this.mSource = mSource;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }
}
