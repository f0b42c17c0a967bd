/*
 * Holds a list of Comment objects exposed by getComments. As shown, addComment, removeComment and
 * refresh leave the list unchanged and never call their callback; canRemoveComment always returns
 * false and supportsReplies always returns true.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.Comment;

import java.util.ArrayList;

public class CommentsDataSource {
	
	protected ArrayList<Comment> comments = new ArrayList<Comment>();
	
	public interface Callback
	{
		public void onSuccess();
		public void onFailure();
	}
	
	public void addComment(Comment comment, SharingOptions sharingOptions, Callback callback)
	{
		
	}
	
	public void removeComment(Comment comment, Callback callback)
	{
		
	}
	
	public boolean canRemoveComment(Comment comment)
	{
		return false;
	}
	
	public void refresh(Callback callback)
	{
		
	}
	
	public boolean supportsReplies()
	{
		return true;
	}
	
	public ArrayList<Comment> getComments()
	{
		return comments;
	}

}
