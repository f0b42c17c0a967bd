/*
 * Shows a direct-message thread with one other user as a list of comments, with a text box for
 * replies. newInstance hands in the data source; onCreateView inflates or reuses the layout, fills
 * the adapter with a copy of the cached comments and asks the data source to refresh. Posting a
 * message and each refresh share one callback, which clears the adapter, refills it from the data
 * source and scrolls to the newest comment.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CommentsDataSource;
import com.quavoria.main.R;
import com.quavoria.main.UserCommentsDataSource;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.landing.NestedFragmentActivity;

import java.util.ArrayList;

public class DirectMessageFragment extends Fragment 
{
    ListView commentsListView = null;
    DMAdapter commentsAdapter = null;
    EditText commentTextEdit = null;
    Button postCommentButton = null;
    
    private View mContent ;    
    /**
     * Assigned only through newInstance, before any view is created; onCreateView and the callback
     * both read it.
     */
    private UserCommentsDataSource dataSource;
    
	public static DirectMessageFragment newInstance(AppUser user, CommentFragment.CommentFragmentDelegate delegate) {
		DirectMessageFragment f = new DirectMessageFragment();
		f.setDataSource(new UserCommentsDataSource(user));
		return f;
	}
	
	private void setDataSource(UserCommentsDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) 
    {
        // The inflated view is kept across calls. On reuse it is first detached from its previous
        // parent, because a view may belong to only one parent.
        if (mContent == null)
        {
        	mContent = inf.inflate(R.layout.comment_fragment,  container, false);
	    }
	    else 
	    {
	        ((ViewGroup)mContent.getParent()).removeView(mContent);
	    }	        
        
        commentsListView = (ListView)mContent.findViewById(R.id.ListView_comments);
		// The adapter wraps a copy of the data source's comment list, which the callback refills.
		commentsAdapter = new  DMAdapter(getActivity().getApplicationContext(), R.layout.comment_row, new ArrayList<Comment>(dataSource.getComments()));        
        
        // The progress indicator stays on until commentCallback.onSuccess turns it off.
        setProgressbarVisibility(true);
        dataSource.refresh(commentCallback);
        commentsListView.setAdapter(commentsAdapter);
        commentTextEdit = (EditText)mContent.findViewById(R.id.editText_Comment);
        // The hint is formatted with the other participant's name taken from the data source.
        commentTextEdit.setHint(this.getString(R.string.directMessageEditTextHint, dataSource.getOtherUser().getName()));

        postCommentButton = (Button)mContent.findViewById(R.id.btn_send_comment);
        postCommentButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				postComment();
			}
        });
        
		//hide keyboard in case was on
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentsListView.getWindowToken(), 0);
        return mContent;
    }
 
	/**
	 * Catches the NullPointerException raised when getActivity() returns null because the fragment
	 * is not attached, and logs it.
	 */
	public void setProgressbarVisibility(boolean visible)
	{
		try
		{
			getActivity().setProgressBarIndeterminateVisibility(visible);
		}
		catch(NullPointerException e)
		{
			if (null != e) AppUtils.log(e.getMessage());
		}
	}
	
	
   	protected void postComment() 
   	{
		String strComment= commentTextEdit.getText().toString();
		// Empty input posts nothing.
		if (strComment.length()>0)
		{
			//show progres bar
			setProgressbarVisibility(true);
			
			// The box is cleared before the post completes; the text survives in strComment.
			commentTextEdit.getText().clear();
			
			Comment comment = Comment.commentWithCommenter(AppUtils.FactAppUser());
			comment.commenter = AppUtils.FactAppUser();
			comment.text = strComment;
			
			// Uses the same callback as refresh, so a successful post redraws the whole thread
			// from the data source.
			dataSource.addComment(comment, null, commentCallback);
			
			//hide keyboard in case was on
			AppUtils.hideKeyboard(getActivity());
		}
	}
	
	CommentsDataSource.Callback commentCallback =  new CommentsDataSource.Callback()
	{
		public void onSuccess() 
		{
			//re populate comments list
			commentsAdapter.clear();
			// The adapter is refilled from the data source rather than appended to, so comments
			// never appear twice; selecting the last index afterwards scrolls to the newest one.
			commentsAdapter.addAll(dataSource.getComments());
			
			setProgressbarVisibility(false);
			
			//Scroll down to last comment
			commentsListView.setSelection(commentsAdapter.getCount() - 1);
		}
		public void onFailure() { }
	};
	

	public class DMAdapter extends ArrayAdapter<Comment> implements CommentRow.CommentRowListener
	{
		ArrayList<Comment> comments=null;
		public DMAdapter(Context context, int textViewResourceId, ArrayList<Comment> comments) 
		{
			super(context, textViewResourceId, comments);
			
			this.comments = comments;
		}
	
		@Override
		public int getCount()
		{
			// Reports zero rows when the list is null.
			return(null!=comments) ? comments.size(): 0; 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused as they are; the listener is attached only when a row is
			// first created.
			CommentRow v = (CommentRow)convertView;
			
			if (v == null) 
			{
				v = new CommentRow(getContext());
				v.setListener(this);
			}
			
			Comment comment = comments.get(position);
			v.setComment(comment);
			
			return v;
		}
		
		@Override
		public void onClickUser(AppUser user)
		{
			//hide keyboard in case was on
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentsListView.getWindowToken(), 0);
			
			// Opens the tapped user's profile as a nested fragment; the cast requires the host
			// activity to be a NestedFragmentActivity.
			ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(user);
			((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
		}

		@Override
		public void onClickTag(Comment.Tag tag){
			
		}
		
		@Override
		public void onClickReply(String strUserName) {
			
		}
	}	
}
