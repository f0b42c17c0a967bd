/*
 * Shows a pull-to-refresh, load-more list of cinemagraphs whose data source is chosen by a
 * subclass. refreshCineData and loadNext set the loading flags and call the source with
 * dataSourceDelegate; its callback rebuilds the adapter, ends the matching pull or load indicator
 * and then marks rows ready to prepare video. Scroll samples, the idle scroll state and onResume
 * decide which visible FeedRow may prepare: the one nearest the vertical center when only one
 * player is supported, otherwise every visible row. onResume registers the asset and app-data
 * delegates when the fragment is user-visible; onPause removes them, cancels downloads and
 * requests, and records the visible positions. Each time the asset manager finishes its pending
 * work, the next uncached item near the top of the visible window is queued.
 */
package com.quavoria.main.feedreader;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphAssetManager;
import com.quavoria.main.CinemagraphAssetManagerDelegate;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.CinemagraphDataSourceDelegate;
import com.quavoria.main.FragmentationManager;
import com.quavoria.main.R;
import com.quavoria.main.Range;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppDataDelegate;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.landing.NestedFragmentActivity;
import com.quavoria.utils.CineIntentManager;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Subclasses supply the data source through getCinemagraphDataSource and may override the layout,
 * grid mode and item enablement hooks; the fragment registers itself as the list's scroll and
 * recycler listener in onCreateView.
 */
public abstract class FeedFragment extends ListFragment implements AbsListView.OnScrollListener, AbsListView.RecyclerListener
{
    /**
     * Rebuilt by resetFeedAdapter as a FeedAdapter in list mode or a FeedGridAdapter in grid mode;
     * several callers cast it to FeedAdapter.
     */
    protected ArrayAdapter<Cinemagraph> feedAdapter;
    /**
     * The same list object is handed to every FeedAdapter built here; rows leave it when the list
     * recycles them, and it is walked to mark rows unready or to update their volume.
     */
    private ArrayList<FeedRow> rowArray = new ArrayList<FeedRow>();
    /**
     * isLoadingData stops refresh and loadNext from overlapping; isLoadingMore tells the
     * completion handlers whether to end the load-more footer or the refresh header. Both are set
     * before a request and isLoadingData is cleared on success, on the failure handlers while
     * attached, and in onPause.
     */
    protected boolean isLoadingData = false, isLoadingMore = false;
    private int scrollState;
    /**
     * Mirrors the last value given to setPlaybackEnabled and is passed to each new FeedAdapter;
     * while false, makeRowsReadyForPrepare changes no row.
     */
    private boolean isPlaybackEnabled = true;
    /**
     * Inflated once and reused on later onCreateView calls, so list state and listeners survive
     * view recreation.
     */
    private View mContent;
    /**
     * Set by showHint and cleared by hideHint; the list's touch listener reads it to hide the hint
     * on the first drag.
     */
    protected boolean isShowingHint = false;

    protected CinemagraphDataSource cineDataSource = null;
    protected AppUser mUser;
    private boolean isRequestingVideoIntent = false;

    FeedRow centermostRow = null;
    boolean rowChanged = false;
    int screenCenter = 400;

