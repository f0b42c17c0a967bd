/*
 * Supplies the comments on the wall between the signed-in user and one other user, backed by
 * ServerBridge wall-post calls. Each call passes both users. On success it updates the inherited
 * comments list from the response map before invoking the caller's callback; on failure it only
 * forwards to the callback. refresh replaces the whole list with the server's dialog, while add
 * appends one entry and remove deletes one.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.coredata.ServerBridge;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCommentsDataSource extends CommentsDataSource {

	/**
	 * Owner of the wall; the signed-in user is read from AppUtils.FactAppUser on each call.
	 */
	private AppUser otherUser;
	private ServerBridge bridge;

	private void initWithOtherUser(AppUser otherUser) {
		this.otherUser = otherUser;
		this.bridge = ServerBridge.bridge();
	}

	public UserCommentsDataSource(AppUser otherUser) {
		initWithOtherUser(otherUser);
	}

	public AppUser getOtherUser() {
		return this.otherUser;
	}

	// protocol methods.
	@Override
	public void addComment(Comment comment, SharingOptions sharingOptions, final Callback callback) {
		// The response map must carry the posted comment and the raw JSON response; the list is
		// updated before the callback, so the caller already sees the new entry.
		bridge.addWallPostForOwner(this.otherUser, comment, AppUtils.FactAppUser(), new ServerBridge.Callback() {
            @Override
            public void onSuccess(Map<String, Object> data)
            {
                addWallpostDidSucceedForUserData(data);
                callback.onSuccess();
            }

			@Override
			public void onFailure(Map<String, Object> data) {
				callback.onFailure();
			};
        });
	}

	@Override
	public void removeComment(Comment comment, final Callback callback) {
		// Without a server id there is nothing to delete: no request is made and neither callback
		// is invoked.
		if (comment.objectId != null) {
			bridge.deleteWallPostForOwner(this.otherUser, comment, AppUtils.FactAppUser(), new ServerBridge.Callback() {
                @Override
                public void onSuccess(Map<String, Object> data)
                {
                    deleteWallpostDidSucceedForUserData(data);
                    callback.onSuccess();
                }

				@Override
				public void onFailure(Map<String, Object> data) {
					callback.onFailure();
				}
			});
		}
	}

	@Override
	public boolean canRemoveComment(Comment comment) {
		// True only for a saved comment written by the signed-in user, or when the signed-in user
		// owns this wall; for example, user A on B's wall can delete A's own posts but not B's,
		// while B can delete both.
		return comment.objectId != null
				&& (comment.commenter.getObjectId().equals(AppUtils.FactAppUser().getObjectId()) == true || this.otherUser
						.getObjectId().equals(AppUtils.FactAppUser().getObjectId()) == true);
	}

	@Override
	public void refresh(final CommentsDataSource.Callback callback) {
		bridge.getDialogForTargetUser(this.otherUser, AppUtils.FactAppUser(), new ServerBridge.Callback() {

            @Override
            public void onSuccess(Map<String, Object> userData)
            {
                getDialogDidSucceedForUserData(userData);
                callback.onSuccess();
            }

			@Override
			public void onFailure(Map<String, Object> userData) {
				callback.onFailure();
			}
		});
	}

	@Override
	public boolean supportsReplies() {
		return false;
	}

	private void addWallpostDidSucceedForUserData(Map<String, Object> wallpostData) {
		Comment comment = (Comment)wallpostData.get("comment"); 
		JSONObject wpJson = ((JSONObject)wallpostData.get("jsonObjectResponse")).optJSONObject("wallpost");
		// The list changes only when both the comment and the wallpost object are present;
		// optString returns null when the response lacks an id.
		if (comment != null && wpJson != null) {
			comment.objectId = wpJson.optString("id", null);
			// Appends to a copy and swaps the field, so the previous list object is not modified.
			ArrayList<Comment> newComments = new ArrayList<Comment>(this.comments);
			newComments.add(comment);
			this.comments = newComments;
		}
	}

	private void deleteWallpostDidSucceedForUserData(Map<String, Object> payload) {
		Comment comment = (Comment)payload.get("comment");
		if (comment != null) {
			// List.remove finds the entry through Comment's equals, and the list is changed in
			// place.
			this.comments.remove(comment);
		}
	}

	private void getDialogDidSucceedForUserData(Map<String, Object> data) {
	    // The response must contain a comments array; each entry gets as its author the user
	    // matching its user_id, either the signed-in user or otherUser.
	    JSONArray array = ((JSONObject)data.get("jsonObjectResponse")).optJSONArray("comments");
	    ArrayList<Comment> comments = new ArrayList<Comment>(array.length());
	    for (int i = 0; i < array.length(); i++) {
	        Comment comment;
	        JSONObject jsonDict = array.optJSONObject(i);
	        String userObjectId = jsonDict.optString("user_id");
	        if (userObjectId.equals(AppUtils.FactAppUser().getObjectId())) {
	            comment = Comment.commentFromJSON(jsonDict, AppUtils.FactAppUser());
	        } else if (userObjectId.equals(this.otherUser.getObjectId())) {
	            comment = Comment.commentFromJSON(jsonDict, this.otherUser);
	        } else {
	            // Entries from any third user are skipped, so the list holds only the two-party
	            // dialog, in server order.
	            comment = null;
	        }
	        if (comment != null) {
	            comments.add(comment);
	        }
	    }
	    this.comments = comments;
	};
}
