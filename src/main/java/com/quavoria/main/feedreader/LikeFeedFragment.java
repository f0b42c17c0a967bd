/*
 * Lists the cines the current app user has liked, under a localized title put into the arguments
 * when the fragment is constructed.
 */
package com.quavoria.main.feedreader;

import android.os.Bundle;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;

/**
 * The cines the app user has liked, opened from Settings.
 */
public class LikeFeedFragment extends FeedFragment {

	public LikeFeedFragment() {
		Bundle args = new Bundle();
		args.putString("title", QuavoriaApplication.getInstance().getString(R.string.main_title_likes));
		setArguments(args);
	}

	@Override
	public CinemagraphDataSource getCinemagraphDataSource() {
		// The app user is looked up each time the source is built, not when the fragment is
		// constructed.
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLike, AppUtils.FactAppUser());
	}
}
