/*
 * Shows the comments of one cinemagraph, lets the user type and post a new comment, and swaps the
 * list to a filtered list of users while the cursor sits inside an "@" mention. newInstance stores
 * the cinemagraph and delegate before any view exists, and setCinemagraph fills commentsList and
 * may ask AppData for a fresh copy, which arrives through appDataDelegate. onCreate loads friends
 * asynchronously and builds usersAdapter from friends plus commenters. The text watcher switches
 * the one ListView between commentsAdapter and usersAdapter, and a tap on a user splices that name
 * into the edit text. Posting hands the comment to the delegate, then pops this fragment from its
 * NestedFragmentActivity.
 */
package com.quavoria.main.feedreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppDataDelegate;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.CineLocations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentFragment extends Fragment {
	
	private static final String TAG = "CommentFragment";
	
	/**
	 * Receives each posted comment; postComment always passes null for replyTo.
	 */
	public static interface CommentFragmentDelegate {
		public void onCommented(Cinemagraph cine, Comment comment, Comment replyTo);
	}
		
	/**
	 * Selects which adapter the shared ListView shows; only onTextChanged changes it.
	 */
	public static enum CommentState {
        LIST_COMMENTS,   // List all comments
        LIST_USERS      // List friends.
    }
	
	private View mContent;
	ListView commentsListView = null;
	CommentsAdapter commentsAdapter = null;
	UsersAdapter usersAdapter = null;
	ArrayList<Comment> commentsList = new ArrayList<Comment>();
	Button postCommentButton = null;
	EditText commentTextEdit = null;
	CommentState commentState = CommentState.LIST_COMMENTS;
	/**
	 * Start and end, end exclusive, of the mention text typed after "@": start is one past the
	 * "@", end is the next space or "@" after the cursor, or the text end. Both are reset to 0
	 * when no mention is active, and userListCallback reads them to splice in a name.
	 */
	int userReferencePosition[] = new int[2];
	/**
	 * friends comes from the server, or is null if that load fails; userList is friends plus each
	 * distinct commenter; reducedUserList is the backing list of usersAdapter, which the mention
	 * filter empties and refills.
	 */
	List<AppUser> friends;
	List<AppUser> userList;
	List<AppUser> reducedUserList;
	Cinemagraph currentCine = null;
    CommentFragmentDelegate delegate;
	
	/**
	 * The cinemagraph must be non-null, since setCinemagraph reads its comments at once. Both
	 * values live only in fields; nothing is put in the fragment's arguments.
	 */
	public static CommentFragment newInstance(Cinemagraph cine, CommentFragmentDelegate delegate) {
		CommentFragment f = new CommentFragment();
		f.setCinemagraph(cine);
		f.setDelegate(delegate);
		return f;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Both outcomes build the lists the same way; on failure friends is null, so userList
		// holds only the commenters already in commentsList. usersAdapter stays null until this
		// returns, and onTextChanged keeps the comment list until then. A NullPointerException
		// here, for example when getActivity() returns null, is logged and leaves usersAdapter
		// null.
		AppUtils.FactAppData().getAllFriends(AppUtils.FactAppUser(), new AppData.GetUsersCallback() {
			
			@Override
			public void onSuccess(ArrayList<AppUser> users) {
				CommentFragment.this.friends = users;
				CommentFragment.this.userList = makeUserList(CommentFragment.this.friends, commentsList);
				// A separate copy is needed because usersAdapter.clear() empties its own backing
				// list, and userList must stay whole as the source for filtering.
				CommentFragment.this.reducedUserList = new ArrayList<AppUser>();
                CommentFragment.this.reducedUserList.addAll(CommentFragment.this.userList);
	            
                try {
					CommentFragment.this.usersAdapter = 
                			new UsersAdapter( CommentFragment.this.getActivity().getApplicationContext(),
								R.layout.people_item_simple,
                    			CommentFragment.this.reducedUserList,
                    			userListCallback
                			);
                } catch (NullPointerException e) {
                	if (e != null) {
                		AppUtils.log(e.getMessage());
                	}
                }

			}
			
			@Override
			public void onFailure() {
				CommentFragment.this.friends = null;
				CommentFragment.this.userList = makeUserList(CommentFragment.this.friends, commentsList);
				CommentFragment.this.reducedUserList = new ArrayList<AppUser>();
                CommentFragment.this.reducedUserList.addAll(CommentFragment.this.userList);
	            
                try {
					CommentFragment.this.usersAdapter = 
                			new UsersAdapter( CommentFragment.this.getActivity().getApplicationContext(),
								R.layout.people_item_simple,
                    			CommentFragment.this.reducedUserList,
                    			userListCallback
                			);
                } catch (NullPointerException e) {
                	if (e != null) {
                		AppUtils.log(e.getMessage());
                	}
                }
				
			}
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedstate) {
		// Added on every view creation and removed only in onDestroy; setCinemagraph may already
		// have added it before any view existed.
		AppUtils.FactAppData().addDelegate(appDataDelegate);
		
		setHasOptionsMenu(true);	
		
		// The inflated view is kept across view re-creation, so the second and later calls return
		// the same tree after taking it out of its old parent.
		if (mContent == null)
		    mContent = inflater.inflate(R.layout.comment_fragment, container, false);
		else {
			// re-use the existing view, detaching it from its old parent
		    ((ViewGroup)mContent.getParent()).removeView(mContent);
		}
		
		commentsListView = (ListView)mContent.findViewById(R.id.ListView_comments);
		// A new adapter over the same commentsList each time, so changes made by appDataDelegate
		// show once it calls notifyDataSetChanged.
		commentsAdapter = new CommentsAdapter(getActivity().getApplicationContext(), 
				R.layout.comment_row, 
				commentsList
				);
		commentsListView.setAdapter(commentsAdapter);
		
        commentTextEdit = (EditText)mContent.findViewById(R.id.editText_Comment);
        commentTextEdit.addTextChangedListener(textChangedListener);
        
        postCommentButton = (Button)mContent.findViewById(R.id.btn_send_comment);
        postCommentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postComment();
				
			}
		});
        
        // The empty listener consumes taps on the list container so they do not reach views behind
        // this fragment.
        FrameLayout listViewContainer = (FrameLayout)mContent.findViewById(R.id.ListView_container);
        listViewContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// eat input to prevent touch/clicks in bg.
				
			}
		});
		
		
		return mContent;
	}
	
	/**
	 * Empty text does nothing and the fragment stays. Otherwise textXML is built by resolving
	 * mentions against userList, the comment goes to the delegate, and the fragment is closed;
	 * with no delegate it is closed without posting. The host activity must be a
	 * NestedFragmentActivity or the cast throws.
	 */
	public void postComment() {
		String strComment = commentTextEdit.getText().toString();
		if (strComment.length()>0) {
			
			if (delegate!=null) {
				Comment comment = Comment.commentWithCommenter(AppUtils.FactAppUser());
				comment.text = strComment;
				comment.textXML =  Comment.makeReferencedText(strComment,userList);
				delegate.onCommented(currentCine, comment, null);
				
			}
			
			NestedFragmentActivity activity = (NestedFragmentActivity)getActivity();
			activity.removeNestedFragment();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppUtils.hideKeyboard(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		postCommentButton.requestFocus();
		
		// hide the soft keyboard after focus has moved to the send button
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentsListView.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	@Override
	public void onDestroy() {
		// Removed in onDestroy rather than onDestroyView, so updates can still reach the adapters
		// while no view exists.
		AppUtils.FactAppData().removeDelegate(appDataDelegate);
		super.onDestroy();
	}
	
	private TextWatcher textChangedListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String str = s.toString();
			CommentState newState = null;
			
			// only a collapsed cursor (no selection) can start a user reference
			final int selectionStart = commentTextEdit.getSelectionStart();
			final int selectionEnd = commentTextEdit.getSelectionEnd();
			
			if (selectionStart == selectionEnd &&
				str.length()!=0) {
				int startSpacePos, startRefPos;
			
				// The mention ends at whichever comes first to the right of the cursor: the next
				// space or the next "@".
				int endSpacePos = str.indexOf(' ', selectionStart);  // 1st ' '
				if (endSpacePos < 0)
					endSpacePos = str.length();
				int endRefPos = str.indexOf('@', selectionStart);  // 1st '@'
				if (endRefPos < 0)
					endRefPos = str.length();
				startSpacePos = startRefPos = -1;
				if (selectionStart > 0) {   // position of 1-st char
					startSpacePos = str.lastIndexOf(' ', selectionStart-1);   // last ' ' on left
					if (startSpacePos < 0)
						startSpacePos = 0;
					// Remaining part after referencePosition is mask to select user.
					startRefPos = str.lastIndexOf('@', selectionStart-1);  // last '@' on left
				}
				// It only counts as a mention when no space comes after the "@" on the left. If
				// the "@" is the first character, startSpacePos falls back to 0, which still
				// satisfies startRefPos >= startSpacePos. Until the friends callback has built
				// usersAdapter the list stays on the comments.
				if (startRefPos >= 0 &&
					startSpacePos <= startRefPos && usersAdapter != null) {
					newState = CommentState.LIST_USERS;
	 				
					// By default references positions are zeroed. Set correct position.
					userReferencePosition[0] = startRefPos+1;
					userReferencePosition[1] = Math.min(endRefPos, endSpacePos);
					
					// Filter "users" list.
					final String mask = str.substring(userReferencePosition[0], userReferencePosition[1]).toUpperCase(Locale.US);
					// The filter is a case-insensitive prefix match in Locale.US on the full name.
					usersAdapter.clear();
					long time = System.currentTimeMillis();
					for (AppUser user : userList) {
						if (user.getName().toUpperCase(Locale.US).startsWith(mask)) {
							usersAdapter.add(user);
						}
					}
					long time_delta = System.currentTimeMillis() - time;
					Log.d(TAG, "Search time - " + Long.toString(time_delta)
							+"; users all - " + userList.size()
							+"; users filtered - " + reducedUserList.size());
					
				}
				else {
					newState = CommentState.LIST_COMMENTS;
				}
			}
			else {
 				newState = CommentState.LIST_COMMENTS;
				
 				// Reset referencePositions.
 				userReferencePosition[0] = 0;
 				userReferencePosition[1] = 0;
			}
			// The adapter is swapped only on a change of state, so typing within a mention only
			// refilters the users list in place.
			if (newState != commentState) {
				commentState = newState;
				switch (commentState) {
				case LIST_COMMENTS:
					commentsListView.setAdapter(commentsAdapter);
					break;
				case LIST_USERS:
					commentsListView.setAdapter(usersAdapter);
					break;
				}
			}
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
	
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};
	
	/**
	 * Each row is a CommentRow, and this adapter is its listener, so taps on a name, tag or avatar
	 * open nested fragments. getCount reads the shared commentsList directly.
	 */
	public class CommentsAdapter extends ArrayAdapter<Comment> implements CommentRow.CommentRowListener {
        ArrayList<Comment> comments = null;

        public CommentsAdapter(Context context, int textViewResourceId,
                ArrayList<Comment> comments) {
            super(context, textViewResourceId, comments);
            this.comments = comments;
        }
        
        @Override
        public int getCount() {
        	return comments!=null ? comments.size() : 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            CommentRow commentView = (CommentRow)convertView;
            // Only newly created rows get the listener; a recycled row keeps the one it already
            // has.
            if (commentView == null) {
            	commentView = new CommentRow(getActivity());
            	commentView.setListener(this);
            }
            Comment comment = comments.get(pos);
            commentView.setComment(comment);
        
            return commentView;
        }

		@Override
		public void onClickReply(String commenter) {
            commentTextEdit.setText(commenter);
        	int position = commentTextEdit.length();
        	commentTextEdit.setSelection(position);
		}

		@Override
		public void onClickTag(com.quavoria.main.coredata.Comment.Tag tag) {
			// A Reference opens that user's profile and any other tag opens a search for its text,
			// each after hiding the keyboard; a null tag matches neither test and nothing happens.
			if (tag instanceof Comment.Reference) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentsListView.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    
				ProfileFeedFragment profileFragment = ProfileFeedFragment.newInstance(((Comment.Reference)tag).user);
				NestedFragmentActivity activity = (NestedFragmentActivity)getActivity();
				activity.addNestedFragment(profileFragment);				
			}
			else if (tag instanceof Comment.Tag) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentsListView.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					
				SearchFeedFragment searchFragment = SearchFeedFragment.newInstance(tag.text);
				NestedFragmentActivity activity = (NestedFragmentActivity)getActivity();
				activity.addNestedFragment(searchFragment);

			}
		}

		@Override
		public void onClickUser(AppUser user) {
			// hide keyboard
            InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentsListView.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
				
			ProfileFeedFragment profileFragment = ProfileFeedFragment.newInstance(user);
			NestedFragmentActivity activity = (NestedFragmentActivity)getActivity();
			activity.addNestedFragment(profileFragment);		
		}
    };
    
    public interface UserProfileCallback {
        public void onUserClicked(AppUser user);
    }
    
 // Client should handle clicks on items
    UserProfileCallback userListCallback = new UserProfileCallback() {
		
		@Override
		public void onUserClicked(AppUser user) {
			String str = commentTextEdit.getText().toString();
			
			if (commentState == CommentState.LIST_USERS &&
				userReferencePosition[1] >= userReferencePosition[0] &&
				userReferencePosition[0] >= 0 &&
				userReferencePosition[1] <= str.length()) {
				StringBuilder strBuilder = new StringBuilder( str.substring(0, userReferencePosition[0]) );
                strBuilder.append( user.getName() );
                strBuilder.append( ' ' );
                strBuilder.append( str.substring(userReferencePosition[1]) );
                commentTextEdit.setText( strBuilder.toString() );
                commentTextEdit.setSelection(userReferencePosition[0]+user.getName().length()+1);
			}
			
		}
	};
	
	/**
	 * Rows are inflated from the given layout, and an ItemHolder in each row's plain tag caches
	 * its name and icon views. The row's position is stored under a second key, so a click maps
	 * back to getItem and userItemCallback.
	 */
	public class UsersAdapter extends ArrayAdapter<AppUser> implements View.OnClickListener {
		private class ItemHolder {
	        private final View base;
	        private TextView name;
	        private ImageView icon;

	        public ItemHolder(View base) {
	            this.base = base;
	        }

	        public TextView getName() {
	            if (name == null) {
	                name = (TextView) base.findViewById(R.id.user_item_name);
	            }
	            return name;
	        }

	        public ImageView getIcon() {
	            if (icon == null) {
	                icon = (ImageView) base.findViewById(R.id.user_item_icon);
	            }
	            return icon;
	        }
        }

	    private Context context;
	    private int rowLayoutId;
	    private LayoutInflater inflater;
        private Drawable overlay;
        private UserProfileCallback userItemCallback;
        List<AppUser> friends = null;
        private String mask;

	
	    public UsersAdapter(Context context, int layoutResourceId,
	                                      List<AppUser> friends, UserProfileCallback callback) {
	        super(context, layoutResourceId, friends);
	        this.context = context;
	        this.friends = friends;
	        this.rowLayoutId = layoutResourceId;
	        this.inflater = LayoutInflater.from(context);
	        this.overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
	        userItemCallback = callback;
	    }
	
	    // Stores the upper-cased filter mask and refreshes the list.
        public void setMask(String mask) {
            if (mask != null)
            	this.mask = mask.toUpperCase(Locale.getDefault());
            else
                this.mask = null;
            notifyDataSetChanged();
        }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ItemHolder holder;
	        // A ViewStub passed in is treated like a missing row and replaced by a freshly
	        // inflated one.
	        if (row == null || (row instanceof ViewStub)) {
	            row = inflater.inflate(rowLayoutId, parent, false);
	            row.setOnClickListener(this);
	
	            holder = new ItemHolder(row);
	            row.setTag(holder);
	        } else {
	            holder = (ItemHolder)row.getTag();
	        }
	
	        AppUser user = getItem(position);
	
	        holder.getName().setText(user.getName());
	        CineLocations.getThumbnailCache().loadImage(user.getProfilePictureUrl(), holder.getIcon(), overlay);
	
	        // setTag with a key needs an application resource id, so the layout id serves as the
	        // key, kept apart from the holder in the plain tag.
	        row.setTag(rowLayoutId, Integer.valueOf(position));
	        // The row layout's background must be non-null; rows 0, 1, 2 get levels 1, 0, 1,
	        // alternating the look of a background that reacts to levels.
	        row.getBackground().setLevel((position + 1) % 2);
	
	        return row;
	    }
	
	    @Override
	    public void onClick(View v) {
	        if (userItemCallback != null) 
	        	userItemCallback.onUserClicked(getItem((Integer) v.getTag(rowLayoutId)));
	    }
    }
    
    public void setDelegate(CommentFragmentDelegate delegate) {
        this.delegate = delegate;
    }

	/**
	 * Called from newInstance before any view exists. The cinemagraph must be non-null. If the
	 * number of comments held locally differs from comment_count, a server refresh is requested,
	 * and its result arrives through appDataDelegate, which listens from here on, so a reply that
	 * comes before the view is made still fills commentsList.
	 */
	public void setCinemagraph(Cinemagraph cine) {
		this.currentCine = cine;
		
		commentsList.clear();
        commentsList.addAll(currentCine.comments);
        for (Comment comment : commentsList) {
            comment.updateAllTags();
        }
		
        if (commentsList.size() != cine.comment_count) {
        	AppUtils.FactAppData().addDelegate(appDataDelegate);
        	AppUtils.FactAppData().updateCinemagraphFromServerData(cine);
        }
	}
	
    
    private void searchForUsers(String mask) {
        // Clears reducedUserList, the backing list of usersAdapter, only once both user lists have
        // been built.
        if( userList != null && reducedUserList != null) {
        
            reducedUserList.clear();
        }
    }
    
    /**
     * Friends come first in their own order, then each commenter not already present, in comment
     * order. Example: friends A and B with comments by B, C and C give A, B, C.
     */
    private List<AppUser> makeUserList(List<AppUser> friends, List<Comment> comments) {
        List<AppUser> result = new ArrayList<AppUser>();
        
        if (friends != null) {
            for (AppUser f : friends) {
                result.add(f);
            }
        }
        
        if (comments != null) {
	        
	        for(Comment comment : comments) {
	            if (!doesListContainsUser(result, comment.commenter)) {
	                result.add(comment.commenter);
	            }
	        }
        }
        return result;
    }
    
    /**
     * Matches on getObjectId equality rather than identity, so two AppUser objects for the same
     * account count as one; a null list or user gives false.
     */
    private boolean doesListContainsUser(List<AppUser> list, AppUser user) {
        boolean result = false;
        
        if (list != null && user != null) {
        
            for (AppUser listedUser : list){
                if (listedUser.getObjectId().equals(user.getObjectId())) {
                    result = true;
                    break;
                }
            }
        
        }
        return result;
        
    }
	
	/**
	 * Registered in setCinemagraph and onCreateView and removed in onDestroy; of its callbacks
	 * only didUpdateCinemagraph acts.
	 */
	AppDataDelegate appDataDelegate = new AppDataDelegate() {
		
		@Override
		public void failedToUpdateCinemagraph(Cinemagraph oldCinemagraph, AppData appData) {
			
		}
		
		// Only updates for the cinemagraph on screen are applied. Any exception, such as
		// usersAdapter still being null, is swallowed; commentsList is filled by then, and a view
		// made later shows it.
		@Override
		public void didUpdateCinemagraph(Cinemagraph newCinemagraph,
				AppData appData) {
			
			try {
				if (newCinemagraph != null &&
					newCinemagraph.objectId != null &&
					newCinemagraph.objectId.equals(currentCine.objectId)) {
					// Later posts then carry the new cinemagraph object. usersAdapter is refilled,
					// through reducedUserList, from friends plus the new commenters, while
					// userList keeps the contents it got in onCreate.
					currentCine = newCinemagraph;
					CommentFragment.this.commentsList.clear();
					CommentFragment.this.commentsList.addAll(currentCine.comments);
					for (Comment comment : CommentFragment.this.commentsList) {
						comment.updateAllTags();
					}
					commentsAdapter.notifyDataSetChanged();
					usersAdapter.clear();
					usersAdapter.addAll(makeUserList(CommentFragment.this.friends, currentCine.comments));
					usersAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				
			}
		}
		
		@Override
		public void failedToSyncCinemagraph(Cinemagraph cinemagraph, AppData appData) {
		}
		
		@Override
		public void failedToCommentOnCinemagraph(Cinemagraph cinemagraph,
				AppData appData) {
		}
		
		@Override
		public void didSyncCinemagraph(Cinemagraph cinemagraph,
				AppData appData) {
		}
		
		@Override
		public void didCommentOnCinemagraph(Cinemagraph cinemagraph,
				AppData appData) {
		}
	}; 

}
