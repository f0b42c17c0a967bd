/*
 * Renders one friend-follow activity row: the acting friend's picture and name, a strip of
 * thumbnails of the users followed, and a text naming one or two of them or giving a count of the
 * others. The constructors inflate the layout and wire the click handlers once. setData stores a
 * FollowActivity in mData and rebinds every widget, and each click handler reads mData at tap
 * time. Images are loaded by the ImageFetcher passed to setImageFetcher, and taps are reported
 * through the two callbacks, so those setters should run before binding or tapping.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.FollowActivity;
import com.quavoria.main.coredata.AppUser;

import java.util.ArrayList;
import java.util.List;

public class ActivityFriendFollowView extends LinearLayout
{
	/**
	 * Maximum number of thumbnails placed in llUsers, computed once in init from the screen width.
	 */
	private int imageCount;
	private Drawable overlay;
	/**
	 * Format string that setData fills with a single integer, the count of followed users after
	 * the first.
	 */
	private String otherFormat;

	private ImageFetcher mImageFetcher;

	private TextView txtTime;
	private ImageView imgFriend;
	private TextView txtFriend;
	private LinearLayout llUsers;
	private TextView txtUser1;
	private TextView txtUser2;
	private TextView txtAnd;
	private TextView txtOthers;
	private TableLayout tblOthers;

	private ActivityItem.UserProfileCallback userProfileCallback;
	private ActivityItem.UserListCallback userListCallback;

	/**
	 * Activity currently bound. It is null until setData runs, and every click handler checks for
	 * that before reading it.
	 */
	private FollowActivity mData = null;

	public ActivityFriendFollowView(Context context)
	{
		super(context);

		init(context);
	}

	public ActivityFriendFollowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.activity_item_friend_follow, this);

		this.setBackgroundResource(R.drawable.activity_item_background);

		otherFormat = this.getContext().getString(R.string.activity_other_users);
		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);

		int imageSize = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_size));
		int imageMargin = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_margin));
		// Each thumbnail takes its size plus a margin on both sides, and the outer margins are
		// taken off the width once. For example, width 720, size 100 and margin 4 give (720 - 8) /
		// 108 = 6 after integer division.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		// number of thumbnails that fit across the screen
		imageCount = (screenSize.x - 2 * imageMargin) / (imageSize + 2 * imageMargin);

		txtTime = (TextView) findViewById(R.id.activity_item_time);
		imgFriend = (ImageView) findViewById(R.id.activity_item_friend_image);
		txtFriend = (TextView) findViewById(R.id.activity_item_friend);
		llUsers = (LinearLayout) findViewById(R.id.activity_item_users);
		txtUser1 = (TextView) findViewById(R.id.activity_item_user1);
		txtUser2 = (TextView) findViewById(R.id.activity_item_user2);
		txtAnd = (TextView) findViewById(R.id.activity_item_and);
		txtOthers = (TextView) findViewById(R.id.activity_item_others);
		tblOthers = (TableLayout) findViewById(R.id.activity_item_others_table);

		// Tapping the first name opens that user's profile, and setData always fills this name
		// from index 0.
		txtUser1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mData != null && userProfileCallback != null)
				{
					userProfileCallback.onUserProfileClicked(mData.getActees().get(0));
				}
			}
		});
		
		txtUser2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The size check guards index 1 when the bound activity has only one followed
				// user.
				if (mData != null && mData.getActees().size() > 1 && userProfileCallback != null)
				{
					userProfileCallback.onUserProfileClicked(mData.getActees().get(1));
				}
			}
		});

		txtOthers.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mData != null && userListCallback != null)
				{
					List<AppUser> users = new ArrayList<AppUser>();
					// Starts at index 1, so the list holds everyone except the first user,
					// matching the size - 1 count that txtOthers shows.
					for (int i = 1; i < mData.getActees().size(); i++)
					{
						users.add(mData.getActees().get(i));
					}

					userListCallback.onUserListClicked(users);
				}
			}
		});

		// A tap anywhere else on the row passes the whole followed-user list, including the first
		// user.
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mData != null && userListCallback != null)
				{
					userListCallback.onUserListClicked(mData.getActees());
				}
			}
		});
	}

	public void setUserProfileCallback(ActivityItem.UserProfileCallback userProfileCallback)
	{
		this.userProfileCallback = userProfileCallback;
	}

	public void setUserListCallback(ActivityItem.UserListCallback userListCallback)
	{
		this.userListCallback = userListCallback;
	}

	public void setImageFetcher(ImageFetcher imageFetcher)
	{
		mImageFetcher = imageFetcher;
	}

	public void setData(FollowActivity data)
	{
		// Stored first so that the click handlers, which were wired once in init, act on this
		// activity.
		mData = data;

		txtTime.setText(data.getTimePassedAsString());
		
		updateImage(data.getActor(), imgFriend, overlay);
		
		txtFriend.setText(data.getActor().getName());
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Removes the thumbnails of the previous binding, since a recycled row keeps its old
		// children.
		llUsers.removeAllViews();
		// Shows at most imageCount thumbnails: 10 followed users with imageCount 6 shows the first
		// 6.
		for (int i = 0; i < Math.min(data.getActees().size(), imageCount); i++)
		{
			ImageView imgUser = (ImageView) inflater.inflate(R.layout.activity_image_user, llUsers, false);
			updateImage(data.getActees().get(i), imgUser, overlay);
			// The user is kept as the tag so that the shared onUserClickListener can tell which
			// thumbnail was tapped.
			imgUser.setTag(data.getActees().get(i));
			imgUser.setOnClickListener(onUserClickListener);
			llUsers.addView(imgUser);
		}
		
		// Reads index 0 unconditionally, so the activity needs at least one followed user.
		txtUser1.setText(data.getActees().get(0).getName());
		// With three or more users, only the first is named and the rest fold into the others
		// text. With exactly two, both are named. With one, only the first name stays.
		if (data.getActees().size() > 2)
		{
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.GONE);
		}
		else if (data.getActees().size() > 1)
		{
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.VISIBLE);
			txtUser2.setText(data.getActees().get(1).getName());
		}
		else
		{
			txtAnd.setVisibility(View.GONE);
			txtOthers.setVisibility(View.GONE);
			txtUser2.setVisibility(View.GONE);
		}
		
		if (data.getActees().size() > 2)
		{
			txtOthers.setVisibility(View.VISIBLE);
			// Counts everyone after the first: 4 followed users give 3.
			txtOthers.setText(String.format(otherFormat, data.getActees().size() - 1));
		}
		else
		{
			txtOthers.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wraps the fetch so that any exception, including one from a null fetcher or user, is logged
	 * instead of aborting the rest of setData.
	 */
	private void updateImage(AppUser user, ImageView imageViewToUpdate, Drawable imageOverlay)
	{
		try
		{
			mImageFetcher.loadImage(user.getProfilePictureUrl(), imageViewToUpdate, imageOverlay);
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Shared by every thumbnail, it opens the profile of the AppUser stored as that thumbnail's
	 * tag in setData.
	 */
	private OnClickListener onUserClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getTag() != null && userProfileCallback != null)
			{
				userProfileCallback.onUserProfileClicked((AppUser) v.getTag());
			}
		}
	}; 
}
