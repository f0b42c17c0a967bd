/*
 * Keeps the app's persisted state (current user, local cinemagraphs, id sets, timestamps and
 * settings) and sends its server traffic through a ServerBridge. Local cinemagraphs move through a
 * NeedsNew, NeedsUpload, NeedsUpdate, Done chain in syncCinemagraph. In-flight maps and sets stop
 * a cinemagraph's sync, like or repost from being started twice while one is running. Server
 * results arrive in ServerBridge callbacks, which update the models and then notify registered
 * AppDataDelegate listeners or a per-call callback. The @Expose fields are written by save as Gson
 * JSON inside a Java-serialized String, and loadAppData reads them back.
 */
package com.quavoria.main.coredata;

import android.os.AsyncTask;
import android.util.Log;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.PushSettings;
import com.quavoria.main.SerializableObject;
import com.quavoria.main.ShareManager;
import com.quavoria.main.SharingOptions;
import com.quavoria.main.coredata.AppUser.AppUserSyncState;
import com.quavoria.main.coredata.Cinemagraph.ShareState;
import com.quavoria.main.coredata.Cinemagraph.SyncState;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TumblrController;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.quavoria.utils.FriendData;
import com.quavoria.utils.Tweakables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppData extends SerializableObject {
	
	public static final String TAG = "AppData";
	
	@Expose
	public AppUser user;
	@Expose
	private HashSet<String> repostedCineIds;
	@Expose
	private HashSet<String> likedCineIds;
	/**
	 * Ids queued for server deletion. deleteCinesFromServer removes an id only when the server
	 * confirms it, so a failed delete is sent again on the next syncWithServer. syncWithServer
	 * also drops matching cinemagraphs from the local list.
	 */
	@Expose
	private HashSet<String> deletePendingCineIds;
    /**
     * Counter handed to each new cinemagraph by createCinemagraphWithTmpMovieFilePath and then
     * incremented. It is persisted, so numbering carries on after a reload only from the value
     * held at the last save.
     */
    @Expose
    public int currentFileId;
    @Expose
    private String lastSeenCineInHomeFeed;
	
    @Expose
    private boolean startInCapture;
    
	/**
	 * Returns the persisted PushSettings object itself; syncPushNotifications syncs the settings
	 * of the AppData that AppUtils.FactAppData returns.
	 */
	public PushSettings getPushSettings() {
		return pushSettings;
	}

	/**
	 * Creates the set when the field is null, for example when loaded JSON did not fill it.
	 * Callers get the live set, and the next save persists their changes to it. The two getters
	 * below follow the same rule.
	 */
	public HashSet<String> getRepostedCineIds() {
		if (repostedCineIds == null) {
			repostedCineIds = new HashSet<String>();
		}
		return repostedCineIds;
	}

	public HashSet<String> getLikedCineIds() {
		if (likedCineIds == null) {
			likedCineIds = new HashSet<String>();
		}
		return likedCineIds;
	}

	public HashSet<String> getDeletePendingCineIds() {
		if (deletePendingCineIds == null) {
			deletePendingCineIds = new HashSet<String>();
		}
		return deletePendingCineIds;
	}

	/**
	 * Cinemagraph, user, comment and friend requests go through this bridge; the constructor takes
	 * it from ServerBridge.bridge().
	 */
	public ServerBridge appDataBridge;
	/**
	 * Listeners told of sync, update and comment results, called in the order they were added.
	 */
	private final ArrayList<AppDataDelegate> delegates;
	@Expose
	public SharingOptions defaultSharingOptions;
	/**
	 * In-flight sync request per cinemagraph. A key being present is what isCinemagraphSyncing
	 * tests, so each sync callback removes its entry before it advances the state and calls
	 * syncCinemagraph again. Keys are Cinemagraph objects, so lookups depend on Cinemagraph's
	 * equals and hashCode.
	 */
	private final Map<Cinemagraph, AsyncHttpClient> cinemagraphRequests;
    /**
     * Object ids with a like or unlike in flight. Likes and unlikes share this set, so one
     * cinemagraph cannot be liked and unliked at the same time; the next set does the same for
     * reposts and unreposts.
     */
    private final Set<String> cinemagraphIdsBeingLiked;
    private final Set<String> cinemagraphIdsBeingReposted;
    /**
     * Local record of followed user ids. followUser and unfollowUser update it at once, before the
     * server answers. It is not persisted, and logout clears it.
     */
    private final Set<String> cachedFriendIds;
	@Expose
	private ArrayList<Cinemagraph> cinemagraphs;
	/**
	 * Together these merge saves. While a write runs, further save calls only set needsSaving, and
	 * didSaveAppData then starts one more write. Example: five save calls during one write lead to
	 * exactly one extra write, holding the state at that later moment.
	 */
	private boolean needsSaving;
	private boolean isSaving;
	
	/**
	 * Set when an account update starts and cleared by postRequestCleanupForUser; while it is
	 * true, syncUser refuses to start another update.
	 */
	private boolean isSyncingUser = false;
	private AsyncHttpClient userRequest;
	
	/**
	 * Last cinemagraph to reach Done; cancelCinemagraphCreation clears it when that cinemagraph is
	 * cancelled.
	 */
	private Cinemagraph lastSyncedCine;
	
	final private ShareManager shareManager;
	
	@Expose private TumblrController tumblrController;

	@Expose
	private boolean needToShowHint;

	@Expose
	private boolean playbackMuted;

	@Expose
	private long timeOfLastLike;
	@Expose
	private long timeOfLastRepost;
    @Expose
    private long timeOfLastCreation;
	@Expose
	private long timeOfLastComment;
	@Expose
	private long timeOfLastFriendNotificationIgnore;

	@Expose
	private PushSettings pushSettings;
	
	/**
	 * In-memory caches that are not persisted. Once filled, getTrendingTags and getAllFriends
	 * answer from them without a request. Only logout resets friendsList; tagStrings stays for the
	 * lifetime of the object.
	 */
	private ArrayList<String> tagStrings;
	private ArrayList<AppUser> friendsList;
	
	/**
	 * Per-call result callbacks. The cinemagraph handed back is the one the bridge returned in its
	 * userData.
	 */
	public interface UpdateCinemagraphCallback {
		public void onSuccess(Cinemagraph onVideoCinemagraph);
		public void onFailure(Cinemagraph onVideoCinemagraph);
	}
	
	public interface UpdateCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	public interface GetUsersCallback {
		public void onSuccess(ArrayList<AppUser> users);
		public void onFailure();
	}

	public interface GetStringsCallback {
		public void onSuccess(ArrayList<String> tags);
		public void onFailure();
	}
	
	/**
	 * Builds a fresh default state: empty sets, a new AppUser, the hint shown, sound on and every
	 * timestamp at 0. It also fetches the bridge and the share manager. loadAppData always runs
	 * this constructor first, and Gson calls this no-argument constructor again when it builds the
	 * loaded object.
	 */
	public AppData() {
	    isSyncingUser = false;
		friendsList = null;
        tagStrings = null;
        needToShowHint = true;
        playbackMuted = false;
		
		timeOfLastLike = 0;
		timeOfLastRepost =  0;
        timeOfLastCreation = 0;
        timeOfLastComment = 0;
        timeOfLastFriendNotificationIgnore = 0;
        
        user = new AppUser();
        repostedCineIds = new HashSet<String>();
        likedCineIds = new HashSet<String>();
        deletePendingCineIds = new HashSet<String>();
        appDataBridge = ServerBridge.bridge();
    	delegates = new ArrayList<AppDataDelegate>();
        defaultSharingOptions = new SharingOptions();
        cinemagraphRequests = new HashMap<Cinemagraph, AsyncHttpClient>();
        cinemagraphIdsBeingLiked = new HashSet<String>();
        cinemagraphIdsBeingReposted = new HashSet<String>();
        cachedFriendIds = new HashSet<String>();
        
        shareManager = ShareManager.shareManager(MainActivity.getInstance());

		pushSettings = new PushSettings();
		setStartInCapture(false);
 	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
    /**
     * contains uses equals, so a delegate equal to one already registered is logged and not added
     * twice.
     */
    public void addDelegate(AppDataDelegate delegate) {
    	Log.d(TAG, "addDelegate(AppDataDelegate delegate): " + delegate.getClass().getName());
    	if (!delegates.contains(delegate)) {
    		delegates.add(delegate);
    	} else {
    		Log.d(TAG, "Is already a delegate");
    	}
    }
    
    public void removeDelegate(AppDataDelegate delegate) {
    	if (delegates.contains(delegate)) {
    		delegates.remove(delegate);
    	}
    }
    
    public void removeAllDelegates() {
    	delegates.clear();
    }
	
	/**
	 * Returns the shared options object after clearing the flag of each network the user is not
	 * authorized with. The object itself is changed, so a cleared flag stays false after the user
	 * later authorizes. Example: sharingOnTwitter true while Twitter is unauthorized becomes false
	 * and stays false. Synchronized on this instance.
	 */
	private SharingOptions defaultSharingOptions() {
		synchronized (this) {
			defaultSharingOptions.sharingOnFacebook = (user.isAuthorizedWithFacebookPost()) ? defaultSharingOptions.sharingOnFacebook : false;
			defaultSharingOptions.sharingOnTumblr = (user.isAuthorizedWithTumblr()) ? defaultSharingOptions.sharingOnTumblr : false;
			defaultSharingOptions.sharingOnTwitter = (user.isAuthorizedWithTwitter()) ? defaultSharingOptions.sharingOnTwitter : false;
			return defaultSharingOptions;
    	}
	}
	
	private boolean isCinemagraphSyncing(Cinemagraph cinemagraph) {
        return cinemagraphRequests.containsKey(cinemagraph);
    }
	
	private AsyncHttpClient requestForCinemagraph(Cinemagraph cinemagraph) {
        return cinemagraphRequests.get(cinemagraph);
    }
    
	/**
	 * Cancels the bridge request and forgets it, so the next syncCinemagraph call starts a fresh
	 * request from the current syncState.
	 */
	private void cancelSyncForCinemagraph(Cinemagraph cinemagraph) {
        appDataBridge.cancelRequest(requestForCinemagraph(cinemagraph));
        cinemagraphRequests.remove(cinemagraph);
    }
	
	/**
	 * Moves one cinemagraph forward by one server step and starts the next step from the callback.
	 * NeedsNew creates the record and stores the returned id. NeedsUpload sends the movie file and
	 * stores its path. NeedsUpdate sends the metadata and ends at Done. Nothing happens when the
	 * state is Done or a request for this cinemagraph is already registered. Each new request goes
	 * into cinemagraphRequests at once, which blocks a second call.
	 */
	private void syncCinemagraph(Cinemagraph cinemagraph) {
        if (cinemagraph.syncState != SyncState.Done && !isCinemagraphSyncing(cinemagraph)) {
            // If building the path throws, the file stays null and counts as missing. Only the
            // upload step needs the file to exist.
            File finalCineFile = null;
            try {
                finalCineFile = new File(cinemagraph.finalMovieFilePath());
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            final boolean cineFileExists = (finalCineFile != null && finalCineFile.exists());
            
            if (cinemagraph.syncState == SyncState.NeedsNew) {
                cinemagraphRequests.put(cinemagraph, appDataBridge.newCinemagraph(cinemagraph, new ServerBridge.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> userData) {
                        // The callback works on the cinemagraph the bridge returns in userData,
                        // not on the captured parameter.
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        // The map entry has to go first: the recursive syncCinemagraph below would
                        // otherwise see the request as still running and stop.
                        postRequestCleanupForCinemagraph(cinemagraph);
                        JSONObject jsonObjectResp = (JSONObject) AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
                        String objId = null;
                        if (jsonObjectResp != null && jsonObjectResp.optJSONObject("quavoria") != null) {
                        	objId = jsonObjectResp.optJSONObject("quavoria").optString("id", null);
                        }
                        // Without an id the state stays NeedsNew, so a later syncCinemagraph call
                        // retries creation. No delegate is told in that case.
                        if (objId != null) {
                            cinemagraph.objectId = objId;
                            cinemagraph.syncState = SyncState.NeedsUpload;
                            syncCinemagraph(cinemagraph);
                        } else {
                            AppUtils.log("New did not return the expected values");
                        }
                    }
                    
                    @Override
                    public void onFailure(Map<String, Object> userData) {
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        postRequestCleanupForCinemagraph(cinemagraph);
                        AppUtils.log("New failed for cinemagraph " + cinemagraph.toString());
                        notifySyncFailedForCinemagraph(cinemagraph);
                    }
                }));
            } else if (cinemagraph.syncState == SyncState.NeedsUpload && cinemagraph.finalMovieFilePath() != null && cineFileExists) {
                cinemagraphRequests.put(cinemagraph, appDataBridge.uploadCinemagraph(cinemagraph, new ServerBridge.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> userData) {
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        postRequestCleanupForCinemagraph(cinemagraph);
                        JSONObject resultJsonObj = (JSONObject) AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
                        String newGifHtmlPath = resultJsonObj != null && resultJsonObj.optJSONObject("quavoria") != null
                                ? resultJsonObj.optJSONObject("quavoria").optString("path", null) : null;
                        if (newGifHtmlPath != null) {
                            // Turns the server path into a public gif address. Each occurrence of
                            // public becomes the media host prefix and each .mov becomes .gif, so
                            // public/c/7.mov turns into the host prefix followed by /c/7.gif.
                            cinemagraph.gifHtmlPath = newGifHtmlPath.replace("public", "http://media-host.example");
                            cinemagraph.gifHtmlPath = cinemagraph.gifHtmlPath.replace(".mov", ".gif");
                        }
                        // The state moves to NeedsUpdate even when no path came back, and the
                        // update step then runs with the earlier gifHtmlPath.
                        cinemagraph.syncState = SyncState.NeedsUpdate;
                        syncCinemagraph(cinemagraph);
                    }
                    
                    @Override
                    public void onFailure(Map<String, Object> userData) {
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        postRequestCleanupForCinemagraph(cinemagraph);
                        AppUtils.log("New failed for cinemagraph " + cinemagraph.toString());
                        notifySyncFailedForCinemagraph(cinemagraph);
                    }
                }));
            } else if (cinemagraph.syncState == SyncState.NeedsUpdate && cinemagraph.finalMovieFilePath() != null) {
            	final AppData data = this;
                cinemagraphRequests.put(cinemagraph, appDataBridge.updateCinemagraph(cinemagraph, new ServerBridge.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> userData) {
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        postRequestCleanupForCinemagraph(cinemagraph);
                        cinemagraph.syncState = SyncState.Done;
                        // Remembered so that cancelCinemagraphCreation can clear it.
                        lastSyncedCine = cinemagraph;
                        if (cinemagraph.gifHtmlPath != null) {
                            // Creator tags are used when present; otherwise the app's default tags
                            // are used.
                            ArrayList<String> tags = (cinemagraph.creatorTags == null ? AppUtils.FactDefaultTags() : cinemagraph.creatorTags); 
                            shareCinemagraph(cinemagraph, tags, "");
                        }
                        // The Done state is saved before any delegate runs.
                        save();
                    	for (AppDataDelegate delegate : delegates) {
                        	delegate.didSyncCinemagraph(cinemagraph, data);
                        }
                    }
                    
                    @Override
                    public void onFailure(Map<String, Object> userData) {
                        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                        postRequestCleanupForCinemagraph(cinemagraph);
                        AppUtils.log("New failed for cinemagraph " + cinemagraph.toString());
                        notifySyncFailedForCinemagraph(cinemagraph);
                    }
                }));
            }
        }
    }
	
	/**
	 * Refreshes a synced cinemagraph from the server's show response. A null cinemagraph, or one
	 * not yet Done, is ignored without notifying delegates.
	 */
	public void updateCinemagraphFromServerData(Cinemagraph cinemagraph) {
        if (cinemagraph != null && cinemagraph.syncState == SyncState.Done) {
        	final AppData data = this;
            appDataBridge.showCinemagraph(cinemagraph, new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");

                    JSONObject jsonDict = (JSONObject) userData.get("jsonObjectResponse");
                    // A missing response is passed to onFailure, so delegates still receive
                    // failedToUpdateCinemagraph.
                    if (jsonDict == null) {
                        onFailure(userData);
                        return;
                    }
                    JSONObject cineDict = jsonDict.optJSONObject("quavoria");
                    // update the cine dictionary
                    try {
                        // fromJSON writes into the existing object. If it throws
                        // ExternalMediaException, the delegate loop is skipped and no failure is
                        // reported either.
                        cinemagraph.fromJSON(cineDict, null);
                        
                    	for (AppDataDelegate delegate : delegates) {
                    		delegate.didUpdateCinemagraph(cinemagraph, data);
        	            }
                    } catch (ExternalMediaException e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
                    for (AppDataDelegate delegate : delegates) {
                        delegate.failedToUpdateCinemagraph(cinemagraph, data);
                    }
                }
            });
        }
    }
	
	/**
	 * Removes the cinemagraph from the local list, clears lastSyncedCine if it matches and deletes
	 * the cinemagraph's files. It does not cancel a running sync request or contact the server.
	 */
	public void cancelCinemagraphCreation(Cinemagraph cine) {
        
        if (cinemagraphs != null) {
            // Works on a copy while iterating the original, because removing from a list during
            // its own for-each throws ConcurrentModificationException. Every entry for which
            // isSameAs holds is removed.
            ArrayList<Cinemagraph> newSyncingCinemagraphs = new ArrayList<Cinemagraph>(cinemagraphs);
            for (Cinemagraph sCine : cinemagraphs) {
                if (sCine.isSameAs(cine)) {
                    newSyncingCinemagraphs.remove(sCine);
                }
            }
            cinemagraphs = newSyncingCinemagraphs;
        }
        if (cine != null) {

	    	try {
	    		// Reads and clears lastSyncedCine on the AppData that AppUtils.FactAppData
	    		// returns. A null objectId on cine throws NullPointerException here, which the
	    		// empty catch absorbs, so the file deletion below still runs.
	    		if (AppUtils.FactAppData().lastSyncedCine != null && cine.objectId.equals(AppUtils.FactAppData().lastSyncedCine.objectId)) {
	    			AppUtils.FactAppData().lastSyncedCine = null;
	    		}
	    	}
	    	catch (NullPointerException e) {
	    		
	    	}
	    	
	    	try {
	    		cine.deleteFiles();
	    	} catch (ExternalMediaException e) {
				e.printStackTrace();
			}
		}
          
	}
	
	/**
	 * Non-forced cleanup; the private overload holds the rules for what is kept.
	 */
	public void cleanupCinemagraphs() {
 		cleanupCinemagraphs(false);
 	}
 	
 	/**
 	 * Deletes the save file and the local files of every cinemagraph, empties the cinemagraph list
 	 * and the signed-in user's liked, reposted, delete-pending and followed ids and friends, then
 	 * cancels all bridge requests.
 	 */
 	public void logoutFromQuavoria() {
 		
 		user.logoutFromQuavoria();
 		
		// The save file goes first, so loadAppData on the next start yields defaults unless a
		// later save writes a new file.
		try {
			File saveFile = new File(fullSaveFilePath());
			if (saveFile.delete())
				AppUtils.log("deleted save file...");
		} catch (ExternalMediaException e) {
			AppUtils.log("error delete save file");
			e.printStackTrace();
		}
		
 		if (cinemagraphs != null) {
 			for (Cinemagraph cd : cinemagraphs) {
 				// File deletion errors are ignored so that each cinemagraph is tried and the list
 				// is still cleared.
 				try {
 					cd.deleteFiles();
 				} catch (ExternalMediaException e) {
					
				}
 			}
 			cinemagraphs.clear();
 		}
 		getLikedCineIds().clear();
 		getRepostedCineIds().clear();
 		getDeletePendingCineIds().clear();
 		cachedFriendIds.clear();
 		friendsList = null;
 		appDataBridge.cancelAll();
 	}
 	
 	/**
 	 * Rebuilds the list from the cinemagraphs worth keeping. Unless forced, an entry passes the
 	 * first test when it is unsynced, unshared or under seven days old. It is kept only if it also
 	 * is synced or has its final movie file on disk. Entries failing the first test, or all
 	 * entries when forced, have their files deleted. An entry that passes the first test but has
 	 * neither sync nor file leaves the list with its files untouched.
 	 */
 	private void cleanupCinemagraphs(boolean force) {
        if (cinemagraphs != null) {
            ArrayList<Cinemagraph> newCinemagraphs = new ArrayList<Cinemagraph>(cinemagraphs.size());
            for (Cinemagraph c : cinemagraphs) {
                // A cinemagraph with no creation date, or whose date cannot be read, counts as
                // outdated.
                boolean isOutdated = true;
                if (c.createdAt() != null) {
                    try {
                        Date date = c.createdAt();
                        long currentTime = System.currentTimeMillis();
                        long timeSinceCreation = (currentTime - date.getTime()) / 1000L;
                        // 7 * 24 * 3600 = 604800 seconds, which is seven days. Example: 8 days old
                        // gives 691200, which is more than 604800, so it is outdated; 6 days old
                        // gives 518400, which is not.
                        isOutdated = timeSinceCreation > 7 * 24 * 3600;
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
                // An ExternalMediaException from the path or from deleteFiles leaves that entry
                // out of the new list.
                try {
                    // Example: a Done, shared cinemagraph 3 days old passes the first test and,
                    // being Done, is kept. The same cinemagraph at 10 days old fails that test,
                    // and its files are deleted.
                    if (!force && (c.syncState != SyncState.Done || c.shareState != ShareState.Done || !isOutdated)) {
                        if (c.syncState == SyncState.Done || (c.finalMovieFilePath() != null && new File(c.finalMovieFilePath()).exists())) {
                            newCinemagraphs.add(c);
                        }
                    } else {
                        c.deleteFiles();
                    }
                } catch (ExternalMediaException e) {
                }
            }
            cinemagraphs = newCinemagraphs;
        }
    }

    /**
     * Starts the sync of only the first cinemagraph that is not yet Done and returns; the others
     * wait for a later call.
     */
    private void syncCinemagraphsIfNecessary() {
        if (cinemagraphs != null) {
            for (Cinemagraph cinemagraph : cinemagraphs) {
                if (cinemagraph.syncState != SyncState.Done) {
                    syncCinemagraph(cinemagraph);
                    return;
                }
            }
        }
    }
    
 	/**
 	 * Builds a cinemagraph for the temporary movie from the current user, the filtered default
 	 * sharing options and the next file id, then starts its sync at once. It is not added to the
 	 * local list; addCinemagraph does that. Example: with currentFileId 4 the cinemagraph gets 4
 	 * and the counter becomes 5. If the factory throws ExternalMediaException, the counter is left
 	 * unchanged.
 	 */
 	public Cinemagraph createCinemagraphWithTmpMovieFilePath(String tmpMovieFilePath) throws ExternalMediaException {
 		Cinemagraph cine = Cinemagraph.cinemagraphWithTmpMovieFilePath(tmpMovieFilePath, user, defaultSharingOptions(), currentFileId);
 		currentFileId++;
        syncCinemagraph(cine);
 		return cine;
 	}
 	
 	/**
 	 * Marks the cinemagraph local and appends it, creating the list on first use. It does not
 	 * check for duplicates or start a sync.
 	 */
 	public void addCinemagraph(Cinemagraph cine) {
        if (cinemagraphs == null) {
            cinemagraphs = new ArrayList<Cinemagraph>();
        }

        cine.setIsLocal(true);

        cinemagraphs.add(cine);
    }
 	
 	/**
 	 * Sends changed metadata. An update already in flight is cancelled so that the new request
 	 * carries the current values. A Done cinemagraph goes back to NeedsUpdate. Earlier states
 	 * continue their usual chain, which ends with an update anyway.
 	 */
 	public void updateCinemagraph(Cinemagraph cinemagraph) {
 	    if (cinemagraph.syncState == SyncState.NeedsUpdate && isCinemagraphSyncing(cinemagraph)) {
 	        cancelSyncForCinemagraph(cinemagraph);
 	    } else if (cinemagraph.syncState == SyncState.Done) {
 	        cinemagraph.syncState = SyncState.NeedsUpdate;
 	    }
 	    syncCinemagraph(cinemagraph);
 	}
 	
 	/**
 	 * Returns the live list, or null before any cinemagraph has been added or loaded. Several
 	 * methods replace the list, so a reference kept by a caller can go stale.
 	 */
 	public ArrayList<Cinemagraph> getSynchingCinemagraphs() {
 		return cinemagraphs;
 	}
 	
 	/**
 	 * Forces the file to be sent again. From NeedsUpload, NeedsUpdate or Done the state becomes
 	 * NeedsUpload, and a request in flight is cancelled first. A NeedsNew cinemagraph keeps its
 	 * state and goes through creation first.
 	 */
 	public void uploadCinemagraph(Cinemagraph cinemagraph) {
        if ((cinemagraph.syncState == SyncState.NeedsUpload) || (cinemagraph.syncState == SyncState.NeedsUpdate)) {
            if (isCinemagraphSyncing(cinemagraph)) {
                cancelSyncForCinemagraph(cinemagraph);
            }
            cinemagraph.syncState = SyncState.NeedsUpload;
        }
        if (cinemagraph.syncState == SyncState.Done) {
            cinemagraph.syncState = SyncState.NeedsUpload;
        }
        syncCinemagraph(cinemagraph);
    }
 	
 	/*** SHARING *****/
 	
 	public void shareCinemagraph(Cinemagraph cinemagraph, ArrayList<String> tags, String comment) {
 		// Sharing needs gifHtmlPath, which the upload step sets; until then the call does nothing.
 		if (cinemagraph.gifHtmlPath != null) {
 			shareManager.shareCinemagraph(cinemagraph, tags, comment);
 		}
 	}
 	
 	@Deprecated
 	public void shareCinemagraph(Cinemagraph cinemagraph, Comment comment) {
        final String gifHtmlPath = cinemagraph.gifHtmlPath;
    }
 	
 	/**
 	 * Replaces the like count with the server's like_count. A missing field gives 0. If the
 	 * response has no quavoria object, the count is left unchanged.
 	 */
 	public Cinemagraph updateLikes(Map<String, Object> userData) {
 	    Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
 	    // This assertion requires the id to still be in cinemagraphIdsBeingLiked, so callers must
 	    // run updateLikes before they remove the id.
 	    CineAssert.assertTrue(cinemagraphIdsBeingLiked.contains(cinemagraph.objectId));
 	    JSONObject jsonObjectResp = (JSONObject) AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
 	    JSONObject jsonDict = (jsonObjectResp != null ? jsonObjectResp.optJSONObject("quavoria") : null);
 	    if (jsonDict != null) {
 	        cinemagraph.likes = jsonDict.optInt("like_count");
 	    }
 	    return cinemagraph;
 	}
 	
 	/**
 	 * Reads repost_count in the same way. A missing quavoria object throws NullPointerException,
 	 * which is logged, and the repost count stays unchanged. The id must still be in
 	 * cinemagraphIdsBeingReposted when this runs.
 	 */
 	private Cinemagraph updateReposts(Map<String, Object> userData) {
        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
        CineAssert.assertTrue(cinemagraphIdsBeingReposted.contains(cinemagraph.objectId));
        try {
        JSONObject jsonObjectResp = (JSONObject) AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
        JSONObject jsonDict = (jsonObjectResp != null ? jsonObjectResp.optJSONObject("quavoria") : null);
        cinemagraph.reposts = jsonDict.optInt("repost_count");
        }
        catch (NullPointerException e) {
        	if (e != null)
        		AppUtils.log(e.getMessage());
        }
        return cinemagraph;
    }
 	
 	/**
 	 * Used after both a failed repost and a failed unrepost. It lowers the repost count by one but
 	 * never below zero: 3 becomes 2, and 0 stays 0.
 	 */
 	private Cinemagraph updateOnRepostFailure(Map<String, Object> userData) {
        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
        Assert.assertTrue(cinemagraphIdsBeingReposted.contains(cinemagraph.objectId));
        if (cinemagraph.reposts > 0) {
            cinemagraph.reposts--;
        }
        return cinemagraph;
    }
 	
 	/**
 	 * Returns without calling back when the cinemagraph has no server record yet (NeedsNew) or a
 	 * like or unlike for it is already in flight. Missing user ids or a missing cinemagraph id
 	 * fail at once through the callback. Otherwise the id stays marked as in flight until the
 	 * server answers.
 	 */
 	public void likeCinemagraph(Cinemagraph cinemagraph, Map<String, String> properties, final UpdateCinemagraphCallback callback) {
 	    if (cinemagraph.syncState == SyncState.NeedsNew || cinemagraphIdsBeingLiked.contains(cinemagraph.objectId)) {
 	        return;
 	    }
 	    
 	    if (user.getObjectId() == null || user.getAuthId() == null || cinemagraph.objectId == null) {
 	        callback.onFailure(cinemagraph);
 	    } else {
 	    	
 	        cinemagraphIdsBeingLiked.add(cinemagraph.objectId);
 	        appDataBridge.likeCinemagraph(cinemagraph, user, new ServerBridge.Callback() {
 	            @Override
 	            public void onSuccess(Map<String, Object> userData) {
 	                Cinemagraph cinemagraph = updateLikes(userData);
 	                // The id is removed only after callback.onSuccess returns, so
 	                // isLikingCinemagraph still reports true inside the callback.
 	                callback.onSuccess(cinemagraph);
 	                // After a successful server like, a Facebook like is also sent when the user
 	                // allows posting there; its outcome is ignored.
 	                if (AppUtils.FactAppUser().isAuthorizedWithFacebookPost()) {
 	                	FacebookController.getInstance().likeCinemagraph(cinemagraph, new FacebookController.Callback() {
 	                		public void onSuccess() { 	 	                			
 	                		}
 	                			
 	                		public void onFailure() {
 	                		}
 	                	});
 	                }
 	                cinemagraphIdsBeingLiked.remove(cinemagraph.objectId);
 	            }
 	            
 	            @Override
 	            public void onFailure(Map<String, Object> userData) {
 	                Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
 	                CineAssert.assertTrue(cinemagraphIdsBeingLiked.contains(cinemagraph.objectId));
 	                callback.onFailure(cinemagraph);
 	                cinemagraphIdsBeingLiked.remove(cinemagraph.objectId);
 	            }
 	        });
 	    }
 	}
 	
 	/**
 	 * Same guards and in-flight rules as likeCinemagraph, using cinemagraphIdsBeingReposted. On
 	 * failure, updateOnRepostFailure lowers the local repost count before the callback sees it.
 	 */
 	public void repostCinemagraph(Cinemagraph cinemagraph, final UpdateCinemagraphCallback callback) {
        if (cinemagraph.syncState == SyncState.NeedsNew || cinemagraphIdsBeingReposted.contains(cinemagraph.objectId)) {
            return;
        }
        
        if (user.getObjectId() == null || user.getAuthId() == null || cinemagraph.objectId == null) {
            callback.onFailure(cinemagraph);
        } else {
            cinemagraphIdsBeingReposted.add(cinemagraph.objectId);
            appDataBridge.repostCinemagraph(cinemagraph, user, new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = updateReposts(userData);
                    callback.onSuccess(cinemagraph);
                    cinemagraphIdsBeingReposted.remove(cinemagraph.objectId);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = updateOnRepostFailure(userData);
                    callback.onFailure(cinemagraph);
                    cinemagraphIdsBeingReposted.remove(cinemagraph.objectId);
                }
            });
        }
    }
 	
 	/**
 	 * Shares cinemagraphIdsBeingLiked with likeCinemagraph. Both outcomes pass the response
 	 * through updateLikes. A failure response that carries a quavoria object still sets the like
 	 * count; one without it leaves the count unchanged.
 	 */
 	public void unlikeCinemagraph(Cinemagraph cinemagraph, final UpdateCinemagraphCallback callback) {
        if (cinemagraph.syncState == SyncState.NeedsNew || cinemagraphIdsBeingLiked.contains(cinemagraph.objectId)) {
            return;
        }
        
        if (user.getObjectId() == null || user.getAuthId() == null || cinemagraph.objectId == null) {
            callback.onFailure(cinemagraph);
        } else {
            cinemagraphIdsBeingLiked.add(cinemagraph.objectId);
            appDataBridge.unlikeCinemagraph(cinemagraph, user, new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = updateLikes(userData);
                    callback.onSuccess(cinemagraph);
                    cinemagraphIdsBeingLiked.remove(cinemagraph.objectId);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                	Cinemagraph cinemagraph = updateLikes(userData);
                    callback.onFailure(cinemagraph);
                    cinemagraphIdsBeingLiked.remove(cinemagraph.objectId);
                }
            });
        }
    }
 	
 	/**
 	 * Works like repostCinemagraph: success reads repost_count, and failure lowers the count by
 	 * one, as after a failed repost.
 	 */
 	public void unrepostCinemagraph(Cinemagraph cinemagraph, final UpdateCinemagraphCallback callback) {
        if (cinemagraph.syncState == SyncState.NeedsNew || cinemagraphIdsBeingReposted.contains(cinemagraph.objectId)) {
            return;
        }
        
        if (user.getObjectId() == null || user.getAuthId() == null || cinemagraph.objectId == null) {
            callback.onFailure(cinemagraph);
        } else {
            cinemagraphIdsBeingReposted.add(cinemagraph.objectId);
            appDataBridge.unrepostCinemagraph(cinemagraph, user, new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = updateReposts(userData);
                    callback.onSuccess(cinemagraph);
                    cinemagraphIdsBeingReposted.remove(cinemagraph.objectId);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    Cinemagraph cinemagraph = updateOnRepostFailure(userData);
                    callback.onFailure(cinemagraph);
                    cinemagraphIdsBeingReposted.remove(cinemagraph.objectId);
                }
            });
        }
    }
 	
 	/**
 	 * Rebuilds the comment list from the server response, with the cinemagraph name inserted as
 	 * the first comment. comment_count therefore includes that entry. Delegates are notified even
 	 * when the response holds no quavoria object.
 	 */
 	private void commentOnCinemagraphDidSucceedForUserData(Map<String, Object> userData) {
        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
        JSONObject jsonObjectResp = (JSONObject) AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse"); 
        JSONObject jsonDict = jsonObjectResp.optJSONObject("quavoria");
        if (jsonDict != null) {
            JSONArray jComments = jsonDict.optJSONArray("comments");
            ArrayList<Comment> comments = Comment.commentsFromJSONArray(jComments);
            
            for (Comment comment : comments) {
            	comment.updateAllTags();
            }
            
            cinemagraph.comments = (ArrayList<Comment>) cinemagraph.insertCineNameAsFirstComment(comments);
            cinemagraph.comment_count = cinemagraph.comments.size();
        }
        
        for (AppDataDelegate delegate : delegates) {
            delegate.didCommentOnCinemagraph(cinemagraph, this);
        }
    }
    
    private void commentOnCinemagraphDidFailForUserData(Map<String, Object> userData) {
        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
        for (AppDataDelegate delegate : delegates) {
            delegate.failedToCommentOnCinemagraph(cinemagraph, this);
        }
    }
    
    /**
     * Results go to delegates, not to a callback. A cinemagraph still in NeedsNew is ignored with
     * no report. Missing user or cinemagraph ids report failure to the delegates at once, without
     * sending a request.
     */
    public void commentToCinemagraph(Cinemagraph cinemagraph, Comment comment) {
        if (cinemagraph.syncState != SyncState.NeedsNew) {
	        if (user.getObjectId() == null || user.getAuthId() == null || cinemagraph.objectId == null) {
	            for (AppDataDelegate delegate : delegates) {
	                delegate.failedToCommentOnCinemagraph(cinemagraph, this);
	            }
	        } else {
	            appDataBridge.addCommentForCinemagraph(cinemagraph, comment, user, new ServerBridge.Callback() {
	                @Override
	                public void onSuccess(Map<String, Object> userData) {
                        commentOnCinemagraphDidSucceedForUserData(userData);
	                }
	                
	                @Override
	                public void onFailure(Map<String, Object> userData) {
                        commentOnCinemagraphDidFailForUserData(userData);
	                }
	            });
	        }
        }
    }

    /**
     * A cinemagraph without an id is never reported as in flight.
     */
    public boolean isLikingCinemagraph(Cinemagraph cinemagraph) {
 		return (cinemagraph.objectId != null && cinemagraphIdsBeingLiked.contains(cinemagraph.objectId));
 	}
 	
 	public boolean isRepostingCinemagraph(Cinemagraph cinemagraph) {
        return (cinemagraph.objectId != null && cinemagraphIdsBeingReposted.contains(cinemagraph.objectId));
    }
 	
	/*** USER SYNC *****/

    private void cancelUserRequest() {
    }

    /**
     * Sends an account update for a user in NEEDS_UPDATE that has both ids set; the profile
     * picture path is included only when the picture is marked dirty. A user already DONE, or any
     * call while another user sync runs, fails at once through callback. Other states, including
     * NEEDS_CREATION, and users missing an id start no request and do not call callback.
     */
    private void syncUser(final AppUser user, final UpdateCallback callback) {
    	Log.d(TAG, "syncUser(AppUser user), this.isSyncingUser,  user.getSyncState(): " + this.isSyncingUser + ", " + user.getSyncState() );
        if (isSyncingUser || user.getSyncState() == AppUserSyncState.DONE) {
            if (callback != null) {
            	callback.onFailure();
            }
        } else if (user.getSyncState() == AppUserSyncState.NEEDS_UPDATE) {
            if (user.getObjectId() != null && user.getAuthId() != null) {
                String profilePictureFilePath = null;
                if (user.isProfilePictureDirty()) {
                    try {
                        // If the local picture path cannot be resolved, the update goes out
                        // without a picture.
                        profilePictureFilePath = user.profilePictureLocalFilePath();
                    } catch (ExternalMediaException e) {
                    }
                }
                // Set before the request, so a second syncUser call made in the meantime is
                // refused.
                isSyncingUser = true;
                userRequest = appDataBridge.updateAccountForUser(user, profilePictureFilePath, new ServerBridge.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> userData) {
                    	Log.d(TAG, "[ ServerBridge.Callback ] onSuccess");
                    	
                        AppUser user = postRequestCleanupForUser(userData);
                        // A null result means the response belongs to a user object that has since
                        // been replaced, so it is treated as a failure.
                        if (user == null) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        } else {
                            user.setSyncState(AppUserSyncState.DONE);
                            user.setProfilePictureDirty(false);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            
                            // After a successful account update the full sync runs. Its own
                            // syncUser call finds the user DONE and, having a null callback, does
                            // nothing.
                            syncWithServer();
                        }
                    }
                    
                    @Override
                    public void onFailure(Map<String, Object> userData) {
                    	
                    	Log.d(TAG, "[ ServerBridge.Callback ]  onFailure");
                    	
                        if (userData != null) {
                            postRequestCleanupForUser(userData);
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                    
                });
            }
        }
    }

    /**
     * Resets the sync state so that syncUser will act on it: NEEDS_UPDATE when the user already
     * has a server id, otherwise NEEDS_CREATION, for which syncUser starts no request.
     */
    private void forceSyncUser(final UpdateCallback callback) {
        if (user != null) {
            cancelUserRequest();
            AppUserSyncState state = (user.getObjectId() != null ? AppUserSyncState.NEEDS_UPDATE : AppUserSyncState.NEEDS_CREATION);
            user.setSyncState(state);
            syncUser(user, callback);
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * The same object is simply synced again. A different object must carry the same server id,
     * which an assertion checks, and it replaces the current user before the sync.
     */
    public void updateUser(AppUser newUser, final UpdateCallback callback) {
    	Log.d(TAG, "updateUser(AppUser newUser)");
        if (newUser == user) {
            forceSyncUser(callback);
        } else {
            CineAssert.assertEquals(newUser.getObjectId(), user.getObjectId());
            if (user != null) {
                cancelUserRequest();
            }
            user = newUser;
            forceSyncUser(callback);
        }
    }

    /**
     * Runs the sync steps in this order: user account; then, for a user with a server id, pending
     * deletions, the first unsynced cinemagraph, removal of delete-pending cinemagraphs from the
     * local list and sharing of the rest. Push settings are synced in every case.
     */
    public void syncWithServer() {
    	Log.d(TAG, "syncWithServer()");
    	
        syncUser(user, null);
        if (user.getObjectId() != null) {
            deleteCinesFromServer();
            syncCinemagraphsIfNecessary();
            if (cinemagraphs != null) {
                ArrayList<Cinemagraph> newCinemagraphs = null;
                for (Cinemagraph cinemagraph : cinemagraphs) {
                    if (cinemagraph.objectId != null && getDeletePendingCineIds().contains(cinemagraph.objectId)) {
                        // The copy is made only on the first removal, because removing from the
                        // list being iterated would throw ConcurrentModificationException. With
                        // nothing to remove, the list is not replaced.
                        if (newCinemagraphs == null) {
                            newCinemagraphs = new ArrayList<Cinemagraph>(cinemagraphs);
                        }
                        newCinemagraphs.remove(cinemagraph);
                    } else {
                        ArrayList<String> tags = (cinemagraph.creatorTags == null ? AppUtils.FactDefaultTags() : cinemagraph.creatorTags);
                        // Sharing is tried for each kept cinemagraph; shareCinemagraph skips those
                        // without gifHtmlPath.
                        shareCinemagraph(cinemagraph, tags, "");
                    }
                }
                if (newCinemagraphs != null) {
                    cinemagraphs = newCinemagraphs;
                }
            }
        }
        syncPushNotifications();
    }

    /**
     * Sends one delete per pending id. An id leaves the pending set only when a success response
     * names it under cinemagraphId. Failures are only logged, so the id is sent again on the next
     * call.
     */
    public void deleteCinesFromServer() {
        for (String cId : getDeletePendingCineIds()) {
            appDataBridge.deleteCinemagraph(cId, new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    String cineId = null;
                    try {
                        cineId = (String) userData.get("cinemagraphId");
                    } catch (Exception e) {
                        cineId = null;
                    }
                    if (cineId != null) {
                    	deletePendingCineIds.remove(cineId);
                    }
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    AppUtils.log("failed to delete");
                }
            });
        }
    }
     
    /**
     * Syncs the PushSettings of the AppData that AppUtils.FactAppData returns; the result is only
     * logged.
     */
    private void syncPushNotifications() {
    	AppUtils.FactAppData().getPushSettings().syncWithServer(new PushSettings.Callback() {
			public void onSuccess() {
				AppUtils.log("synced");
			}
			
			public void onFailure() {
				AppUtils.log("not synced");
			}
    	});
    }
	
	/*** LOAD *****/
    
    public static String fullSaveFilePath() throws ExternalMediaException {
		// Path of saveData.dat inside the save directory; an ExternalMediaException from
		// CineLocations.getSaveDirectory propagates to the caller.
		return (new File(CineLocations.getSaveDirectory(), "saveData.dat")).getPath();
	}
	
    public static AppData loadAppData() {
    	AppData appData = new AppData();
    	try {
			File saveFile = new File(fullSaveFilePath());
	        if (saveFile.exists()) {
	     	    try {
	     	    	FileInputStream fileIn = new FileInputStream(saveFile);
	     	    	ObjectInputStream in = new ObjectInputStream(fileIn);
	     	        String jsonRepresentation = (String) in.readObject();
	     	        in.close();
	     	        fileIn.close();
	     	        // Uses the same @Expose-only settings as save.
	     	        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	     	        // Fields without @Expose are not read from the JSON and keep the values set by
	     	        // the no-argument constructor.
	     	        appData = gson.fromJson(jsonRepresentation, AppData.class);
	     	    } catch (IOException e) {
	     	    	e.printStackTrace();
	     	    } catch (ClassNotFoundException e) {
	     	    	e.printStackTrace();
	     	    }
	        }
        } catch (ExternalMediaException e) {
			e.printStackTrace();
		}
   	    return appData;
	}
 	
    /*** SAVE *****/
    
    private void writeToSaveFileAsync(final String jsonRepresentation) {
        // Writes on a background thread and reports completion to didSaveAppData from
        // onPostExecute, which AsyncTask runs on the main thread.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The file is written only for a user authorized with Quavoria. Otherwise
                // nothing is written, but onPostExecute still runs, so the save chain never
                // stalls.
                if (AppUtils.FactAppUser().isAuthorizedWithQuavoria()) {
                    try {
                        FileOutputStream fileOut = new FileOutputStream(fullSaveFilePath());
                        ObjectOutputStream out = new ObjectOutputStream(fileOut);
                        out.writeObject(jsonRepresentation);
                        out.close();
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                didSaveAppData();
            }
        }.execute();
    }
    
    /**
     * Ends one write. If saves were requested in the meantime, it starts a single new one with the
     * state as it is now.
     */
    private void didSaveAppData() {
    	isSaving = false;
    	if (needsSaving) {
    		needsSaving = false;
    		save();
    	}
    }
    
    public void save() {
    	if (isSaving) {
    		needsSaving = true;
    	} else {
    		isSaving = true;
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			writeToSaveFileAsync(gson.toJson(this));
	    }
    }
    
    /**
     * Called from each failing sync step. The cinemagraph keeps its state, so a later
     * syncCinemagraph retries that step.
     */
    public void notifySyncFailedForCinemagraph(Cinemagraph cinemagraph) {
        for (AppDataDelegate delegate : delegates) {
            delegate.failedToSyncCinemagraph(cinemagraph, this);
        }
    }
    
    /**
     * Every sync callback calls this first to clear the in-flight entry.
     */
    void postRequestCleanupForCinemagraph(Cinemagraph cinemagraph) {
        cinemagraphRequests.remove(cinemagraph);
    }
    
    /**
     * Handles a show response obtained elsewhere in the same way as the success path of
     * updateCinemagraphFromServerData. It expects jsonObjectResponse to be present in userData.
     */
    public void showDidSucceedForUserData(Map<String, Object> userData) {

        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");    	
        
        JSONObject cineDict = ((JSONObject) userData.get("jsonObjectResponse")).optJSONObject("quavoria");
        try {
            cinemagraph.fromJSON(cineDict, null);

            for (AppDataDelegate delegate : delegates) {
                delegate.didUpdateCinemagraph(cinemagraph, this);
            }
        } catch (ExternalMediaException e) {
            e.printStackTrace();
        }
        
    }
    
    public void showDidFailForUserData(Map<String, Object> userData) {
        Cinemagraph cinemagraph = (Cinemagraph) userData.get("cinemagraph");
        for (AppDataDelegate delegate : delegates) {
            delegate.failedToUpdateCinemagraph(cinemagraph, this);
        }
    }
    
    /**
     * Returns the responding user only when it is still the current user, and then clears the sync
     * flag and the request. Example: if updateUser put a new AppUser in place while the request
     * ran, the old object comes back and this returns null.
     */
    private AppUser postRequestCleanupForUser(Map<String, Object> userData) {
        AppUser user = (AppUser) userData.get("user");
        CineAssert.assertNotNull(user);
        if (user != this.user) {
            user = null;
        } else {
            CineAssert.assertTrue(isSyncingUser);
            CineAssert.assertNotNull(userRequest);
            isSyncingUser = false;
            userRequest = null;
        }
        return user;
    }
    
    /**
     * Ignored unless user is the current user; in that case the account is synced again and the
     * state saved. The Twitter variant below does the same.
     */
    public void didGetFacebookDataForAppUser(AppUser user, UpdateCallback callback) {
        if (user == this.user) {
            forceSyncUser(callback);
            save();
        }
    }
    
    public void didGetTwitterDataForAppUser(AppUser user, UpdateCallback callback) {
        if (user == this.user) {
            forceSyncUser(callback);
            save();
        }
    }

    /**
     * Skips users without an id and the current user. The id is cached before the request, so
     * isFollowingUser answers true at once, whatever the server replies. The callback goes
     * straight to the bridge.
     */
    public void followUser(AppUser user, ServerBridge.Callback callback) {
        if (user.getObjectId() != null && !user.getObjectId().equals(this.user.getObjectId())) {
            cachedFriendIds.add(user.getObjectId());
            appDataBridge.followUser(AppUtils.FactAppUser(), user, callback);
        }
    }
    
    /**
     * Removes the id from the cache before the request, with no check for the current user.
     */
    public void unfollowUser(AppUser user, ServerBridge.Callback callback) {
        if (user.getObjectId() != null) {
            cachedFriendIds.remove(user.getObjectId());
            appDataBridge.unfollowUser(AppUtils.FactAppUser(), user, callback);
        }
    }

	/**
	 * Sends found contacts to the server when at least one is present; the result is only logged.
	 */
	public void trackFriends(HashSet<FriendData> foundFriends) {
		if (foundFriends.size() >= 1) {		
			appDataBridge.addFriends(foundFriends, new ServerBridge.Callback() {
		          @Override
		            public void onSuccess(Map<String, Object> userData) {
		              AppUtils.log("success");
		            }
		            
		            @Override
		            public void onFailure(Map<String, Object> userData) {
		              AppUtils.log("fail");
		            }
		        });	
		}
		
	}
	
	/**
	 * Answers from the local cache only, which holds the ids followed through followUser in this
	 * process since the last logout.
	 */
	public boolean isFollowingUser(AppUser user) {
        return (cachedFriendIds.contains(user.getObjectId()));
    }
	
	/**
	 * Answers from tagStrings once they are fetched; the first successful fetch is kept for the
	 * lifetime of this object. Empty tag strings are skipped, so art, an empty string and sky give
	 * the list art, sky.
	 */
	public void getTrendingTags(final GetStringsCallback callback) {
        if (tagStrings != null) {
        	callback.onSuccess(tagStrings);
        }
        else {
	        appDataBridge.trendingTags(user, new ServerBridge.Callback() {
	              @Override
	                public void onSuccess(Map<String, Object> userData) {
	            	  if (!userData.containsKey("jsonObjectResponse")) {
	                    callback.onFailure();
	                  }
	                  else {
	                	  try {
	                		  JSONObject obj = (JSONObject) userData.get("jsonObjectResponse");
	                		  JSONArray tagsJsonArray = obj.optJSONArray("trendingTags");
	                		  AppUtils.log("");
	                		  ArrayList<String> newTags = new ArrayList<String>();
	                		  // A response without a trendingTags array leaves tagsJsonArray null.
	                		  // The NullPointerException this causes is caught and reported as
	                		  // failure.
	                		  for (int i = 0; i < tagsJsonArray.length(); i++) {
	                			  String tagString = tagsJsonArray.optString(i);
	                			  if (tagString.length() > 0) {
	                				  newTags.add(tagString);
	                			  }
	                		  }
	                		  tagStrings = newTags;
	                		  callback.onSuccess(tagStrings);
	                	  }
	                	  catch (ClassCastException e) {
	                		  callback.onFailure();
	                	  }
	                	  catch (NullPointerException e) {
	                		  callback.onFailure();
	                	  }
	                  }
	                }
	                
	                @Override
	                public void onFailure(Map<String, Object> userData) {
	                  callback.onFailure();
	                }
	            });	
        }
    }
	
	/**
	 * Parses responseData as a JSON array of users, with no caching. Any parsing error reports
	 * failure. onSuccess runs outside the try, so exceptions it throws are not turned into a
	 * failure.
	 */
	public void findFriendsForUser(AppUser user, final GetUsersCallback callback) {
		        appDataBridge.findFriendsForUser(user, new ServerBridge.Callback() {
		              @Override
		                public void onSuccess(Map<String, Object> userData) {
		                  JSONArray jsonArray;
		                  ArrayList<AppUser> users;
		                  try {
			                  jsonArray = new JSONArray((String) userData.get("responseData"));
			                  users = AppUser.usersFromJSONArray(jsonArray);
		                  }
		                  catch (Exception e) {
		                	  callback.onFailure();
		                	  return;
		                  }
		                  callback.onSuccess(users);
		                }
		                
		                @Override
		                public void onFailure(Map<String, Object> userData) {
		                  callback.onFailure();
		                }
		            });	
	    }
	
	/**
	 * Answers from friendsList when it is cached. Otherwise it builds the list from the friends
	 * array; a missing array gives an empty list, which is cached as well.
	 */
	public void getAllFriends(AppUser user, final GetUsersCallback callback) {
        if (friendsList != null) {
        	callback.onSuccess(friendsList);
        }
        else {
	        appDataBridge.allFriends(user, new ServerBridge.Callback() {
	              @Override
	                public void onSuccess(Map<String, Object> userData) {
	            	  if (!userData.containsKey("jsonObjectResponse")) {
	                    callback.onFailure();
	                  }
	                  else {
	                	  AppUtils.log("success");
	                	  try {
		                	  JSONObject jsonObjectResp = (JSONObject) userData.get("jsonObjectResponse");
		                	  JSONArray friendsJsonArray = jsonObjectResp.optJSONArray("friends");
		                	  friendsList = new ArrayList<AppUser>();
		                	  
		                	  if (friendsJsonArray != null) {
			                	  for (int h = 0; h < friendsJsonArray.length(); h++) {
			                		  AppUser aUser = new AppUser();
			                		  
			                		  JSONObject object = friendsJsonArray.optJSONObject(h);
			                		  
			                		  if (object != null) {
			                			  String userID = object.optString("id", null);
			                			  // Entries without an id are skipped.
			                			  if (userID != null) {
				                			  aUser.setObjectId(userID);
				                			  
				                			  String name = object.optString("name");
				                			  aUser.setName(name);
				                			  
				                			  String thumbUrlString = object.optString("thumb_url");
				                			  
				                			  // A missing thumb_url gives an empty string, which
				                			  // new URL rejects. The error is logged and the
				                			  // friend is still added, without a picture URL.
				                			  try {
												aUser.setProfilePictureUrl(new URL(thumbUrlString));
											} catch (MalformedURLException e) {
												AppUtils.log(e.getLocalizedMessage());
											}
				                			  friendsList.add(aUser);
			                			  }
			                			
			                		  }
			                	  }
		                	  
		                	  }
		                	  
		                	  callback.onSuccess(friendsList);
	                	  }
	                	  catch (ClassCastException e) {
	                		  callback.onFailure();
	                	  }

	                  }
	                }
	                
	                @Override
	                public void onFailure(Map<String, Object> userData) {
	                  AppUtils.log("fail");
	                  callback.onFailure();
	                }
	            });	
        }
    }

	public boolean isNeedToShowHint() {
		return needToShowHint;
	}

	public void setNeedToShowHint(boolean needToShowHint) {
		this.needToShowHint = needToShowHint;
	}
	
	
	public boolean isPlaybackMuted() {
		return playbackMuted;
	}

	public void setPlaybackMuted(boolean playbackMuted) {
		this.playbackMuted = playbackMuted;
	}
	
	public TumblrController getTumblrController() {
		if (tumblrController == null) {
			tumblrController = TumblrController.getInstance();
		}
		return tumblrController;
	}

	public long getTimeOfLastLike() {
		return timeOfLastLike;
	}

	public void setTimeOfLastLike(long timeOfLastLike) {
		this.timeOfLastLike = timeOfLastLike;
	}

	public long getTimeOfLastRepost() {
		return timeOfLastRepost;
	}

	public void setTimeOfLastRepost(long timeOfLastRepost) {
		this.timeOfLastRepost = timeOfLastRepost;
	}

	public long getTimeOfLastComment() {
		return timeOfLastComment;
	}

	public void setTimeOfLastComment(long timeOfLastComment) {
		this.timeOfLastComment = timeOfLastComment;
	}

    public long getTimeOfLastCreation() {
        return timeOfLastCreation;
    }

    public void setTimeOfLastCreation(long timeOfLastCreation) {
        this.timeOfLastCreation = timeOfLastCreation;
    }
	
	public long getTimeOfLastFriendNotificationIgnore() {
		return timeOfLastFriendNotificationIgnore;
	}
	
	public void setTimeOfLastFriendNotificationIgnore(long time) {
		timeOfLastFriendNotificationIgnore = time;
	}

	/**
	 * Parses responseData as an object whose friends array lists users, removes the current user
	 * and returns the rest. Any exception, including getJSONArray finding no friends array, goes
	 * to this callback's own onFailure, so getUsersCallback receives a single failure.
	 */
	public void getTwitterFriends(final AppUser appUser, final String twitter_id, final boolean only_quavoria,
        final GetUsersCallback getUsersCallback) {
	    appDataBridge.twitterFriends(AppUtils.FactAppUser(), twitter_id, only_quavoria, new ServerBridge.Callback() {
	      @Override
	        public void onSuccess(Map<String, Object> userData) {
            AppUtils.log("found twitter friends");
	          try {
	            String responseData = userData.get("responseData").toString();
	            JSONObject responseObj = new JSONObject(responseData);
	            JSONArray friendsArray = responseObj.getJSONArray("friends");
	            ArrayList<AppUser> currentUserList = AppUser.usersFromJSONArray(friendsArray);
	            AppUtils.stripCurrentUserFromList(currentUserList);
	            getUsersCallback.onSuccess(currentUserList);
	          } catch (Exception e) {
	            onFailure(userData);
	          }
	        }
	        
	        @Override
	        public void onFailure(Map<String, Object> userData) {
	          getUsersCallback.onFailure();
            AppUtils.log("failed to find twitter friends");
	        }
	    });
  	}
	
	/**
	 * Same parsing and failure path as getTwitterFriends, for the email lookup.
	 */
	public void getEmailFriends(final AppUser appUser, final String email, final boolean only_quavoria,
	        final GetUsersCallback getUsersCallback) {
	    appDataBridge.emailFriends(AppUtils.FactAppUser(), email, only_quavoria, new ServerBridge.Callback() {
	      @Override
	        public void onSuccess(Map<String, Object> userData) {
              AppUtils.log("found twitter friends");
	          try {
	            String responseData = userData.get("responseData").toString();
	            JSONObject responseObj = new JSONObject(responseData);
	            JSONArray friendsArray = responseObj.getJSONArray("friends");
	            ArrayList<AppUser> currentUserList = AppUser.usersFromJSONArray(friendsArray);
	            AppUtils.stripCurrentUserFromList(currentUserList);
	            getUsersCallback.onSuccess(currentUserList);
	          } catch (Exception e) {
	            onFailure(userData);
	          }
	        }
	        
	        @Override
	        public void onFailure(Map<String, Object> userData) {
	          getUsersCallback.onFailure();
              AppUtils.log("failed to find twitter friends");
	        }
	    });
  	}

	/**
	 * Same parsing and failure path as getTwitterFriends, for the Facebook lookup.
	 */
	public void getFacebookFriends(final AppUser appUser, final String email, final boolean only_quavoria,
	        final GetUsersCallback getUsersCallback) {
	    appDataBridge.facebookFriends(AppUtils.FactAppUser(), email, only_quavoria, new ServerBridge.Callback() {
	      @Override
	        public void onSuccess(Map<String, Object> userData) {
              AppUtils.log("found twitter friends");
	          try {
	            String responseData = userData.get("responseData").toString();
	            JSONObject responseObj = new JSONObject(responseData);
	            JSONArray friendsArray = responseObj.getJSONArray("friends");
	            ArrayList<AppUser> currentUserList = AppUser.usersFromJSONArray(friendsArray);
	            AppUtils.stripCurrentUserFromList(currentUserList);
	            getUsersCallback.onSuccess(currentUserList);
	          } catch (Exception e) {
	            onFailure(userData);
	          }
	        }
	        
	        @Override
	        public void onFailure(Map<String, Object> userData) {
	          getUsersCallback.onFailure();
              AppUtils.log("failed to find twitter friends");
	        }
	    });
  	}

    public String getLastSeenCineInHomeFeed() {
        return lastSeenCineInHomeFeed;
    }

    public void setLastSeenCineInHomeFeed(String lastSeenCineInHomeFeed) {
        this.lastSeenCineInHomeFeed = lastSeenCineInHomeFeed;
    }



	public boolean isStartInCapture() {
		// True only when the phone is ARM, the start-in-capture switch is enabled in Tweakables
		// and the stored preference is set; the preference alone is not enough.
		return QuavoriaApplication.PHONE_IS_ARM && Tweakables.SHOW_START_IN_CAPTURE_SWITCH && startInCapture;
	}

	public void setStartInCapture(boolean startInCapture) {
		this.startInCapture = startInCapture;
	}
}
