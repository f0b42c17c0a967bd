/*
 * Shows one activity feed in a pull-to-refresh, load-more list and opens the screens its rows link
 * to. Pull-to-refresh and load-more both ask the ActivityDataSource passed to newInstance for data
 * and hand it a callback. The refresh callback replaces the adapter contents. The load-more
 * callback replaces them only until the end of the list is reported, and both callbacks finish the
 * list's loading indicator. isEndOfListReached is shared by both callbacks and cleared on each
 * refresh. The view and adapter are kept when the view is created again, while the row callbacks
 * are rebuilt and reattached on every onCreateView.
 */
package com.quavoria.main.activitydata;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavoria.main.AppUtils;
import com.quavoria.main.PeopleFragment;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.ng.ActivityItem;
import com.quavoria.main.activitydata.temp.ActivityItemAdapter;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.feedreader.CommentFragment;
import com.quavoria.main.feedreader.DirectMessageFragment;
import com.quavoria.main.feedreader.PredefinedFeedFragment;
import com.quavoria.main.feedreader.ProfileFeedFragment;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.CineLocations;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedFragment extends ListFragment {

	/**
	 * Set only by newInstance; every refresh and load-more request goes through it.
	 */
	private ActivityDataSource mDataSource = null;
	private ActivityItemAdapter mAdapter;
	private View mContent = null;
	/**
	 * True once the data source reports the end; it blocks later load-more results from replacing
	 * the list until the next pull-to-refresh clears it.
	 */
	private boolean isEndOfListReached = false;
	
	public static ActivityFeedFragment newInstance (ActivityDataSource ds) {
		ActivityFeedFragment fragment = new ActivityFeedFragment();
		
		fragment.mDataSource = ds;
		
		return fragment;
	}
	
	/**
	 * Posts a comment written in a comment or direct message screen after attaching the comment it
	 * replies to; when cine is null, as for a direct message, nothing is posted here.
	 */
	private final CommentFragment.CommentFragmentDelegate commentDelegate = new CommentFragment.CommentFragmentDelegate() {
		@Override
		public void onCommented(Cinemagraph cine, Comment comment, Comment repliedComment) {
			if (cine != null) {
				comment.repliedComment = repliedComment;
				AppUtils.FactAppData().commentToCinemagraph(cine, comment);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Context context = inflater.getContext();
		
		// The content view is inflated once and reused; on later calls it is detached from its
		// previous parent so that returning it again does not fail because the view already has a
		// parent.
		if (mContent == null) {
			mContent = inflater.inflate(R.layout.activity, container, false);
		}
		else {
			((ViewGroup)mContent.getParent()).removeView(mContent);
		}
			
		ActivityItem.Callback cb = new ActivityItem.Callback() {
			
			@Override
			public void onUserProfileClicked(AppUser user) {
				ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(user);
				
				((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
			}
			
			@Override
			public void onUserListClicked(List<AppUser> users) {
				PeopleFragment frag = PeopleFragment.newInstance(AppUtils.FactAppUser(), users, false, false, null, null);
				((NestedFragmentActivity)getActivity()).addNestedFragment(frag);
			}
			
			@Override
			public void onCineDetailsClicked(Cinemagraph cine) {
				PredefinedFeedFragment fragment = PredefinedFeedFragment.newInstance(cine);
				
				((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
			}

			@Override
			public void onCineListClicked(List<Cinemagraph> cines) {
				PredefinedFeedFragment fragment = PredefinedFeedFragment.newInstance(getString(R.string.activity_liked_cines), cines);
				((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
			}

			@Override
			public void onMessageReplyClicked(Cinemagraph cine, Comment comment) {
				if (cine == null) {
					// DirectMessage
					if (comment != null && comment.commenter != null) {
						DirectMessageFragment fragment = DirectMessageFragment.newInstance(comment.commenter, commentDelegate);
						((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
					}
				}
				else {
					// Reply
					CommentFragment fragment = CommentFragment.newInstance(cine, commentDelegate);
					((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
				}
			}
		};
		
		// Each row action opens a screen as a nested fragment of the hosting activity, which must
		// be a NestedFragmentActivity for these casts to succeed.
		com.quavoria.main.activitydata.temp.ActivityItem.UserProfileCallback userProfileCallback= new com.quavoria.main.activitydata.temp.ActivityItem.UserProfileCallback() {
			@Override
			public void onUserProfileClicked(AppUser user) {
				if (user != null) {
					ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(user);
					
					((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
				}
			}
		};
		
		com.quavoria.main.activitydata.temp.ActivityItem.UserListCallback userListCallback = new com.quavoria.main.activitydata.temp.ActivityItem.UserListCallback() {
			@Override
			public void onUserListClicked(List<AppUser> users) {
				PeopleFragment frag = PeopleFragment.newInstance(AppUtils.FactAppUser(), users, false, false, null, null);
				((NestedFragmentActivity)getActivity()).addNestedFragment(frag);
			}
		};
		
		com.quavoria.main.activitydata.temp.ActivityItem.CineDetailsCallback cineDetailsCallback = new com.quavoria.main.activitydata.temp.ActivityItem.CineDetailsCallback() {
			@Override
			public void onCineDetailsClicked(Cinemagraph cine) {
				PredefinedFeedFragment fragment = PredefinedFeedFragment.newInstance(cine);
				
				((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
			}
		};
		
		com.quavoria.main.activitydata.temp.ActivityItem.CineListCallback cineListCallback = new com.quavoria.main.activitydata.temp.ActivityItem.CineListCallback() {
			@Override
			public void onCineListClicked(List<Cinemagraph> cines) {
				PredefinedFeedFragment fragment = PredefinedFeedFragment.newInstance(getString(R.string.activity_liked_cines), cines);
				((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
			}
		};
		
		com.quavoria.main.activitydata.temp.ActivityItem.MessageReplyCallback messageReplyCallback = new com.quavoria.main.activitydata.temp.ActivityItem.MessageReplyCallback() {
			
			@Override
			public void onMessageReplyClicked(Cinemagraph cine, Comment comment) {
				// A null cinemagraph marks a direct message, which opens a conversation with the
				// commenter and does nothing when there is no commenter; otherwise the comment
				// screen for that cinemagraph opens.
				if (cine == null) {
					// DirectMessage
					if (comment != null && comment.commenter != null) {
						DirectMessageFragment fragment = DirectMessageFragment.newInstance(comment.commenter, commentDelegate);
						((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
					}
				}
				else {
					// Reply
					CommentFragment fragment = CommentFragment.newInstance(cine, commentDelegate);
					((NestedFragmentActivity)getActivity()).addNestedFragment(fragment);
				}
			}
		};
		
		// The adapter, with the rows it holds, outlives view re-creation; only its callbacks are
		// replaced on each call.
		if (mAdapter == null) {
			mAdapter = new ActivityItemAdapter(context, CineLocations.getThumbnailCache());
		}
		
		mAdapter.setUserProfileCallback(userProfileCallback);
		mAdapter.setUserListCallback(userListCallback);
		mAdapter.setCineDetailsCallback(cineDetailsCallback);
		mAdapter.setCineListCallback(cineListCallback);
		mAdapter.setMessageReplyCallback(messageReplyCallback);
		
		setListAdapter(mAdapter);
		
		PullAndLoadListView list = (PullAndLoadListView) mContent.findViewById(android.R.id.list);
		
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh starts the list over, so the end flag is cleared and the load-more
				// footer is enabled again before fresh data is requested.
				isEndOfListReached = false;
				
				// getListView throws IllegalStateException while the fragment has no view; the
				// exception is logged and the refresh still goes ahead.
				try {
					((PullAndLoadListView)getListView()).setLoadMoreEnabled(true);
				} catch(IllegalStateException e) {
					Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
				}
				
				mDataSource.refresh(refreshCallback);
			}
		});
		
		list.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// The next page is requested here; loadMoreCallback decides whether it is shown.
				mDataSource.loadNext(loadMoreCallback);
			}
		});
		
		return mContent;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// An empty adapter, on first display or after a failed refresh has cleared it, triggers a
		// refresh through the list so that its header shows loading.
		if (mAdapter.getCount() <= 0) {
			
			try {
				((PullAndLoadListView)getListView()).onRefresh();
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
		}
	}

	private ActivityDataSource.Callback refreshCallback = new ActivityDataSource.Callback() {
		
		@Override
		public void onSuccess(ArrayList<Activity> activities,
				ActivityDataSource ds) {
			
			// Clearing first makes the delivered list replace the feed rather than extend it.
			mAdapter.clear();
			
			mAdapter.addAll(activities);
			
			try {
				((PullAndLoadListView)getListView()).onRefreshComplete();
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
			
		}
		
		@Override
		public void onFailure(ActivityDataSource ds) {
			
			// A failed refresh empties the list, so the next onResume sees zero items and
			// refreshes again.
			mAdapter.clear();
			
			try {
				// Besides the list-view exception, any other failure here is only logged, so a
				// failed refresh does not throw out of this callback.
				AppUtils.showToastToUser(getActivity(), R.string.no_network_connection_toast);
				
				((PullAndLoadListView)getListView()).onRefreshComplete();
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
				
				AppUtils.logException(e);
			} catch(Exception e) {
				AppUtils.logException(e);
			}
			
		}
		
		@Override
		public void onEndOfListReached(ActivityDataSource ds) {
			// Reaching the end disables load-more, and the flag stays set until the next
			// pull-to-refresh.
			isEndOfListReached = true;
			
			try {
				((PullAndLoadListView)getListView()).setLoadMoreEnabled(false);
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
		}
	};
	
	private ActivityDataSource.Callback loadMoreCallback = new ActivityDataSource.Callback() {
		
		@Override
		public void onSuccess(ArrayList<Activity> activities,
				ActivityDataSource ds) {
			// Results that arrive after the end was reported are dropped; otherwise the delivered
			// list replaces the adapter contents instead of being appended.
			if (!isEndOfListReached) {
				mAdapter.clear();
				mAdapter.addAll(activities);
			}
			
			// The footer is reset whether or not the results were used.
			try {
				((PullAndLoadListView)getListView()).onLoadMoreComplete();
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
		}
		
		@Override
		public void onFailure(ActivityDataSource ds) {
			try {
				// Unlike a failed refresh, a failed load-more keeps the rows already shown.
				AppUtils.showToastToUser(getActivity(), R.string.no_network_connection_toast);
				((PullAndLoadListView)getListView()).onLoadMoreComplete();
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
		}
		
		@Override
		public void onEndOfListReached(ActivityDataSource ds) {
			isEndOfListReached = true;
			
			try {
				((PullAndLoadListView)getListView()).setLoadMoreEnabled(false);
			} catch(IllegalStateException e) {
				Log.e("TestAcitvityServerFragment", e.getLocalizedMessage());
			}
		}
	};
}
