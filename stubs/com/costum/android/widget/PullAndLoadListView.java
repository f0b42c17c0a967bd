// Stand-in for com.costum.android.widget.PullAndLoadListView of the "android-pulltorefresh-and-loadmore"
// widget library (not served by any registry): a PullToRefreshListView that calls its OnLoadMoreListener
// once when it is scrolled to its last item, until onLoadMoreComplete(); scroll events are also passed on to
// the listener the app sets with setOnScrollListener.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mLoadingMore = false;
	private boolean mLoadMoreEnabled = true;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// The last item must have been reached by scrolling: a short list that shows every item
				// without being moved does not ask for more.
				boolean atLastItem = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				boolean scrolled = firstVisibleItem > 0 || mScrollState != OnScrollListener.SCROLL_STATE_IDLE;
				if (atLastItem && scrolled && mLoadMoreEnabled && !mLoadingMore && !isRefreshing()
						&& mOnLoadMoreListener != null) {
					// No footer with a progress bar is shown while loading, unlike the library's
					// list.
					mLoadingMore = true;
					mOnLoadMoreListener.onLoadMore();
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		mLoadMoreEnabled = enabled;
	}
}
