/*
 * Builds a people list fragment for onboarding. newInstance sets the user, the people list and the
 * search flag, and clears the reporting flag and both friend-source types. setMenu is overridden
 * with an empty body, so this fragment sets no menu.
 */
package com.quavoria.main;

import android.view.Menu;

import com.quavoria.main.coredata.AppUser;

import java.util.List;

public class OnboardingPeopleFragment extends PeopleFragment {
	
	public static OnboardingPeopleFragment newInstance(AppUser factUser, List<AppUser> peopleList, boolean shouldShowSearch) {
		OnboardingPeopleFragment fragment = new OnboardingPeopleFragment();
		fragment.mFactUser = factUser;
		fragment.setUserList(peopleList);
		fragment.mSearchEnabled = shouldShowSearch;
		fragment.reportToMixPanel = false;
		fragment.findFriendsType = null;
		fragment.mFriendsSrcType = null;
		return fragment;
	}

	@Override
	public void setMenu(Menu menu) {
		
	}

}
