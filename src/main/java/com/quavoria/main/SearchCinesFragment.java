/*
 * Shows a search screen with a query box, a button for finding users and a list of trending tags,
 * and each of these opens a results fragment nested in the host activity. onCreate starts fetching
 * trending tags and caches the result in a field. Whichever of the fetch callback and onCreateView
 * runs later pushes the tags into the view, so the order of the two does not matter. The inflated
 * view is kept across onCreateView calls and reattached rather than inflated again.
 */
package com.quavoria.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SimpleSearchView;
import android.widget.TrendingTagsView;

import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.UserDataSource;
import com.quavoria.main.feedreader.SearchFeedFragment;
import com.quavoria.main.landing.NestedFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchCinesFragment extends Fragment
{
	/**
	 * Inflated on the first onCreateView and returned again on later calls instead of being
	 * reinflated.
	 */
	private View				mContent;
	private SimpleSearchView	mSearchView;
	private TrendingTagsView	mTrendingTagsView	= null;

	/**
	 * Last tag list the fetch delivered; null before it returns or after it fails.
	 */
	private List<String>		trendingTags		= null;

	public SearchCinesFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.FactAppData().getTrendingTags(new AppData.GetStringsCallback() {

			@Override
			public void onSuccess(ArrayList<String> tags)
			{
				trendingTags = tags;
				// The fetch can finish before onCreateView has run; then only the cached field is
				// set here, and onCreateView applies it later.
				if(mTrendingTagsView != null) {
					mTrendingTagsView.setContent(trendingTags);
				}
			}

			@Override
			public void onFailure()
			{
				trendingTags = null;
				if(mTrendingTagsView != null) {
					mTrendingTagsView.setContent(null);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = inflater.getContext();
		// A reused view is still attached to its previous container, and Android throws
		// IllegalStateException when a view that has a parent is added elsewhere, so it is removed
		// first.
		if(mContent == null) {
			mContent = inflater.inflate(R.layout.search_main, container, false);
		} else {
			((ViewGroup) mContent.getParent()).removeView(mContent);
		}

		mSearchView = (SimpleSearchView) mContent.findViewById(R.id.search_cines);
		mSearchView.setOnQueryTextListener(new SimpleSearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Hides the keyboard before pushing the results fragment; the host activity must
				// be a NestedFragmentActivity or the cast throws ClassCastException.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

				SearchFeedFragment sff = SearchFeedFragment.newInstance(query);
				((NestedFragmentActivity) getActivity()).addNestedFragment(sff);
				// Returning true reports the submit as handled by this listener.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});

		mContent.findViewById(R.id.search_users).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);

				// Opens a user search list built for the signed-in app user.
				PeopleFragment pf = PeopleFragment.newInstance(AppUtils.FactAppUser(),
						UserDataSource.Kind.Search, true);
				((NestedFragmentActivity) getActivity()).addNestedFragment(pf);
			}
		});

		mTrendingTagsView = (TrendingTagsView) mContent.findViewById(R.id.search_trendingtags);
		mTrendingTagsView.setOnItemSelectedListener(new TrendingTagsView.OnItemSelectedListener() {
			@Override
			public void onItemSelect(long id, String content)
			{
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTrendingTagsView.getWindowToken(), 0);

				SearchFeedFragment sff = SearchFeedFragment.newInstance(content);
				((NestedFragmentActivity) getActivity()).addNestedFragment(sff);
			}
		});
		// Covers a fetch that completed before this view existed.
		if(trendingTags != null) {
			mTrendingTagsView.setContent(trendingTags);
		}

		return mContent;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Closes any keyboard left open from the search box when the fragment leaves its activity.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}
}
