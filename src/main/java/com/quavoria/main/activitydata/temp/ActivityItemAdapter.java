/*
 * Backs an activity list with eight row views, choosing one per item from the activity's runtime
 * class and, for items that are not messages, from whether it came from the user or a friend.
 * getView gets the type from getItemViewType and reuses convertView only when isCorrectViewType
 * confirms it is the matching view class. Otherwise it builds a new view and gives it the image
 * fetcher and the callbacks that view takes, then binds the item with setData. Callbacks are
 * copied into a row only when it is built, so they should be set before rows are created; recycled
 * rows keep the callbacks they were built with.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.Activity;
import com.quavoria.main.activitydata.CommentActivity;
import com.quavoria.main.activitydata.DirectMessageActivity;
import com.quavoria.main.activitydata.FollowActivity;
import com.quavoria.main.activitydata.LikeActivity;
import com.quavoria.main.activitydata.RepostActivity;
import com.quavoria.main.activitydata.TagActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityItemAdapter extends ArrayAdapter<Activity>
{
	/**
	 * getItemViewType returns these values, and the list keeps a separate recycle pool for each
	 * type. They must therefore stay distinct and within 0 to getViewTypeCount() - 1.
	 */
	private final int TYPE_YOU_FOLLOW = 0;
	private final int TYPE_YOU_LIKE = 1;
	private final int TYPE_YOU_REPOST = 2;
	private final int TYPE_YOU_TAG = 3;
	private final int TYPE_FRIENDS_FOLLOW = 4;
	private final int TYPE_FRIENDS_LIKE = 5;
	private final int TYPE_MESSAGE_DIRECT = 6;
	private final int TYPE_MESSAGE_COMMENT = 7;

	private ActivityItem.UserProfileCallback userProfileCallback;
	private ActivityItem.UserListCallback userListCallback;
	private ActivityItem.CineDetailsCallback cineDetailsCallback;
	private ActivityItem.CineListCallback cineListCallback;
	private ActivityItem.MessageReplyCallback messageReplyCallback;

	/**
	 * Handed to each row view that getView builds.
	 */
	private final ImageFetcher mImageFetcher;

	public ActivityItemAdapter(Context context, ImageFetcher imageFetcher, List<Activity> items)
	{
		super(context, R.layout.activity_item_you_follow, items);

		mImageFetcher = imageFetcher;
	}

	/**
	 * Starts with an empty list, to be filled later with add or addAll.
	 */
	public ActivityItemAdapter(Context context, ImageFetcher imageFetcher)
	{
		this(context, imageFetcher, new ArrayList<Activity>());
	}

	public void setUserProfileCallback(ActivityItem.UserProfileCallback userProfileCallback)
	{
		this.userProfileCallback = userProfileCallback;
	}

	public void setUserListCallback(ActivityItem.UserListCallback userListCallback)
	{
		this.userListCallback = userListCallback;
	}

	public void setCineDetailsCallback(ActivityItem.CineDetailsCallback cineDetailsCallback)
	{
		this.cineDetailsCallback = cineDetailsCallback;
	}

	public void setCineListCallback(ActivityItem.CineListCallback cineListCallback)
	{
		this.cineListCallback = cineListCallback;
	}

	public void setMessageReplyCallback(ActivityItem.MessageReplyCallback messageReplyCallback)
	{
		this.messageReplyCallback = messageReplyCallback;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of TYPE_ constants, since every type value has to be below this
		// count.
		return 8; // Total number of types
	}

	@Override
	public int getItemViewType(int position)
	{
		// Stays -1 only if an activity matches no branch. That value matches no case in getView,
		// so null would be returned.
		int viewType = -1;

		Activity item = getItem(position);

		// The message classes are checked first, so they get message rows whatever their source.
		if (item instanceof DirectMessageActivity)
		{
			viewType = TYPE_MESSAGE_DIRECT;
		}
		else if (item instanceof CommentActivity)
		{
			viewType = TYPE_MESSAGE_COMMENT;
		}
		else
		{
			// Within each source branch the first matching instanceof wins, so a class that
			// matches more than one check takes the earlier type.
			if (item.getSource() == Activity.Source.USER)
			{
				if (item instanceof FollowActivity)
					viewType = TYPE_YOU_FOLLOW;
				else if (item instanceof RepostActivity)
					viewType = TYPE_YOU_REPOST;
				else if (item instanceof LikeActivity)
					viewType = TYPE_YOU_LIKE;
				else if (item instanceof TagActivity)
					viewType = TYPE_YOU_TAG;
			}
			// Friend reposts and tags reuse the user's repost and tag rows; only follows and likes
			// have friend-specific rows.
			if (item.getSource() == Activity.Source.FRIEND)
			{
				if (item instanceof FollowActivity)
					viewType = TYPE_FRIENDS_FOLLOW;
				else if (item instanceof RepostActivity)
					viewType = TYPE_YOU_REPOST;
				else if (item instanceof LikeActivity)
					viewType = TYPE_FRIENDS_LIKE;
				else if (item instanceof TagActivity)
					viewType = TYPE_YOU_TAG;
			}
		}

		return viewType;
	}

	/**
	 * Returns true only when the recycled row exists and is the view class for this type. A null
	 * row or an unrecognised type gives false, so getView builds a fresh view.
	 */
	private boolean isCorrectViewType(View row, int type)
	{
		boolean result = false;

		if (row != null)
		{
			switch (type)
			{
			case TYPE_FRIENDS_FOLLOW:
				result = row instanceof ActivityFriendFollowView;
				break;
			case TYPE_FRIENDS_LIKE:
				result = row instanceof ActivityFriendLikeView;
				break;
			case TYPE_MESSAGE_COMMENT:
				result = row instanceof ActivityMessageCommentView;
				break;
			case TYPE_MESSAGE_DIRECT:
				result = row instanceof ActivityMessageDirectView;
				break;
			case TYPE_YOU_FOLLOW:
				result = row instanceof ActivityYouFollowView;
				break;
			case TYPE_YOU_LIKE:
				result = row instanceof ActivityYouLikeView;
				break;
			case TYPE_YOU_REPOST:
				result = row instanceof ActivityYouRepostView;
				break;
			case TYPE_YOU_TAG:
				result = row instanceof ActivityYouTagView;
				break;
			}
		}

		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		View row = convertView;

		// A new row is built when there is nothing to recycle or when the recycled row belongs to
		// another type, such as a like row offered for a follow item.
		if (!isCorrectViewType(row, type))
		{
			switch (type)
			{
			case TYPE_FRIENDS_FOLLOW:
				ActivityFriendFollowView ff = new ActivityFriendFollowView(getContext());
				ff.setImageFetcher(mImageFetcher);
				ff.setUserProfileCallback(userProfileCallback);
				ff.setUserListCallback(userListCallback);
				row = ff;
				break;
			case TYPE_FRIENDS_LIKE:
				ActivityFriendLikeView fl = new ActivityFriendLikeView(getContext());
				fl.setImageFetcher(mImageFetcher);
				fl.setCineListCallback(cineListCallback);
				row = fl;
				break;
			case TYPE_MESSAGE_COMMENT:
				ActivityMessageCommentView mc = new ActivityMessageCommentView(getContext());
				mc.setImageFetcher(mImageFetcher);
				mc.setMessageReplyCallback(messageReplyCallback);
				mc.setUserProfileCallback(userProfileCallback);
				row = mc;
				break;
			case TYPE_MESSAGE_DIRECT:
				ActivityMessageDirectView md = new ActivityMessageDirectView(getContext());
				md.setImageFetcher(mImageFetcher);
				md.setMessageReplyCallback(messageReplyCallback);
				md.setUserProfileCallback(userProfileCallback);
				row = md;
				break;
			case TYPE_YOU_FOLLOW:
				ActivityYouFollowView yf = new ActivityYouFollowView(getContext());
				yf.setImageFetcher(mImageFetcher);
				yf.setUserProfileCallback(userProfileCallback);
				row = yf;
				break;
			case TYPE_YOU_LIKE:
				ActivityYouLikeView yl = new ActivityYouLikeView(getContext());
				yl.setImageFetcher(mImageFetcher);
				yl.setUserProfileCallback(userProfileCallback);
				yl.setUserListCallback(userListCallback);
				yl.setCineDetailsCallback(cineDetailsCallback);
				row = yl;
				break;
			case TYPE_YOU_REPOST:
				ActivityYouRepostView yr = new ActivityYouRepostView(getContext());
				yr.setImageFetcher(mImageFetcher);
				yr.setUserProfileCallback(userProfileCallback);
				yr.setUserListCallback(userListCallback);
				yr.setCineDetailsCallback(cineDetailsCallback);
				row = yr;
				break;
			case TYPE_YOU_TAG:
				ActivityYouTagView yt = new ActivityYouTagView(getContext());
				yt.setImageFetcher(mImageFetcher);
				yt.setCineDetailsCallback(cineDetailsCallback);
				row = yt;
				break;
			}
		}

		// Every row, new or recycled, is rebound here, because a recycled view still shows its
		// previous item. Each cast matches the class that getItemViewType tested for that type.
		switch (type)
		{
		case TYPE_FRIENDS_FOLLOW:
			((ActivityFriendFollowView) row).setData((FollowActivity) getItem(position));
			break;
		case TYPE_FRIENDS_LIKE:
			((ActivityFriendLikeView) row).setData((LikeActivity) getItem(position));
			break;
		case TYPE_MESSAGE_COMMENT:
			((ActivityMessageCommentView) row).setData((CommentActivity) getItem(position));
			break;
		case TYPE_MESSAGE_DIRECT:
			((ActivityMessageDirectView) row).setData((DirectMessageActivity) getItem(position));
			break;
		case TYPE_YOU_FOLLOW:
			((ActivityYouFollowView) row).setData((FollowActivity) getItem(position));
			break;
		case TYPE_YOU_LIKE:
			((ActivityYouLikeView) row).setData((LikeActivity) getItem(position));
			break;
		case TYPE_YOU_REPOST:
			((ActivityYouRepostView) row).setData((RepostActivity) getItem(position));
			break;
		case TYPE_YOU_TAG:
			((ActivityYouTagView) row).setData((TagActivity) getItem(position));
			break;
		}

		return row;
	}

	@Override
	public void addAll(Activity... items)
	{
		// Adds the items one at a time through add, so each one takes the same path as a single
		// insert.
		for (Activity i : items)
			add(i);
	}

	@Override
	public void clear()
	{
		// Notifies after clearing so the list redraws its rows against the now empty data.
		super.clear();
		notifyDataSetChanged();
	}
}