    /**
     * Builds the adapter before any view exists, so onViewCreated and onResume can already test
     * whether it is empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        resetFeedAdapter();
    }

    /**
     * The layout must hold a PullAndLoadListView with the id android.R.id.list, because
     * onCreateView casts that view.
     */
    protected int getViewId()
    {
        return R.layout.feeds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mContent == null)
        {
            // First call only; later calls take the else branch and reuse this view.
            mContent = inflater.inflate(getViewId(), container, false);
        }
        else
        {
            ((ViewGroup) mContent.getParent()).removeView(mContent);
        }
        PullAndLoadListView list = (PullAndLoadListView) mContent.findViewById(android.R.id.list);
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull discards all pending asset loads before the data is reloaded, so
                // downloads for the old items stop.
                CinemagraphAssetManager.defaultManager().cancelAllAndReset();
                refreshCineData();
            }
        });
        list.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                loadNext();
            }
        });
        // Any drag hides an open hint; returning false leaves the event to the list so it still
        // scrolls.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && isShowingHint) {
                    hideHint();
                }
                return false;
            }
        });
        list.setItemsCanFocus(false);
        list.setOnScrollListener(this);
        list.setRecyclerListener(this);

        return mContent;
    }

    /**
     * Hook for subclasses; true switches resetFeedAdapter to the grid adapter and stops
     * didCompleteAllPendingCinemagraphsForManager from queuing assets.
     */
    protected boolean isDisplayAsGrid()
    {
        return false;
    }

    /**
     * Passed to the FeedAdapter constructor; grid adapters do not receive it.
     */
    protected boolean isItemsEnabled()
    {
        return true;
    }

    /**
     * Two items match when equal, or when neither has finished syncing and both point at the same
     * final movie file path, so a local upload still in progress is recognised as already present.
     * A NullPointerException anywhere in the scan ends it with false.
     */
    protected boolean doesContainCine(Cinemagraph cine)
    {
        try
        {
            for (int i = 0; i < feedAdapter.getCount(); i++)
            {
                Cinemagraph item = feedAdapter.getItem(i);
                if (cine.equals(item)
                        || (cine.syncState != Cinemagraph.SyncState.Done
                                && item.syncState != Cinemagraph.SyncState.Done && cine.finalMovieFilePath().equals(
                                item.finalMovieFilePath())))
                    return true;
            }
        }
        catch (NullPointerException e)
        {
        }
        return false;
    }

    /**
     * The flag is stored first so a later resetFeedAdapter uses it; only a FeedAdapter is told
     * directly, and any exception from it is logged rather than thrown.
     */
    public void setPlaybackEnabled(boolean playbackEnabled)
    {
        this.isPlaybackEnabled = playbackEnabled;
        try
        {
            if (feedAdapter != null && feedAdapter instanceof FeedAdapter)
            {
                ((FeedAdapter) feedAdapter).setPlaybackEnabled(playbackEnabled);
            }
        }
        catch (Exception ex)
        {
            AppUtils.logException(ex);
        }
    }

    /**
     * Always starts from an empty item list, so callers must reload data afterwards; grid mode
     * gets mCineCallback, list mode gets the shared rowArray and row callbacks.
     */
    protected void resetFeedAdapter()
    {
        if (isDisplayAsGrid())
            feedAdapter = new FeedGridAdapter(getActivity(), R.layout.feed_row, new ArrayList<Cinemagraph>(), mCineCallback);
        else
            feedAdapter = new FeedAdapter(getActivity(), R.layout.feed_row, new ArrayList<Cinemagraph>(), rowArray,
                    mFeedRowCallbacks, isItemsEnabled(), isPlaybackEnabled);
        try
        {
            setListAdapter(feedAdapter);
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }
    }

    /**
     * The first call creates the source from the subclass and refreshes even if isLoadingData is
     * already set; later calls are ignored while loading, otherwise outstanding requests are
     * cancelled before a new refresh.
     */
    public void refreshCineData()
    {
        if (cineDataSource == null)
        {
            isLoadingData = true;
            isLoadingMore = false;
            cineDataSource = getCinemagraphDataSource();
            cineDataSource.refresh(dataSourceDelegate);
        }
        else if (!isLoadingData)
        {
            isLoadingData = true;
            isLoadingMore = false;
            cineDataSource.cancelServerRequests();
            cineDataSource.refresh(dataSourceDelegate);
        }
    }

    /**
     * After this, cineDataSource is null, so loadNext must not be called until refreshCineData
     * recreates the source.
     */
    public void invalidateData()
    {
        feedAdapter.clear();
        cineDataSource.cancelServerRequests();
        cineDataSource = null;
    }

    /**
     * Clearing the source sends refreshCineData down its first branch, which builds a fresh source
     * and refreshes even when a load is still running.
     */
    public void forceRefreshCineData()
    {
        cineDataSource = null;
        refreshCineData();
    }

    /**
     * Ignored while any load runs; isLoadingMore makes the completion handlers end the load-more
     * footer instead of the refresh header.
     */
    public void loadNext()
    {
        if (!isLoadingData)
        {
            isLoadingData = true;
            isLoadingMore = true;
            cineDataSource.loadNext(dataSourceDelegate);
        }
    }

    /**
     * Called on the first refresh and again after forceRefreshCineData or invalidateData clear the
     * source.
     */
    public abstract CinemagraphDataSource getCinemagraphDataSource();

    /**
     * Picks which FeedRow children may prepare their video. With a single player, only the first
     * two FeedRow children are examined (headers are not FeedRow and are skipped), the chosen row
     * is enabled and every other cached row is disabled. With multiple players every visible
     * FeedRow is enabled and none is disabled.
     */
    private void makeRowsReadyForPrepare(int firstVisibleItem, int lastVisibleItem)
    {
        int fragmentHeight = getView().getMeasuredHeight();
        int fragmentCenterVertical = fragmentHeight / 2;

        if (isPlaybackEnabled)
        {

            Log.d("FACT", "Num cached rows " + rowArray.size());
            Log.d("FACT", "HEADER COUNT: " + getListView().getHeaderViewsCount());
            if (!FragmentationManager.Feed.SupportsMultiplePlayers())
            {
                FeedRow topRow = null;
                FeedRow bottomRow = null;
                FeedRow rowToPlay = null;
                for (int i = 0; i < getListView().getChildCount(); i++)
                {
                    View v = getListView().getChildAt(i);

                    if (v instanceof FeedRow && topRow == null)
                    {
                        topRow = (FeedRow) v;
                    }
                    else if (v instanceof FeedRow && bottomRow == null)
                    {
                        bottomRow = (FeedRow) v;
                        break;
                    }
                }

                if (topRow != null && bottomRow != null)
                {
                    // For a first row partly scrolled off the top its top is negative, so this is
                    // the fraction hidden above: top -150 and height 500 give 0.3.
                    float ratio = ((float) Math.abs(topRow.getTop())) / topRow.getHeight();
                    Log.d("FACT", "RATIO: " + ratio);
                    // The fragment has not been measured yet, so the hidden fraction decides: 0.3
                    // is below 0.6 and plays the top row, 0.7 would play the bottom row.
                    if (fragmentHeight <= 0)
                    {
                        if (ratio < .6)
                        {
                            rowToPlay = topRow;
                        }
                        else
                        {
                            rowToPlay = bottomRow;
                        }
                    }
                    else if (topRow.getTop() <= fragmentCenterVertical
                            && fragmentCenterVertical < (topRow.getTop() + topRow.getHeight()))
                    {
                        rowToPlay = topRow;
                    }
                    else
                    {
                        rowToPlay = bottomRow;
                    }
                }
                else
                {
                    // With zero or one FeedRow visible this picks that row or null; null leaves
                    // every cached row unready.
                    rowToPlay = topRow;
                }

                if (rowToPlay != null)
                {
                    rowToPlay.setIsReadyForPrepare(true);
                }
                // Switching off every other cached row keeps only one video preparing at a time.
                for (FeedRow row : rowArray)
                {
                    if (row != rowToPlay)
                    {
                        row.setIsReadyForPrepare(false);
                    }
                }
                try
                {
                    // The sound toggle is shown only while this fragment is user-visible; any
                    // exception from the cast or call is ignored.
                    if (getUserVisibleHint())
                    {
                        ((MainActivity) getActivity()).showSoundToggle(true);
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                for (int i = 0; i < getListView().getChildCount(); i++)
                {
                    View child = getListView().getChildAt(i);
                    if (child instanceof FeedRow)
                    {
                        FeedRow row = (FeedRow) child;
                        row.setIsReadyForPrepare(true);
                    }
                }
            }
        }
    }

    public void makeVisibleRowsReadyForPrepare()
    {
        int firstVisibleItem = getListView().getFirstVisiblePosition();
        int lastVisibleItem = getListView().getLastVisiblePosition();
        makeRowsReadyForPrepare(firstVisibleItem, lastVisibleItem);
    }

    /**
     * Used by onPause so no cached row keeps preparing while the fragment is hidden.
     */
    public void makeAllRowsUnready()
    {
        for (FeedRow row : rowArray)
        {
            row.setIsReadyForPrepare(false);
        }
    }

    /**
     * Each row is updated separately, so one failing row is logged and does not stop the rest.
     */
    public void updateVolumeOfRows()
    {
        for (FeedRow row : rowArray)
        {
            try
            {
                row.updateVolume();
            }
            catch (Exception ex)
            {
                AppUtils.logException(ex);
            }
        }
    }

    // track scroll speed
    private int lastScrollY = 0;
    /**
     * Starts at construction time, so the first onScroll sample is taken at once.
     */
    private long previousEventTime = System.currentTimeMillis();
    /**
     * Computed as the absolute pixel distance since the last sample divided by 100; it depends
     * only on distance, not on elapsed time.
     */
    private double speed = 0.0;

    /**
     * Starts true so scroll samples do not prepare rows before the first onResume; onPause sets it
     * back.
     */
    private boolean isPaused = true;

    /**
     * Captured in onPause and handed back to makeRowsReadyForPrepare on resume.
     */
    private int mPausedFirstVisibleRowIndex = 0;
    private int mPausedLastVisibleRowIndex = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        View c = view.getChildAt(0);

        long curTime = System.currentTimeMillis();
        long timeDiff = curTime - previousEventTime;

        if (c != null)
        {
            // Samples at most once every 20 ms; quicker events leave lastScrollY and
            // previousEventTime unchanged.
            if (timeDiff > 20)
            {
                // Estimated scroll offset assuming every child has the first child's height:
                // position 3 with height 500 and top -120 gives 1620.
                int scrolly = -c.getTop() + view.getFirstVisiblePosition() * c.getHeight();
                int distance = (scrolly - lastScrollY);
                speed = Math.abs((distance * 10.0) / 1000);
                lastScrollY = scrolly;
                previousEventTime = curTime;

                // Only near-still motion prepares rows: 3 px since the last sample gives speed
                // 0.03 and qualifies, 5 px gives 0.05 and does not.
                if (speed < 0.05 && !isPaused() && getUserVisibleHint()) {
                    makeVisibleRowsReadyForPrepare();
                }
            }
        }
    }

    private boolean isPaused() {
        return isPaused;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        AppUtils.log("scroll state: " + scrollState);
        this.scrollState = scrollState;
        // Idle always re-selects rows, whether or not the fragment is paused or visible.
        if (scrollState == SCROLL_STATE_IDLE)
        {
            makeVisibleRowsReadyForPrepare();
        }

    }

    @Override
    public void onMovedToScrapHeap(View view)
    {
        // A recycled row stops preparing, drops its cinemagraph and leaves rowArray, so the volume
        // and unready loops no longer touch it.
        if (view instanceof FeedRow)
        {
            FeedRow row = (FeedRow) view;
            row.setIsReadyForPrepare(false);
            row.setCinemagraph(null, 0);
            rowArray.remove(view);
            Log.d("FACT", "(removed) Num cached rows " + rowArray.size());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        isPaused = false;

        // Everything below runs only for a user-visible fragment, yet onPause removes the
        // delegates unconditionally.
        if (getUserVisibleHint()) {
            setPlaybackEnabled(true);
            CinemagraphAssetManager.defaultManager().addDelegate(assetDelegate);
            getActivity().invalidateOptionsMenu();

            if (feedAdapter != null) {
                // An empty adapter triggers a full reload with a new source; otherwise only assets
                // for the visible rows are requested again, since onPause cancelled them.
                if (feedAdapter.isEmpty()) {
                    forceRefreshCineData();
                } else {
                    addAllCinemagraphAssets();
                    // make the rows ready (no need to refresh the data, the rows we have will be the same)
                    makeRowsReadyForPrepare(mPausedFirstVisibleRowIndex, mPausedLastVisibleRowIndex);
                }
            } else {
                forceRefreshCineData();
            }

            try {
                ((MainActivity) getActivity()).showSoundToggle(true);
            } catch (Exception ex) {
            }

            AppUtils.FactAppData().addDelegate(dataDelegate);
        }
    }

    /**
     * Queues a non-forced asset load for each visible FeedRow that holds a cinemagraph;
     * onDataSourceCalled wraps its call in a catch for IllegalStateException.
     */
    public void addAllCinemagraphAssets()
    {
        if (getListView() == null)
            return;
        for (int i = 0; i < getListView().getChildCount(); i++)
        {
            View v = getListView().getChildAt(i);
            if (v instanceof FeedRow)
            {
                FeedRow row = (FeedRow) v;
                if (row.getCinemagraph() != null)
                {
                    CinemagraphAssetManager.defaultManager().asyncLoadAssetForCinemagraph(row.getCinemagraph(), false);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only an empty adapter asks the list to refresh, so a view recreated over items already
        // loaded keeps them.
        if (feedAdapter != null && feedAdapter.getCount() == 0)
        {
            ((PullAndLoadListView) getListView()).onRefresh();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try {
            ((MainActivity) getActivity()).showSoundToggle(false);
        } catch (Exception ex) {
        }

        // Playback is disabled and isPaused set before downloads are cancelled, so scroll samples
        // stop preparing rows.
        setPlaybackEnabled(false);
        isPaused = true;

        CinemagraphAssetManager.defaultManager().cancelAllAndReset();

        CinemagraphAssetManager.defaultManager().removeDelegate(assetDelegate);
        if (cineDataSource != null)
            cineDataSource.cancelServerRequests();
        // The pending request was cancelled and may never report back, so the flag is cleared to
        // let the next refresh or loadNext start.
        isLoadingData = false;
        makeAllRowsUnready();
        // Visible positions are kept for onResume, and both list indicators are ended because
        // whichever operation was running has been cancelled.
        try {
            mPausedFirstVisibleRowIndex = getListView().getFirstVisiblePosition();
            mPausedLastVisibleRowIndex = getListView().getLastVisiblePosition();
            ((PullAndLoadListView) getListView()).onLoadMoreComplete();
            ((PullAndLoadListView) getListView()).onRefreshComplete();
        } catch (IllegalStateException ex) {
            Log.e("FeedFragment", "FeedFragment#onPause() - " + ex.getLocalizedMessage());
        }

        AppUtils.FactAppData().removeDelegate(dataDelegate);
    }

    // hints
    protected void showHint() {
        try {
            ((NestedFragmentActivity) getActivity()).showHint(getResources().getString(R.string.creation_suggestion_message));
            isShowingHint = true;
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
    /**
     * The flag is cleared even when the activity call fails, so the touch listener stops calling
     * this on every drag.
     */
    protected void hideHint() {
        try {
            ((NestedFragmentActivity) getActivity()).hideHint();
        } catch (Exception ex) {
            AppUtils.logException(ex);

        }
        isShowingHint = false;
    }

    /**
     * Does nothing when detached from an activity; otherwise it shows a storage error and ends the
     * indicator matching isLoadingMore.
     */
    private void onFailedToInsertCinemagraphsStorage(CinemagraphDataSource dataSource, String reason)
    {
        if (getActivity() != null)
        {
            isLoadingData = false;
            AppUtils.showToastToUser(getActivity(), R.string.external_storage_error_toast);
            try {
                if (isLoadingMore)
                    ((PullAndLoadListView) getListView()).onLoadMoreComplete();
                else
                    ((PullAndLoadListView) getListView()).onRefreshComplete();
            } catch (IllegalStateException ex) {
                Log.e("FeedFragment", ex.getLocalizedMessage());
            }
        }
    }

    protected void onDataSourceCalled(CinemagraphDataSource dataSource, Range addedItems, Range removedItems) {
        // Every callback, including load-more, replaces all adapter items with the source's
        // current cinemagraphs.
        feedAdapter.clear();
        // Evaluated as (mUser set and the current user) or a remote home source; those feeds get
        // the locally syncing items first, so they stay above the source's items.
        if (mUser != null && mUser.isCurrentUser() || dataSource.getType()
                == CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome)
            insertSyncingCines();

        // Items without an original object id, or awaiting deletion, are left out of the list.
        for (Cinemagraph cine : dataSource.cinemagraphs)
            if (cine.getOriginalObjectId() != null && !AppUtils.FactAppData().getDeletePendingCineIds().contains(cine.getOriginalObjectId()))
                feedAdapter.add(cine);

        isLoadingData = false;
        try {
            if (isLoadingMore)
                ((PullAndLoadListView) getListView()).onLoadMoreComplete();
            else
                ((PullAndLoadListView) getListView()).onRefreshComplete();
        } catch (IllegalStateException ex) {
            Log.e("FeedFragment", "FeedFragment#dataSource() - " + ex.getLocalizedMessage());
        }

        try {
            // Visible-row assets are requested only after a refresh; after load-more the visible
            // rows are unchanged.
            if (!isLoadingMore) {
                addAllCinemagraphAssets();
            }
            makeVisibleRowsReadyForPrepare();
        } catch (IllegalStateException ex) {
            Log.e("FeedFragment", ex.getLocalizedMessage());
        }
    }

    /**
     * Same flow as the storage failure but with a network message; protected, so subclasses may
     * replace it.
     */
    protected void onFailedToInsertCinemagraphsForDatasource(CinemagraphDataSource dataSource) {
        if (getActivity() != null) {
            isLoadingData = false;
            AppUtils.showToastToUser(getActivity(), R.string.no_network_connection_toast);
            try {
                if (isLoadingMore)
                    ((PullAndLoadListView) getListView()).onLoadMoreComplete();
                else
                    ((PullAndLoadListView) getListView()).onRefreshComplete();
            } catch (IllegalStateException ex) {
                Log.e("FeedFragment", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Forwards each source callback to the fragment's handlers, which lets subclasses override the
     * protected ones.
     */
    private final CinemagraphDataSourceDelegate dataSourceDelegate = new CinemagraphDataSourceDelegate() {
        @Override
        public void failedToInsertCinemagraphsStorage(CinemagraphDataSource dataSource, String errorMessage) {
            onFailedToInsertCinemagraphsStorage(dataSource, errorMessage);
        }
        @Override
        public void failedToInsertCinemagraphsForDataSource(CinemagraphDataSource dataSource) {
            onFailedToInsertCinemagraphsForDatasource(dataSource);
        }
        @Override
        public void dataSource(CinemagraphDataSource dataSource, Range addedItemRange, Range removedItemRange) {
            onDataSourceCalled(dataSource, addedItemRange, removedItemRange);
        }

    };

    /**
     * In grid mode a tapped item opens a nested feed built for that cinemagraph.
     */
    private final FeedGridAdapter.OnCineClickCallback mCineCallback = new FeedGridAdapter.OnCineClickCallback() {

        @Override
        public void onCineClicked(Cinemagraph cine) {
            PredefinedFeedFragment fragment = PredefinedFeedFragment.newInstance(cine);
            ((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
        }

    };

    private final FeedRow.OnFeedRowCallbacks mFeedRowCallbacks = new FeedRow.OnFeedRowCallbacks() {
        @Override
        public void onProfileClicked(AppUser user) {
            ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(user);
            ((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
        }

        @Override
        public void onCommentClicked(Cinemagraph cine, CommentFragment.CommentFragmentDelegate commentFragmentDelegate) {
            CommentFragment fragment = CommentFragment.newInstance(cine, commentFragmentDelegate);
            ((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
        }

        @Override
        public void onTagClicked(Comment.Tag tag) {
            // Reference tags open the referenced user's profile; every other tag opens a search
            // for its text.
            if (tag instanceof Comment.Reference) {
                ProfileFeedFragment fragment = ProfileFeedFragment.newInstance(((Comment.Reference)tag).user);
                ((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
            } else if (tag instanceof Comment.Tag) {
                SearchFeedFragment fragment = SearchFeedFragment.newInstance(tag.text);
                ((NestedFragmentActivity) getActivity()).addNestedFragment(fragment);
            }
        }

        @Override
        public void onNeedLogin() {
            CineIntentManager.startLoginActivity(getActivity());
        }

        // Removes the item from the adapter only; a failure is logged and the list stays as it
        // was.
        @Override
        public void onDeleteClicked(Cinemagraph cinemagraph) {
            if (cinemagraph != null) {
                try {
                    feedAdapter.remove(cinemagraph);
                    feedAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    AppUtils.log("delete from list failed");
                }
            }
        }

        @Override
        public void onVideoClicked(VideoView video) {
            // Full screen opens only for a row that is both ready for prepare and already playing.
            if (video.isReadyForPrepare() && video.isPlaying()) {
                ((NestedFragmentActivity) getActivity()).showFullscreenVideo(video.getVideoURI().toString());
            }
        }

        @Override
        public void onVideoStarted() {
            try {
                if (getUserVisibleHint()) {
                    ((MainActivity) getActivity()).showSoundToggle(true);
                }
            } catch (Exception ex) {
            }
        }
    };

    private final CinemagraphAssetManagerDelegate assetDelegate = new CinemagraphAssetManagerDelegate() {
        @Override
        public void didProgress(int percentage, Cinemagraph cinemagraph, CinemagraphAssetManager am) { }
        @Override
        public void didLoadAsset(File asset, Cinemagraph cinemagraph, CinemagraphAssetManager am)
        {
        }
        @Override
        public void didFailCinemagraph(Cinemagraph cinemagraph, CinemagraphAssetManager am) { }
        @Override
        public void didCompleteAllPendingCinemagraphsForManager(CinemagraphAssetManager am)
        {
            // load the next uncached cinemagraph near the visible rows
            if (!isDisplayAsGrid()) {
                // Converts the first visible list position to an adapter index by removing header
                // views, clamped at 0.
                int firstIndex = getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                if (firstIndex < 0)
                    firstIndex = 0;
                // Scans at most 20 items from there: first visible position 3 with one header
                // scans indexes 2 to 21. Only the first uncached item is queued and the method
                // returns, so each completion starts one load and the next completion continues
                // the chain.
                for (int i = firstIndex; i < feedAdapter.getCount() && i < firstIndex + 20; i++) {
                    Cinemagraph cine = feedAdapter.getItem(i);
                    if (!cine.isFinalMovieCachedLocally()) {
                        am.asyncLoadAssetForCinemagraph(cine, false);
                        return;
                    }
                }
            }
        }
        @Override
        public void didCancelCinemagraph(Cinemagraph cinemagraph, CinemagraphAssetManager am) { }
    };

    /**
     * Only update and sync events act; the others are empty.
     */
    private final AppDataDelegate dataDelegate = new AppDataDelegate() {
        @Override
        public void didUpdateCinemagraph(Cinemagraph cine, AppData data) {
            try {
                // The cinemagraph's name is put in front as the first comment and comment_count is
                // recalculated before the adapter is asked to update the matching item; in grid
                // mode the cast throws and the update is skipped.
                cine.comments = (ArrayList<Comment>) cine.insertCineNameAsFirstComment(cine.comments);
                cine.comment_count = cine.comments.size();
                ((FeedAdapter) feedAdapter).tryUpdateItem(cine);
            } catch (Exception ex) {

            }
        }
        @Override
        public void didSyncCinemagraph(Cinemagraph cine, AppData data) {
            try {
                cine.comments = (ArrayList<Comment>) cine.insertCineNameAsFirstComment(cine.comments);
                cine.comment_count = cine.comments.size();
                ((FeedAdapter) feedAdapter).tryUpdateItem(cine);
            } catch (Exception ex) {

            }
        }
        @Override
        public void didCommentOnCinemagraph(Cinemagraph cine, AppData data) { }
        @Override
        public void failedToUpdateCinemagraph(Cinemagraph cine, AppData data) { }
        @Override
        public void failedToSyncCinemagraph(Cinemagraph cine, AppData data) { }
        @Override
        public void failedToCommentOnCinemagraph(Cinemagraph cine, AppData data) { }
    };


    // Adds pending cinemagraphs to the top of the feed adapter
    public void insertSyncingCines() {
        // An item qualifies if it is still syncing or not yet seen cached, is not already listed,
        // and is not awaiting deletion.
        ArrayList<Cinemagraph> pendingCines = AppUtils.FactAppData().getSynchingCinemagraphs();
        if (pendingCines != null) {
            for (Cinemagraph cine : pendingCines) {
                if ((cine.syncState != Cinemagraph.SyncState.Done || !cine.sawCached())
                        && !doesContainCine(cine)
                        && (cine.getOriginalObjectId() == null || !AppUtils.FactAppData().getDeletePendingCineIds().contains(cine.getOriginalObjectId()))) {
                    // Each insert goes to index 0, so later items in the pending list end up above
                    // earlier ones; marking the item seen keeps it out of later rebuilds once it
                    // is done.
                    feedAdapter.insert(cine, 0);
                    cine.setHasSeenCached();
                }
            }
        }
    }
    public void goToTop() {
        // Does nothing when the adapter is null or empty.
        if (feedAdapter != null && feedAdapter.getCount() > 0) {
            getListView().setSelection(0);
        }
    }

    public interface FeedListener {
        public void onScrollUp();
        public void onScrollDown();
    }

}
