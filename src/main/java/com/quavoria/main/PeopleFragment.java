/*
 * Shows a list of users and lets the viewer open a profile, search, and follow or unfollow
 * everyone through one menu item. The list either comes ready-made from a factory or is loaded
 * from a UserDataSource of a given kind. Each load goes through the shared callback, which
 * replaces mData and refills the adapter. Per-row follow changes write back into mData and refresh
 * the menu item. The follow-all title is worked out again from mData each time the menu is
 * prepared, and the bulk actions change states locally before the server replies. On detach, a
 * find-friends screen reports its found and followed counts to MixPanel.
 */
package com.quavoria.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.AppUser.UserFollowState;
import com.quavoria.main.coredata.ServerBridge;
import com.quavoria.main.coredata.UserDataSource;
import com.quavoria.main.feedreader.ProfileFeedFragment;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.MixPanelWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PeopleFragment extends ListFragment {
    /**
     * Selects which MixPanel event onDetach sends for a find-friends screen; when it is null
     * nothing is sent.
     */
    public enum FindFriendsType{
        CONTINUOUS,
        SETTINGS
    }
	private PeopleAdapter mAdapter;
	private UserDataSource mDataSource;
	/**
	 * Source kind from the first factory; it is null when the list was handed in directly, and
	 * then onAttach loads nothing.
	 */
	private UserDataSource.Kind mKind;
	protected AppUser mFactUser;
	/**
	 * Users currently shown; each successful load replaces it whole, and the follow-all logic and
	 * the onDetach metrics read it.
	 */
	private List<AppUser> mData = new ArrayList<AppUser>();
	/**
	 * Kept across view recreation, so the same layout and header are reused instead of being
	 * inflated again.
	 */
	private View mHeader;
	private View mContent;
	protected boolean mSearchEnabled = false;
	/**
	 * Menu titles; the selected item's title is compared with these to choose between following
	 * and unfollowing.
	 */
	private String followAllString;
	private String unfollowAllString;
	private MenuItem followAllItem;
	boolean menuNeedsToBeSet;
	
	protected boolean reportToMixPanel = false;
	protected FindFriendsType findFriendsType;
	protected MixPanelWrapper.FriendsSource mFriendsSrcType = null;
	
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs on every menu preparation, including after invalidateOptionsMenu, so the follow-all
		// item is fetched and retitled from the current data.
		setMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Loading waits until onAttach, which reads mKind; the empty list keeps mData non-null until
	 * the first result arrives.
	 */
	public static PeopleFragment newInstance(AppUser user, UserDataSource.Kind kind, boolean searchEnabled){
		PeopleFragment f = new PeopleFragment();
		f.mFactUser = user;
		f.mKind = kind;
		f.mSearchEnabled = searchEnabled;
		f.setUserList(new ArrayList<AppUser>());
		return f;
	}
	
	public static PeopleFragment newInstance(AppUser user, List<AppUser> data, boolean searchEnabled, boolean reportToMixPanel, String srcType, FindFriendsType findFriendsType){
		PeopleFragment f = new PeopleFragment();
		f.mFactUser = user;
		f.setUserList(data);
		f.mSearchEnabled = searchEnabled;
		f.reportToMixPanel = reportToMixPanel;
		f.findFriendsType = findFriendsType;
		// Matching ignores case, so "Twitter" maps to TWITTER; any other value leaves
		// mFriendsSrcType null, and a SETTINGS screen then reports nothing.
		if(reportToMixPanel && srcType!=null){
			if(srcType.equalsIgnoreCase("contacts"))
				f.mFriendsSrcType = MixPanelWrapper.FriendsSource.CONTACTS;	
			else if(srcType.equalsIgnoreCase("twitter"))
				f.mFriendsSrcType = MixPanelWrapper.FriendsSource.TWITTER;	
			else if(srcType.equalsIgnoreCase("facebook"))
				f.mFriendsSrcType = MixPanelWrapper.FriendsSource.FACEBOOK;	
		}
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// On recreation the kept view may still sit in its old container, and Android allows a
		// view only one parent, so it is detached before being returned again.
		if(mContent == null){
			mContent = inflater.inflate(R.layout.people, container, false);
		} else {
		    ((ViewGroup) mContent.getParent()).removeView(mContent);
		}
		ListView list = (ListView)mContent.findViewById(android.R.id.list);
		PeopleAdapter.UserProfileCallback userProfileCallback = new PeopleAdapter.UserProfileCallback() {
			@Override
			public void onUserClicked(AppUser user) {
				try{
					// Hides the keyboard before pushing the profile; any failure, such as a host
					// activity that is not a NestedFragmentActivity, is logged instead of thrown.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(PeopleFragment.this.getListView().getWindowToken(), 0);
					ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(user);
					((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
				}catch(Exception e) {
					if (e != null)
						AppUtils.log("TestAcitvityServerFragment", e.getLocalizedMessage());				
				}
			}
		};
		
		TextView.OnEditorActionListener searchCallback = new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the keyboard's search action starts a query; other actions return false, so
				// default handling still runs.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					getActivity().setProgressBarIndeterminateVisibility(true);
					if(v.getText().length() > 0)// empty search falls back to featured users
					{
						// Each query builds a new source that replaces the old one, and its
						// results arrive in the shared callback.
						mDataSource = new UserDataSource(UserDataSource.Kind.Search, mFactUser, v.getText().toString());
					}
					else
					{
						mDataSource = new UserDataSource(UserDataSource.Kind.Featured, mFactUser);
					}
					mDataSource.refresh(callback);
					handled = true;
				}
				return handled;
			}
		};
		mAdapter = new PeopleAdapter(context, getUserList());
		mAdapter.setUserProfileCallback(userProfileCallback);
		mAdapter.setOnFollowChangeCallback(new PeopleAdapter.OnFollowChangeCallback(){
			@Override
			public void onFollowStateChanged(int index, UserFollowState newState){
				// The index guard skips stale positions, for example a row change reported after a
				// shorter list has replaced mData.
				if(mData!=null && index<mData.size())
					mData.get(index).setIsFollowed(newState);
			}
			@Override
			public void onUpdated(){
				setupMenuItemBasedOnUsersData();
			}
		});
		if(mSearchEnabled){
			// The header is added only once, because the reused ListView keeps the header from an
			// earlier onCreateView.
			if(mHeader == null){
				mHeader = inflater.inflate(R.layout.people_header,null);
				list.addHeaderView(mHeader);
			}
			EditText edtSearch = (EditText)mContent.findViewById(R.id.people_search);
			edtSearch.setVisibility(View.VISIBLE);
			edtSearch.setOnEditorActionListener(searchCallback);
		}
		list.setAdapter(mAdapter);
		// Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);

		return mContent;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// A stored Search kind is swapped for Featured because the two-argument source carries no
		// query; searches start only from the search box.
		if(mKind != null) {
			if(mKind == UserDataSource.Kind.Search) {
				mKind = UserDataSource.Kind.Featured;
			}
			activity.setProgressBarIndeterminateVisibility(true);
			mDataSource = new UserDataSource(mKind,mFactUser);
			mDataSource.refresh(callback);
		}
	}
	
	@Override 
	public void onStop(){
		super.onStop();
		// Clears the activity's progress indicator, so a load still in flight does not leave it
		// spinning after the fragment stops.
		getActivity().setProgressBarIndeterminateVisibility(false);
	}
	@Override 
	public void onDetach(){
		super.onDetach();
		  try {
			  
	            //reporting to mixpanel for find friends
	            if(reportToMixPanel && findFriendsType!=null){
	            	// Counts come from the final mData, so follows made on this screen are
	            	// included. Example: 4 found with 4 followed gives followedAll true; 4 found
	            	// with 3 followed, or 0 found, gives false.
	            	int numFriendsFound = 0;
	            	int numFriendsFollowed = 0;
	            	
	            	if(mData!=null){
	            		numFriendsFound = mData.size();
	            		for(AppUser user: mData)
	            			if(user.getIsFollowed()==UserFollowState.IS_FOLLOWED)
	            				numFriendsFollowed++; 
	            	}
	            	boolean followedAll = numFriendsFollowed >= numFriendsFound && numFriendsFound > 0;
		            switch(findFriendsType){
		            
		            case CONTINUOUS:
		            	QuavoriaApplication.getMixPanelWrapper().trackContinuousFindFriendsSuccess(numFriendsFound, numFriendsFollowed, followedAll);
		            	break;
		            case SETTINGS:
		            	// SETTINGS needs a known source from the factory; without one no event is
		            	// sent.
		            	if( mFriendsSrcType!=null){
		            		QuavoriaApplication.getMixPanelWrapper().trackSettingsFoundFriendsEvent(
			            		MixPanelWrapper.FindFriendsEventType.SUCCESS, mFriendsSrcType, numFriendsFound, numFriendsFollowed, followedAll);
		            	}
		            	break;
		            }
		          }
            } 
	        catch (Exception e) {
	            	AppUtils.logException(e);  
	        }

	}
	public void invalidateList(){
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private UserDataSource.Callback callback = new UserDataSource.Callback() {
		@Override
		public void onSuccess(List<AppUser> users) {
			// The new result replaces the rows. An empty result still clears them and shows a
			// toast, wrapped in a try because the fragment may have lost its activity by the time
			// the reply comes.
			mAdapter.clear();
			mData = users;
			
			if(users.size() == 0) {
				try {
					AppUtils.showToastToUser(getActivity(),
							R.string.no_users_found_toast);	
				} catch(Exception e) {
					AppUtils.logException(e);
				}
			}
			mAdapter.addAll(users);		
			if(getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				// The bar drops a menu with nothing shown, so follow-all is prepared again now.
				getActivity().invalidateOptionsMenu();
			}
			if(users != null && users.size()>0 && followAllItem!=null) {
				followAllItem.setEnabled(true);
            }

		}

		@Override
	          public void onFailure() {

			try {
				// A failed load clears the rows and shows a no-connection toast; mData itself is
				// left untouched.
				mAdapter.clear();
				AppUtils.showToastToUser(getActivity(),
						R.string.no_network_connection_toast);
				if(getActivity() != null) {
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
			} catch(Exception e) {
				AppUtils.logException(e);
			}
		}
	};


  	//#########FOLLOWS functions



	public void setMenu(Menu menu) {

		if(menu == null) {
			return; // we can't do anything if the menu is null. 
		}
		// Titles are read again on every call and the item is looked up by id; any exception,
		// including a missing item, is only logged.
		try {
			followAllString  = QuavoriaApplication.getInstance().getResources().getString(R.string.login_follow_all);
			unfollowAllString = QuavoriaApplication.getInstance().getString(R.string.login_unfollow_all);
			followAllItem = menu.findItem(R.id.menu_follow_all);

			
			setupMenuItemBasedOnUsersData();

			// Not allowed to capture
			menu.findItem(R.id.menu_capture).setVisible(false);
		} catch(Exception e) {
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Changes the title only when the whole list has crossed over, so a mixed list keeps its
	 * title. Example: titled follow-all with 3 of 3 followed, it becomes unfollow-all; with 2 of 3
	 * it stays; from unfollow-all it returns only when none are followed. An empty or null list
	 * hides the item, disables it and resets it to follow-all.
	 */
	private void setupMenuItemBasedOnUsersData(){
		if(followAllItem!=null){
			if(mData!=null && mData.size()>0){
				boolean isFollowedAll = isAllUsersFollowed(mData);
				if(followAllItem.getTitle()==null){
					followAllItem.setTitle(isFollowedAll? unfollowAllString:followAllString);
				}else if(followAllItem.getTitle().equals(followAllString) && isFollowedAll){
					followAllItem.setTitle(unfollowAllString);
				}else if (followAllItem.getTitle().equals(unfollowAllString) && isAllUsersUnFollowed(mData)){
					followAllItem.setTitle(followAllString);
				}
				followAllItem.setVisible(true).setEnabled(true);
				
			}
			else{
				followAllItem.setVisible(false).setTitle(followAllString).setEnabled(false);
			}
		}
	}
	/**
	 * An empty list counts as all followed, and a null list or null element ends as false through
	 * the caught exception; IS_FOLLOWED_UNKNOWN counts as not followed. The caller here passes
	 * only non-empty lists.
	 */
	private boolean isAllUsersFollowed(List<AppUser> users){
		boolean allFollowed = false;
		try{   
			allFollowed = true;
            for(AppUser user: users){
				if(user.getIsFollowed() != UserFollowState.IS_FOLLOWED){
					allFollowed = false;
					break;
				}
			}
        }catch (NullPointerException e){
        	allFollowed = false;
        }
		return allFollowed;
	}
	/**
	 * Mirror of isAllUsersFollowed: true when no user is IS_FOLLOWED, so users in
	 * IS_FOLLOWED_UNKNOWN count as unfollowed.
	 */
	private boolean isAllUsersUnFollowed(List<AppUser> users){
		boolean allUnfollowed = false;
		try{   
			allUnfollowed = true;
            for(AppUser user: users){
				if(user.getIsFollowed() == UserFollowState.IS_FOLLOWED){
					allUnfollowed = false;
					break;
				}
			}
        }catch (NullPointerException e){
        	allUnfollowed = false;
        }
		return allUnfollowed;
	}
	
	/**
	 * Cleared while paused, so a fragment that is not in front ignores the shared follow-all item.
	 */
	private boolean isCurrentInstance = true;
	
	@Override
	public void onPause() {
		super.onPause();
		isCurrentInstance = false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		isCurrentInstance = true;
        // Forces the menu to be prepared again, which retitles the follow-all item for this
        // fragment's data.
        getActivity().invalidateOptionsMenu();
	}

	@Override
      public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
      if(isCurrentInstance ) {
    	  // The action is chosen by the current title, not the item id. The item stays disabled
    	  // until a server reply enables it again, which prevents a second request while one is
    	  // pending.
    	  if (item.getTitle().equals(followAllString)){
    		  followAllItem.setEnabled(false);
    		  followUsers();
    	  }else if(item.getTitle().equals(unfollowAllString)){
    		  followAllItem.setEnabled(false);
    		  unfollowUsers();
    	  }            
    	  handled = true;
      }

		return handled;
	}
	// END OF FOLLOWS
	private void unfollowUsers(){
		// Users are switched locally and the rows redrawn before the request, so the screen shows
		// the change at once. Only users not already IS_NOT_FOLLOWED are sent, and the current
		// user is never included.
		ArrayList<AppUser> userList = new ArrayList<AppUser>();
		for(AppUser user: mData){
			if(user.getIsFollowed() != UserFollowState.IS_NOT_FOLLOWED && !user.isCurrentUser()){
				userList.add(user);
				user.setIsFollowed(UserFollowState.IS_NOT_FOLLOWED);
			}
		}
		invalidateList();
		ServerBridge.bridge().unfollowUsers(AppUtils.FactAppUser(), userList,
			new ServerBridge.Callback() {
				@Override
				public void onSuccess(Map<String, Object> userData) {	  
						followAllItem.setTitle(followAllString);
						followAllItem.setEnabled(true);

				}
				@Override
				public void onFailure(Map<String, Object> userData) {
					// A failure marks every listed user as IS_FOLLOWED_UNKNOWN, not only those
					// that were sent.
					for(AppUser user: getUserList())
						user.setIsFollowed(UserFollowState.IS_FOLLOWED_UNKNOWN);
					invalidateList();
					followAllItem.setEnabled(true);
				}
		});
	}
	
	private void followUsers(){
		// Same flow as unfollowUsers in the other direction: users not yet IS_FOLLOWED, apart from
		// the current user, are marked followed locally and sent in one request, and success sets
		// the title to unfollow-all.
		ArrayList<AppUser> userList = new ArrayList<AppUser>();
		for(AppUser user: mData){
			if(user.getIsFollowed() != UserFollowState.IS_FOLLOWED && !user.isCurrentUser()){
				userList.add(user);
				user.setIsFollowed(UserFollowState.IS_FOLLOWED);
			}
		}
		invalidateList();
		ServerBridge.bridge().followUsers(AppUtils.FactAppUser(), userList,
			new ServerBridge.Callback() {
				@Override
				public void onSuccess(Map<String, Object> userData) {	  
						followAllItem.setTitle(unfollowAllString);
						followAllItem.setEnabled(true);
				}
				@Override
				public void onFailure(Map<String, Object> userData) {
					for(AppUser user: getUserList())
						user.setIsFollowed(UserFollowState.IS_FOLLOWED_UNKNOWN);
					invalidateList();
					followAllItem.setEnabled(true);
				}
			});
	}
	
	/**
	 * Returns the list itself, not a copy; the adapter built in onCreateView starts from it.
	 */
	public List<AppUser> getUserList() {
		return mData;
	}
	
	public void setUserList(List<AppUser> mData) {
		this.mData = mData;
	}
}
