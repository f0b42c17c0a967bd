/*
 * Holds the user's push notification switches and keeps them in step with the server, one request
 * at a time. updateState blocks overlapping requests, and needsToUpdate marks local edits that
 * have not been sent yet. syncWithServer fetches remote values only when nothing is pending;
 * otherwise it sends the local values through updateServer. Replies are merged into the switches
 * by showPushSettingsDidSucceedForUserData, and the app data is saved after each reply that is
 * applied.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.ServerBridge;
import com.google.gson.annotations.Expose;

import java.util.Map;

import org.json.JSONObject;

public class PushSettings {

	public interface Callback{
		public void onSuccess();
		public void onFailure();
	}
	
	public enum PushSettingsUpdateState
    {
		IDLE,
		SYNCING,
        UPDATING
    }
	
	private PushSettingsUpdateState updateState = PushSettingsUpdateState.IDLE;

	/**
	 * Set by updateServer and by a failed update, and cleared when the values go out.
	 */
	@Expose private boolean needsToUpdate = false;
	@Expose private boolean creationsEnabled = true;
	@Expose private boolean likesEnabled = true;
	@Expose private boolean repostsEnabled = true;
	@Expose private boolean commentsEnabled = true;
	@Expose private boolean followsEnabled = true;
	
	private ServerBridge bridge = ServerBridge.bridge();
	
	/**
	 * False only when all five categories are off.
	 */
	public boolean areAnyEnabled(){
		return creationsEnabled || likesEnabled || repostsEnabled || commentsEnabled || followsEnabled;
	}

	public boolean isCreationsEnabled() {
		return creationsEnabled;
	}

	public void setCreationsEnabled(boolean creationsEnabled) {
		this.creationsEnabled = creationsEnabled;
	}

	public boolean isLikesEnabled() {
		return likesEnabled;
	}

	public void setLikesEnabled(boolean likesEnabled) {
		this.likesEnabled = likesEnabled;
	}

	public boolean isRepostsEnabled() {
		return repostsEnabled;
	}

	public void setRepostsEnabled(boolean repostsEnabled) {
		this.repostsEnabled = repostsEnabled;
	}

	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}

	public void setCommentsEnabled(boolean commentsEnabled) {
		this.commentsEnabled = commentsEnabled;
	}

	public boolean isFollowsEnabled() {
		return followsEnabled;
	}

	public void setFollowsEnabled(boolean followsEnabled) {
		this.followsEnabled = followsEnabled;
	}
	
	/**
	 * Asks the bridge to cancel only while a request is in flight.
	 */
	public void cancelCurrentRequests() {
        if (updateState != PushSettingsUpdateState.IDLE) {
            bridge.cancelAll();
        }
    }

    /**
     * When busy, the call fails at once and is not queued, so the caller must retry later.
     */
    public void syncWithServer(final Callback callback) {
        if (updateState != PushSettingsUpdateState.IDLE) {
            // already syncing or updating, so notify user.
            callback.onFailure();
            return;
        }
        else if (needsToUpdate) {
            // That means that something has changed on local machine, so we should send push settings
            // to server so, change will persists.
            updateServer(callback);
            return;
        }
       
        // Fetch path: the state stays SYNCING until either reply sets it back to IDLE.
        updateState = PushSettingsUpdateState.SYNCING;
       
        bridge.showPushSettings( new ServerBridge.Callback() {
        	@Override
			public void onSuccess(Map<String, Object> userData) { 
                // Edits recorded while the fetch was in flight win over the fetched values.
                if (!needsToUpdate) showPushSettingsDidSucceedForUserData(userData);
                updateState = PushSettingsUpdateState.IDLE;
                callback.onSuccess();
            }       

			@Override
			public void onFailure(Map<String, Object> userData) {
                updateState = PushSettingsUpdateState.IDLE;
                callback.onFailure();
            }
        });    	
    }
    
    /**
     * needsToUpdate is set before the busy check, so an edit made during another request is kept
     * and sent by the next sync or update.
     */
    public void updateServer(final Callback callback) {
        needsToUpdate = true;

        if (updateState != PushSettingsUpdateState.IDLE) {
              // already syncing or updating, but at least changes are recorded.
            callback.onFailure();
            return;
        }
        
        updateState = PushSettingsUpdateState.UPDATING;
        // Cleared as the values go out, so an edit recorded while they are in flight stays pending.
        needsToUpdate = false;
       
        bridge.updatePushSettings(this,  new ServerBridge.Callback() {
        	@Override
			public void onSuccess(Map<String, Object> userData) { 
				// Edits recorded while the update was in flight win over the reply.
				if (!needsToUpdate) showPushSettingsDidSucceedForUserData(userData);
				updateState = PushSettingsUpdateState.IDLE;
				// Saves again so that the sent values persist even when the reply was skipped
				// because of newer edits.
				AppUtils.FactAppData().save();
				callback.onSuccess();
            }       

			@Override
			public void onFailure(Map<String, Object> userData) {
                // Set again, so a failed update is retried on the next sync.
                needsToUpdate = true;
                updateState = PushSettingsUpdateState.IDLE;
                callback.onFailure();
            }
        });     
    }
    
    private void showPushSettingsDidSucceedForUserData(Map<String, Object> userData){
    	// Each key is applied only if present, so missing keys keep their current value. A present
    	// value counts as on unless it reads as 0, and a non-numeric value reads as 1. Example:
    	// likes_enabled 0 turns likes off, while 1 or 2 turns it on.
    	JSONObject jsonObjectResp = (JSONObject)AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
        if(jsonObjectResp !=null){
            int number;
            if(jsonObjectResp.has("creations_enabled")){
            	number = jsonObjectResp.optInt("creations_enabled", 1);
            	creationsEnabled = number!=0;
            }
            
            if(jsonObjectResp.has("likes_enabled")){
            	number = jsonObjectResp.optInt("likes_enabled", 1);
            	likesEnabled = number!=0;
            }
            if(jsonObjectResp.has("reposts_enabled")){
            	number = jsonObjectResp.optInt("reposts_enabled", 1);
            	repostsEnabled = number!=0;
            }
            if(jsonObjectResp.has("comments_enabled")){
            	number = jsonObjectResp.optInt("comments_enabled", 1);
            	commentsEnabled = number!=0;
            }
            if(jsonObjectResp.has("follows_enabled")){
            	number = jsonObjectResp.optInt("follows_enabled", 1);
            	followsEnabled = number!=0;
            }
         }
         // Saved even when the response held no JSON object.
         AppUtils.FactAppData().save();
    }
}
