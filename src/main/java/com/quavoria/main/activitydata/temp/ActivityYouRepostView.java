/*
 * Renders one repost activity entry: a row of user thumbnails, the first user's name, optionally a
 * second name or an "others" count, the elapsed time and the cinemagraph name. init inflates the
 * layout, works out how many thumbnails fit across the display and wires click listeners. Those
 * listeners read the current mData and forward to whichever callbacks have been set.
 * setImageFetcher must be called before setData, because setData loads every thumbnail through the
 * fetcher. Clicks before setData do nothing, since each listener checks mData for null.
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
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.RepostActivity;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;

import java.util.ArrayList;
import java.util.List;

public class ActivityYouRepostView extends LinearLayout {
	
	private RepostActivity mData = null;
	private ImageFetcher mImageFetcher;
	
	private ActivityItem.CineDetailsCallback cineDetailsCallback;
	private ActivityItem.UserListCallback userListCallback;
	private ActivityItem.UserProfileCallback userProfileCallback;

	private TextView txtTime, txtCine, txtUser1, txtUser2, txtOthers, txtAnd;
	private LinearLayout llUsers;
	
	private Drawable overlay;
	
	private int imageCount;
	private String otherFormat;

	/**
	 * One listener shared by every thumbnail built in setData; the tag set there holds that
	 * thumbnail's AppUser, so the listener needs no index.
	 */
	private OnClickListener onUserClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if ((v.getTag() != null) && (userProfileCallback != null))
				userProfileCallback.onUserProfileClicked((AppUser)v.getTag());
		}
	};
	
	public ActivityYouRepostView(Context context) {
		super(context);
		init(context);
	}
	
	public ActivityYouRepostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_you_repost, this);
		
		setOrientation(LinearLayout.VERTICAL);
		
		setBackgroundResource(R.drawable.activity_item_background);
		otherFormat = context.getString(R.string.activity_other_users);
		
		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
		
		// number of user thumbnails that fit across the screen width
		int imageSize = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_size));
		int imageMargin = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_margin));
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Removes one outer margin pair from the width, then divides by each thumbnail's width
		// plus its two margins. For example, a 1080px display with 100px thumbnails and 10px
		// margins gives (1080-20)/120 = 8, and the integer division drops the remainder.
		size.x -= imageMargin*2;
		imageCount = (size.x)/(imageSize+imageMargin*2);
		
		txtTime = (TextView)findViewById(R.id.activity_item_time);
		txtCine = (TextView)findViewById(R.id.activity_item_cine);
		llUsers = (LinearLayout)findViewById(R.id.activity_item_users);
		txtUser1 = (TextView)findViewById(R.id.activity_item_user1);
		txtUser2 = (TextView)findViewById(R.id.activity_item_user2);
		txtAnd = (TextView)findViewById(R.id.activity_item_and);
		txtOthers = (TextView)findViewById(R.id.activity_item_others);

		txtUser1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Relies on actees holding at least one user once mData is set, as setData also
				// reads index 0.
				if ((mData != null) && (userProfileCallback != null))
					userProfileCallback.onUserProfileClicked(mData.getActees().get(0));
			}
		});
		
		txtUser2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The size check keeps a tap on a leftover second-name view from reading past a
				// one-user list.
				if ((mData != null) && (mData.getActees().size() > 1) && (userProfileCallback != null))
					userProfileCallback.onUserProfileClicked(mData.getActees().get(1));
			}
		});

		txtOthers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if ((mData != null) && (userListCallback != null)) {
					List<AppUser> users = new ArrayList<AppUser>();
					// Collects every actee from index 1 on, that is all users except the one named
					// in txtUser1; with 4 actees the callback receives 3 users.
					for (int i=1; i<mData.getActees().size(); ++i)
						users.add(mData.getActees().get(i));
					userListCallback.onUserListClicked(users);
				}
			}
		});
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap anywhere else on the row opens the first cinemagraph of the current entry.
				if ((mData != null) && (cineDetailsCallback != null))
					cineDetailsCallback.onCineDetailsClicked(mData.getCines().get(0));
			}
		});

	}
	
	public void setUserProfileCallback(ActivityItem.UserProfileCallback callback) {
		userProfileCallback = callback;
	}

	public void setUserListCallback(ActivityItem.UserListCallback callback) {
		userListCallback = callback;
	}

	public void setCineDetailsCallback(ActivityItem.CineDetailsCallback callback) {
		cineDetailsCallback = callback;
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}
	
	/**
	 * Rebinds every view on each call, so one instance can be reused for different entries.
	 */
	public void setData(RepostActivity newData) {	
		mData = newData;
		
		txtTime.setText(newData.getTimePassedAsString());
		txtCine.setText(newData.getCines().get(0).name);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Clearing first stops thumbnails from an earlier setData call from piling up when the
		// view is reused.
		llUsers.removeAllViews();
		// Shows at most imageCount thumbnails however many actees there are; with 12 actees and
		// imageCount 8, only 8 appear.
		for (int i=0; i<Math.min(newData.getActees().size(), imageCount); ++i) {
			// Inflating against llUsers with attachToRoot false gives the image the parent's
			// layout params, and addView then attaches it explicitly.
			ImageView imgUser = (ImageView)inflater.inflate(R.layout.activity_image_user, llUsers, false);
			mImageFetcher.loadImage(newData.getActees().get(i).getProfilePictureUrl(), imgUser, overlay);
			imgUser.setTag(newData.getActees().get(i));
			imgUser.setOnClickListener(onUserClickListener);
			llUsers.addView(imgUser);
		}
			
		txtUser1.setText(newData.getActees().get(0).getName());
		// More than two actees hide the second name and leave "and" before the count; exactly two
		// show both names; one hides everything after the first name.
		if (newData.getActees().size() > 2) {
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.GONE);
		} else if (newData.getActees().size() > 1) {
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.VISIBLE);
			txtUser2.setText(newData.getActees().get(1).getName());
		} else {
			txtAnd.setVisibility(View.GONE);
			txtOthers.setVisibility(View.GONE);
			txtUser2.setVisibility(View.GONE);
		}
		
		if (newData.getActees().size() > 2) {
			txtOthers.setVisibility(View.VISIBLE);
			// The count leaves out the first named user, so 5 actees fill otherFormat with 4.
			txtOthers.setText(String.format(otherFormat, newData.getActees().size()-1));
		} else
			txtOthers.setVisibility(View.GONE);
	}
}
