/*
 * Hosts three activity feeds in a tabbed pager: the current user's own activity, friends' activity
 * and direct messages. Each feed is an ActivityFeedFragment with its own data source for the
 * current user. The view, adapter and pager are built once and reused, and a TabPageIndicator
 * labels the pages from the activity_titles string array.
 */
package com.quavoria.main.activitydata;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.viewpagerindicator.TabPageIndicator;

public class ActivityPagerFragment extends Fragment {
	
	private View mContent = null;
	
	private ViewPager mPager = null;
	private ActivitySelectorAdapter mAdapter = null;
	
	public static class ActivitySelectorAdapter extends FragmentPagerAdapter {
		private String[] mTitles = null;
		
		public ActivitySelectorAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			
			mTitles = titles;
		}

		@Override
		public int getCount() {
			// The page count is fixed at three, so activity_titles must hold at least three
			// entries or getPageTitle throws ArrayIndexOutOfBoundsException.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when the manager holds no fragment for the
			// position yet, so each page's data source is created once; a position above 2 yields
			// null.
			ActivityFeedFragment fragment = null;
			
			switch (position) {
				case 0:
					fragment = ActivityFeedFragment.newInstance(ActivityDataSource.dataSourceWithUser(AppUtils.FactAppUser(), null, Activity.Source.USER));
					break;
				case 1:
					fragment = ActivityFeedFragment.newInstance(ActivityDataSource.dataSourceWithUser(AppUtils.FactAppUser(), null, Activity.Source.FRIEND));
					break;
				case 2:
					fragment = ActivityFeedFragment.newInstance(ActivityDataSource.dataSourceWithUser(AppUtils.FactAppUser(), null, Activity.Source.DIRECT_MESSAGE));
					break;
			}
			
			return fragment;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The pages stay in this pager while a nested screen covers it, so the view is kept.
		if (mContent != null) {
			((ViewGroup) mContent.getParent()).removeView(mContent);
			// Returning here also skips rebuilding the adapter and pager, which stay bound to the
			// kept view.
			return mContent;
		}
		mContent = inflater.inflate(R.layout.activity_pager, container, false);
		
		String[] titles = getResources().getStringArray(R.array.activity_titles);
		
		// The feed fragments go into the activity's fragment manager (support-v4 r7 has no child
		// fragment manager) and are shown in this fragment's pager.
		mAdapter = new ActivitySelectorAdapter(getFragmentManager(), titles);
		
		mPager = (ViewPager)mContent.findViewById(R.id.activity_pager);
		
		mPager.setAdapter(mAdapter);
		
		TabPageIndicator indicator = (TabPageIndicator)mContent.findViewById(R.id.activity_selector);
		
		indicator.setViewPager(mPager);
		
		return mContent;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilds the activity's options menu for this screen each time it resumes.
		getActivity().invalidateOptionsMenu();
	}
}
