/*
 * Renders one activity row for a like event, showing the time, the first cine's name, a strip of
 * avatars for the users involved, and a line of text. That line reads as one name, as two names
 * joined by "and", or as one name followed by a count of others. init reads resources and the
 * screen width once to fix how many avatars fit in the strip. setData rebuilds the strip and the
 * text on each call. Taps on an avatar or a name open that user's profile, a tap on the others
 * count opens a user list, and a tap on the row opens the cine's details; each callback comes from
 * its own setter.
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
import com.quavoria.main.activitydata.LikeActivity;
import com.quavoria.main.coredata.AppUser;

import java.util.ArrayList;
import java.util.List;

public class ActivityYouLikeView extends LinearLayout {

	private TextView txtTime;
	private TextView txtCine;
	
	private LinearLayout llUsers;
	private TextView txtUser1;
	private TextView txtAnd;
	private TextView txtUser2;
	private TextView txtOthers;
	
	private LikeActivity mData = null;
	private ImageFetcher mImageFetcher;
	private Drawable overlay;
	/**
	 * The number of avatar thumbnails that fit across the screen, computed once in init and used
	 * as the cap in setData.
	 */
	private int imageCount;
	/**
	 * Format string filled in with a single number, the count of users other than the first.
	 */
	private String otherFormat;

	private ActivityItem.UserProfileCallback userProfileCallback;
	private ActivityItem.UserListCallback userListCallback;
	private ActivityItem.CineDetailsCallback cineDetailsCallback;

	public ActivityYouLikeView(Context context) {
		super(context);
		init(context);
	}
	public ActivityYouLikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_item_you_like, this);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.activity_item_background);

		otherFormat = context.getString(R.string.activity_other_users);
		overlay = context.getResources().getDrawable(R.drawable.overlay_shadow);

		int imgSize = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_size));
		int imgMargin = Math.round(context.getResources().getDimension(R.dimen.activity_thumb_margin));
		
		// Uses the full display width rather than this view's measured width, because the view has
		// not been laid out yet during init.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x - 2*imgMargin;
	    // Each thumbnail takes its size plus a margin on both sides, and integer division drops
	    // any partial slot; with a 1080-pixel width, an 8-pixel margin and 96-pixel thumbnails
	    // this gives 1064 / 112 = 9.
	    imageCount = width / (2*imgMargin + imgSize);
		
		txtTime = (TextView) this.findViewById(R.id.activity_item_time);
		txtCine = (TextView) this.findViewById(R.id.activity_item_cine);

		llUsers = (LinearLayout) this.findViewById(R.id.activity_item_users);
		txtUser1 = (TextView) this.findViewById(R.id.activity_item_user1);
		txtUser2 = (TextView) this.findViewById(R.id.activity_item_user2);
		txtAnd = (TextView) this.findViewById(R.id.activity_item_and);
		txtOthers = (TextView) this.findViewById(R.id.activity_item_others);
		
		txtUser1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && userProfileCallback != null) {
					userProfileCallback.onUserProfileClicked(mData.getActees().get(0));
				}
			}
		});

		txtUser2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size check matters because the second name is only shown when there are
				// exactly two users.
				if (mData != null && mData.getActees().size() > 1 && userProfileCallback != null) {
					userProfileCallback.onUserProfileClicked(mData.getActees().get(1));
				}
			}
		});

		txtOthers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && userListCallback != null) {
					List<AppUser> users = new ArrayList<AppUser>();
					// Starts at index 1 so the list leaves out the first user, whose name is
					// already shown; with 5 users it passes 4.
					for (int i = 1; i < mData.getActees().size(); i++)
						users.add(mData.getActees().get(i));

					userListCallback.onUserListClicked(users);
				} else {
					return;
				}
			}
		});

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null && cineDetailsCallback != null) {
					cineDetailsCallback.onCineDetailsClicked(mData.getCines().get(0));
				}
			}
		});
	}
	
	public void setUserProfileCallback(ActivityItem.UserProfileCallback userProfileCallback) {
		this.userProfileCallback = userProfileCallback;
	}

	public void setUserListCallback(ActivityItem.UserListCallback userListCallback) {
		this.userListCallback = userListCallback;
	}

	public void setCineDetailsCallback(ActivityItem.CineDetailsCallback cineDetailsCallback) {
		this.cineDetailsCallback = cineDetailsCallback;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}
	
	/**
	 * One listener serves every thumbnail: it reads the AppUser stored as the tapped view's tag in
	 * setData.
	 */
	private OnClickListener onUserClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && userProfileCallback != null) {
				userProfileCallback.onUserProfileClicked((AppUser) v.getTag());
			}
		}
	};

	public void setData(LikeActivity data) {
		// data is dereferenced without checks, so it must be non-null and hold at least one cine
		// and one user.
		mData = data;
		
		txtTime.setText(data.getTimePassedAsString());
		txtCine.setText(data.getCines().get(0).name);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Clearing first keeps a reused row from piling up avatars from earlier bindings.
		llUsers.removeAllViews();
		// With 12 users and an imageCount of 9, only the first 9 avatars are added.
		for (int i = 0; i < Math.min(data.getActees().size(), imageCount); i++) {
			ImageView imgUser = (ImageView) inflater.inflate(R.layout.activity_image_user, llUsers, false);
			mImageFetcher.loadImage(data.getActees().get(i).getProfilePictureUrl(), imgUser, overlay);
			imgUser.setTag(data.getActees().get(i));
			imgUser.setOnClickListener(onUserClickListener);
			llUsers.addView(imgUser);
		}
		
		txtUser1.setText(data.getActees().get(0).getName());
		
		// With more than two users the second name is hidden and the others count takes its place
		// after "and". With exactly two, both names are shown. With one user, both connectors and
		// the second name are hidden.
		if (data.getActees().size() > 2) {
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.GONE);
		} else if (data.getActees().size() > 1) {
			txtAnd.setVisibility(View.VISIBLE);
			txtUser2.setVisibility(View.VISIBLE);
			txtUser2.setText(data.getActees().get(1).getName());
		} else {
			txtAnd.setVisibility(View.GONE);
			txtOthers.setVisibility(View.GONE);
			txtUser2.setVisibility(View.GONE);
		}

		if (data.getActees().size() > 2) {
			txtOthers.setVisibility(View.VISIBLE);
			// The count is size minus one, matching the list sent on tap; 5 users display 4
			// others.
			txtOthers.setText(String.format(otherFormat, (data.getActees().size() - 1)));
		} else {
			txtOthers.setVisibility(View.GONE);
		}
	}
	
}
