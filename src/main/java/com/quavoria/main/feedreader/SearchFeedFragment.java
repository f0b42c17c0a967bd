/*
 * Lists the cines carrying one tag. newInstance stores the raw tag and a display title, and
 * onCreate copies the tag into the field that the remote tagged source is built from.
 */
package com.quavoria.main.feedreader;

import android.os.Bundle;

import com.quavoria.main.CinemagraphDataSource;

/**
 * Cines tagged with one tag, e.g. from a #tag in a comment or the search screen.
 */
public class SearchFeedFragment extends FeedFragment {
	private String tag;

	public static SearchFeedFragment newInstance(String tag) {
		SearchFeedFragment f = new SearchFeedFragment();

		Bundle args = new Bundle();
		args.putString("tag", tag);
		// Every '#' is stripped and a single one is prefixed, so "cats" and "##cats" both show
		// "#cats"; the tag argument keeps its '#' characters.
		args.putString("title", "#" + tag.replaceAll("#", ""));
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tag = getArguments().getString("tag");
		super.onCreate(savedInstanceState);
	}

	@Override
	public CinemagraphDataSource getCinemagraphDataSource() {
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteTagged, tag);
	}
}
