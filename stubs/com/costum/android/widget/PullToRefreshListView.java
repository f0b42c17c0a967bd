// Stand-in for com.costum.android.widget.PullToRefreshListView of the "android-pulltorefresh-and-loadmore"
// widget library (not served by any registry): a ListView that calls its OnRefreshListener when it is pulled
// down from the top by more than a threshold, or when onRefresh() is called, until onRefreshComplete().
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final float PULL_THRESHOLD_DP = 80;

	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing = false;
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefresh() {
		mRefreshing = true;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	protected boolean isRefreshing() {
		return mRefreshing;
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/**
	 * No header view is shown while pulling; only the finger's travel is measured, unlike the
	 * library's list.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPullStartY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPullStartY < 0 && isAtTop()) {
				mPullStartY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
			if (mPullStartY >= 0 && isAtTop() && event.getY() - mPullStartY > threshold && !mRefreshing) {
				onRefresh();
			}
			mPullStartY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
