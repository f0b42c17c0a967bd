/*
 * Loads pages of activities for one user from ServerBridge and accumulates them in a list. Both
 * refresh and loadNext go through callServerBridge, which sends a request only when the user has
 * an object id and the state is IDLE. It then sets the state to REFRESHING and passes
 * currentUpToId as the paging cursor. On success, an AsyncTask parses, folds and filters the page
 * in the background, records the next cursor, and then on the main thread replaces or extends the
 * list, resets the state to IDLE and notifies the caller's Callback. The state, cursor and list
 * are shared across these steps, so any call made while a request is in flight is ignored, unless
 * it is a refresh that cancels that request.
 */
package com.quavoria.main.activitydata;

import android.os.AsyncTask;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.ServerBridge;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityDataSource {

    private ServerBridge serverBridge;
    private ArrayList<Activity> activities;
    private AppUser user;
    private ActivityDataSourceState state;
    private Callback callback;
    private Activity.Source type;
    /**
     * Id of the last valid activity parsed from the previous page. Null asks the server for the
     * newest page.
     */
    private String currentUpToId;
    /**
     * Handle of the in-flight request, kept so that refresh can cancel it.
     */
    private AsyncHttpClient currentRequest;

    public static ActivityDataSource dataSourceWithUser(AppUser user, ArrayList<Activity> activities, Activity.Source type) {
        return new ActivityDataSource(user, activities, type);
    }

    private ActivityDataSource(AppUser user, ArrayList<Activity> activities, Activity.Source type) {
        initWithUser(user, activities, type);
    }

    public void refresh(Callback callback) {
        //Clear any previous requests
        if (this.currentRequest != null && this.state != ActivityDataSourceState.IDLE) {
            // Cancelling and forcing IDLE lets a refresh take over from a pending request. Without
            // a stored handle, a REFRESHING state is left unchanged and the load below is skipped.
            serverBridge.cancelRequest(this.currentRequest);
            this.currentRequest = null;
            this.state = ActivityDataSourceState.IDLE;
        }

        //Load
        if (this.canRefresh() && this.state == ActivityDataSourceState.IDLE) {
            // Clearing the cursor requests the first page. onPostExecute replaces the whole list
            // when the response's userData has no "uptoId" entry.
            this.currentUpToId = null;
            this.callServerBridge(callback);
        }
    }

    public void loadNext(Callback callback) {
        if (this.activities == null || this.activities.size() == 0) {
            // With nothing loaded there is no cursor to continue from, so this starts from the
            // top. loadNext itself never cancels anything and is ignored while REFRESHING.
            this.refresh(callback);
        }else {
            this.callServerBridge(callback);
        }
    }

    private void callServerBridge(Callback callback) {
        if ((this.canRefresh() && this.state == ActivityDataSourceState.IDLE)) {
            // The callback is stored only when a request is actually sent, so a caller whose call
            // was ignored is never notified.
            this.callback = callback;
            this.state = ActivityDataSourceState.REFRESHING;

            int pageSize = 100;
            if (this.type == Activity.Source.FRIEND) {
                // Friend feeds request 200 entries per page, and all other types request 100.
                pageSize = 200;
            }

            currentRequest = this.serverBridge.activitiesForUser(this.type, this.user, this.currentUpToId, pageSize, serverBridgeCallback);
        }
    }

    public void cancelServerRequests() {
        // Uses the bridge's cancelAll and changes neither state nor currentRequest. A pending
        // request therefore leaves the state at REFRESHING, and loadNext stays ignored until a
        // refresh resets it.
        this.serverBridge.cancelAll();
    }

    //
    // Utils
    //

    private void initWithUser(AppUser user, ArrayList<Activity> activities, Activity.Source type) {
        this.user = user;
        this.activities = activities;
        this.serverBridge = ServerBridge.bridge();
        this.type = type;
        this.state = ActivityDataSourceState.IDLE;
    }

    private boolean canRefresh() {
        // A user without an object id turns refresh and loadNext into no-ops.
        return this.user.getObjectId() != null;
    }

    //
    // Getters
    //

    public ArrayList<Activity> getActivities() {
        return this.activities;
    }

    public AppUser getUser() {
        return this.user;
    }

    //
    // Server Bridge Callback
    //

    private final ServerBridge.Callback serverBridgeCallback = new ServerBridge.Callback() {
        @Override
        public void onSuccess(Map<String, Object> userData) {
            AppUtils.log("Did load activities");
            ActivityDataSource.this.postActivitiesDidSucceedForUserData(userData);
        }

        @Override
        public void onFailure(Map<String, Object> userData) {
            AppUtils.log("Failed to load activities");
            // Returning to IDLE allows a retry. The list and cursor are left as they were.
            ActivityDataSource.this.state = ActivityDataSourceState.IDLE;
            if (ActivityDataSource.this.callback != null) {
                ActivityDataSource.this.callback.onFailure(ActivityDataSource.this);
            }
        }
    };

    private void postActivitiesDidSucceedForUserData(final Map<String, Object> userData) {
        // A missing response object or list becomes an empty array, which leads to
        // onEndOfListReached below.
        JSONObject jsonObjectResp = (JSONObject)AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
        JSONArray activitiesList = null;
        if (jsonObjectResp != null) {
            activitiesList = jsonObjectResp.optJSONArray("activitiesList");
        }
        final JSONArray activitiesJSON = activitiesList != null ? activitiesList : new JSONArray();

        AsyncTask<JSONArray, Integer, ArrayList<Activity>> activitiesProcessingTask = new AsyncTask<JSONArray, Integer, ArrayList<Activity>>() {
            protected ArrayList<Activity> doInBackground(JSONArray... input) {
                return ActivityDataSource.this.asyncHandleActivities(input[0]);
            }

            protected void onPostExecute (ArrayList<Activity> activities) {
                //Append the activities
                if (AppUtils.FactSafeObjectForKey(userData, "uptoId") == null) {
                    ActivityDataSource.this.activities = new ArrayList<Activity>();
                }

                // For an empty page, onEndOfListReached fires first and onSuccess still follows
                // with the unchanged list.
                if (activities.size() == 0 && ActivityDataSource.this.callback != null) {
                    AppUtils.log("list size: " + ActivityDataSource.this.activities.size());
                    ActivityDataSource.this.callback.onEndOfListReached(ActivityDataSource.this);
                }

                ActivityDataSource.this.activities.addAll(activities);

                // IDLE is set before onSuccess so the callback can immediately call loadNext.
                ActivityDataSource.this.state = ActivityDataSourceState.IDLE;
                if (ActivityDataSource.this.callback != null) {
                    ActivityDataSource.this.callback.onSuccess(ActivityDataSource.this.activities, ActivityDataSource.this);
                }
            }
        };

        activitiesProcessingTask.execute(activitiesJSON);
    }

    private ArrayList<Activity> asyncHandleActivities(JSONArray activitiesJSON) {
        Activity.Source source;
        // Direct-message feeds are parsed as USER, so only FRIEND feeds go through the filtering
        // below.
        if (this.type == Activity.Source.USER || this.type == Activity.Source.DIRECT_MESSAGE) {
            source = Activity.Source.USER;
        }else {
            source = Activity.Source.FRIEND;
        }

        // Parse the activities.
        ArrayList<Activity> activities = Activity.activitiesFromJSON(activitiesJSON, source);

        // Handle the last id.
        if (activities.size() > 0) {
            // The cursor is taken before folding, from the last valid activity. If a page yields
            // no valid activities, the cursor is unchanged and the next load asks for the same
            // position. This assignment runs on the background thread.
            this.currentUpToId = activities.get(activities.size() - 1).getId();
        }

        // Fold activities
        ArrayList<Activity> foldedActivities = new ArrayList<>();

        // Folding takes the first remaining activity and offers it every remaining one, including
        // itself. Each successful merge becomes the new accumulator, and everything absorbed is
        // removed. For example, [L1, F1, L2] where L1 merges with L2 becomes [L12, F1], ordered by
        // each group's first member.
        ArrayList<Activity> unfoldedActivities = new ArrayList<>(activities);
        while (unfoldedActivities.size() > 0) {
            Activity currentlyFolding = unfoldedActivities.get(0);

            ArrayList<Activity> foldedActivitiesToRemove = new ArrayList<>();

            for (Activity unfolded: unfoldedActivities) {
                Activity triedToFold = currentlyFolding.foldWithActivity(unfolded);
                if (triedToFold != null) {
                    foldedActivitiesToRemove.add(unfolded);
                    currentlyFolding = triedToFold;
                }
            }

            unfoldedActivities.remove(0);
            unfoldedActivities.removeAll(foldedActivitiesToRemove);

            foldedActivities.add(currentlyFolding);
        }

        activities = foldedActivities;

        // Subtractions
        ArrayList<Activity> finalActivities = new ArrayList<>(activities.size());
        ArrayList<String> seenCinemagraphs = new ArrayList<>(activities.size());
        Set<String> seenPeople = new HashSet<>(activities.size());

        // Filter activities
        if (source == Activity.Source.FRIEND) {
            for (Activity act: activities) {
                if (act.getClass().equals(LikeActivity.class)) {
                    LikeActivity likeAct = (LikeActivity)act;

                    ArrayList<Cinemagraph> finalCinemagraphs = new ArrayList<>(likeAct.getCines().size());
                    for (Cinemagraph c: likeAct.getCines()) {
                        String cineId = c.remotePath;
                        if (!seenCinemagraphs.contains(cineId)) {
                            finalCinemagraphs.add(c);
                        }
                        seenCinemagraphs.add(cineId);
                    }

                    if (finalCinemagraphs.size() > 0) {
                        // This replaces the list on the activity object itself, so the trimmed
                        // version is what ends up in the data source's list.
                        likeAct.setCines(finalCinemagraphs);
                        finalActivities.add(likeAct);
                    }
                }else if (act.getClass().equals(FollowActivity.class)) {
                    FollowActivity followAct = (FollowActivity)act;

                    ArrayList<AppUser> finalFollowers = new ArrayList<>(followAct.getActees().size());
                    for (AppUser u: followAct.getActees()) {
                        if (u != null) {
                            if (!seenPeople.contains(u.getObjectId())) {
                                finalFollowers.add(u);
                            }
                            seenPeople.add(u.getObjectId());
                        }
                    }

                    if (finalFollowers.size() > 0) {
                        followAct.setActees(finalFollowers);
                        finalActivities.add(followAct);
                    }

                }else {
                    finalActivities.add(act);
                }
            }

            activities = finalActivities;
        }

        return activities;
    }

    //
    // Callback interface
    //

    public interface Callback {
        /**
         * onSuccess receives the whole accumulated list, not just the new page.
         */
        void onSuccess(ArrayList<Activity> activities, ActivityDataSource activityDataSource);
        void onFailure(ActivityDataSource activityDataSource);
        void onEndOfListReached(ActivityDataSource activityDataSource);
    }

    //
    // Internal Enums
    //

    public enum ActivityDataSourceState {
        /**
         * IDLE means no request is in flight. REFRESHING covers both first-page and next-page
         * loads.
         */
        IDLE,
        REFRESHING
    }
}
