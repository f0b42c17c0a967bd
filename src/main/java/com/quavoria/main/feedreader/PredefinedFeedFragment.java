package com.quavoria.main.feedreader;

import android.os.Bundle;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.coredata.AbstractAppDataDelegate;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.Cinemagraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows cines the caller already has, without a feed request: one cine (a grid cell, an activity
 * row, a deep link) or a titled list of them.
 */
public class PredefinedFeedFragment extends FeedFragment {
	/**
	 * Filled only by the factories; the list is not kept in the arguments.
	 */
	private ArrayList<Cinemagraph> mCines = new ArrayList<Cinemagraph>();

	/**
	 * The single-cine form sets no title argument.
	 */
	public static PredefinedFeedFragment newInstance(Cinemagraph cine) {
		PredefinedFeedFragment f = new PredefinedFeedFragment();
		f.mCines.add(cine);
		return f;
	}

	public static PredefinedFeedFragment newInstance(String title, List<Cinemagraph> cines) {
		PredefinedFeedFragment f = new PredefinedFeedFragment();
		f.mCines.addAll(cines);

		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single cine is fetched again ("show") for fresh counts and comments; one known only by
		// its id (a deep link) is listed once that reply has filled it in.
		if (mCines.size() == 1) {
			AppUtils.FactAppData().addDelegate(showDelegate);
			AppUtils.FactAppData().updateCinemagraphFromServerData(mCines.get(0));
		}
	}

	@Override
	public void onDestroy() {
		AppUtils.FactAppData().removeDelegate(showDelegate);
		super.onDestroy();
	}

	@Override
	public CinemagraphDataSource getCinemagraphDataSource() {
		// The local source reverses the list it is given, so it gets a copy.
		ArrayList<Cinemagraph> cines = new ArrayList<Cinemagraph>();
		for (Cinemagraph cine : mCines) {
			// A cine marked Done with no movie URL is left out until an update gives it one.
			if (cine.finalMovieURL != null || cine.syncState != Cinemagraph.SyncState.Done)
				cines.add(cine);
		}
		return CinemagraphDataSource.dataSourceWithCinemagraphs(cines);
	}

	private final AbstractAppDataDelegate showDelegate = new AbstractAppDataDelegate() {
		@Override
		public void didUpdateCinemagraph(Cinemagraph cine, AppData data) {
			// Refreshes only for one of this fragment's cines that the feed is not showing yet,
			// and only while the view exists.
			if (mCines.contains(cine) && !doesContainCine(cine) && getView() != null) {
				forceRefreshCineData();
			}
		}
	};
}
