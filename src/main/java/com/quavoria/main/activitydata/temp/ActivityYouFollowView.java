/*
 * Renders one activity row for a follow event, showing the first followed user's avatar and name,
 * the time, and a FollowButton. Callers set the ImageFetcher and the profile callback, then call
 * setData. setData binds in separate try blocks, so a failure while loading the avatar does not
 * stop the time, name and button from being set. Any NullPointerException caught there is written
 * through AppUtils.log. Tapping the row, the avatar or the name opens the profile of that first
 * user.
 */
package com.quavoria.main.activitydata.temp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FollowButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.FollowActivity;
import com.quavoria.main.coredata.AppUser;

public class ActivityYouFollowView extends LinearLayout {
	
	private TextView txtTime;
	private ImageView imgUser;
	private TextView txtUser;
	private FollowButton btnFollow;
	
	/**
	 * Read by the shared click listener; null before binding or after setData(null), and in both
	 * cases taps are ignored.
	 */
	private FollowActivity mData = null;
	private ImageFetcher mImageFetcher;
	private Drawable overlay;

	private ActivityItem.UserProfileCallback userProfileCallback;

	public ActivityYouFollowView(Context context) {
		super(context);
		init(context);
	}
	public ActivityYouFollowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_you_follow, this);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.activity_item_background);

		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);

		txtTime = (TextView) this.findViewById(R.id.activity_item_time);
		imgUser = (ImageView) this.findViewById(R.id.activity_item_user_image);
		txtUser = (TextView) this.findViewById(R.id.activity_item_user);
		btnFollow = (FollowButton) this.findViewById(R.id.activity_item_follow);
		
		OnClickListener userListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && userProfileCallback != null) {
					// Only the first user in the actee list is ever shown or opened.
					userProfileCallback.onUserProfileClicked(mData.getActees().get(0));
				}
			}
		};

		setOnClickListener(userListener);
		imgUser.setOnClickListener(userListener);
		txtUser.setOnClickListener(userListener);
	}
	
	public void setUserProfileCallback(ActivityItem.UserProfileCallback userProfileCallback) {
		this.userProfileCallback = userProfileCallback;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}
	
	public void setData(FollowActivity data) {
		// Stored without a check; for null data this clears mData, each block below fails and is
		// logged, and the visible texts keep their previous values.
		mData = data;
		
		AppUser activeUser;
		// A null data object or a null actee list leaves activeUser null rather than aborting, so
		// the blocks below can still run.
		try {
			activeUser = data.getActees().get(0);
		} catch (NullPointerException e) {
			activeUser = null;
		}
		
		try {
			mImageFetcher.loadImage(activeUser.getProfilePictureUrl(), imgUser, overlay);
		} catch (NullPointerException e) {
			if (e != null)
				AppUtils.log(e.getMessage());
		}
		
		// The time is set before the name, so when activeUser is null the time still updates but
		// the name and button are skipped.
		try {
			txtTime.setText(data.getTimePassedAsString());
			txtUser.setText(activeUser.getName());
			// The button is given the user returned by AppUtils.FactAppUser() and the user shown
			// in this row.
			btnFollow.setUsers(AppUtils.FactAppUser(), activeUser);
		} catch (NullPointerException e) {
			if (e != null)
				AppUtils.log(e.getMessage());
		}
		  
	}
	
}
