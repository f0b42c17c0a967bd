/*
 * Shows a remote custom feed whose id travels in the fragment arguments under the "url" key.
 * newInstance stores the id, onCreate and onResume copy it into feedId before the superclass
 * handler runs, and getCinemagraphDataSource builds the data source from it for the current app
 * user.
 */
package com.quavoria.main.feedreader;

import android.os.Bundle;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphDataSource;

public class CustomFeedFragment extends FeedFragment {
	private String feedId;

	public static CustomFeedFragment newInstance(String feedId) {
		CustomFeedFragment f = new CustomFeedFragment();

		Bundle args = new Bundle();
		args.putString("url", feedId);
		f.setArguments(args);

		return f;
	}

	@Override
	public CinemagraphDataSource getCinemagraphDataSource() {
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCustom, feedId, AppUtils.FactAppUser());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		feedId = getArguments().getString("url");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		feedId = getArguments().getString("url");
		super.onResume();
	}
}
